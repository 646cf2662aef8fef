/*
 * Detects the soft keyboard opening and closing by watching the height of the window's visible
 * frame on each global layout pass of the decor view. The first pass records a baseline. A later
 * drop of more than 200 pixels is reported as shown and a rise of more than 200 as hidden, each
 * with the difference, and only then does the baseline move. setListener creates the instance and
 * attaches the callback, and the registered layout listener holds the instance for as long as the
 * view tree keeps it.
 */
package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyBoardListener {
    public View decorView;
    public int lastHeight;

    public OnSoftKeyBoardChangeListener listener;

    public SoftKeyBoardListener(final Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect rect = new Rect();
                        //获取当前界面可视部分
                        getDecorView(SoftKeyBoardListener.this).getWindowVisibleDisplayFrame(rect);
                        //获取屏幕的高度
                        int screenHeight = rect.height();
                        // lastHeight starts at 0, so the first layout only records the baseline.
                        if (lastHeight == 0) {
                            lastHeight = screenHeight;
                            return;
                        }
                        if (lastHeight == screenHeight) {
                            //两次高度一致则不处理
                            return;
                        }
                        // Changes of 200 pixels or less are ignored and leave the baseline
                        // unchanged, so several small steps can add up to a report later. For
                        // example, a frame going from 1800 to 1000 reports shown with 800.
                        if (lastHeight - screenHeight > 200) {
                            //如果坐标差大于200个像素点
                            if (getListener(SoftKeyBoardListener.this) != null) {
                                getListener(SoftKeyBoardListener.this).onKeyboardShown(lastHeight - screenHeight);//高度坐标的差值
                            }
                            lastHeight = screenHeight;
                        } else if (screenHeight - lastHeight > 200) {
                            if (getListener(SoftKeyBoardListener.this) != null) {
                                getListener(SoftKeyBoardListener.this).onKeyboardHidden(screenHeight - lastHeight);//高度坐标的差值
                            }
                            lastHeight = screenHeight;
                        }

                    }
                });
    }

    public static View getDecorView(SoftKeyBoardListener mDecorView) {
        return mDecorView.decorView;
    }

    public static OnSoftKeyBoardChangeListener getListener(SoftKeyBoardListener mListener) {
        return mListener.listener;
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        // Each call registers another layout listener on the decor view; none is removed here.
        SoftKeyBoardListener softKeyBoardListener = new SoftKeyBoardListener(activity);
        softKeyBoardListener.setOnSoftKeyBoardChangeListener(listener);
    }

    private void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener listener) {
        this.listener = listener;
    }

    //Keyboard的状态的接口
    public interface OnSoftKeyBoardChangeListener {
        void onKeyboardShown(int softKeyboardHeight);

        void onKeyboardHidden(int softKeyboardHeight);
    }

}

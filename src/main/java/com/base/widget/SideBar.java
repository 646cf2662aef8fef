/*
 * Draws a vertical '#', A–Z index strip and turns touches on it into letter selections.
 * initSection marks which of the 27 letters have items; the marks are static, so all SideBar
 * instances share them. A touch maps y to a row, then to the nearest marked letter, which goes to
 * the listener and mTextDialog, while onDraw highlights the touched row until release.
 */
package com.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

/**
 * 侧边栏
 */

public class SideBar extends View {

    /**
     * Index 0 is '#', and 1–26 are 'A'–'Z', matching cAll; true means at least one item falls in
     * that section.
     */
    public static boolean[] cIndex = new boolean[27];
    public static int cIndexLen = cIndex.length;
    public static char[] cAll = {'#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    public int charHeight; // 总高度
    public int singleHeight; // 单个字母高度

    public int choose = -1; // 选择
    /**
     * Top offset that centers the strip once rows are capped at 45 px; otherwise it stays 0.
     */
    public int head = 0; // 头部

    public Paint paint = new Paint();
    public TextView mTextDialog; // 选中显示

    public OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(char paramChar);
    }

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int d) {
        super(context, attrs, d);
    }

    /**
     * Computed once and then cached. A 1350 px view gives 1350/27 = 50, which is capped to 45, so
     * head = (1350 - 1215)/2 = 67; a 540 px view gives 20 and head 0.
     */
    private int getSingleHeight() {
        if (singleHeight <= 0) {
            singleHeight = getHeight() / cAll.length;
            if (singleHeight > 45) {
                singleHeight = 45;
                head = (getHeight() - singleHeight * cAll.length) / 2;
            }
            charHeight = singleHeight * cAll.length;
        }
        return singleHeight;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldChoose = choose;
        // -1 is folded to 0 so cAll[oldChoose] stays in range; the change test below uses choose.
        if (oldChoose <= 0) oldChoose = 0;
        OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        int len = cIndexLen;
        int sideBarH = getHeight();
        if (singleHeight <= 0) getSingleHeight();
        // If the cached rows no longer fit the current height, the touch is consumed and ignored.
        if (charHeight > sideBarH) return true;
        float yy = y;
        float yyy = yy - head;
        // Scales y over the strip minus both head margins: with height 1350 and head 67, y = 400
        // gives 333 / 1216 * 27 = 7.39, which is row 7, 'G'.
        int c = (int) ((yyy < 0 ? 0 : yyy) / (sideBarH - head * 2) * len);
        switch (action) {
            case MotionEvent.ACTION_UP:
                choose = -1;
                invalidate();
                if (mTextDialog != null) mTextDialog.setVisibility(View.GONE);
                break;
            default:
                // Runs only when the finger enters a new row, so moving within one row sends no
                // repeat callbacks.
                if (choose != c && c >= 0 && c < len) {
                    int c1 = c;
                    int c2 = c;
                    // 向两侧查找最近的有数据的字母
                    while (!cIndex[c1] && !cIndex[c2] && !(c1 == 0 && c2 == cIndexLen - 1)) {
                        c1--;
                        c2++;
                        if (c1 < 0) c1 = 0;
                        if (c2 >= cIndexLen) c2 = cIndexLen - 1;
                    }
                    char p;
                    // The lower side wins a tie; touching 'G' with 'F' empty and 'H' marked stops
                    // at c1 = 6, c2 = 8 and reports 'H'.
                    if (cIndex[c1]) {
                        p = cAll[c1];
                        choose = c;
                    } else if (cIndex[c2]) {
                        p = cAll[c2];
                        choose = c;
                    } else {
                        // When no letter is marked, choose is left unchanged and the previous
                        // letter, or '#' after the fold to 0, is reported again.
                        p = cAll[oldChoose];
                    }
                    if (listener != null) listener.onTouchingLetterChanged(p);
                    if (mTextDialog != null) {
                        mTextDialog.setText(String.valueOf(p));
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Uppercases each position's section: 'c' becomes 'C' (67), which minus 64 is 3; anything
     * outside 'A'–'Z' counts as '#' at 0.
     */
    public void initSection(SectionIndexer indexer, int count) {
        for (int i = 0; i < cIndexLen; i++) cIndex[i] = false;
        for (int i = 0; i < count; i++) {
            int key = Character.toUpperCase((char) indexer.getSectionForPosition(i));
            if (key >= 'A' && key <= 'Z') {
                key = key - 64;
            } else {
                key = 0;
            }
            if (key < 0 || key >= cIndexLen) continue;
            cIndex[key] = true;
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        if (charHeight > height) return;
        int width = getWidth();
        int len = cAll.length;
        if (singleHeight <= 0) getSingleHeight();
        for (int i = 0; i < len; i++) {
            paint.setColor(Color.parseColor("#1DA1F3"));
            paint.setAntiAlias(true); // 设置画笔的锯齿效果 true是去除
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_txt)); // 设置字体大小
            if (i == choose) { // 选中文字颜色
                paint.setColor(Color.BLUE);
                paint.setFakeBoldText(true); // 选中加粗
            }
            String cc = String.valueOf(cAll[i]);
            float f = width / 2 - paint.measureText(cc) / 2;
            // Each baseline sits at the bottom of its row, shifted by head: row 0 with height 45
            // and head 67 is drawn at y = 112.
            canvas.drawText(cc, f, singleHeight * (i + 1) + head, paint);
            // The reset keeps the highlight color and bold from carrying into the next letter.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener p) {
        onTouchingLetterChangedListener = p;
    }

    public void setTextView(TextView t) {
        mTextDialog = t;
    }

}

/*
 * Draws a full-window dimmed overlay with a transparent rounded hole over a chosen view, plus
 * type-specific guide images, by attaching itself to the activity's decor FrameLayout. The
 * constructor registers a one-shot pre-draw listener that sizes an offscreen bitmap to the window
 * and centres the confirm-button rectangle. The caller configures the view with the chained
 * setters and then calls show(). Each onDraw repaints the bitmap (dim layer, guide images, cleared
 * hole) and copies it to the screen. Touch handling reads the same centerBtnRec that drawing may
 * have moved, and a tap dismisses the overlay or hands off to NextClickListener.
 */
package ui.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.Locale;

import org.xutils.common.util.DensityUtil;

import ui.base.BaseCanvasView;

public class GuideOverlayView extends BaseCanvasView {

    /**
     * The type selects which images canvasGuideUI draws and how onTouchEvent reacts to a tap;
     * canvasGuideUI also has a branch for type 0.
     */
    public static final int TYPE_USE_PACKAGE = 1;
    public static final int TYPE_HOME = 2;
    public static final int TYPE_USE_VIEW_PACKAGE = 3;

    /**
     * Filled in onDraw with the highlighted view's window position, then shifted to that view's
     * centre; guide images are placed relative to this centre.
     */
    public int[] hvLocation = new int[2];
    /**
     * Set once by the pre-draw listener to a button-sized box centred in the window;
     * TYPE_USE_PACKAGE can push it lower, and taps are hit-tested against it.
     */
    public Rect centerBtnRec = new Rect();

    public int centerBtnW = DensityUtil.dip2px(88);
    public int centerBtnH = DensityUtil.dip2px(34);

    /**
     * Touch-down position; dtx and dty hold the displacement measured at touch-up.
     */
    public float originx = 0;
    public float originy = 0;
    public float dtx = 0;
    public float dty = 0;

    public View highView;
    /**
     * Highlight size in pixels; when both highW and highH are 0, the hole takes highView's own
     * size.
     */
    public int highW;
    public int highH;
    public Canvas bgCanvas;
    public int highCornerSize = DensityUtil.dip2px(3);

    public Canvas highLightC;
    public Paint bgPaint;
    public Paint highLightP;
    public int mWidth;
    public int mHeight;

    public String TAG = "YybGuieView: ";
    /**
     * Window-sized ARGB bitmap that bgCanvas draws into; it stays null until the pre-draw listener
     * sees a positive size, and is null again after dismiss.
     */
    public Bitmap bgBitmap;
    public Bitmap highLightBmp;
    public int type = TYPE_USE_PACKAGE;
    public NextClickListener nextClickCallBack;
    public FrameLayout decorFrameLayout;

    public GuideOverlayView(Context context) {
        this(context, null);
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        bgPaint = new Paint();
        // Alpha 191 of 255 gives roughly 75 percent black.
        bgPaint.setARGB(191, 0, 0, 0);
        bgPaint.setAntiAlias(true);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The decor FrameLayout is captured only when mContext is an Activity; otherwise show()
        // attaches nothing and bgCanvas stays null, so onDraw returns early.
        if (mContext instanceof Activity) {
            View view = ((Activity) mContext).getWindow().getDecorView();
            if (view instanceof FrameLayout) {
                decorFrameLayout = (FrameLayout) view;
                decorFrameLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the sizing runs once. For example, a
                        // 1080-wide window with dip2px(88) at 264 gives a button left of 408 and
                        // right of 672.
                        decorFrameLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        mHeight = decorFrameLayout.getHeight();
                        mWidth = decorFrameLayout.getWidth();
                        centerBtnRec.left = mWidth / 2 - centerBtnW / 2;
                        centerBtnRec.right = mWidth / 2 + centerBtnW / 2;
                        centerBtnRec.top = mHeight / 2 - centerBtnH / 2;
                        centerBtnRec.bottom = mHeight / 2 + centerBtnH / 2;

                        // The button rectangle is set before this check, but a zero size leaves
                        // the bitmap uncreated.
                        if (mWidth <= 0 || mHeight <= 0) {
                            return true;
                        }
                        setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));

                        bgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                        bgCanvas = new Canvas(bgBitmap);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Draws the per-type images into bgCanvas around the hvLocation centre. onDraw calls it after
     * the dim layer and before the hole is cleared, so any part of an image that overlaps the hole
     * gets erased.
     */
    private void canvasGuideUI(Canvas canvas) {
        Bitmap bitmap;
        float ox;
        float oy;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        switch (type) {
            case TYPE_HOME:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_home);
                int gbw = bitmap.getWidth();
                ox = hvLocation[0];
                // English shifts the image left by about 0.6 of its width, other languages by
                // half. For example, a 300-px image at centre x 540 gets ox 360 in English and 390
                // otherwise.
                if (Locale.ENGLISH.getLanguage().equals(getResources().getConfiguration().locale.getLanguage())) {
                    ox = hvLocation[0] - gbw * 0.59999996f;
                } else {
                    ox = ox - gbw * 0.5f;
                }
                // The image's bottom edge lines up with the highlighted view's vertical centre.
                oy = hvLocation[1] - bitmap.getHeight();
                bgCanvas.drawBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.guide_ok), centerBtnRec.left, centerBtnRec.top, p);
                bgCanvas.drawBitmap(bitmap, ox, oy, p);
                break;
            case TYPE_USE_PACKAGE:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_use_packge);
                gbw = bitmap.getWidth();
                oy = hvLocation[1] + highH * (0) - bitmap.getHeight();
                // For example, a centre x of 540, highW of 200 and an image 300 px wide give ox =
                // 540 - 100 - 240 = 200.
                ox = hvLocation[0] - highW / 2 - gbw * 0.8f;
                float endY = oy + bitmap.getHeight();
                // When the image reaches the button, the button moves to 40 dp below the image's
                // bottom and keeps its height. centerBtnRec is not reset between draws, so the
                // move persists.
                if (endY >= centerBtnRec.top) {
                    centerBtnRec.top = (int) (endY + DensityUtil.dip2px(40));
                    centerBtnRec.bottom = centerBtnRec.top + centerBtnH;
                }

                bgCanvas.drawBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.guide_ok), centerBtnRec.left, centerBtnRec.top, p);
                bgCanvas.drawBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.guide_use_packge), ox, oy, p);

                break;
            case TYPE_USE_VIEW_PACKAGE:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_viewpackage);
                gbw = bitmap.getWidth();
                // ox sits one sixth of the view's width left of its centre. oy, at centre plus
                // five eighths of the height, lands one eighth of the height below the view's
                // bottom edge. No confirm button is drawn for this type.
                ox = hvLocation[0] - highView.getWidth() * (1f / 6f);
                oy = hvLocation[1] + highView.getHeight() * (5f / 8f);
                bgCanvas.drawBitmap(bitmap, ox, oy, p);

                break;

            case 0:
                oy = hvLocation[1];
                ox = hvLocation[0] - highW / 2;

                break;
        }
    }


    /**
     * Attaches the overlay to the decor at full size and schedules a draw; without a decor
     * FrameLayout, only invalidate runs.
     */
    public void show() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        if (decorFrameLayout != null) {
            decorFrameLayout.addView(this, params);
        }
        invalidate();
    }

    /**
     * Detaches the overlay and recycles both bitmaps. The bitmap is created only by the one-shot
     * pre-draw listener, so a dismissed instance draws nothing if shown again.
     */
    public void dismiss() {
        if (decorFrameLayout != null) {
            decorFrameLayout.removeView(this);
        }
        bgCanvas = null;
        highLightC = null;
        bgPaint = null;
        highLightP = null;
        if (bgBitmap != null) {
            bgBitmap.recycle();
        }
        bgBitmap = null;
        if (highLightBmp != null) {
            highLightBmp.recycle();
        }
        highLightBmp = null;
    }

    private void checkParams() {
        if (highView == null) {//高亮View不能为空
            return;
        }
        if (highW == 0) {

        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bgCanvas == null) {
            return;
        }
        checkParams();
        highLightP = new Paint();
        highLightP.setColor(Color.TRANSPARENT);
        highLightP.setAntiAlias(true);
        clearCanvas(bgCanvas);//清理画板
        highView.getLocationInWindow(hvLocation);//得到当前高亮view的左上角坐标
        int hh = highView.getHeight();
        int hw = highView.getWidth();
        // Integer halves: a 201-px-wide view at x 100 gives a centre x of 200.
        hvLocation[0] += hw / 2; //view中心点 X
        hvLocation[1] += hh / 2;//view中心点 Y

        bgCanvas.drawRect(0, 0, mWidth, mHeight, bgPaint);
        RectF rf;
        // For example, a centre x of 540 with hw 200 gives a hole from 440 to 640.
        if (highH == 0 && highW == 0) { //使用默认view的宽度
            rf = new RectF(hvLocation[0] - hw / 2, hvLocation[1] - hh / 2, hvLocation[0] + hw / 2, hvLocation[1] + hh / 2);
        } else {
            rf = new RectF(hvLocation[0] - highW / 2, hvLocation[1] - highH / 2, hvLocation[0] + highW / 2, hvLocation[1] + highH / 2);
        }

        canvasGuideUI(canvas);
        // CLEAR sets the bitmap pixels under the rounded rectangle to fully transparent, which
        // makes the hole.
        highLightP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        bgCanvas.drawRoundRect(rf, highCornerSize, highCornerSize, highLightP);
        // Drawing through bgPaint scales the whole bitmap by alpha 191 again, so the dim layer
        // ends up near 143 of 255 and the images at about 75 percent opacity.
        canvas.drawBitmap(bgBitmap, 0, 0, bgPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                originx = event.getX();
                originy = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                dtx = event.getX() - originx;
                dty = event.getY() - originy;
                if (Math.abs(dtx) < 20 && Math.abs(dty) < 20) {

                    switch (type) {
                        // For this type, a tap anywhere advances to the listener, or dismisses the
                        // overlay if no listener is set.
                        case TYPE_USE_VIEW_PACKAGE:
                            if (nextClickCallBack != null) {
                                nextClickCallBack.onNextClick();//继续下一步
                            } else {
                                dismiss();
                            }
                            break;

                        default:
                            // Other types dismiss when App.stateFlag is negative, or otherwise
                            // only when the tap lands inside the confirm button.
                            if (App.stateFlag < 0 || centerBtnRec.contains((int) event.getX(), (int) event.getY())) {
                                dismiss();
                            }
                            break;
                    }
                }

                break;
        }

        return true;//继续消费事件
    }


    public GuideOverlayView setHighView(View highView) {
        this.highView = highView;
        return this;
    }

    /**
     * Takes dp values and stores them as pixels; passing 0 for both makes the hole match
     * highView's size.
     */
    public GuideOverlayView setHighlightSize(int w, int h) {
        this.highW = DensityUtil.dip2px(w);
        this.highH = DensityUtil.dip2px(h);
        return this;
    }

    public GuideOverlayView setType(int type) {
        this.type = type;
        return this;
    }

    public GuideOverlayView setNextClickCallBack(NextClickListener nextClickCallBack) {
        this.nextClickCallBack = nextClickCallBack;
        return this;
    }

    /**
     * Invoked on a tap in TYPE_USE_VIEW_PACKAGE in place of dismissing the overlay.
     */
    public interface NextClickListener {
        void onNextClick();
    }
}

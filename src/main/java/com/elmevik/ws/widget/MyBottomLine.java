/*
 * Draws a row of equal gray segments, one per ViewPager page, with a blue segment over the
 * selected page. bindViewPager reads the page count and animates the index whenever a page is
 * selected. An adapter observer resets the count and segment length when the data changes. The
 * blue segment is painted into an offscreen bitmap that onMeasure creates and onDraw copies onto
 * the screen. The bitmap is freed when the view is detached.
 */
package com.elmevik.ws.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.elmevik.ws.myapp.R;

import org.xutils.common.util.DensityUtil;

public class MyBottomLine extends View {

    public ViewPager viewPager;
    // 该View所处viewPager的数量,默认为三
    public int count = 3;
    // 线段间的空开的长度
    public int spaceWidth = 30;
    // 线段相同的初始长度
    public float perLineW = 0f;

    public int origionX = 0;
    public int origionY = 0;

    // 当前的索引
    public float currentIndex = 0;

    public Paint bgP;
    public Paint topP;
    public int mWidth;
    public int mHeight;

    public Bitmap cBitmap;

    public Canvas mCanvas;
    public boolean hasCanvas;

    public Paint cPaint;
    public PagerAdapter mPagerAdapter;
    public DataSetObserver mViewPagerDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            // Resetting perLineW makes the next draw split the width again for the new count.
            count = mPagerAdapter.getCount();
            perLineW = 0f;
            postInvalidate();
        }
    };

    public MyBottomLine(Context context) {
        super(context);
        init(context);
    }

    public MyBottomLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public MyBottomLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 进行画笔初始化
     */
    private void init(Context context) {
        int stroke = DensityUtil.dip2px(4f);
        bgP = new Paint();
        bgP.setAntiAlias(true);
        bgP.setColor(context.getResources().getColor(R.color.gc_gray_D8));
        bgP.setStrokeWidth(stroke);

        topP = new Paint();
        topP.setAntiAlias(true);
        topP.setColor(context.getResources().getColor(R.color.gc_blue));
        topP.setStrokeWidth(stroke);

        cPaint = new Paint();
        cPaint.setAntiAlias(true);
    }

    public void bindViewPager(ViewPager viewPager){
        this.viewPager = viewPager;
        // The adapter must already be set. Otherwise a stack trace is printed and count keeps its
        // previous value, 3 by default.
        mPagerAdapter = this.viewPager.getAdapter();
        // The observer is registered only in onAttachedToWindow, so this method must run before
        // the view is attached for adapter changes to be tracked.
        if(mPagerAdapter != null){
            this.count = mPagerAdapter.getCount();
        }else{
            try {
                throw new Exception("Can not calling this method ，if you Not yet set up adapter for viewPager");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setOnPageChangeListener keeps a single listener, so it replaces any listener set earlier
        // through this same method.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setCount(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mPagerAdapter != null){
            mPagerAdapter.registerDataSetObserver(mViewPagerDataSetObserver);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCanvas = null;
        if(cBitmap != null){
            cBitmap.recycle();
            cBitmap = null;
        }
        if(mPagerAdapter != null){
            try {
                // Unregistering an observer that was never registered throws
                // IllegalStateException. That can happen if bindViewPager ran after attachment, so
                // the exception is caught here.
                mPagerAdapter.unregisterDataSetObserver(mViewPagerDataSetObserver);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn for one page, before a bitmap exists, or while the width is unknown.
        if (count > 1 && cBitmap != null && mCanvas != null && mWidth > 0) {// 多屏
            if (perLineW == 0f) {
                // Worked example: with mWidth=330, spaceWidth=30 and count=3, perLineW = (330 -
                // 60) / 3 = 90, so the segments span 0–90, 120–210 and 240–330.
                perLineW = (mWidth - spaceWidth * (count - 1)) * 1f / count;
            }
            for (int i = 0; i < count; i++) {
                canvas.drawLine(i * perLineW + i * spaceWidth, origionY, i * spaceWidth + (i + 1) * perLineW, origionY,
                        bgP);
            }
            // The bitmap copied here holds the highlight painted on the previous pass. It is then
            // cleared and redrawn at the current index, and that version shows on the next draw.
            canvas.drawBitmap(cBitmap,0,0,cPaint);
            hasCanvas = true;
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // At currentIndex=1.5 in the example above, the highlight spans 180–270, halfway
            // between the second and third segments.
            mCanvas.drawLine(spaceWidth * currentIndex + perLineW * currentIndex, origionY,
                    spaceWidth * currentIndex + perLineW * (currentIndex + 1), origionY, topP);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mWidthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int mHeightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

        // Only exact measure specs set the size, so with wrap_content the size stays 0 and nothing
        // is drawn.
        if (mWidthMeasureMode == MeasureSpec.EXACTLY) {
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (mHeightMeasureMode == MeasureSpec.EXACTLY) {
            mHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        // The bitmap is created once, at the first size where both dimensions are known. Later
        // size changes keep it until detachment frees it.
        if (mWidth > 0 && mHeight > 0 && cBitmap == null) {
            cBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(cBitmap);
        }
    }

    private void clearCanvas(Canvas canvas) {
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * 设置线段的索引值
     */
    public void setCount(float currentIndex) {
        // ObjectAnimator turns the property name "TransLate" into calls to setTransLate. This
        // moves currentIndex from its present value to the target over 300 ms, redrawing at each
        // step.
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "TransLate", this.currentIndex, currentIndex);
        oa.setDuration(300);
        oa.start();
    }

    public void setTransLate(float currentIndex){
        this.currentIndex = currentIndex;
        invalidate();
    }
}

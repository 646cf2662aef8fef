/*
 * Shows a horizontally scrolling row of title TextViews, with an underline below the current one,
 * kept in step with a ViewPager. init attaches pageListener, which records the page position and
 * scroll offset so onDraw can slide the underline between two tabs. On page selection it recolours
 * the titles and centres the selected tab. setData rebuilds the titles; a tap turns the pager, or
 * selects the tab directly when there is no pager. currentPosition is the shared index used by
 * both colouring and drawing.
 */
package com.elmevik.ws.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import org.xutils.common.util.DensityUtil;

/**
 * 滑动标签: a scrollable row of titles bound to a ViewPager. Tapping a title turns the pager to
 * that page; the line under the current title follows the pager while it scrolls.
 */
public class SlideTabView extends HorizontalScrollView {

    public static final int SELECTED_COLOR = 0xFF333333;
    public static final int NORMAL_COLOR = 0xFF999999;

    public LinearLayout tabLayout;
    public ViewPager viewPager;
    public int currentPosition;
    public float positionOffset;
    public final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * onPageScrolled only redraws the underline; title colours change only in onPageSelected.
     */
    public final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            currentPosition = position;
            positionOffset = offset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            positionOffset = 0;
            updateTabs();
            scrollToTab(position);
        }
    };

    public SlideTabView(Context context) {
        this(context, null);
    }

    public SlideTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Without this the scroll view would skip onDraw, and no underline would appear.
        setWillNotDraw(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(0xFFFF6600);
    }

    /** Binds the tabs to the pager. */
    public void init(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Detaches from any previous pager, so it no longer moves this view's underline.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            currentPosition = viewPager.getCurrentItem();
        }
        updateTabs();
    }

    /** Shows one tab per title (null shows none). */
    public void setData(List<String> titles) {
        tabLayout.removeAllViews();
        if (titles != null) {
            for (int i = 0; i < titles.size(); i++) {
                final int index = i;
                TextView tab = new TextView(getContext());
                tab.setText(titles.get(i));
                tab.setGravity(Gravity.CENTER);
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tab.setPadding(DensityUtil.dip2px(12), 0, DensityUtil.dip2px(12), 0);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewPager != null) {
                            // The pager then calls onPageSelected, which updates the colours and
                            // scroll position here.
                            viewPager.setCurrentItem(index, true);
                        } else {
                            currentPosition = index;
                            updateTabs();
                        }
                    }
                });
                tabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        // Recolours the new tabs for the current position; a position past the new list leaves no
        // tab selected and no underline.
        updateTabs();
    }

    public void updateTabs() {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View child = tabLayout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == currentPosition ? SELECTED_COLOR : NORMAL_COLOR);
            }
        }
        invalidate();
    }

    public void scrollToTab(int position) {
        View tab = tabLayout.getChildAt(position);
        if (tab != null) {
            // Centres the tab: a tab at left 600, 200 wide, in a 1000 px view scrolls to 600 - 400
            // = 200.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Coordinates are tab bounds inside the scrolled content, so the line moves with the tabs.
        View tab = tabLayout.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabLayout.getChildAt(currentPosition + 1);
        if (next != null && positionOffset > 0) {
            // Interpolates toward the next tab: offset 0.5 between tabs spanning 0..200 and
            // 200..350 gives a line from 100 to 275 before the inset.
            left += (next.getLeft() - left) * positionOffset;
            right += (next.getRight() - right) * positionOffset;
        }
        // The inset equals the tabs' horizontal padding, so the line spans the title text.
        float inset = DensityUtil.dip2px(12);
        canvas.drawRect(left + inset, getHeight() - DensityUtil.dip2px(2), right - inset, getHeight(), indicatorPaint);
    }
}

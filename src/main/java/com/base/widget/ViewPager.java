/*
 * Wraps the support ViewPager so paging can be turned off at runtime: every scrollBy and scrollTo
 * call is ignored while supportScroll is false.
 */
package com.base.widget;

import android.content.Context;
import android.support.annotation.Px;
import android.util.AttributeSet;

/**
 * 可选滑动
 */

public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * While this is false, the pager's scroll position stays where it was.
     */
    public boolean supportScroll = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSupportScroll() {
        return supportScroll;
    }

    @Override
    public void scrollBy(@Px int x, @Px int y) {
        if (supportScroll) super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(@Px int x, @Px int y) {
        if (supportScroll) super.scrollTo(x, y);
    }

    public void setSupportScroll(boolean s) {
        supportScroll = s;
    }
}

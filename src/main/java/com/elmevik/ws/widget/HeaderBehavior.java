/*
 * Behaves as the standard AppBarLayout behavior, adding only a debug log before each nested
 * pre-scroll is handed to it unchanged.
 */
package com.elmevik.ws.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import app.common.Logger;

public class HeaderBehavior extends AppBarLayout.Behavior {

    public HeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                                  AppBarLayout abl, View target, int dx, int dy, int[] consumed, int type) {
        Logger.debug("eeeeee");
        // Passing everything through keeps the stock consumed values and offset handling.
        super.onNestedPreScroll(coordinatorLayout,abl,target,dx,dy,consumed,type);
    }


}

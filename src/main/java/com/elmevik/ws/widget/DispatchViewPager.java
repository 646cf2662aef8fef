/*
 * Keeps control of touch gestures that are mainly horizontal and leaves vertical gestures to child
 * views. The down position is recorded, and each move is compared with it to decide whether to
 * intercept.
 */
package com.elmevik.ws.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DispatchViewPager extends ViewPager {

    public float mPointX;
    public float mPointY;

    public DispatchViewPager(@NonNull Context context) {
        super(context);
    }

    public DispatchViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN :
                mPointX = ev.getX();
                mPointY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // A move is intercepted only when the horizontal distance beats the vertical one
                // and exceeds 20 px. For example, dx=25 and dy=10 intercepts, while dx=15 and dy=5
                // does not.
                boolean result = Math.abs(ev.getX() - mPointX) > Math.abs(ev.getY() - mPointY)
                        && Math.abs(ev.getX() - mPointX) > 20;
                return result;
        }
        // ACTION_DOWN and all other actions, except moves, still reach the default ViewPager
        // logic.
        return super.onInterceptTouchEvent(ev);
    }

}

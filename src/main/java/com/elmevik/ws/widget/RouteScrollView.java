/*
 * Reports, on every scroll change, whether the scroll view has reached the bottom of its content.
 * The content's bottom edge is compared with the bottom of the visible area, and the listener
 * receives true or false each time.
 */
package com.elmevik.ws.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class RouteScrollView extends NestedScrollView {

    public ScrollBottomListener onScrollToBottom;

    public RouteScrollView(Context context) {
        super(context);
    }

    public RouteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The last child is taken as the content, so the view needs at least one child.
        View contentView = getChildAt(getChildCount() - 1);
        // Worked example: with a content bottom of 2000, height 800 and scrollY 1200, diff = 2000
        // - 2000 = 0, which counts as the bottom.
        int diff = (contentView.getBottom() - (getHeight() + getScrollY()));
        // Only an exact 0 counts as the bottom. The listener still fires on every change, so it
        // can get many false calls in a row.
        if (diff == 0) {
            if (onScrollToBottom != null) {
                onScrollToBottom.onScrollBottomListener(true);
            }
            super.onScrollChanged(x, y, oldx, oldy);
        } else {
            if (onScrollToBottom != null) {
                onScrollToBottom.onScrollBottomListener(false);
            }
            super.onScrollChanged(x, y, oldx, oldy);
        }
    }

    public void setOnScrollToBottomLintener(ScrollBottomListener listener) {
        onScrollToBottom = listener;
    }

    public interface ScrollBottomListener {
        public void onScrollBottomListener(boolean isBottom);
    }
}

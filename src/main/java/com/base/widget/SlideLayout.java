/*
 * Hosts a content view with a menu view placed just to its right, and reveals the menu by
 * scrolling this layout horizontally between 0 and the menu width. The child ids come from
 * StyleableIds.attrsPair and are resolved in onFinishInflate; onMeasure records the widths that
 * onLayout and the drag clamp use. onInterceptTouchEvent takes horizontal drags from the children
 * and onTouchEvent moves the scroll with the finger. On release, openMenu or closeMenu starts the
 * Scroller, and computeScroll steps it each frame.
 */
package com.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.elmevik.ws.myapp.R;

import app.ui2.StyleableIds;

public class SlideLayout extends FrameLayout {

    public static interface OnStateChangeListener {
        void onOpen(SlideLayout layout);

        void onClose(SlideLayout layout);

        void onMove(SlideLayout layout);
    }

    public int idContentView, idMenuView;
    public View contentView, menuView;
    public float startX, startY;
    public float downX, downY;
    public OnStateChangeListener onStateChangeListener;
    public int contentWidth, menuWidth; // 菜单,内容宽度
    public int viewHeight; // 布局高度
    public Scroller scroller;

    public boolean canSlideable = true;

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.attrsPair);
        idContentView = array.getResourceId(0, R.id.content);
        idMenuView = array.getResourceId(1, R.id.content);
        array.recycle();
        scroller = new Scroller(context);
    }

    public void closeMenu() {
        if (!canSlideable) return;
        int distanceX = 0 - getScrollX();
        // Animates from the current scroll back to 0; the listener is called when the animation
        // starts, not when it ends.
        scroller.startScroll(getScrollX(), getScrollY(), distanceX, getScrollY());
        invalidate();
        if (onStateChangeListener != null) onStateChangeListener.onClose(this);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Returns true while the animation runs; each frame applies the new position and requests
        // a redraw, which calls this method again.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    public boolean isSlideable() {
        return canSlideable;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        contentView = findViewById(idContentView);
        menuView = findViewById(idMenuView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                downX = startX;
                downY = startY;
                // Each new touch reports onMove before it is known whether the touch becomes a
                // slide.
                if (onStateChangeListener != null) onStateChangeListener.onMove(this);
                break;
            case MotionEvent.ACTION_MOVE:
                float endx = ev.getX();
                float dx = Math.abs(endx - downX);
                float dy = Math.abs(ev.getY() - downY);
                // While sliding is on, takes over a mainly horizontal drag of more than 20 px from
                // the children; vertical drags stay with them.
                if (canSlideable && dx > dy && dx > 20) return true;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (menuView != null) {
            // Replaces the FrameLayout placement so the menu begins at the content's right edge
            // and shows only as scrollX grows.
            menuView.layout(contentWidth, 0, contentWidth + menuWidth, viewHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        if (contentView != null) {
            contentWidth = contentView.getMeasuredWidth();
        }
        if (menuView != null) {
            menuWidth = menuView.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canSlideable) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                downX = startX;
                downY = startY;
                break;
            case MotionEvent.ACTION_MOVE:
                float endX = event.getX();
                // startX advances on every move, so l is the movement since the previous event;
                // dragging left 30 px from scrollX 50 gives 80, kept within 0..menuWidth.
                float l = endX - startX;
                int newScrollX = (int) (getScrollX() - l);
                if (newScrollX < 0) newScrollX = 0;
                if (newScrollX > menuWidth) newScrollX = menuWidth;
                startX = event.getX();
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // Scrolling starts only once the drag is mostly horizontal and more than 25 px
                // from the down point; motion before that is lost because startX already advanced.
                // Parents are then told not to take over the gesture.
                if (dx > dy && dx > 25) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scrollTo(newScrollX, getScrollY());
                }
                break;
            case MotionEvent.ACTION_UP:
                int scrollX = getScrollX();
                // Snaps at the halfway point: with menuWidth 200, a release at scrollX 120 opens
                // by 80 px more, and a release at 100 or below closes.
                if (scrollX > menuWidth / 2) { // 超过一般打开
                    openMenu();
                } else { // 未超过一般关闭
                    closeMenu();
                }
                break;
        }
        return true;
    }

    public void openMenu() {
        if (!canSlideable) return;
        // Scrolls the remaining distance to menuWidth; onOpen fires right away.
        int distanceX = menuWidth - getScrollX();
        scroller.startScroll(getScrollX(), getScrollY(), distanceX, getScrollY());
        invalidate();
        if (onStateChangeListener != null) onStateChangeListener.onOpen(this);
    }

    public void setOnStateChangeListener(OnStateChangeListener p) {
        onStateChangeListener = p;
    }

    /**
     * Closes while sliding is still enabled, because closeMenu returns early once canSlideable is
     * false.
     */
    public void setSlideable(boolean slideable) {
        closeMenu();
        canSlideable = slideable;
    }

}

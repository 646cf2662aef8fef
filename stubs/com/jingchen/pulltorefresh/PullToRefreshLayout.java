// Stand-in for the jingchen pull-to-refresh library (com.jingchen.pulltorefresh): a layout that
// moves its content down (refresh) or up (load more) while the user drags past the content's
// end, shows a busy header or footer and calls the listener on release. Written from the app's
// callers; readable member names.
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class PullToRefreshLayout extends ViewGroup {

    /** Result passed to refreshFinish / loadmoreFinish when the load worked. */
    public static final int SUCCEED = 0;
    /** Result passed to refreshFinish / loadmoreFinish when the load failed. */
    public static final int FAIL = 1;

    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    /** Drag distance is divided by this, so the content follows the finger at half speed. */
    private static final float RADIO = 2f;
    private static final long FRAME_MS = 10;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener listener;
    private int state = INIT;
    private boolean pullDownEnable = true;
    private boolean pullUpEnable = true;

    private float lastY;
    /** Offset of the content while pulled down (>= 0). */
    private float pullDownY;
    /** Offset of the content while pulled up (<= 0). */
    private float pullUpY;
    private boolean dragging;
    private boolean released;

    private View headerView;
    private View contentView;
    private View footerView;

    private final Runnable mover = new Runnable() {
        @Override
        public void run() {
            if (released) {
                return;
            }
            float targetDown = state == REFRESHING ? headerHeight() : 0;
            float targetUp = state == LOADING ? -footerHeight() : 0;
            float step = Math.max(8f, Math.abs(pullDownY - targetDown + pullUpY - targetUp) / 4f);
            pullDownY = approach(pullDownY, targetDown, step);
            pullUpY = approach(pullUpY, targetUp, step);
            requestLayout();
            if (pullDownY != targetDown || pullUpY != targetUp) {
                postDelayed(this, FRAME_MS);
            } else if (state == DONE) {
                state = INIT;
            }
        }
    };

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPullListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setPullDownEnable(boolean enable) {
        this.pullDownEnable = enable;
    }

    public void setPullUpEnable(boolean enable) {
        this.pullUpEnable = enable;
    }

    /** Ends a refresh: the header slides back and the content returns to its place. */
    public void refreshFinish(int refreshResult) {
        // The result argument is ignored and the header starts hiding at once; the library first
        // shows a success or failure mark for a moment.
        if (state == REFRESHING || state == RELEASE_TO_REFRESH || pullDownY > 0) {
            state = DONE;
            hide();
        }
    }

    /** Ends a load-more: the footer slides back and the content returns to its place. */
    public void loadmoreFinish(int loadResult) {
        // As in refreshFinish, the result is ignored and the footer hides at once with no success
        // or failure mark.
        if (state == LOADING || state == RELEASE_TO_LOAD || pullUpY < 0) {
            state = DONE;
            hide();
        }
    }

    /** Stops the animation and drops the listener; the layout stays where it is. */
    public void release() {
        released = true;
        removeCallbacks(mover);
        listener = null;
    }

    private void hide() {
        removeCallbacks(mover);
        post(mover);
    }

    private static float approach(float value, float target, float step) {
        if (Math.abs(value - target) <= step) {
            return target;
        }
        return value + (target > value ? step : -step);
    }

    private float headerHeight() {
        return headerView == null ? 0 : headerView.getMeasuredHeight();
    }

    private float footerHeight() {
        return footerView == null ? 0 : footerView.getMeasuredHeight();
    }

    private boolean contentCanPullDown() {
        if (contentView instanceof Pullable) {
            return ((Pullable) contentView).canPullDown();
        }
        // Content that is not Pullable falls back to a scroll check here; the library casts the
        // content to Pullable without one.
        return contentView != null && !contentView.canScrollVertically(-1);
    }

    private boolean contentCanPullUp() {
        if (contentView instanceof Pullable) {
            return ((Pullable) contentView).canPullUp();
        }
        return contentView != null && !contentView.canScrollVertically(1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    private void findViews() {
        if (contentView != null || getChildCount() == 0) {
            return;
        }
        // Three or more children are taken as header, content and footer, as the library does;
        // with fewer, this stub adds plain ProgressBars as header and footer instead of requiring
        // the app's own.
        if (getChildCount() >= 3) {
            headerView = getChildAt(0);
            contentView = getChildAt(1);
            footerView = getChildAt(2);
            return;
        }
        contentView = getChildCount() > 0 ? getChildAt(0) : null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                contentView = getChildAt(i);
            }
        }
        headerView = new ProgressBar(getContext());
        footerView = new ProgressBar(getContext());
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        findViews();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                removeCallbacks(mover);
                break;
            case MotionEvent.ACTION_MOVE:
                // A fixed half-speed follow; the library's divisor grows with the pulled distance,
                // so resistance rises the further the content is dragged.
                float dy = (ev.getY() - lastY) / RADIO;
                lastY = ev.getY();
                if (state == REFRESHING || state == LOADING) {
                    break;
                }
                if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && pullDownEnable && contentCanPullDown())) {
                    pullDownY = Math.max(0, Math.min(getMeasuredHeight(), pullDownY + dy));
                    dragging = true;
                    // State changes only gate the release here; the library's header also swaps
                    // its arrow and text for each state.
                    state = pullDownY >= headerHeight() && headerHeight() > 0 ? RELEASE_TO_REFRESH : INIT;
                } else if (pullUpY < 0 || (dy < 0 && pullUpEnable && contentCanPullUp())) {
                    pullUpY = Math.min(0, Math.max(-getMeasuredHeight(), pullUpY + dy));
                    dragging = true;
                    state = -pullUpY >= footerHeight() && footerHeight() > 0 ? RELEASE_TO_LOAD : INIT;
                }
                if (dragging) {
                    requestLayout();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (state == RELEASE_TO_REFRESH) {
                        state = REFRESHING;
                        if (listener != null) {
                            listener.onRefresh(this);
                        }
                    } else if (state == RELEASE_TO_LOAD) {
                        state = LOADING;
                        if (listener != null) {
                            listener.onLoadMore(this);
                        }
                    }
                    hide();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        findViews();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == contentView) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        findViews();
        int offset = (int) (pullDownY + pullUpY);
        int width = r - l;
        if (contentView != null) {
            contentView.layout(0, offset, width, offset + contentView.getMeasuredHeight());
        }
        if (headerView != null) {
            headerView.layout(0, offset - headerView.getMeasuredHeight(), width, offset);
        }
        if (footerView != null) {
            int top = offset + (contentView == null ? 0 : contentView.getMeasuredHeight());
            footerView.layout(0, top, width, top + footerView.getMeasuredHeight());
        }
    }
}

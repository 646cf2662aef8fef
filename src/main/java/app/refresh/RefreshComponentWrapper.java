package app.refresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.marker.FooterMarker;
import com.scwang.smartrefresh.layout.marker.HeaderMarker;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * 包装刷新组件
 */
public abstract class RefreshComponentWrapper extends RelativeLayout implements RefreshInternal {
    public RefreshInternal delegate;
    public View wrappedView;
    public SpinnerStyle style;//真实组件的平移方式

    /**
     * 构造函数
     *
     * @param wrappedView  组件本身必须是一个View
     * @param delegate 用户真实定义的组件
     */
    public RefreshComponentWrapper(@NonNull View wrappedView, @Nullable RefreshInternal delegate) {
        super(wrappedView.getContext(), null, 0);
        this.wrappedView = wrappedView;
        this.delegate = delegate;

        // The delegate view is mirrored vertically for FLIPPED only when this is a header marker
        // with a RefreshHeader delegate, or a footer marker with a RefreshFooter delegate.
        if (this instanceof HeaderMarker && delegate instanceof RefreshHeader
                && delegate.getSpinnerStyle() == SpinnerStyle.FLIPPED) {
            delegate.getView().setScaleY(-1);// rotation=180
        } else if (this instanceof FooterMarker) {
            if (this.delegate instanceof RefreshFooter && this.delegate.getSpinnerStyle() == SpinnerStyle.FLIPPED) {
                delegate.getView().setScaleY(-1);// rotation=180
            }
        }

    }

    /**
     * 构造函数1
     *
     * @param wrapped 组件本身View
     */
    public RefreshComponentWrapper(@NonNull View wrapped) {
        // A view that is already a RefreshInternal becomes its own delegate. Any other view gets
        // no delegate, so every callback does nothing.
        this(wrapped, wrapped instanceof RefreshInternal ? (RefreshInternal) wrapped : null);
    }

    /**
     * This constructor leaves wrappedView and delegate null, so getView returns this and the
     * callbacks do nothing.
     */
    public RefreshComponentWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    @Override
    public View getView() {//真实的视图
        return wrappedView == null ? this : wrappedView;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // A delegate equal to this wrapper is skipped, because forwarding to it would call this
        // same method again without end.
        if (delegate != null && delegate != this/*相等时为自己*/) {
            //交给另一侧的组件前先转换状态
            if (this instanceof HeaderMarker && delegate instanceof RefreshHeader) {
                // Only states that map to this side are converted; any other state reaches the
                // delegate unchanged.
                if (oldState.mapsToHeader) {
                    oldState = oldState.toHeaderState();
                }
                if (newState.mapsToHeader) {
                    newState = newState.toHeaderState();
                }
            } else if (this instanceof FooterMarker && delegate instanceof RefreshFooter) {
                if (oldState.mapsToFooter) {
                    oldState = oldState.toFooterState();
                }
                if (newState.mapsToFooter) {
                    newState = newState.toFooterState();
                }
            }

            if (delegate != null) {
                delegate.onStateChanged(refreshLayout, oldState, newState);
            }
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int headerHeight, int extendHeight) {
        if (delegate != null && delegate != this) {
            delegate.onStartAnimator(layout, headerHeight, extendHeight);
        }
    }

    @Override
    public void setPrimaryColors(@ColorInt int... colors) {
        if (delegate != null && delegate != this) {
            delegate.setPrimaryColors(colors);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        } else if (obj instanceof RefreshInternal) {
            // Two components are equal when they expose the same view object, so two wrappers
            // around one view compare equal.
            return getView() == ((RefreshInternal) obj).getView();
        }
        return false;
    }

    //<editor-fold desc="RefreshFooter">
    @SuppressLint("RestrictedApi")
    public boolean setEnableHorizontalDrag(boolean enable) {
        // Returns false when the delegate is not a RefreshFooter, null included.
        return delegate instanceof RefreshFooter && ((RefreshFooter) delegate).setEnableHorizontalDrag(enable);
    }
    //</editor-fold>

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {//初始化
        if (delegate != null && delegate != this) {
            delegate.onInitialized(kernel, height, maxDragHeight);
        } else if (wrappedView != null) {
            ViewGroup.LayoutParams lp = wrappedView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                kernel.requestBackgroundFor(this, ((SmartRefreshLayout.LayoutParams) lp).backgroundColor);
            }
        }
    }

    @Override
    public void onMoving(float percent, int offset, int height) {
        if (delegate != null && delegate != this) {
            delegate.onMoving(percent, offset, height);
        }
    }

    @Override
    public void onReleased(boolean isDragging, float percent, int offset, int extendHeight, int maxDragHeight) {
        if (delegate != null && delegate != this) {
            delegate.onReleased(isDragging, percent, offset, extendHeight, maxDragHeight);
        }
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        if (delegate != null && delegate != this) {
            return delegate.onFinish(layout, success);
        }
        // Without a distinct delegate the finish result is 0.
        return 0;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Lookup order is the cached style, then the delegate's style, then the layout params,
        // then the height rule, then DEFAULT. The delegate's style is read again on every call and
        // never cached. Every other result is cached, so later layout param changes are not seen.
        if (style != null) {
            return style;
        }
        if (delegate != null && delegate != this) {
            return delegate.getSpinnerStyle();
        }
        if (wrappedView != null) {
            ViewGroup.LayoutParams lp = wrappedView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                style = ((SmartRefreshLayout.LayoutParams) lp).spinnerStyle;//来自布局参数
                if (style != null) {
                    return style;
                }
            }
            if (lp != null) {//根据inner的高度设置
                int height = lp.height;
                if (height == 0 || height == LayoutParams.MATCH_PARENT) {
                    // A height of 0 or MATCH_PARENT picks the first entry, in VALUES order, whose
                    // fillsParent is set. If no entry has it, DEFAULT is used.
                    for (SpinnerStyle old : SpinnerStyle.VALUES) {
                        if (old.fillsParent) {
                            return style = old;
                        }
                    }
                }
            }
        }
        style = SpinnerStyle.DEFAULT;
        return style;
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return delegate != null && delegate != this && delegate.isSupportHorizontalDrag();
    }

    @Override
    public void onHorizontalDrag(@NonNull RefreshLayout layout, int offset, int percent) {
        if (delegate != null && delegate != this) {
            delegate.onHorizontalDrag(layout, offset, percent);
        }
    }
}

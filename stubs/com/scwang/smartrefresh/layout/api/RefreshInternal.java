// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): a header or footer
// component of the refresh layout, with the callbacks the app's RefreshComponentWrapper forwards.
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public interface RefreshInternal {

    @NonNull
    View getView();

    @NonNull
    SpinnerStyle getSpinnerStyle();

    void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState);

    void onStartAnimator(@NonNull RefreshLayout layout, int headerHeight, int extendHeight);

    void setPrimaryColors(@ColorInt int... colors);

    void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight);

    void onMoving(float percent, int offset, int height);

    void onReleased(boolean isDragging, float percent, int offset, int extendHeight, int maxDragHeight);

    int onFinish(@NonNull RefreshLayout layout, boolean success);

    boolean isSupportHorizontalDrag();

    void onHorizontalDrag(@NonNull RefreshLayout layout, int offset, int percent);
}

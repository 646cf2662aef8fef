// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): the kernel a refresh
// component gets on initialisation, written from the app's RefreshComponentWrapper.
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

public interface RefreshKernel {

    /** Asks the layout to paint the area behind the given component with the colour. */
    RefreshKernel requestBackgroundFor(@NonNull RefreshInternal component, @ColorInt int backgroundColor);

    /** The refresh layout this kernel drives. */
    RefreshLayout getRefreshLayout();
}

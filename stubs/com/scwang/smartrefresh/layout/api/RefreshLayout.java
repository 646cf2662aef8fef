// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): the refresh layout
// type the app's refresh components and callbacks receive.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Whether the layout takes part in nested scrolling (off inside a CoordinatorLayout). */
    RefreshLayout setEnableNestedScroll(boolean enabled);
}

// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): the refresh layout
// type the app's refresh components and callbacks receive. No member is called on it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}

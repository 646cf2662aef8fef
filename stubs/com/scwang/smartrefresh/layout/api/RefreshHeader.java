// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): a component shown
// above the content (the refresh header).
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends RefreshInternal {
}

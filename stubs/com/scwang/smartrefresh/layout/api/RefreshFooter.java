// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): a component shown
// below the content (the load-more footer).
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {

    /** Lets the footer follow horizontal drags; returns whether the footer takes the setting. */
    boolean setEnableHorizontalDrag(boolean enable);
}

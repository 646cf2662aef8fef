// Stand-in for the jingchen pull-to-refresh library (com.jingchen.pulltorefresh): the contract
// between PullToRefreshLayout and its content view, written from the app's callers.
package com.jingchen.pulltorefresh;

public interface Pullable {

    /** True when the content sits at its top, so a downward drag starts a refresh. */
    boolean canPullDown();

    /** True when the content sits at its bottom, so an upward drag starts a load-more. */
    boolean canPullUp();
}

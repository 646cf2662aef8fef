// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): how a header or
// footer moves while the content is dragged.
package com.scwang.smartrefresh.layout.constant;

public final class SpinnerStyle {

    /** Moves along with the content. */
    public static final SpinnerStyle DEFAULT = new SpinnerStyle(false);
    /** Moves along with the content, drawn mirrored (a header used as a footer or back). */
    public static final SpinnerStyle FLIPPED = new SpinnerStyle(false);
    /** Stays behind the content, which uncovers it. */
    public static final SpinnerStyle FIXED_BEHIND = new SpinnerStyle(false);
    /** Fills the whole layout. */
    public static final SpinnerStyle MATCH_LAYOUT = new SpinnerStyle(true);

    public static final SpinnerStyle[] VALUES = {DEFAULT, FLIPPED, FIXED_BEHIND, MATCH_LAYOUT};

    /** True for styles that take the whole height of the layout. */
    public final boolean fillsParent;

    private SpinnerStyle(boolean fillsParent) {
        this.fillsParent = fillsParent;
    }
}

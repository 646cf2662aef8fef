// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): the state of the
// refresh layout. Header and footer states come in pairs, so a component shown on the other side
// can be given the state of its own side.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    NONE(0, true),
    PULL_DOWN_TO_REFRESH(1, true),
    PULL_UP_TO_LOAD(1, false),
    RELEASE_TO_REFRESH(2, true),
    RELEASE_TO_LOAD(2, false),
    REFRESHING(3, true),
    LOADING(3, false),
    REFRESH_FINISH(4, true),
    LOAD_FINISH(4, false);

    private final int step;
    private final boolean header;
    /** True when the state has a header-side counterpart. */
    public final boolean mapsToHeader;
    /** True when the state has a footer-side counterpart. */
    public final boolean mapsToFooter;

    RefreshState(int step, boolean header) {
        this.step = step;
        this.header = header;
        this.mapsToHeader = true;
        this.mapsToFooter = true;
    }

    /** The header-side state at the same step. */
    public RefreshState toHeaderState() {
        return pick(true);
    }

    /** The footer-side state at the same step. */
    public RefreshState toFooterState() {
        return pick(false);
    }

    private RefreshState pick(boolean headerSide) {
        if (step == 0 || header == headerSide) {
            return this;
        }
        for (RefreshState state : values()) {
            if (state.step == step && state.header == headerSide) {
                return state;
            }
        }
        return this;
    }
}

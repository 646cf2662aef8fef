package app.callback;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshFooter;

/**
 * Adds header and content pairs to the three parent callbacks. Each pair covers layout, laid-out,
 * move and toggle with the same parameters. Header methods take the refresh header and content
 * methods the refresh footer.
 */
public interface AppBarListener extends HeaderLoadListener, HeaderStateListener, LayoutChangeListener {

    void onHeaderLaidOut(RefreshHeader header, int parentHeight, int layoutHeight);

    void onContentLayout(RefreshFooter footer, int layoutWidth, int layoutHeight);

    void onHeaderMove(RefreshHeader header, boolean headerUp, float headerOffset, int offsetPixels, int realOffset, int bottomHeight);

    void onContentToggled(RefreshFooter footer, boolean headerUp);

    void onHeaderLayout(RefreshHeader header, int layoutWidth, int layoutHeight);

    void onContentLaidOut(RefreshFooter footer, int parentHeight, int layoutHeight);

    void onHeaderToggled(RefreshHeader header, boolean headerUp);

    void onContentMove(RefreshFooter footer, boolean headerUp, float headerOffset, int offsetPixels, int realOffset, int bottomHeight);
}

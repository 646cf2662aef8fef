package app.callback;

import com.scwang.smartrefresh.layout.api.HeaderComponent;
import com.scwang.smartrefresh.layout.api.LoadMoreComponent;

/**
 * Adds header and content pairs to the three parent callbacks. Each pair covers layout, laid-out,
 * move and toggle with the same parameters. Header methods take the header component and content
 * methods the load-more component.
 */
public interface AppBarListener extends HeaderLoadListener, HeaderStateListener, LayoutChangeListener {

    void onHeaderLaidOut(HeaderComponent headerComponent, int parentHeight, int layoutHeight);

    void onContentLayout(LoadMoreComponent loadMoreComponent, int layoutWidth, int layoutHeight);

    void onHeaderMove(HeaderComponent headerComponent, boolean headerUp, float headerOffset, int offsetPixels, int realOffset, int bottomHeight);

    void onContentToggled(LoadMoreComponent loadMoreComponent, boolean headerUp);

    void onHeaderLayout(HeaderComponent headerComponent, int layoutWidth, int layoutHeight);

    void onContentLaidOut(LoadMoreComponent loadMoreComponent, int parentHeight, int layoutHeight);

    void onHeaderToggled(HeaderComponent headerComponent, boolean headerUp);

    void onContentMove(LoadMoreComponent loadMoreComponent, boolean headerUp, float headerOffset, int offsetPixels, int realOffset, int bottomHeight);
}

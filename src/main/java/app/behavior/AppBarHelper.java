/*
 * Links a refresh layout's content to app bar scrolling. When the content is a CoordinatorLayout,
 * nested scrolling on the refresh layout is turned off and each AppBarLayout child reports its
 * offset changes to a TabStateListener. Any error during setup is caught and printed instead of
 * being thrown.
 */
package app.behavior;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import app.callback.TabStateListener;
import com.scwang.smartrefresh.layout.api.RefreshKernel;

public class AppBarHelper {
    public static void setupAppBarListeners(View content, RefreshKernel kernel, TabStateListener eventListener) {
        try {
            if (content instanceof CoordinatorLayout) {
                // Other content types leave the refresh layout untouched.
                kernel.getRefreshLayout().setEnableNestedScroll(false);

                ViewGroup contentLayout = (ViewGroup) content;
                // Children are scanned from last to first, and every AppBarLayout found gets its
                // own listener.
                for (int i = contentLayout.getChildCount() - 1; i >= 0; --i) {
                    View child = contentLayout.getChildAt(i);
                    if (child instanceof AppBarLayout) {
                        AppBarLayout appBarLayout = (AppBarLayout) child;
                        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                            @Override
                            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                                // The first flag is true only at offset 0 or above. The second is
                                // true once getTotalScrollRange() plus the offset reaches 0, e.g. j() 200 with
                                // offset -200.
                                int totalRange = appBarLayout.getTotalScrollRange() + verticalOffset;
                                eventListener.onExpandChanged(verticalOffset >= 0, totalRange <= 0);
                            }
                        });
                    }
                }
            }
        } catch (Throwable t) {
            // Failures are only printed, so any listeners attached before the failure stay
            // attached.
            t.printStackTrace();
        }
    }
}

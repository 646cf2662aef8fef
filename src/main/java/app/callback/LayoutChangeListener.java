package app.callback;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface LayoutChangeListener {

    /**
     * Restricted to library and subclass use. Receives the old and the new state, both non-null.
     */
    @RestrictTo({RestrictTo.Scope.LIBRARY, RestrictTo.Scope.LIBRARY_GROUP, RestrictTo.Scope.SUBCLASSES})
    void onLayoutChanged(@NonNull RefreshLayout layout,
                         @NonNull RefreshState oldState, @NonNull RefreshState newState);

}

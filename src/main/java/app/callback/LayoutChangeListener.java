package app.callback;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import app.model2.SizeSpec;
import s3.RefreshLayout;

public interface LayoutChangeListener {

    /**
     * Restricted to library and subclass use. Receives both size specs together, all non-null.
     */
    @RestrictTo({RestrictTo.Scope.LIBRARY, RestrictTo.Scope.LIBRARY_GROUP, RestrictTo.Scope.SUBCLASSES})
    void onLayoutChanged(@NonNull RefreshLayout layout,
                         @NonNull SizeSpec headerSpec, @NonNull SizeSpec footerSpec);

}

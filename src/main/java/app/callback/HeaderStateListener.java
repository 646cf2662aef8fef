package app.callback;

import android.support.annotation.NonNull;

import s3.RefreshLayout;

public interface HeaderStateListener {

    /**
     * Called with the refresh layout whose header state changed, which is never null.
     */
    void onHeaderStateChanged(@NonNull RefreshLayout refreshLayout);

}

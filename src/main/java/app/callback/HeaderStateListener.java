/*
 * Single-method callback handed the non-null RefreshLayout through onHeaderStateChanged.
 */
package app.callback;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface HeaderStateListener {

    void onHeaderStateChanged(@NonNull RefreshLayout refreshLayout);

}

/*
 * Single-method callback that receives the non-null RefreshLayout as its argument.
 */
package app.callback;

import android.support.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface HeaderLoadListener {

    void onHeaderLoaded(@NonNull RefreshLayout layout);

}

package app.ble.link;

import com.inuker.bluetooth.library.search.SearchResult;

/**
 * 扫描回调
 * onSearchStopped is heard when a search runs its full length (the scan timed out);
 * a search stopped by the caller ends with onSearchCanceled instead.
 */
public interface ScanListener {

    void onSearchStarted();

    void onDeviceFound(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}

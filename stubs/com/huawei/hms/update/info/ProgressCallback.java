// Stand-in for the HMS SDK's download progress callback (com.huawei.hms.update.info).
package com.huawei.hms.update.info;

public interface ProgressCallback {

    void onStatus(int status, int currentSize, int totalSize);
}

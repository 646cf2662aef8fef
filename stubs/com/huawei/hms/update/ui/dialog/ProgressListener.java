// Stand-in for the HMS SDK's progress listener (com.huawei.hms.update.ui.dialog).
package com.huawei.hms.update.ui.dialog;

public interface ProgressListener {

    void updateProgress(int currentSize, int fileSize);
}

/*
 * Runs on the wrapper's update thread to start a download. It checks that external storage is
 * mounted, resolves the file named by UpdateConstants.APK_FILE_NAME through UpdateProvider and
 * stores it on the wrapper. It then hands the stored UpdateInfo, that file and a main-thread
 * progress callback to the wrapped listener. When storage is not mounted or no file is resolved,
 * it reports status 202 with zero sizes on the unwrapped callback, so that report arrives on the
 * update thread.
 */
package com.huawei.hms.update.ui;

import android.os.Environment;

import com.huawei.hms.update.UpdateConstants;
import com.huawei.hms.update.info.ProgressCallback;
import com.huawei.hms.update.info.UpdateInfo;
import com.huawei.hms.update.info.UpdateListener;
import com.huawei.hms.update.provider.UpdateProvider;

import java.io.File;

public class DownloadTask implements Runnable {
  public final UpdateThreadWrapper wrapper;
  public final ProgressCallback callback;
  public final UpdateInfo info;

  public DownloadTask(UpdateThreadWrapper wrapper, ProgressCallback callback, UpdateInfo info) {
    this.wrapper = wrapper;
    this.callback = callback;
    this.info = info;
  }

  @Override
  public void run() {
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      callback.onStatus(202, 0, 0);
    } else {
      UpdateThreadWrapper.setDownloadedFile(wrapper, UpdateProvider.getLocalFile(UpdateThreadWrapper.getContext(wrapper), UpdateConstants.APK_FILE_NAME));

      if (UpdateThreadWrapper.getDownloadedFile(wrapper) == null) {
        callback.onStatus(202, 0, 0);
      } else {
        UpdateListener listener = UpdateThreadWrapper.getListener(wrapper);
        UpdateInfo fileInfo = info;
        File file = UpdateThreadWrapper.getDownloadedFile(wrapper);

        ProgressCallback proxyCallback = UpdateThreadWrapper.wrapProgressCallback(callback);

        listener.download(fileInfo, file, proxyCallback);
      }
    }
  }
}

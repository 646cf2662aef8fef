/*
 * Decorates an UpdateListener so that checkUpdate and download run on a dedicated HandlerThread,
 * posted as ResultRunnable and DownloadTask, while their results come back on the main thread
 * through the MainThread callback wrappers. cancel is not posted and reaches the delegate on the
 * caller's thread. The download target is kept in downloadedFile, which DownloadTask writes on the
 * worker thread.
 */
package com.huawei.hms.update.ui;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.huawei.hms.update.info.ProgressCallback;
import com.huawei.hms.update.info.ResultCallback;
import com.huawei.hms.update.info.UpdateInfo;
import com.huawei.hms.update.info.UpdateListener;
import com.huawei.hms.util.Checker;
import com.huawei.hms.util.log.Logger;

import java.io.File;

public class UpdateThreadWrapper implements UpdateListener {
  public final Handler handler;
  public final Context context;
  public final UpdateListener listener;

  /**
   * Set by DownloadTask from UpdateProvider before each download. It stays null until the first
   * download runs and is set back to null when no file can be resolved.
   */
  public File downloadedFile;

  public UpdateThreadWrapper(Context context, UpdateListener listener) {
    Checker.checkArgumentNotNull(context, "context must not be null.");
    Checker.checkArgumentNotNull(listener, "update must not be null.");

    this.context = context;
    this.listener = listener;
    this.handler = createHandler("Update-Thread");
  }

  public static Handler createHandler(String slog) {
    HandlerThread thread = new HandlerThread(slog);
    thread.start();

    Looper looper = thread.getLooper();
    // HandlerThread.getLooper returns null when the thread is not alive, so posted work falls back
    // to the main looper rather than failing.
    if (looper == null) {
      Logger.warn("UpdateThreadWrapper", "For some reason, the work thread (" + slog + ") is the main thread.");

      looper = Looper.getMainLooper();
    }

    return new Handler(looper);
  }

  @Override
  public void checkUpdate(ResultCallback callback) {
    this.handler.post(new ResultRunnable(this, callback));
  }

  @Override
  public void cancel() {
    this.listener.cancel();
  }

  @Override
  public void download(UpdateInfo info, File file, ProgressCallback callback) {
    // DownloadTask resolves the target file itself, so the file argument here does not reach the
    // delegate.
    this.handler.post(new DownloadTask(this, callback, info));
  }

  public File getDownloadedFile() {
    return this.downloadedFile;
  }

  public static ProgressCallback mainThreadProgressCallback(ProgressCallback callback) {
    return new MainThreadProgressCallback(callback);
  }

  public static ResultCallback mainThreadResultCallback(ResultCallback callback) {
    return new MainThreadResultCallback(callback);
  }

  public static ProgressCallback wrapProgressCallback(ProgressCallback callback) {
    return mainThreadProgressCallback(callback);
  }

  public static ResultCallback wrapResultCallback(ResultCallback callback) {
    return mainThreadResultCallback(callback);
  }

  public static UpdateListener getListener(UpdateThreadWrapper wrapper) {
    return wrapper.listener;
  }

  public static File setDownloadedFile(UpdateThreadWrapper wrapper, File file) {
    wrapper.downloadedFile = file;
    return file;
  }

  public static Context getContext(UpdateThreadWrapper wrapper) {
    return wrapper.context;
  }

  public static File getDownloadedFile(UpdateThreadWrapper wrapper) {
    return wrapper.downloadedFile;
  }
}

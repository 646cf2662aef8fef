/*
 * Decorates a ProgressCallback so that each onStatus is posted to the main looper through a new
 * Handler and delivered there by MainThreadProgressRunnable. The call returns at once, and
 * delivery follows posting order.
 */
package com.huawei.hms.update.ui;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.update.info.ProgressCallback;

public final class MainThreadProgressCallback
  implements ProgressCallback
{
  public final ProgressCallback callback;

  public MainThreadProgressCallback(ProgressCallback callback)
  {
    this.callback = callback;
  }

  @Override
  public void onStatus(int status, int currentSize, int totalSize)
  {
    Handler handler = new Handler(Looper.getMainLooper());
    MainThreadProgressRunnable runnable = new MainThreadProgressRunnable(this, status, currentSize, totalSize);

    handler.post(runnable);
  }
}

/*
 * Decorates a ResultCallback so that each onResult is posted to the main looper through a new
 * Handler per call and delivered by MainThreadResultRunnable; the caller's thread does not wait
 * for delivery.
 */
package com.huawei.hms.update.ui;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.update.info.ResultCallback;
import com.huawei.hms.update.info.UpdateInfo;

public final class MainThreadResultCallback
  implements ResultCallback
{
  public final ResultCallback callback;

  public MainThreadResultCallback(ResultCallback callback)
  {
    this.callback = callback;
  }

  @Override
  public void onResult(int rstCode, UpdateInfo info)
  {
    Handler handler = new Handler(Looper.getMainLooper());
    MainThreadResultRunnable runnable = new MainThreadResultRunnable(this, rstCode, info);

    handler.post(runnable);
  }
}

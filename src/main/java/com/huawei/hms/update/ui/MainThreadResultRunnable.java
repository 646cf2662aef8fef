/*
 * Captures one result code and UpdateInfo and, when run on the main thread, passes them unchanged
 * to the callback held by its MainThreadResultCallback.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.info.UpdateInfo;

public class MainThreadResultRunnable
  implements Runnable
{
  public final MainThreadResultCallback wrapper;
  public final int code;
  public final UpdateInfo info;

  public MainThreadResultRunnable(MainThreadResultCallback wrapper, int code, UpdateInfo info)
  {
    this.wrapper = wrapper;
    this.code = code;
    this.info = info;
  }

  @Override
  public void run()
  {
    this.wrapper.callback.onResult(this.code, this.info);
  }
}

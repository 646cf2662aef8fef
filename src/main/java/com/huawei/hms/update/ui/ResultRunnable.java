/*
 * Runs on the update thread and calls the wrapped listener's checkUpdate, handing it a callback
 * that reposts the result to the main thread.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.info.ResultCallback;

public class ResultRunnable
  implements Runnable
{
  public final UpdateThreadWrapper wrapper;
  public final ResultCallback callback;

  public ResultRunnable(UpdateThreadWrapper wrapper, ResultCallback callback)
  {
    this.wrapper = wrapper;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    UpdateThreadWrapper.getListener(this.wrapper).checkUpdate(UpdateThreadWrapper.wrapResultCallback(this.callback));
  }
}

/*
 * Holds the status, current size and total of one onStatus call so they can be replayed later on
 * the main thread to the callback wrapped by MainThreadProgressCallback.
 */
package com.huawei.hms.update.ui;

public class MainThreadProgressRunnable
  implements Runnable
{
  public final MainThreadProgressCallback wrapper;
  public final int status;
  public final int progress;
  public final int total;

  public MainThreadProgressRunnable(MainThreadProgressCallback wrapper, int status, int progress, int total)
  {
    this.wrapper = wrapper;
    this.status = status;
    this.progress = progress;
    this.total = total;
  }

  @Override
  public void run()
  {
    this.wrapper.callback.onStatus(this.status, this.progress, this.total);
  }
}

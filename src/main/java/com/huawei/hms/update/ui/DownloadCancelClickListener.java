/*
 * Turns a tap on the download dialog's cancel image into DownloadDialog.cancel, which ends in the
 * cancel listener.
 */
package com.huawei.hms.update.ui;

import android.view.View;

public class DownloadCancelClickListener
  implements View.OnClickListener
{
  public final DownloadDialog dialog;

  public DownloadCancelClickListener(DownloadDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    this.dialog.cancel();
  }
}

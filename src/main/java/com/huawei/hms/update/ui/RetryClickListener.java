/*
 * Maps the retry dialog's positive button to notifyConfirm, so the confirm listener set on
 * RetryDialog runs.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class RetryClickListener
  implements DialogInterface.OnClickListener
{
  public final RetryDialog dialog;

  public RetryClickListener(RetryDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.notifyConfirm();
  }
}

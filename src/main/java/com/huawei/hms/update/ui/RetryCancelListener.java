/*
 * Maps the retry dialog's negative button to RetryDialog.cancel, which reaches the cancel listener
 * through the dialog's cancel event.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class RetryCancelListener
  implements DialogInterface.OnClickListener
{
  public final RetryDialog dialog;

  public RetryCancelListener(RetryDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.cancel();
  }
}

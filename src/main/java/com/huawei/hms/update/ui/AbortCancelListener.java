/*
 * Routes a dialog button press to AbortDialog.cancel, which reaches the cancel listener through
 * the dialog's cancel event rather than the confirm listener.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class AbortCancelListener
  implements DialogInterface.OnClickListener
{
  public final AbortDialog dialog;

  public AbortCancelListener(AbortDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.cancel();
  }
}

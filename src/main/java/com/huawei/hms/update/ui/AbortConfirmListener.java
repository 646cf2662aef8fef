/*
 * Forwards a dialog button press to AbortDialog.notifyConfirm, which calls the confirm listener if
 * one is set; the click arguments are ignored.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class AbortConfirmListener
  implements DialogInterface.OnClickListener
{
  public final AbortDialog dialog;

  public AbortConfirmListener(AbortDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.notifyConfirm();
  }
}

/*
 * Passes a click on ConfirmDialog's positive button to notifyConfirm, so the registered confirm
 * listener runs if there is one; the click arguments are unused.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class ConfirmClickListener
  implements DialogInterface.OnClickListener
{
  public final ConfirmDialog dialog;

  public ConfirmClickListener(ConfirmDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.notifyConfirm();
  }
}

/*
 * Routes the install dialog's positive button to notifyConfirm, so the confirm listener set on
 * InstallDialog runs; the click arguments are unused.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class InstallClickListener
  implements DialogInterface.OnClickListener
{
  public final InstallDialog dialog;

  public InstallClickListener(InstallDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.notifyConfirm();
  }
}

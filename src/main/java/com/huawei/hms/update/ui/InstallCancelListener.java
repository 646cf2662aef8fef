/*
 * Routes the install dialog's negative button to InstallDialog.cancel, so the press is reported to
 * the cancel listener rather than the confirm listener.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class InstallCancelListener
  implements DialogInterface.OnClickListener
{
  public final InstallDialog dialog;

  public InstallCancelListener(InstallDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.dialog.cancel();
  }
}

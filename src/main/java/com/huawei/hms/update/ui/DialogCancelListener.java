/*
 * Bridges Android's cancel event on the wrapped Dialog to BaseDialog.notifyCancel; BaseDialog
 * installs this listener in its constructor for every dialog.
 */
package com.huawei.hms.update.ui;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
  public final BaseDialog dialog;

  public DialogCancelListener(BaseDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    this.dialog.notifyCancel();
  }
}

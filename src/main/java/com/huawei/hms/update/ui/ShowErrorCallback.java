/*
 * Cancel listener that calls UpdateController.showDialog with 2, 0 and 0 for its controller
 * whenever its dialog is cancelled.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.ui.dialog.UpdateDialog;

public class ShowErrorCallback
    implements UpdateDialog.CancelListener {
  public final UpdateController controller;

  public ShowErrorCallback(UpdateController controller) {
    this.controller = controller;
  }

  @Override
  public void onCallback(UpdateDialog sender) {
    UpdateController.showDialog(controller, 2, 0, 0);
  }
}

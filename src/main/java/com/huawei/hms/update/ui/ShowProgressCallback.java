/*
 * Cancel listener that ignores its sender dialog and calls UpdateController.showDialog with 2, 0
 * and 0 for the controller it holds.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.ui.dialog.UpdateDialog;

public class ShowProgressCallback
    implements UpdateDialog.CancelListener {
  public final UpdateController controller;

  public ShowProgressCallback(UpdateController controller) {
    this.controller = controller;
  }

  @Override
  public void onCallback(UpdateDialog sender) {
    UpdateController.showDialog(controller, 2, 0, 0);
  }
}

/*
 * Confirm listener that calls UpdateController.showDialog with 2, 0 and 0 for its controller,
 * whichever dialog confirmed.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.ui.dialog.UpdateDialog;

public class ExitCallback implements UpdateDialog.ConfirmListener {
  public final UpdateController controller;

  public ExitCallback(UpdateController controller) {
    this.controller = controller;
  }

  @Override
  public void onCallback(UpdateDialog sender) {
    UpdateController.showDialog(controller, 2, 0, 0);
  }
}

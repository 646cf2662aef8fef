/*
 * Confirm listener that passes any confirm from its sender dialog to UpdateController.clearUpdate
 * for the controller it was built with.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.ui.dialog.UpdateDialog;

public class CancelCallback implements UpdateDialog.ConfirmListener
{
  public final UpdateController controller;

  public CancelCallback(UpdateController controller)
  {
    this.controller = controller;
  }

  @Override
  public void onCallback(UpdateDialog sender)
  {
    UpdateController.clearUpdate(this.controller);
  }
}

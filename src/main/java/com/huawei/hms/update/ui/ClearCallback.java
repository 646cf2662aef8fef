/*
 * Cancel listener that calls UpdateController.clearUpdate for the controller given at construction
 * whenever its dialog is cancelled; the sender is ignored.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.ui.dialog.UpdateDialog;

public class ClearCallback
  implements UpdateDialog.CancelListener
{
  public final UpdateController controller;

  public ClearCallback(UpdateController controller)
  {
    this.controller = controller;
  }

  @Override
  public void onCallback(UpdateDialog sender)
  {
    UpdateController.clearUpdate(this.controller);
  }
}

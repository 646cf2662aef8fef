/*
 * Cancel listener that sets the controller's installing flag, cancels the thread wrapper's
 * delegate, dismisses the controller's dialogs and then calls finishUpdate. The flag is set first
 * so it already holds during the later calls.
 */
package com.huawei.hms.update.ui;

import com.huawei.hms.update.ui.dialog.UpdateDialog;

public class OnInstallCallback
  implements UpdateDialog.CancelListener
{
  public final UpdateController controller;

  public OnInstallCallback(UpdateController controller)
  {
    this.controller = controller;
  }

  @Override
  public void onCallback(UpdateDialog sender)
  {
    UpdateController.setInstalling(this.controller, true);

    UpdateController.getThreadWrapper(this.controller).cancel();
    UpdateController.dismissDialogs(this.controller);

    UpdateController.finishUpdate(this.controller);
  }
}

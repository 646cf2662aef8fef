/*
 * Template for the update dialogs. The constructor calls the subclass's onCreateDialog, keeps the
 * returned Dialog, and hooks its cancel event so that every cancel reaches the registered
 * CancelListener through notifyCancel, whether it comes from a button, the back key or cancel().
 * Confirm paths call notifyConfirm directly instead. Listeners are set through chained setters and
 * may be absent, in which case the notification is skipped.
 */
package com.huawei.hms.update.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.huawei.hms.update.ui.dialog.UpdateDialog;
import com.huawei.hms.util.Checker;

public abstract class BaseDialog implements UpdateDialog {
  public final Context context;
  public Dialog dialog;
  public CancelListener cancelListener;
  public ConfirmListener confirmListener;

  public BaseDialog(Context context) {
    Checker.checkArgumentNotNull(context, "context must not be null.");

    this.context = context;
    // This runs before any subclass constructor body, so an override may use only context and the
    // fields it assigns itself.
    this.dialog = onCreateDialog();
    Checker.checkStateNotNull(this.dialog, "onCreateDialog must not be return null.");

    this.dialog.setOnCancelListener(new DialogCancelListener(this));
  }

  @Override
  public void setMessage(CharSequence message) {
    Log.w("CustomDialog", "unsupported.");
  }

  @Override
  public UpdateDialog setCancelListener(CancelListener listener) {
    this.cancelListener = listener;
    return this;
  }

  @Override
  public UpdateDialog setConfirmListener(ConfirmListener listener) {
    this.confirmListener = listener;
    return this;
  }

  @Override
  public void show() {
    // Touches outside the window cannot cancel the dialog.
    this.dialog.setCanceledOnTouchOutside(false);
    this.dialog.show();
  }

  public void cancel() {
    if (this.dialog != null) {
      this.dialog.cancel();
    }
  }

  @Override
  public void dismiss() {
    if (this.dialog != null) {
      this.dialog.dismiss();
    }
  }

  public void notifyCancel() {
    if (this.cancelListener != null) {
      this.cancelListener.onCallback(this);
    }
  }

  public void notifyConfirm() {
    if (this.confirmListener != null) {
      this.confirmListener.onCallback(this);
    }
  }

  public abstract Dialog onCreateDialog();
}

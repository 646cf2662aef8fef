/*
 * Single-button alert whose message is set after creation through setMessage, instead of
 * BaseDialog's default, which only logs.
 */
package com.huawei.hms.update.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class ConfirmDialog extends BaseDialog {
  /**
   * Assigned inside onCreateDialog while the superclass constructor runs; because the field has no
   * initializer, it keeps that value once this class's constructor runs.
   */
  public AlertDialog dialog;

  public ConfirmDialog(Context context) {
    super(context);
  }

  @Override
  public Dialog onCreateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

    builder.setPositiveButton(R.string.hms_confirm, new ConfirmClickListener(this));

    this.dialog = builder.create();
    return dialog;
  }

  @Override
  public void setMessage(CharSequence message) {
    if (dialog != null) {
      dialog.setMessage(message);
    }
  }
}

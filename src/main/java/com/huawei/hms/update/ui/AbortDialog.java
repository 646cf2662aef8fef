/*
 * Builds an alert asking whether to abort: the positive button notifies the confirm listener, and
 * the negative button cancels the dialog, which notifies the cancel listener.
 */
package com.huawei.hms.update.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class AbortDialog extends BaseDialog {
  public AbortDialog(Context context) {
    super(context);
  }

  @Override
  public Dialog onCreateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(R.string.hms_abort_message);

    builder.setPositiveButton(R.string.hms_abort, new AbortConfirmListener(this));
    builder.setNegativeButton(R.string.hms_cancel, new AbortCancelListener(this));

    return builder.create();
  }
}

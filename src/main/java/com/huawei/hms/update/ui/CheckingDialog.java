/*
 * Shows the checking message in a ProgressDialog that has no buttons, so the dialog ends only when
 * it is cancelled or dismissed.
 */
package com.huawei.hms.update.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class CheckingDialog extends BaseDialog
{
  public CheckingDialog(Context context)
  {
    super(context);
  }

  @Override
  public Dialog onCreateDialog()
  {
    ProgressDialog dialog = new ProgressDialog(this.context);
    dialog.setMessage(this.context.getString(R.string.hms_checking));
    return dialog;
  }
}

/*
 * Builds an alert offering to retry the download: the positive button notifies the confirm
 * listener, and the negative button cancels the dialog, which notifies the cancel listener.
 */
package com.huawei.hms.update.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class RetryDialog extends BaseDialog
{
  public RetryDialog(Context context)
  {
    super(context);
  }

  @Override
  public Dialog onCreateDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    builder.setMessage(R.string.hms_download_retry);

    builder.setPositiveButton(R.string.hms_retry, new RetryClickListener(this));
    builder.setNegativeButton(R.string.hms_cancel, new RetryCancelListener(this));

    return builder.create();
  }
}

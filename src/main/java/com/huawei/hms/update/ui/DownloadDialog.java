/*
 * Shows download progress in an inflated layout with a message, a progress bar and a cancel image.
 * Progress arrives through updateProgress as byte counts and is shown as a percentage.
 */
package com.huawei.hms.update.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.hms.sdk.R;
import com.huawei.hms.update.ui.dialog.ProgressListener;

public class DownloadDialog extends BaseDialog implements ProgressListener {
  /**
   * These views are set in onCreateDialog while the superclass constructor runs, and because they
   * have no initializers they keep those values.
   */
  public ProgressBar progressBar;
  public TextView messageText;
  public ImageView cancelButton;

  public DownloadDialog(Context context) {
    super(context);
  }

  @Override
  public Dialog onCreateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    View view = View.inflate(context, R.layout.hms_download_dialog, null);
    builder.setView(view);

    messageText = (TextView) view.findViewById(R.id.hms_message_text);
    progressBar = (ProgressBar) view.findViewById(R.id.hms_progress_bar);
    cancelButton = (ImageView) view.findViewById(R.id.hms_cancel_button);
    bindCancelButton();

    // Runs after the view fields are set, so the text starts at 0 percent unless a view is
    // missing.
    updateProgress(0, 0);

    return builder.create();
  }

  @Override
  public void updateProgress(int currentSize, int fileSize) {
    int percent = 0;
    if ((messageText == null) || (progressBar == null)) {
      return;
    }

    if ((currentSize >= 0) && (fileSize > 0)) {
      // Long arithmetic keeps 100 times the size from overflowing int. For example, 512 of 2048
      // gives 51200 / 2048 = 25 percent. A negative current size or a zero file size leaves the
      // value at 0.
      percent = (int) (100L * currentSize / fileSize);
    }

    messageText.setText(context.getString(R.string.hms_downloading, new Object[]{Integer.valueOf(percent)}));
    progressBar.setProgress(percent);
  }

  private void bindCancelButton() {
    if (cancelButton == null) {
      return;
    }

    this.cancelButton.setOnClickListener(new DownloadCancelClickListener(this));
  }
}

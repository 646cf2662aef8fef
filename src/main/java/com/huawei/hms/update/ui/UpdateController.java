package com.huawei.hms.update.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.huawei.hms.update.info.ProgressCallback;
import com.huawei.hms.update.info.ResultCallback;
import com.huawei.hms.update.info.UpdateInfo;
import com.huawei.hms.update.info.UpdateListener;
import com.huawei.hms.update.ui.dialog.UpdateDialog;
import com.huawei.hms.util.Checker;
import com.huawei.hms.util.log.Logger;

import java.io.File;

/**
 * Drives the update dialogs for a host activity: check, then install (or a message when there is
 * nothing to install), download with progress, and the package installer. Only one dialog is shown
 * at a time. Work runs through UpdateThreadWrapper, so every result arrives on the main thread.
 * The host ends with RESULT_OK once the installer has been started, RESULT_CANCELED otherwise.
 */
public class UpdateController {
  public static final int DIALOG_CHECKING = 0;
  public static final int DIALOG_INSTALL = 1;
  public static final int DIALOG_DOWNLOAD = 2;
  public static final int DIALOG_RETRY = 3;
  public static final int DIALOG_ABORT = 4;
  public static final int DIALOG_CONFIRM = 5;

  /** Check result: an update is available. Any other code shows the info's message. */
  public static final int CHECK_UPDATE_AVAILABLE = 0;

  /** Download statuses: in progress, done; any other status (202 included) offers a retry. */
  public static final int DOWNLOAD_PROGRESS = 100;
  public static final int DOWNLOAD_SUCCESS = 200;

  public final Activity activity;
  public final UpdateThreadWrapper threadWrapper;

  public BaseDialog dialog;
  public int dialogId = -1;
  public UpdateInfo updateInfo;
  public boolean downloading;
  public boolean installing;
  public boolean finished;

  public UpdateController(Activity activity, UpdateListener listener) {
    Checker.checkArgumentNotNull(activity, "activity must not be null.");

    this.activity = activity;
    this.threadWrapper = new UpdateThreadWrapper(activity, listener);
  }

  /**
   * Shows the checking dialog and asks the listener whether there is an update.
   */
  public void start() {
    showDialog(this, DIALOG_CHECKING, 0, 0);
    threadWrapper.checkUpdate(new ResultCallback() {
      @Override
      public void onResult(int rstCode, UpdateInfo info) {
        onCheckResult(rstCode, info);
      }
    });
  }

  public void onCheckResult(int rstCode, UpdateInfo info) {
    if (finished) {
      return;
    }
    updateInfo = info;
    if (rstCode == CHECK_UPDATE_AVAILABLE) {
      showDialog(this, DIALOG_INSTALL, 0, 0);
    } else {
      showDialog(this, DIALOG_CONFIRM, 0, 0);
    }
  }

  public void onDownloadStatus(int status, int currentSize, int totalSize) {
    if (finished) {
      return;
    }
    if (status == DOWNLOAD_PROGRESS) {
      // While the abort question is open the progress is not shown; the download dialog comes
      // back at the next report after it.
      if (dialogId == DIALOG_DOWNLOAD) {
        showDialog(this, DIALOG_DOWNLOAD, currentSize, totalSize);
      }
    } else if (status == DOWNLOAD_SUCCESS) {
      downloading = false;
      new OnInstallCallback(this).onCallback(dialog);
    } else {
      downloading = false;
      showDialog(this, DIALOG_RETRY, 0, 0);
    }
  }

  /**
   * Shows dialog id in place of the current one. The download dialog only updates its progress
   * when it is already shown, and starts the download when none is running.
   */
  public static void showDialog(UpdateController controller, int id, int currentSize, int totalSize) {
    if (controller.finished) {
      return;
    }
    if (id == DIALOG_DOWNLOAD && controller.dialogId == DIALOG_DOWNLOAD) {
      ((DownloadDialog) controller.dialog).updateProgress(currentSize, totalSize);
      return;
    }
    dismissDialogs(controller);

    BaseDialog dialog = createDialog(controller, id);
    controller.dialog = dialog;
    controller.dialogId = id;
    dialog.show();

    if (id == DIALOG_DOWNLOAD) {
      ((DownloadDialog) dialog).updateProgress(currentSize, totalSize);
      if (!controller.downloading) {
        startDownload(controller);
      }
    }
  }

  public static BaseDialog createDialog(final UpdateController controller, int id) {
    Activity context = controller.activity;
    switch (id) {
      case DIALOG_CHECKING: {
        BaseDialog dialog = new CheckingDialog(context);
        dialog.setCancelListener(new ClearCallback(controller));
        return dialog;
      }
      case DIALOG_INSTALL: {
        BaseDialog dialog = new InstallDialog(context);
        dialog.setConfirmListener(new ExitCallback(controller));
        dialog.setCancelListener(new ClearCallback(controller));
        return dialog;
      }
      case DIALOG_DOWNLOAD: {
        BaseDialog dialog = new DownloadDialog(context);
        dialog.setCancelListener(new UpdateDialog.CancelListener() {
          @Override
          public void onCallback(UpdateDialog sender) {
            showDialog(controller, DIALOG_ABORT, 0, 0);
          }
        });
        return dialog;
      }
      case DIALOG_RETRY: {
        BaseDialog dialog = new RetryDialog(context);
        dialog.setConfirmListener(new ExitCallback(controller));
        dialog.setCancelListener(new ClearCallback(controller));
        return dialog;
      }
      case DIALOG_ABORT: {
        BaseDialog dialog = new AbortDialog(context);
        dialog.setConfirmListener(new CancelCallback(controller));
        dialog.setCancelListener(new ShowProgressCallback(controller));
        return dialog;
      }
      default: {
        BaseDialog dialog = new ConfirmDialog(context);
        UpdateInfo info = controller.updateInfo;
        if (info != null) {
          dialog.setMessage(info.message);
        }
        dialog.setConfirmListener(new CancelCallback(controller));
        dialog.setCancelListener(new ClearCallback(controller));
        return dialog;
      }
    }
  }

  public static void startDownload(final UpdateController controller) {
    controller.downloading = true;
    ProgressCallback callback = new ProgressCallback() {
      @Override
      public void onStatus(int status, int currentSize, int totalSize) {
        controller.onDownloadStatus(status, currentSize, totalSize);
      }
    };
    // Wrapped too, since DownloadTask reports a missing target file straight from the worker
    // thread.
    controller.threadWrapper.download(controller.updateInfo, null, UpdateThreadWrapper.wrapProgressCallback(callback));
  }

  /**
   * Abort: stops the worker, closes the dialogs and ends the update without installing.
   */
  public static void clearUpdate(UpdateController controller) {
    controller.threadWrapper.cancel();
    dismissDialogs(controller);
    finishUpdate(controller);
  }

  public static void setInstalling(UpdateController controller, boolean installing) {
    controller.installing = installing;
  }

  public static UpdateThreadWrapper getThreadWrapper(UpdateController controller) {
    return controller.threadWrapper;
  }

  public static void dismissDialogs(UpdateController controller) {
    if (controller.dialog != null) {
      controller.dialog.dismiss();
    }
    controller.dialog = null;
    controller.dialogId = -1;
  }

  /**
   * Runs once: when installing, hands the downloaded file to the package installer; then finishes
   * the host with RESULT_OK (installing) or RESULT_CANCELED.
   */
  public static void finishUpdate(UpdateController controller) {
    if (controller.finished) {
      return;
    }
    controller.finished = true;
    controller.downloading = false;

    Activity activity = controller.activity;
    File file = controller.threadWrapper.getDownloadedFile();
    if (controller.installing && file != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
      try {
        activity.startActivity(intent);
      } catch (RuntimeException e) {
        Logger.warn("UpdateController", "Failed to start the installer: " + e);
        controller.installing = false;
      }
    }
    activity.setResult(controller.installing ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
    activity.finish();
  }
}

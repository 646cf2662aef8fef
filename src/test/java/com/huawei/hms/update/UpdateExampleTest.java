/*
 * Checks the update flow end to end by launching UpdateExampleActivity with a chosen check answer,
 * pressing dialog buttons, and asserting on the dialogs shown, the copied file, the installer
 * intent and the activity's result. The tests share the fields app and source: start builds the
 * activity and runs the check, click and settle pump the loopers, and writeSource creates the
 * package file the example copies. Calls must come in order: click runs only the main looper, so
 * work it queues on the worker needs a settle afterwards. startFailedDownload relies on no package
 * file having been written, so the copy throws and the retry dialog appears.
 */
package com.huawei.hms.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.hms.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives UpdateController through UpdateExampleActivity by clicking the dialogs' buttons. The
 * controller's worker looper is paused, so the check and the download run only at settle().
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateExampleTest {
    public Application app;
    /**
     * Package file the example copies. Its path goes into every intent built by start, but the
     * file is read only when the download runs, so a test may write it after start and before the
     * download settles.
     */
    public File source;

    @Before
    public void setUp() {
        // Without mounted storage DownloadTask reports 202 and every download fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        source = new File(app.getCacheDir(), "package.apk");
    }

    @Test
    public void checkConfirmDownloadInstall() throws IOException {
        // The file is 10000 zero bytes. The copy reports 4096, 8192 and then 10000 of 10000, so
        // the last progress is 100 percent.
        writeSource(10000);
        UpdateExampleActivity activity = start(0, null);

        // Confirming queues the download on the paused worker, so the download dialog is captured
        // here, before settle runs the download.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog download = latestDialog();
        settle(activity);

        TextView text = (TextView) download.findViewById(R.id.hms_message_text);
        assertEquals(app.getString(R.string.hms_downloading, 100), text.getText().toString());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.hms_progress_bar)).getProgress());

        // This is the file the controller handed to download. Its length proves the whole source
        // was copied.
        File target = new File(activity.getExternalCacheDir(), UpdateConstants.APK_FILE_NAME);
        assertEquals(10000, target.length());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(target), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertFinished(activity, Activity.RESULT_OK);
    }

    // HMS installed or not: the install dialog's wording.

    @Test
    public void installDialogOffersInstallWithoutHms() {
        start(0, null);

        // No HMS package is registered in the shadow package manager, so the dialog uses the
        // install wording.
        assertInstallDialog(R.string.hms_install_message, R.string.hms_install);
    }

    @Test
    public void installDialogOffersUpdateWithHms() {
        PackageInfo hms = new PackageInfo();
        hms.packageName = UpdateConstants.HMS_PACKAGE_NAME;
        hms.applicationInfo = new ApplicationInfo();
        hms.applicationInfo.packageName = UpdateConstants.HMS_PACKAGE_NAME;
        // Registering a package under the HMS name makes it count as installed for the controller.
        shadowOf(app.getPackageManager()).installPackage(hms);
        start(0, null);

        assertInstallDialog(R.string.hms_update_message, R.string.hms_update);
    }

    // Check failure: the message dialog; confirm or back both end the update.

    @Test
    public void checkFailureMessageConfirmEndsCanceled() {
        // Any code other than 0 takes the failure path here, so the dialog shows the message
        // extra.
        UpdateExampleActivity activity = start(1, "no update");

        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("no update", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFinished(activity, Activity.RESULT_CANCELED);
    }

    @Test
    public void checkFailureMessageBackEndsCanceled() {
        UpdateExampleActivity activity = start(1, "no update");

        latestDialog().onBackPressed();
        // Pressing back cancels the dialog, but its listener only runs when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertFinished(activity, Activity.RESULT_CANCELED);
    }

    // Download failure: the retry dialog; retry downloads again, cancel ends the update.

    @Test
    public void downloadFailureRetryDownloadsAgain() throws IOException {
        UpdateExampleActivity activity = startFailedDownload();

        // The package is written only after the failed attempt, so the retry's copy finds it and
        // succeeds.
        writeSource(100);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(activity);

        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFinished(activity, Activity.RESULT_OK);
    }

    @Test
    public void downloadFailureCancelEndsCanceled() {
        UpdateExampleActivity activity = startFailedDownload();

        // Cancel on the retry dialog reaches the example's cancel, which sets the flag. No
        // installer is started.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(activity.cancelled);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFinished(activity, Activity.RESULT_CANCELED);
    }

    // Cancel during the download: the abort dialog; abort ends the update, cancel goes back.

    @Test
    public void abortDuringDownloadEndsCanceled() throws IOException {
        UpdateExampleActivity activity = startAbortDialog();

        // The download is still queued on the worker. At settle it runs with cancelled already
        // true, so the loop never reads and no success status is sent.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(activity);

        assertTrue(activity.cancelled);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFinished(activity, Activity.RESULT_CANCELED);
    }

    @Test
    public void cancelAbortGoesBackToDownload() throws IOException {
        UpdateExampleActivity activity = startAbortDialog();

        // Cancelling the abort returns to the download dialog, with the close icon present. The
        // queued download then completes at settle.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(latestDialog().isShowing());
        assertTrue(latestDialog().findViewById(R.id.hms_cancel_button) != null);
        assertFalse(activity.isFinishing());
        settle(activity);

        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFinished(activity, Activity.RESULT_OK);
    }

    /**
     * Starts the example with the given check answer and brings up the first dialog after the
     * check.
     */
    public UpdateExampleActivity start(int checkCode, String message) {
        Intent intent = new Intent(app, UpdateExampleActivity.class)
                .putExtra(UpdateExampleActivity.EXTRA_CHECK_CODE, checkCode)
                .putExtra(UpdateExampleActivity.EXTRA_MESSAGE, message)
                .putExtra(UpdateExampleActivity.EXTRA_PACKAGE, source.getPath());
        UpdateExampleActivity activity = Robolectric.buildActivity(UpdateExampleActivity.class, intent).setup().get();
        // From here on, tasks posted to the worker wait for settle. The settle right after this
        // call runs the check and shows its dialog.
        shadowOf(activity.controller.threadWrapper.handler.getLooper()).pause();
        settle(activity);
        return activity;
    }

    /** Confirms the install dialog without a package file: the download fails. */
    public UpdateExampleActivity startFailedDownload() {
        UpdateExampleActivity activity = start(0, null);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(activity);

        AlertDialog retry = (AlertDialog) latestDialog();
        // The retry dialog is identified by its message text.
        assertEquals(app.getString(R.string.hms_download_retry), shadowOf(retry).getMessage().toString());
        return activity;
    }

    /** Confirms the install dialog, then taps the download dialog's close icon before it runs. */
    public UpdateExampleActivity startAbortDialog() throws IOException {
        writeSource(100);
        UpdateExampleActivity activity = start(0, null);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The close icon is tapped before any settle, so the download has not started yet.
        latestDialog().findViewById(R.id.hms_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog abort = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.hms_abort_message), shadowOf(abort).getMessage().toString());
        return activity;
    }

    /** Runs what waits on the worker thread, then what it posted to the main thread. */
    public void settle(UpdateExampleActivity activity) {
        // The worker runs first, because it posts its results to the main thread. In the other
        // order the main looper would idle before those posts arrive.
        shadowOf(activity.controller.threadWrapper.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void click(Dialog dialog, int which) {
        // Guards against clicking a dismissed dialog, since the latest dialog may already be
        // closed.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Dialog latestDialog() {
        // Returns the dialog shown most recently, whether or not it is still showing.
        return ShadowDialog.getLatestDialog();
    }

    public void assertInstallDialog(int messageId, int buttonId) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The install dialog's wording lives in the hms_update_message view, not in the alert's
        // own message.
        TextView text = (TextView) dialog.findViewById(R.id.hms_update_message);
        assertEquals(app.getString(messageId), text.getText().toString());
        assertEquals(app.getString(buttonId), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    public void assertFinished(Activity activity, int resultCode) {
        assertTrue(activity.isFinishing());
        // The result code comes from the shadow, and the activity must also be finishing.
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    public void writeSource(int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(source)) {
            // Overwrites the source with zero bytes; only the length matters to the tests.
            out.write(new byte[size]);
        }
    }
}

package com.huawei.hms.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.update.info.ProgressCallback;
import com.huawei.hms.update.info.ResultCallback;
import com.huawei.hms.update.info.UpdateInfo;
import com.huawei.hms.update.info.UpdateListener;
import com.huawei.hms.update.ui.UpdateController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Example host of the HMS update dialogs: it starts UpdateController and answers its questions
 * locally, with no update server. The check answer comes with the intent (EXTRA_CHECK_CODE, and
 * EXTRA_MESSAGE for the message shown when there is nothing to install); the download copies the
 * package file named by EXTRA_PACKAGE into the target file. The controller finishes the activity:
 * RESULT_OK once the package installer has been started, RESULT_CANCELED otherwise.
 */
public class UpdateExampleActivity extends Activity implements UpdateListener {
    public static final String EXTRA_CHECK_CODE = "check_code";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PACKAGE = "package";

    /** Any status other than progress and success makes the controller offer a retry. */
    public static final int DOWNLOAD_FAILED = 500;

    public UpdateController controller;
    public volatile boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new UpdateController(this, this);
        controller.start();
    }

    @Override
    public void checkUpdate(ResultCallback callback) {
        Intent intent = getIntent();
        UpdateInfo info = new UpdateInfo.Builder()
                .setMessage(intent.getStringExtra(EXTRA_MESSAGE))
                .build();
        callback.onResult(intent.getIntExtra(EXTRA_CHECK_CODE, UpdateController.CHECK_UPDATE_AVAILABLE), info);
    }

    /**
     * Runs on the controller's worker thread; stops early once cancel has been called.
     */
    @Override
    public void download(UpdateInfo info, File file, ProgressCallback callback) {
        File source = new File(String.valueOf(getIntent().getStringExtra(EXTRA_PACKAGE)));
        int total = (int) source.length();
        int done = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int count;
            while (!cancelled && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                done += count;
                callback.onStatus(UpdateController.DOWNLOAD_PROGRESS, done, total);
            }
        } catch (IOException e) {
            callback.onStatus(DOWNLOAD_FAILED, 0, 0);
            return;
        }
        if (!cancelled) {
            callback.onStatus(UpdateController.DOWNLOAD_SUCCESS, done, total);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}

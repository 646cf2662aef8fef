/*
 * Shows a camera scanner screen and returns the first decoded text to the caller as the RESULT_OK
 * extra "en_data_text", then vibrates briefly. The camera and preview start in onStart, stop in
 * onStop when the view is shown, and are released in onDestroy. CAMERA permission is requested in
 * onCreate with request code 0, and a grant restarts the preview.
 */
package com.elmevik.ws.activitys;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.base.abs.BaseActivity;
import com.elmevik.ws.myapp.R;

import app.scan.ScannerView;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 扫描界面
 *
 */

@ContentView(R.layout.activity_capture)
public class CaptureActivity extends BaseActivity implements ScannerView.ScanCallback {

    @ViewInject(R.id.zxingview)
    public ScannerView scannerView;

    @Event(R.id.iv_back)
    private void onCancel(View v) {
        finish();
    }

    @Override
    public int getPageId() {
        return 12;
    }

    public final void stopScanning() {
        // Stops only while the scanner view is on screen.
        if (scannerView.isShown()) {
            scannerView.stopCamera();
            scannerView.stopPreview();
        }
    }

    /**
     * 扫描成功接收结果
     */
    @Override
    public void onScanResult(String text) {

        // Reuses the launching intent as the result data, so the caller gets back its own extras
        // plus the text.
        Intent data = getIntent();
        data.putExtra("en_data_text", text);
        setResult(RESULT_OK, data);
        finish();
        // Runs after finish, which only schedules closing, so the vibration still happens on the
        // way out.
        vibrateOnScan();
    }

    public final void vibrateOnScan() {
        //震动
        Vibrator vibrator =(Vibrator)this.getSystemService(Service.VIBRATOR_SERVICE);
        boolean has = vibrator.hasVibrator();
        if (has) {
            // API 26 and up plays a 200 ms one-shot at amplitude 88; older versions use the
            // duration-only call of the same length.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot (200, 88));
            } else {
                vibrator.vibrate(200);
            }
        }

    }

    @Override
    public void onOpenCameraError() {
        LogUtil.d("open camera err");
    }

    /**
     * 闪光灯状态改变回调
     */
    @Override
    public void onFlashStateChanged(boolean open) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
        // The callback is set whether or not the permission is granted yet; scanning only begins
        // once the camera is running.
        scannerView.setCallback(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // onStart already marked the preview as running without a camera, so it is stopped
            // first; otherwise startPreview does nothing.
            scannerView.stopPreview();
            scannerView.startCamera();
            scannerView.startPreview();
        }
    }

    /**
     * 设置activity的切换动画
     */
    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, including back, cancel and a scan result, so all exits use
        // the same slide animation.
        overridePendingTransition(R.anim.left_in_25, R.anim.right_out);
    }

    @Override
    public void onStart() {
        super.onStart();
        scannerView.startCamera();
        scannerView.startPreview();
    }

    @Override
    public void onStop() {
        // Stops the camera before the base class stops, so the camera is released while the screen
        // is still valid.
        stopScanning();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        scannerView.release();
        super.onDestroy();
    }
}

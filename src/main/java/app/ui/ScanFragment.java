/*
 * Scans a code with the camera or from a picked gallery image and returns the decoded text to the
 * calling activity. initViews requests camera permission and connects the ScannerView delegate and
 * buttons; onStart starts camera and scan, onStop stops them and onDestroy releases the view.
 * Decodes from both sources end in onScanResult, which vibrates and finishes the activity with
 * RESULT_OK, the text under en_data_text and the caller's value_type echoed back.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.base.BaseFragment;
import app.scan.ScannerView;

@ContentView(R.layout.fragment_capture)
public class ScanFragment extends BaseFragment implements
        ScannerView.Delegate,
        View.OnClickListener {
    @ViewInject(R.id.zxingview)
    public ScannerView scannerView;
    @ViewInject(R.id.toolbar_menu)
    public TextView albumButton;
    /**
     * Its activated state records whether the torch is on, and onClick toggles from it.
     */
    @ViewInject(R.id.iv_torch)
    public View torchView;

    public final void setTorch(boolean open) {
        if (scannerView != null) {
            if (open) {
                scannerView.openTorch();
            } else {
                scannerView.closeTorch();
            }
            // Blocks the calling thread for 200 ms before the indicator changes.
            SystemClock.sleep(200);
            torchView.setActivated(open);
        }
    }

    public final void vibrate() {
        long duration = 200;
        Vibrator vb = (Vibrator) App.requireInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vb.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later a one-shot effect with amplitude 88 on the 1–255 scale is
                // used; devices without a vibrator get nothing.
                vb.vibrate(VibrationEffect.createOneShot(duration, 88));
            } else {
                vb.vibrate(duration);
            }
        }
    }


    @Override
    public int getStatsIdRes() {
        return 155;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_scan;
    }


    @Override
    public void load(HttpManager httpManager) {

    }

    @Override
    public void onCameraError() {
        LogUtil.e("open camera err");
    }

    @Override
    public void onScanResult(String result) {

        // An empty result only shows a toast and keeps the scanner open.
        if (!TextUtils.isEmpty(result)) {
            vibrate();
            Intent data = new Intent();
            // value_type is echoed back from the arguments, 0 when there are none.
            data.putExtra("value_type", arguments == null ? 0 : arguments.getInt("value_type"));
            data.putExtra("en_data_text", result);
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        } else {
            Toast.makeText(getContext(), R.string.qr_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Odd request codes above 2 reduce to 1, for example 65537 becomes 1, while even codes
            // become 0 and are ignored.
            if (requestCode > 2) {
                int code = requestCode;
                requestCode = requestCode % 2;
                LogUtil.d("onActivityResult:" + code + "->" + requestCode);
            }
            if (requestCode == 1) {
                String picturePath = data.getData().toString();
                if (picturePath != null && picturePath.startsWith("content://")) {
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    Cursor c = getContext().getContentResolver().query(data.getData(), filePathColumns, null, null, null);
                    try {
                        if (c != null && c.moveToFirst()) {
                            int columnIndex = c.getColumnIndexOrThrow(filePathColumns[0]);
                            picturePath = c.getString(columnIndex);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                if (scannerView != null && !TextUtils.isEmpty(picturePath)) {
                    scannerView.decodeImage(picturePath);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_torch:
                setTorch(!torchView.isActivated());
                break;
            case R.id.toolbar_menu:
                Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 1 routes the picked image to decodeImage in onActivityResult.
                startActivityForResult(pickIntent, 1);
                break;
        }
    }

    @Override
    public void onDestroy() {
        scannerView.release();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        scannerView.startCamera();
        scannerView.startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Camera and scan are stopped only when the view is shown on screen.
        if (scannerView.isShown()) {
            scannerView.stopCamera();
            scannerView.stopScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one initViews sends; a denial changes nothing.
        if (requestCode == 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // onStart already marked the scan as running without a camera (DetailActivity
            // forwards this result here), so it is stopped first; otherwise startScan does nothing.
            scannerView.stopScan();
            scannerView.startCamera();
            scannerView.startScan();
        }
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        // Permission is requested each time initViews runs without it; scanning still starts in
        // onStart and is restarted once access is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);
        }
        if (arguments != null) {
            // The tip text defaults to the exchange_scan string when en_title is absent, and is
            // set only when arguments exist.
            String title = arguments.getString("en_title", getString(R.string.exchange_scan));
            scannerView.getScanBox().setTipText(title);
        }
        scannerView.setDelegate(this);
        albumButton.setText(R.string.btn_album);
        albumButton.setOnClickListener(this);
        view.findViewById(R.id.btn_torch).setOnClickListener(this);
    }

    @Override
    public void onCameraStateChanged(boolean state) {
    }
}

/*
 * Exercises CheckFragment, the return self-check, which scans over Bluetooth LE for the box at the
 * given address. It fills one status row per check and uploads a log through /writelog. Before
 * each test, the permissions are granted, the adapter is switched on, and the BleClient singleton
 * and its connections are cleared, so no client carries over between tests. Time moves only when
 * runFor idles the main looper, so the scan timeouts pass in virtual time.
 */
package app.ui;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ble.link.BleClient;
import device.BleDevice;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** [B5] the return self-check, opened by the return screen with the card and the box's address. */
public class CheckFragmentTest extends AppTest {

    BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Dropping the static instance and connections makes getInstance build a fresh client in
        // this test.
        BleClient.instance = null;
        BleClient.connections.clear();
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs every task due in that
     * span.
     */
    static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    CheckFragment open() throws Exception {
        answerOk("check/getCheckMsg", "[{}]");
        answerOk("writelog", "[]");
        Bundle b = new Bundle();
        b.putString("en_simid", SignedInBase.SIM);
        // The box's address, passed as twelve hex digits without separators.
        b.putString("en_id", "AABBCCDDEEFF");
        FragmentActivity host = openDetail(CheckFragment.class, b);
        return fragment(host, CheckFragment.class);
    }

    @Test
    public void scanThatRunsOutWithNothingAroundFailsBluetoothAndUploadsTheLog() throws Exception {
        CheckFragment f = open();
        // 15.5 s with no scan result runs the scan out, failing the first row, showing the failure
        // dialog and uploading the log.
        runFor(15500);
        settle();
        assertEquals(f.getString(R.string.result_fail), f.statusButton0.getText().toString());
        assertNotNull(Screens.find(Screens.dialog().getWindow().getDecorView(), f.getString(R.string.tip_fail_check_title)));
        waitForRequest("/writelog");
    }

    @Test
    public void scanThatSeesOnlyOtherDevicesFailsTheSignalRow() throws Exception {
        CheckFragment f = open();
        runFor(2300);
        BleDevice device = BleClient.getClient(BleClient.getInstance(RuntimeEnvironment.getApplication()));
        // A single result from a different address at -90 dBm is fed straight into the client's
        // scan callback.
        device.scanCallback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), null, -90, 0));
        // The remaining 13.5 s brings the total to 15.8 s. With a device seen, row 0 passes, but
        // row 1 fails because the box itself never showed up.
        runFor(13500);
        settle();
        assertEquals(f.getString(R.string.result_ok), f.statusButton0.getText().toString());
        assertEquals(f.getString(R.string.result_fail), f.statusButton1.getText().toString());
    }
}

/*
 * Runs the SIM-box check with Bluetooth granted and enabled but no box around. It clears
 * BleClient's shared instance and connections, registers the number list, check message and log
 * replies, signs in, and waits until the number list with the SIM and its box MAC is cached in
 * AppSettings. The screen, opened with the SIM id, takes the MAC from that cache in upper case.
 * After 15.5 simulated seconds with no box found, the result shows the fail text.
 */
package app.ui;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ble.link.BleClient;
import app.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** [B5] the SIM-box check, opened from the card's numbers with its SIM id. */
public class SimCheckFragmentTest extends SignedInBase {

    @Test
    public void checksThePairedBoxFromTheCachedCardAndFailsWhenNothingIsAround() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // BleClient's static state can outlive an earlier test; clearing it makes the check start
        // without a connection.
        BleClient.instance = null;
        BleClient.connections.clear();
        answerOk("number/use/page", "[{\"iccid\":\"" + SIM + "\",\"mac\":\"aabbccddeeff\"}]");
        answerOk("check/getCheckMsg", "[{}]");
        answerOk("writelog", "[]");
        signIn();
        // The screen reads the box from this cached number list, so it must be stored before the
        // screen opens.
        waitFor(() -> AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0").contains(SIM));

        Bundle b = new Bundle();
        b.putString("en_data_text", SIM);
        FragmentActivity host = openDetail(SimCheckFragment.class, b);
        SimCheckFragment f = fragment(host, SimCheckFragment.class);
        // the box comes from the card the number screens keep
        assertEquals("AABBCCDDEEFF", f.macAddress);
        // Moves the main looper 15.5 simulated seconds forward so timed work in the check runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15500));
        settle();
        assertEquals(f.getString(R.string.result_fail), f.resultText0.getText().toString());
    }
}

package app.account;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import app.ble.link.BleClient;
import app.ble.link.BleLinkTest;
import app.ble.link.BleTransport;
import app.ble.link.HexUtil;
import app.ble.link.StartEndFrameCodec;
import app.model.ApiResult;
import app.model.SimCard;
import app.ui.CardListFragment;
import app.ui.SignedInBase;
import app.util.AppSettings;
import core.apdu.cmd.Cmds;
import device.BleDevice;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;
import com.google.gson.reflect.TypeToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * [B4] writing a number to the SIM box, started from the card's numbers ("set default"): scan,
 * connect, read the slot, write the number, switch the slot, keep the card as used. The box is
 * BleLinkTest's stand-in on Robolectric's Bluetooth shadows.
 */
public class BleSimWriterTest extends SignedInBase {

    static final String MAC = BleLinkTest.MAC;
    /** The number's write command as the server sends it: an APDU as hex. */
    static final byte[] WRITE = Cmds.frame(null, 1, new byte[]{3, 0x44, 0x79});

    static final String PAGE = page(HexUtil.bytesToHex(WRITE));

    /** The card's page with number n3 (slot 3) whose write command list is the given text. */
    static String page(String writeCmd) {
        return "[{\"iccid\":\"" + SIM + "\",\"mac\":\"aabbccddeeff\",\"pin\":\"1234\","
                + "\"currentNumber\":{\"id\":\"n0\",\"cardNum\":\"" + SIM + "\",\"phone\":\"447900000000\",\"position\":0},"
                + "\"validNumbers\":[{\"id\":\"n3\",\"cardNum\":\"" + SIM + "\",\"phone\":\"447900000003\","
                + "\"position\":3,\"writeFlag\":1,\"type\":\"01\",\"data\":\"" + writeCmd + "\"}]}]";
    }

    static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    BleLinkTest rig;

    /** Taps "set default" on n3 of the given page and lets the box answer the scan and connect; returns the card list. */
    private CardListFragment setDefault(String page) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleClient.instance = null;
        BleClient.connections.clear();

        answerOk("number/use/page", page);
        signIn();
        waitFor(() -> AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0").contains("n3"));
        FragmentActivity host = openDetail(CardListFragment.class, null);
        CardListFragment f = fragment(host, CardListFragment.class);
        int row = "n3".equals(f.validAdapter.getItem(0).getId()) ? 0 : 1;
        View rowView = f.validAdapter.getView(row, null, f.packageList);
        rowView.findViewById(R.id.iv_package_default).performClick();

        // scan: the box shows up in the caller's round
        BleClient client = BleClient.getInstance(app);
        BleDevice device = BleClient.getClient(client);
        runFor(2300);
        assertNotNull(device.scanCallback);
        device.scanCallback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(MAC), null, -60, 0));
        runFor(10);

        // connect: the box's GATT service answers
        rig = new BleLinkTest();
        rig.gatt = device.links.get(MAC).gatt;
        BluetoothGattService service = new BluetoothGattService(BleTransport.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rig.box = rig.new SimBox();
        rig.notifyChr = new BluetoothGattCharacteristic(BleTransport.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rig.notifyChr.addDescriptor(new BluetoothGattDescriptor(BleDevice.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rig.box);
        service.addCharacteristic(rig.notifyChr);
        shadowOf(rig.gatt).addDiscoverableService(service);
        shadowOf(rig.gatt).allowCharacteristicNotification(rig.notifyChr);
        shadowOf(rig.gatt).notifyConnection(MAC);
        for (int i = 0; i < 10; i++) runFor(100);
        return f;
    }

    @Test
    public void setDefaultScansConnectsWritesSwitchesAndKeepsTheCard() throws Exception {
        CardListFragment f = setDefault(PAGE);

        // after the probe and init: read the slot (type 12), write the number, switch to slot 3
        boolean wrote = false, switched = false;
        for (byte[] c : rig.box.commands) {
            wrote |= Arrays.equals(WRITE, c);
            switched |= Arrays.equals(Cmds.changeCmd(3), c);
        }
        assertTrue(rig.box.commands.toString(), wrote && switched);

        // the card is kept with number n3 as the current one, under the key every screen reads
        String saved = AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0");
        ApiResult<SimCard> res = App.requireInstance().getGson().fromJson(saved, new TypeToken<ApiResult<SimCard>>() {
        }.getType());
        assertTrue(res.isSuccess());
        assertEquals("n3", res.getFirstItem().getCurrentNumber().getId());
        assertTrue(f.getFragmentManager().findFragmentByTag("restart") != null);
    }

    @Test
    public void unparsableWriteCommandListStillSwitchesTheSlot() throws Exception {
        setDefault(page("ab,cd"));
        boolean switched = false;
        for (byte[] c : rig.box.commands) switched |= Arrays.equals(Cmds.changeCmd(3), c);
        assertTrue(rig.box.commands.toString(), switched);
    }
}

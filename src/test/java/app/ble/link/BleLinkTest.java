/*
 * Runs the BLE link end to end: a real BleClient connects over Robolectric's GATT shadow to a
 * service that holds SimBox as its write characteristic and a notify characteristic. SimBox joins
 * written chunks into whole commands, records them, and posts a framed reply through the GATT
 * callback 10 ms later, so every exchange needs the main looper idled. The test expects the probe
 * and one more command before the link is ready, then sends a slot select and decodes its reply.
 * BleSimWriterTest reuses this class as a rig by filling gatt, notifyChr and box itself.
 */
package app.ble.link;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.apdu.cmd.Cmds;
import device.BleDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The whole link on Robolectric's Bluetooth shadows, against a SIM box stand-in that answers the
 * frames the code sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleLinkTest {

    public static final String MAC = "AA:BB:CC:DD:EE:FF";

    /**
     * Write characteristic of the SIM box: collects the written chunks and answers each whole
     * command on the notify characteristic, in 20-byte notifications.
     */
    public class SimBox extends BluetoothGattCharacteristic {
        /**
         * Holds the bytes written since the last whole command, and is reset once a command is
         * recognised so the next one starts empty.
         */
        public ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Keeps every recognised command in arrival order: framed ones unescaped, the raw probe as
         * it came.
         */
        public List<byte[]> commands = new ArrayList<>();

        public SimBox() {
            super(BleTransport.characteristicUuid, PROPERTY_WRITE, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            received.write(value, 0, value.length);
            byte[] all = received.toByteArray();
            byte[] command = null;
            // The two-byte probe 13 94 comes unframed, so it is matched literally; anything else
            // counts only when StartEndFrameCodec sees a complete frame, and a single byte is
            // never taken as one.
            if (Arrays.equals(all, new byte[]{0x13, (byte) 0x94})) {
                command = all;
            } else if (all.length > 1 && StartEndFrameCodec.isComplete(all)) {
                command = new StartEndFrameCodec().unescape(all);
            }
            if (command != null) {
                received.reset();
                commands.add(command);
                // Every reply is framed with StartEndFrameCodec, whatever the command was, and it
                // is posted 10 ms later, so it arrives only after the write call has returned.
                final byte[] reply = new StartEndFrameCodec().encode(answer(command), false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cuts the reply into 20-byte notifications with a shorter last one; for
                        // example, a 25-byte frame goes out as 20 bytes and then 5, each handed
                        // straight to the GATT callback.
                        for (int off = 0; off < reply.length; off += 20) {
                            notifyChr.setValue(Arrays.copyOfRange(reply, off, Math.min(reply.length, off + 20)));
                            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChr);
                        }
                    }
                }, 10);
            }
            // The chunk is still stored through the base class, so the characteristic's value is
            // the last chunk written.
            return super.setValue(value);
        }

        public byte[] answer(byte[] command) {
            // Only a command whose first byte is F0 gets the select answer; all others, the probe
            // among them, get 90 00.
            if ((command[0] & 0xff) != 0xF0) return new byte[]{(byte) 0x90, 0x00};
            // select: the slot's index and its 105-byte record, status 00
            byte[] record = PduCodecTest.simRecord();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The reply echoes the command's first 12 bytes, then byte 12, then a length of the
            // record plus one (106 for the 105-byte record), then byte 14, then the record and
            // nine zero bytes. A command shorter than 15 bytes would fail here.
            out.write(command, 0, 12);
            out.write(command[12]);
            out.write(record.length + 1);
            out.write(command[14]);
            out.write(record, 0, record.length);
            out.write(new byte[9], 0, 9);
            return out.toByteArray();
        }
    }

    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic notifyChr;
    public SimBox box;
    /**
     * Every state the connection callback reports, in order.
     */
    public List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions and turns on the shadow adapter, then clears the static singleton
        // and the connection map so each test starts with no client and no links.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BleClient.instance = null;
        BleClient.connections.clear();
    }

    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void connectsProbesInitsAndSelectsSlot() {
        BleClient client = BleClient.getInstance(RuntimeEnvironment.getApplication());
        client.connect(MAC, -60, new ConnectionCallback() {
            @Override
            public void onStatusChanged(int state, byte[] statusBytes, String note) {
                states.add(state);
            }
        });
        BleDevice device = BleClient.getClient(client);
        // The link's GATT exists as soon as connect returns, and the test takes it to register the
        // box's service on the shadow.
        gatt = device.links.get(MAC).gatt;

        BluetoothGattService service = new BluetoothGattService(BleTransport.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        box = new SimBox();
        notifyChr = new BluetoothGattCharacteristic(BleTransport.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChr.addDescriptor(new BluetoothGattDescriptor(BleDevice.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(box);
        service.addCharacteristic(notifyChr);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyChr);
        // The service and the notification permission are registered before notifyConnection, so
        // they are in place when the connection is reported.
        shadowOf(gatt).notifyConnection(MAC);
        runFor(200);

        // After 200 ms the link is at state 2, the box has seen exactly two commands with the raw
        // probe first, and the last reported state is also 2.
        assertEquals(2, device.getConnectStatus(MAC));
        assertArrayEquals(new byte[]{0x13, (byte) 0x94}, box.commands.get(0));
        assertEquals(2, box.commands.size());
        assertTrue(client.isDeviceReady(MAC));
        assertEquals(Integer.valueOf(2), states.get(states.size() - 1));

        final List<CommandCallback.CommandResult> results = new ArrayList<>();
        // Selecting slot 3 reaches the F0 branch of answer, so the decoded response carries index
        // 3, result 0 and the ICCID from PduCodecTest's record.
        client.sendApdu(MAC, PduAddress.fromBytes(Cmds.selectCmd(3)), new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                results.add(result);
            }
        });
        runFor(200);

        PduCodec.PduResponse res = (PduCodec.PduResponse) results.get(0);
        assertEquals(3, res.index);
        assertEquals(0, res.result);
        assertEquals("89860012345678901234", res.address.iccid);
    }
}

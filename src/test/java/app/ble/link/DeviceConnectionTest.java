/*
 * Tests DeviceConnection on its own, with FakeTransport in place of Bluetooth so each written
 * frame can be inspected. setUp builds a connection whose callback collects states and swaps in
 * the fake transport. Tests then set frameCodec, protocol or connectStatus directly and feed
 * events through onDataReceived, onMtuChanged, onConnectResult or onConnectStatus, as the link
 * would. The cases cover queue order and limits, chunking, the probe handshake and link loss.
 */
package app.ble.link;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceConnectionTest {

    /**
     * Transport that only records what is written.
     */
    public static class FakeTransport implements Transport {
        public List<byte[]> writes = new ArrayList<>();

        @Override
        public void write(byte[] data) {
            // Each array is kept as it was passed, so tests can check chunk sizes as well as their
            // order.
            writes.add(data);
        }

        @Override
        public boolean connect(String key, DeviceListener listener) {
            // connect always reports success and disconnect does nothing, so only the connection's
            // own state handling is exercised.
            return true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public int type() {
            return 1;
        }
    }

    public FakeTransport transport;
    public List<Integer> states;
    public List<CommandCallback.CommandResult> results;
    public DeviceConnection dc;

    @Before
    public void setUp() {
        transport = new FakeTransport();
        states = new ArrayList<>();
        results = new ArrayList<>();
        dc = new DeviceConnection(null, new ConnectionCallback() {
            @Override
            public void onStatusChanged(int state, byte[] statusBytes, String note) {
                states.add(state);
            }
        });
        dc.transport = transport;
    }

    public CommandCallback record() {
        return new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                results.add(result);
            }
        };
    }

    /**
     * Cuts each int to its low byte; for example, cmd(0x10, 3) gives the command 10 03.
     */
    public static PduAddress cmd(int... v) {
        byte[] data = new byte[v.length];
        for (int i = 0; i < v.length; i++) data[i] = (byte) v[i];
        return PduAddress.fromBytes(data);
    }

    @Test
    public void urgentCommandsGoFirst() {
        dc.frameCodec = new StartEndFrameCodec();
        // Below state 2 nothing is written and enqueueCmd returns false, yet the command stays
        // queued, since it is sent second further down.
        assertFalse(dc.enqueueCmd(cmd(0x0A), record(), false));
        dc.enqueueCmd(cmd(0x0B), record(), true);
        dc.enqueueCmd(cmd(0x0C), record(), false);
        assertTrue(transport.writes.isEmpty());

        // Reaching state 2 sends the head of the urgent queue, and each 90 00 reply completes the
        // current command and sends the next. The order is therefore 0B, then 0A and 0C as queued,
        // each as one three-byte frame.
        dc.setConnectStatus(2, null, null);
        byte[] ok = {(byte) 0xC0, (byte) 0x90, 0x00, (byte) 0xC0};
        dc.onDataReceived(ok);
        dc.onDataReceived(ok);
        dc.onDataReceived(ok);

        assertEquals(3, transport.writes.size());
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x0B, (byte) 0xC0}, transport.writes.get(0));
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x0A, (byte) 0xC0}, transport.writes.get(1));
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x0C, (byte) 0xC0}, transport.writes.get(2));
        assertEquals(3, results.size());
        assertEquals(Integer.valueOf(2), states.get(0));
    }

    @Test
    public void fullQueuesReportNull() {
        // The urgent queue takes 8 commands and the normal one 16; filling both reports nothing to
        // any callback.
        for (int i = 0; i < 8; i++) dc.enqueueCmd(cmd(0x10, i), record(), true);
        for (int i = 0; i < 16; i++) dc.enqueueCmd(cmd(0x20, i), record(), false);
        assertTrue(results.isEmpty());

        // One more of either kind is refused: false is returned, that callback gets null, and both
        // queue sizes stay the same.
        assertFalse(dc.enqueueCmd(cmd(0x30), record(), true));
        assertFalse(dc.enqueueCmd(cmd(0x40), record(), false));
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertNull(results.get(1));
        assertEquals(8, dc.urgentCmds.size());
        assertEquals(16, dc.normalCmds.size());
    }

    @Test
    public void framesAreSentInTwentyByteChunks() {
        dc.frameCodec = new StartEndFrameCodec();
        dc.connectStatus = 2;
        // Bytes 1 to 45 hold no marker, so the frame is 47 bytes. The first 20 go out on enqueue,
        // the next two onMtuChanged calls send 20 and 7, and the third call finds nothing left to
        // write.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i + 1);
        dc.enqueueCmd(PduAddress.fromBytes(data), record(), false);
        assertEquals(1, transport.writes.size());
        dc.onMtuChanged(0);
        dc.onMtuChanged(0);
        dc.onMtuChanged(0);

        assertEquals(3, transport.writes.size());
        assertEquals(20, transport.writes.get(0).length);
        assertEquals(20, transport.writes.get(1).length);
        assertEquals(7, transport.writes.get(2).length);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] chunk : transport.writes) sent.write(chunk, 0, chunk.length);
        assertArrayEquals(new StartEndFrameCodec().encode(data, false), sent.toByteArray());
    }

    @Test
    public void firstConnectProbesThenInitialises() {
        dc.protocol = new PduCodec();
        // The first write after connecting is the bare probe 13 94, because no frame codec is set
        // yet.
        dc.connectByMac("AA:BB:CC:DD:EE:FF");
        dc.onConnectResult(1, null);
        // the probe goes out raw, before any codec is known
        assertArrayEquals(new byte[]{0x13, (byte) 0x94}, transport.writes.get(0));

        // A start-end framed 90 00 answer selects StartEndFrameCodec, and the probe goes out again
        // inside that framing. Its 90 00 answer then brings state 2.
        dc.onDataReceived(new byte[]{(byte) 0xC0, (byte) 0x90, 0x00, (byte) 0xC0});
        assertTrue(dc.frameCodec instanceof StartEndFrameCodec);
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x13, (byte) 0x94, (byte) 0xC0}, transport.writes.get(1));

        dc.onDataReceived(new byte[]{(byte) 0xC0, (byte) 0x90, 0x00, (byte) 0xC0});
        assertEquals(2, dc.getConnectStatus());
        assertEquals(Integer.valueOf(2), states.get(states.size() - 1));
    }

    @Test
    public void probeAnsweredWithOtherStatusReportsDisconnect() {
        dc.protocol = new PduCodec();
        dc.connectByMac("AA:BB:CC:DD:EE:FF");
        dc.onConnectResult(1, null);
        // A probe answered with 6A 82 instead of 90 00 sets state -1 and reports -1 to the
        // callback.
        dc.onDataReceived(new byte[]{(byte) 0xC0, 0x6A, (byte) 0x82, (byte) 0xC0});
        assertEquals(-1, dc.getConnectStatus());
        assertTrue(states.contains(-1));
    }

    @Test
    public void linkLossReachesTheCallback() {
        dc.connectStatus = 2;
        // A link loss reported by the transport moves a ready connection from 2 to -1 and reaches
        // the callback.
        dc.onConnectStatus(-1, "ble.onConnectStatusChanged.disconnect");
        assertEquals(-1, dc.getConnectStatus());
        assertTrue(states.contains(-1));
    }
}

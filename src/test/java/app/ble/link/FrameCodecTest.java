/*
 * Checks both frame codecs and BleClient.decodeFrame byte by byte. StartEndFrameCodec wraps the
 * payload in C0 markers and escapes C0 as DB DC and DB as DB DD. XorFrameCodec starts with C0,
 * appends an XOR checksum of the payload, ends with 0C and escapes 0C inside the frame as DB DE.
 * Decoding must undo each step, and it drops split or damaged frames as the tests show.
 */
package app.ble.link;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class FrameCodecTest {

    public static byte[] bytes(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    public void startEndEncodeEscapesMarkers() {
        StartEndFrameCodec codec = new StartEndFrameCodec();
        // Each marker byte in the payload grows to two bytes, so a 4-byte payload becomes an
        // 8-byte frame.
        byte[] frame = codec.encode(bytes(0x01, 0xC0, 0xDB, 0x02), false);
        assertArrayEquals(bytes(0xC0, 0x01, 0xDB, 0xDC, 0xDB, 0xDD, 0x02, 0xC0), frame);
        assertArrayEquals(bytes(0x01, 0xC0, 0xDB, 0x02), codec.decode(frame));
    }

    @Test
    public void startEndDecodeJoinsSplitFrames() {
        StartEndFrameCodec codec = new StartEndFrameCodec();
        byte[] payload = new byte[30];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (0xB0 + i);
        byte[] frame = codec.encode(payload, false);
        byte[] first = new byte[20];
        byte[] rest = new byte[frame.length - 20];
        System.arraycopy(frame, 0, first, 0, 20);
        System.arraycopy(frame, 20, rest, 0, rest.length);
        // A frame cut after 20 bytes decodes to null until the rest arrives. The codec keeps the
        // first part, so the same instance must receive both pieces.
        assertNull(codec.decode(first));
        assertArrayEquals(payload, codec.decode(rest));
    }

    @Test
    public void xorEncodeAddsEscapedChecksum() {
        XorFrameCodec codec = new XorFrameCodec();
        // 0x0C ^ 0x00 gives a checksum of 0x0C, which is escaped as well
        byte[] frame = codec.encode(bytes(0x0C, 0x00), false);
        // Both the payload's 0C and the checksum 0C become DB DE, while 00 passes unchanged and
        // the final bare 0C ends the frame.
        assertArrayEquals(bytes(0xC0, 0xDB, 0xDE, 0x00, 0xDB, 0xDE, 0x0C), frame);
        assertArrayEquals(bytes(0x0C, 0x00), codec.decode(frame));

        frame = codec.encode(bytes(0x01, 0x02), false);
        // Without escapes the frame is C0, the payload, checksum 03 (01 ^ 02) and the end byte 0C.
        assertArrayEquals(bytes(0xC0, 0x01, 0x02, 0x03, 0x0C), frame);
        assertArrayEquals(bytes(0x01, 0x02), codec.decode(frame));
    }

    @Test
    public void xorRoundTripWithEveryEscape() {
        XorFrameCodec codec = new XorFrameCodec();
        // The payload holds each byte that is special to either codec, and both the codec and
        // decodeFrame must restore it exactly.
        byte[] payload = bytes(0xC0, 0x13, 0xDB, 0x0C, 0x94, 0x90, 0x00);
        byte[] frame = codec.encode(payload, false);
        assertArrayEquals(payload, codec.decode(frame));
        assertArrayEquals(payload, BleClient.decodeFrame(frame));
    }

    @Test
    public void xorDecodeDropsFrameWithBadChecksum() {
        // 0x01 ^ 0x02 gives 0x03; the second payload byte arrived as 0x07
        assertNull(new XorFrameCodec().decode(bytes(0xC0, 0x01, 0x07, 0x03, 0x0C)));
    }

    @Test
    public void decodeFramePicksCodecByLastByte() {
        // decodeFrame decodes a frame ending in C0 as start-end and one ending in 0C as XOR, and
        // returns any other input unchanged.
        assertArrayEquals(bytes(0x90, 0x00), BleClient.decodeFrame(bytes(0xC0, 0x90, 0x00, 0xC0)));
        assertArrayEquals(bytes(0x90, 0x00), BleClient.decodeFrame(bytes(0xC0, 0x90, 0x00, 0x90, 0x0C)));
        assertArrayEquals(bytes(0x01, 0x02), BleClient.decodeFrame(bytes(0x01, 0x02)));
    }
}

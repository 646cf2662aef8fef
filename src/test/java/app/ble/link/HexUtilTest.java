package app.ble.link;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HexUtilTest {

    @Test
    public void roundTrip() {
        byte[] data = {0x00, 0x13, (byte) 0x94, (byte) 0xC0, (byte) 0xFF};
        assertEquals("001394C0FF", HexUtil.bytesToHex(data));
        assertArrayEquals(data, HexUtil.hexToBytes(HexUtil.bytesToHex(data)));
        assertArrayEquals(data, HexUtil.hexToBytes("001394c0ff"));
    }

    @Test
    public void hexToBytesCleansInput() {
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, HexUtil.hexToBytes(",90 00"));
        assertArrayEquals(new byte[]{0x01, 0x23}, HexUtil.hexToBytes("123"));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x0B}, HexUtil.hexToBytes("800B;note"));
        assertNull(HexUtil.hexToBytes("80XY"));
        assertNull(HexUtil.hexToBytes(" , "));
        assertNull(HexUtil.hexToBytes(null));
    }

    @Test
    public void trimmedHexSwapsNibblesAndDropsPadding() {
        // length prefix 3, then swapped digits, then FF padding
        byte[] bcd = {0x03, 0x21, 0x43, (byte) 0xF5, (byte) 0xFF};
        assertEquals("12345F", HexUtil.bytesToHexTrimmed(bcd));
        assertEquals("", HexUtil.bytesToHexTrimmed(null));
    }
}

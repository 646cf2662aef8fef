package app.ble.link;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PduAddressTest {

    @Test
    public void parsesDataSwitchDataAndComment() {
        PduAddress ad = PduAddress.parse("80 0B 01 00,9000;select slot", true);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x0B, 0x01, 0x00}, ad.data);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, ad.switchData);
        assertTrue(ad.strict);
        assertEquals("800B0100", ad.getText());

        PduAddress plain = PduAddress.parseText("1394");
        assertArrayEquals(new byte[]{0x13, (byte) 0x94}, plain.data);
        assertNull(plain.switchData);
        assertFalse(plain.strict);
    }

    @Test
    public void rejectsUnusableText() {
        assertNull(PduAddress.parseText(null));
        assertNull(PduAddress.parseText("13"));
        assertNull(PduAddress.parseText(";1394"));
        assertNull(PduAddress.parseText("ZZZZ,9000"));
        assertNull(PduAddress.fromBytes(new byte[0]));
        assertNull(PduAddress.fromBytesPair(new byte[0], new byte[]{(byte) 0x90, 0x00}));
    }
}

/*
 * Checks QrCodeEncoder's request checks and its output geometry. It covers which requests are
 * rejected and with what message, and the size of a version 1 code with and without the quiet
 * zone. It also checks how a larger requested size scales the modules by a whole factor and
 * centres them.
 */
package app.qrcode2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class QrCodeEncoderTest {

    /**
     * Passes only when encode throws IllegalArgumentException with a message starting with the
     * given text; it fails if encode returns.
     */
    public static void assertRejected(String contents, BarcodeFormat format, int w, int h, String message) throws Exception {
        try {
            new QrCodeEncoder().encode(contents, format, w, h, null);
            fail("accepted " + format + " " + w + "x" + h);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void rejectsBadRequests() throws Exception {
        assertRejected("", BarcodeFormat.QR_CODE, 100, 100, "Found empty contents");
        assertRejected("hi", BarcodeFormat.CODE_128, 100, 100, "Can only encode QR_CODE, but got CODE_128");
        // A negative width is refused, while 0 by 0 below is accepted and yields the code's
        // natural size.
        assertRejected("hi", BarcodeFormat.QR_CODE, -1, 100, "Requested dimensions are too small");
    }

    @Test
    public void sizeAndMargin() throws Exception {
        // version 1 is 21 modules; the default quiet zone adds 4 on each side
        BitMatrix bare = new QrCodeEncoder().encode("hi", BarcodeFormat.QR_CODE, 0, 0, null);
        assertEquals(29, bare.getWidth());
        assertEquals(29, bare.getHeight());
        // (3,3) lies in the 4-module quiet zone and is light; (4,4) is the first module of the
        // top-left finder pattern, which is dark.
        assertFalse(bare.get(3, 3));
        assertTrue(bare.get(4, 4));

        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix tight = new QrCodeEncoder().encode("hi", BarcodeFormat.QR_CODE, 0, 0, hints);
        assertEquals(21, tight.getWidth());
        // With margin 0, the finder pattern starts right at the corner.
        assertTrue(tight.get(0, 0));

        // 200 / 29 gives scale 6: the code spans 126 pixels, offset 37
        BitMatrix big = new QrCodeEncoder().encode("hi", BarcodeFormat.QR_CODE, 200, 200, null);
        assertEquals(200, big.getWidth());
        assertFalse(big.get(36, 36));
        assertTrue(big.get(37, 37));
        // 37 + 6 * 7 - 1 = 78 is the last pixel of the 7-module finder pattern's top edge, still
        // dark.
        assertTrue(big.get(37 + 6 * 7 - 1, 37));
        // 37 + 126 = 163 is the first pixel past the code, leaving a 37-pixel light border on the
        // right to match the left.
        assertFalse(big.get(37 + 126, 100));
    }
}

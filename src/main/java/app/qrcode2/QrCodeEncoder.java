/*
 * Turns text into a QR code bit matrix. encode checks its arguments and takes the error correction
 * level (default L) and the quiet-zone width (default 4) from the hints. ZXing's Encoder then
 * builds the module grid, and renderMatrix scales that grid into a BitMatrix at least as large as
 * requested. renderMatrix is static, so it can also render any QRCode encoded elsewhere.
 */
package app.qrcode2;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import com.google.zxing.WriterException;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public final class QrCodeEncoder {

    public static BitMatrix renderMatrix(QRCode qr, int desiredWidth, int desiredHeight, int quietZone) {
        ByteMatrix matrix = qr.getMatrix();
        // A QRCode with no matrix cannot be rendered, so this throws at once.
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int sourceWidth = matrix.getWidth();
        int sourceHeight = matrix.getHeight();
        int paddedWidth = sourceWidth + (quietZone << 1);
        int paddedHeight = sourceHeight + (quietZone << 1);
        // The output never shrinks below the grid plus the quiet zone on both sides; asking for
        // 0x0 with a 21-module code and margin 4 gives 29x29.
        int realWidth = Math.max(desiredWidth, paddedWidth);
        int realHeight = Math.max(desiredHeight, paddedHeight);
        // The scale is the largest whole number that fits both axes: 21 modules, margin 4 and
        // 200x200 requested give padded 29, scale min(6,6)=6, and top and left offsets of
        // (200-126)/2=37.
        int scale = Math.min(realWidth / paddedWidth, realHeight / paddedHeight);
        int top = (realHeight - (sourceHeight * scale)) / 2;
        BitMatrix output = new BitMatrix(realWidth, realHeight);
        for (int y = 0, yOffset = top; y < sourceHeight; y++, yOffset += scale) {
            for (int x = 0, xOffset = (realWidth - (sourceWidth * scale)) / 2; x < sourceWidth; x++, xOffset += scale) {
                // Only cells equal to 1 become dark squares; every other value stays clear.
                if (matrix.get(x, y) == 1) {
                    output.setRegion(xOffset, yOffset, scale, scale);
                }
            }
        }
        return output;
    }

    public BitMatrix encode(String contents,
                            BarcodeFormat format,
                            int desiredWidth,
                            int desiredHeight,
                            Map<EncodeHintType, ?> hints) throws WriterException {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }
        if (desiredWidth < 0 || desiredHeight < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + desiredWidth + 'x' + desiredHeight);
        }

        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Hint values are read through toString, so an enum value and its name both work;
                // an unknown name or a non-numeric margin throws.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
        return renderMatrix(code, desiredWidth, desiredHeight, quietZone);
    }

}

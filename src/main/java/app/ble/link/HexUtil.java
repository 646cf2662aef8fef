/*
 * Converts between bytes and hex text for logging and command parsing. bytesToHexLog and
 * bytesToHex write the high nibble first, bytesToHexTrimmed writes each byte's low nibble first,
 * and hexToBytes parses loosely formatted hex back into bytes.
 */
package app.ble.link;

public class HexUtil {

    public static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    public static String bytesToHexTrimmed(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int firstLength = bytes.length;
        // Trailing 0xFF bytes are trimmed, but index 0 is never checked, so {FF,FF} keeps one
        // byte.
        for (int i = firstLength - 1; i > 0; i--) {
            if (bytes[i] == (byte) 0xff) {
                firstLength--;
            } else {
                break;
            }
        }
        if (firstLength <= 0) {
            return "";
        }
        if (firstLength != bytes.length) {
            byte[] bytes2 = new byte[firstLength];
            System.arraycopy(bytes, 0, bytes2, 0, firstLength);
            bytes = bytes2;
        }
        int firstOffset = 0;
        int newLength = bytes.length * 2;
        // A first byte equal to the number of bytes after it is treated as a length prefix and
        // skipped: {02,1A,2B} becomes "A1B2".
        if (bytes[0] == bytes.length - 1) {
            firstOffset = 1;
            newLength -= 2;
        }
        byte[] dst = new byte[newLength];
        int newLength2 = newLength / 2;
        for (int i2 = 0; i2 < newLength2; i2++) {
            int index = i2 * 2;
            dst[index] = HEX_DIGITS[bytes[i2 + firstOffset] & 15];
            dst[index + 1] = HEX_DIGITS[(bytes[i2 + firstOffset] >> 4) & 15];
        }
        return new String(dst);
    }

    public static String byteToHex(byte b) {
        byte[] dst = new byte[2];
        dst[0] = HEX_DIGITS[(b >> 4) & 15];
        dst[1] = HEX_DIGITS[(b >> 0) & 15];
        return "" + new String(dst);
    }

    /**
     * Unlike bytesToHexTrimmed, this keeps every byte in order with the high nibble first; null
     * gives an empty string.
     */
    public static String bytesToHexLog(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        byte[] dst = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            dst[index] = HEX_DIGITS[(bytes[i] >> 4) & 15];
            dst[index + 1] = HEX_DIGITS[bytes[i] & 15];
        }
        return "" + new String(dst);
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        byte[] dst = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            dst[index] = HEX_DIGITS[(bytes[i] >> 4) & 15];
            dst[index + 1] = HEX_DIGITS[bytes[i] & 15];
        }
        return new String(dst);
    }

    public static byte[] hexToBytes(String data) {
        if (data == null) {
            return null;
        }
        // Text after the first ';' is ignored, and spaces and commas are removed before the hex
        // check; non-hex or empty input gives null.
        int semi = data.indexOf(';');
        String s = semi >= 0 ? data.substring(0, semi) : data;
        String hexString = s.replaceAll("[\\s,]", "");
        if (!hexString.matches("[0-9a-fA-F]*")) {
            return null;
        }
        if (hexString.length() == 0) {
            return null;
        }
        int length = hexString.length();
        // An odd digit count gets a leading zero, so "ABC" parses as {0x0A, 0xBC}.
        if (length % 2 == 1) {
            hexString = "0" + hexString;
            length++;
        }
        byte[] result = new byte[length / 2];
        char[] hexChars = hexString.toUpperCase().toCharArray();
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (("0123456789ABCDEF".indexOf(hexChars[i * 2]) << 4) | "0123456789ABCDEF".indexOf(hexChars[(i * 2) + 1]));
        }
        return result;
    }
}

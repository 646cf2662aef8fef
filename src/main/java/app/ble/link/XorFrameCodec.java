/*
 * Frames commands between a 0xC0 header and a 0x0C trailer, escaping 0xC0, 0xDB and 0x0C, and
 * appends the XOR of all payload bytes as a checksum before the trailer. decode joins
 * notifications through the static pendingFrame, shared by every instance. unescape checks the
 * checksum, so a frame whose XOR does not match yields null.
 */
package app.ble.link;

import java.io.ByteArrayOutputStream;

public class XorFrameCodec implements FrameCodec {

    public static byte[] pendingFrame;

    @Override
    public byte[] encode(byte[] input, boolean addHeader) {
        if (input == null) {
            throw new NullPointerException("data is null)");
        }
        if (isComplete(input)) {
            return input;
        }
        // The checksum covers the raw bytes, not their escaped form: payload {01,02} gives sum 03
        // and the frame C0 01 02 03 0C.
        byte sum = 0;
        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(1024);
        byteArrayOutput.write(0xc0); //包头

        for (byte b : input) {
            sum ^= b;
            switch (b) {
                case (byte) 0xc0: //包头
                    byteArrayOutput.write(0xDB);
                    byteArrayOutput.write(0xDC);
                    break;
                case (byte) 0xDB:
                    byteArrayOutput.write(0xDB);
                    byteArrayOutput.write(0xDD);
                    break;
                case (byte) 0x0C: //包尾
                    byteArrayOutput.write(0xDB);
                    byteArrayOutput.write(0xDE);
                    break;
                default:
                    byteArrayOutput.write(b);
            }
        }
        // The checksum is escaped like data: payload {01,0D} has sum 0x0C and is sent as C0 01 0D
        // DB DE 0C.
        switch (sum) {
            case (byte) 0xc0: //包头
                byteArrayOutput.write(0xDB);
                byteArrayOutput.write(0xDC);
                break;
            case (byte) 0xDB:
                byteArrayOutput.write(0xDB);
                byteArrayOutput.write(0xDD);
                break;
            case (byte) 0x0C: //包尾
                byteArrayOutput.write(0xDB);
                byteArrayOutput.write(0xDE);
                break;
            default:
                byteArrayOutput.write(sum);
        }
        byteArrayOutput.write(0x0C); //包尾
        return byteArrayOutput.toByteArray();
    }

    @Override
    public synchronized byte[] decode(byte[] input) {
        if (input == null) {
            throw new NullPointerException("data is null)");
        }
        if (input.length == 0) {
            return null;
        }
        // Works like the start/end codec but ends on 0x0C. A whole frame is unescaped at once, a
        // packet starting with 0xC0 restarts the buffer, and a continuation with nothing pending
        // is dropped.
        if (input[0] == (byte) 0xc0 && input[input.length - 1] == (byte) 0x0c) {
            pendingFrame = null;
            return unescape(input);
        }

        if(input[0] == (byte)0xc0){
            pendingFrame = null;
            pendingFrame = input;
            return null;
        }

        if(pendingFrame == null){
            return null;
        }
        
        if(pendingFrame[pendingFrame.length -1] == (byte) 0x0c){
            Logger.debug("---some err:[" + HexUtil.bytesToHexLog(input) + "]" + HexUtil.bytesToHexLog(pendingFrame));
            return null;
        }
        
        int totalLength = pendingFrame.length + input.length;
        byte[] destes = new byte[totalLength];
        System.arraycopy(pendingFrame, 0, destes, 0, pendingFrame.length);
        System.arraycopy(input, 0, destes, pendingFrame.length, input.length);
        System.gc();
        
        if(destes[destes.length -1] == (byte) 0x0c) {
            pendingFrame = null;
            return unescape(destes);
        } else {
            pendingFrame = destes;
            return null;
        }
    }


    public byte[] unescape(byte[] input) {
        if (input == null) {
            throw new NullPointerException("data is null)");
        }
        if (isComplete(input)) {
            // For C0 01 02 03 0C, n is 3: bytes 01 and 02 are written with sum 03, and at i = 2
            // packageSum is read from input[3] = 03, so {01,02} is returned.
            int n = input.length - 2;
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(1024);
            byte sum = 0;
            byte packageSum = -1;
            byte last = -1;
            for (int i = 1; i < n; i++) {
                if (input[i] == (byte) 0xDB) {
                    switch (input[++i]) {
                        case (byte) 0xDC:
                            last = (byte) 0xc0;
                            break;
                        case (byte) 0xDD:
                            last = (byte) 0xDB;
                            break;
                        case (byte) 0xDE:
                            last = (byte) 0x0C;
                            break;
                        // An unknown escape keeps 0xDB and steps back, so the next byte is decoded
                        // on its own.
                        default:
                            last = (byte) 0xDB;
                            i--;
                    }
                } else {
                    last = input[i];
                }
                //处理校验值
                if (i + 1 < n) {
                    byteArrayOutput.write(last);
                    sum ^= last;
                } else if (i + 1 == n) {
                    byteArrayOutput.write(last);
                    sum ^= last;
                    packageSum = input[n];
                } else {
                    packageSum = last;
                }
            }
            // A mismatch returns null, which DeviceConnection.onDataReceived treats as no frame.
            if (sum != packageSum) {
                Logger.debug("XOR fail:" + HexUtil.byteToHex(sum) + "/" + HexUtil.byteToHex(packageSum));
                return null;
            }
            input = byteArrayOutput.toByteArray();
        }
        return input;
    }

    public static boolean isComplete(byte[] input) {
        return input != null && input.length > 0 && input[0] == (byte) 0xc0 && input[input.length - 1] == 0x0c;
    }

    @Override
    public String toString() {
        return "";
    }

}

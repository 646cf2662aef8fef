/*
 * Frames outgoing commands between 0xC0 delimiters with byte escaping, and joins incoming
 * notifications into whole frames before unescaping them. Partial frames are held in the static
 * pendingFrame, so every instance shares one reassembly buffer, and decode is the only method that
 * touches it.
 */
package app.ble.link;

import java.io.ByteArrayOutputStream;

/**
 * 数据转换代理器
 */
public class StartEndFrameCodec implements FrameCodec {

    public static byte[] pendingFrame;


    /**
     * 数据包编码：加帧头帧尾并转义特殊字符
     */
    @Override
    public byte[] encode(byte[] rawBytes, boolean isWakeupSequence) {
        if (rawBytes == null) {
            throw new NullPointerException("data is null)");
        }
        // Input that already starts and ends with 0xC0 counts as framed and is returned unchanged.
        if (isComplete(rawBytes)) {
            return rawBytes;
        }

        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(1024);
        byteArrayOutput.write(0xc0); //包头
        // Payload {01,C0} becomes C0 01 DB DC C0, so a delimiter never appears inside the frame.
        for (byte b : rawBytes) {
            switch (b) {
                case (byte) 0xC0:
                    byteArrayOutput.write(0xDB);
                    byteArrayOutput.write(0xDC);
                    break;
                case (byte) 0xDB:
                    byteArrayOutput.write(0xDB);
                    byteArrayOutput.write(0xDD);
                    break;
                default:
                    byteArrayOutput.write(b);
            }
        }
        byteArrayOutput.write(0xc0); //包尾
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
        // A notification holding a whole frame is unescaped at once and discards any pending
        // partial frame.
        if (input[0] == (byte) 0xc0 && input[input.length - 1] == (byte) 0xc0) {
            pendingFrame = null;
            return unescape(input);
        }

        // A new frame start replaces whatever was pending.
        if(input[0] == (byte)0xc0){
            pendingFrame = null;
            pendingFrame = input;
            return null;
        }

        // Continuation packets are appended until the combined bytes end in 0xC0; a packet
        // arriving with nothing pending falls through and is dropped.
        if(pendingFrame != null){
            if(pendingFrame[pendingFrame.length -1] == (byte) 0xc0){
                Logger.debug("---some err:[" + HexUtil.bytesToHexLog(input) + "]" + HexUtil.bytesToHexLog(pendingFrame));
                return null;
            }

            int totalLength = pendingFrame.length + input.length;
            byte[] destes = new byte[totalLength];
            System.arraycopy(pendingFrame, 0, destes, 0, pendingFrame.length);
            System.arraycopy(input, 0, destes, pendingFrame.length, input.length);
            System.gc();

            if(destes[destes.length -1] == (byte) 0xc0) {
                pendingFrame = null;
                return unescape(destes);
            } else {
                pendingFrame = destes;
                return null;
            }
        }
        
        return null;
    }

    /**
     * 去除帧头帧尾，并转换特殊字符。
     * 需要去除帧头(c0)和帧尾(c0)。
     * 需要转换特殊字符。DB DC->C0;DB DD->DB ,其他的DB->DB
     */
    public byte[] unescape(byte[] src) {
        if (src == null) {
            throw new NullPointerException("data is null)");
        }
        // Input that is not a complete frame is returned unchanged. Reading src[i + 1] stays in
        // bounds because the closing delimiter follows the last data byte.
        if (isComplete(src)) {
            int length = src.length - 1;
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(1024);
            for (int i = 1; i < length; i++) {
                if (src[i] == (byte) 0xDB) {
                    if (src[i + 1] == (byte) 0xDC) {
                        byteArrayOutput.write(0xc0);
                        i++;
                    } else if (src[i + 1] == (byte) 0xDD) {
                        byteArrayOutput.write(0xDB);
                        i++;
                    } else {
                        byteArrayOutput.write(0xDB);
                    }
                } else {
                    byteArrayOutput.write(src[i]);
                }
            }
            src = byteArrayOutput.toByteArray();
        }
        return src;
    }


    public static boolean isComplete(byte[] bytes) {
        return bytes != null && bytes.length > 0 && bytes[0] == (byte) 0xc0 && bytes[bytes.length - 1] == (byte) 0xc0;
    }

    @Override
    public String toString() {
        return "";
    }
}

/*
 * Delivers the outcome of one device command. CommandResult splits a raw response into a two-byte
 * status tail and any leading payload, and grades it against an expected tail. DeviceConnection
 * builds or obtains one per response and hands it to onResult. enqueueCmd passes null instead when
 * a queue is full.
 */
package app.ble.link;

import java.util.Arrays;

/**
 * 执行结果回调函数接口
 */
public interface CommandCallback {
    void onResult(CommandResult result);

    class CommandResult {
        public byte[] statusBytes = new byte[]{(byte) 0xff, (byte) 0xff}; //返回状态码
        public byte resultCode = 0; //0-其他 1-有效指令 -1-无效指令
        public byte[] prefixData;

        /**
         * With {01,02,90,00} and expected {90,00}, the tail matches, so resultCode is 1; a
         * response shorter than the tail gives -1, and a null or empty expectedTail leaves 0. The
         * last two bytes then fill statusBytes and the rest becomes prefixData ({01,02} here); a
         * 2-byte response leaves prefixData null, and a 1-byte one replaces only statusBytes[1].
         */
        public CommandResult(byte[] fullData, byte[] expectedTail) {
            if (fullData != null) {
                if (expectedTail != null && expectedTail.length > 0) {
                    if (expectedTail.length > fullData.length) {
                        resultCode = -1;
                    } else {
                        byte[] tail;
                        if (fullData.length == expectedTail.length) {
                            tail = fullData;
                        } else {
                            tail = new byte[expectedTail.length];
                            System.arraycopy(fullData, fullData.length - expectedTail.length, tail, 0, expectedTail.length);
                        }
                        resultCode = Arrays.equals(tail, expectedTail) ? (byte) 1 : (byte) -1;
                    }
                }
                if (fullData.length >= 2) {
                    int offset = fullData.length - 2;
                    if (offset > 0) {
                        prefixData = new byte[offset];
                        System.arraycopy(fullData, 0, prefixData, 0, offset);
                    }
                    System.arraycopy(fullData, offset, statusBytes, 0, 2);
                } else if (fullData.length == 1) {
                    statusBytes[1] = fullData[0];
                }
            }
        }

        /**
         * Counts 0 (nothing compared) as success as well as 1.
         */
        public boolean isSuccess() {
            return resultCode >= 0;
        }

        @Override
        public String toString() {
            // Prefixes Pass for a positive code, Fail for a negative one and nothing for 0.
            return (resultCode > 0 ? "Pass" : resultCode < 0 ? "Fail" : "") + "" + HexUtil.bytesToHexLog(statusBytes) + (prefixData == null ? "" : ",hex=" + HexUtil.bytesToHexLog(prefixData));
        }
    }
}

package app.ble.link;

import android.text.TextUtils;

import common.util.codec.ByteCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PduCodec implements DeviceProtocol {

    public static class PduResponse extends CommandCallback.CommandResult {

        /**
         * -1 marks a field not set, and toString leaves out index and count while they are -1.
         */
        public byte type = -1;
        public byte index = -1;
        public byte result = -1;
        public byte count = -1;
        public String label;
        public SimFileInfo address;
        public byte[] extra; //其他数据

        public PduResponse(byte[] data, byte[] origin) {
            super(data, origin);
        }

        @Override
        public boolean isSuccess() {
            // Success means the status byte is 0, or extra has at least 2 bytes ending in 0.
            // Frames other than F0/F1 keep result -1, so only their last byte decides.
            return result == 0
                    || (extra != null && extra.length >= 2 && extra[extra.length - 1] == 0);
        }

        public String getTypeName() {
            switch (type) {
                case 1:
                    return "w";
                case 2:
                    return "del";
                case 3:
                    return "rp";
                case 4:
                    return "c";
                case 5:
                    return "r";
                case 6:
                    return "all";
                case 12:
                    return "cur";

                default:
                    return String.valueOf(type);
            }
        }

        @Override
        public String toString() {
            if (type == -1 && extra != null) {
                return "{extra:" + HexUtil.bytesToHexLog(extra) + "}";
            }

            return "{" +
                    (index == -1 ? "" : ("index:"+index))+
                    ",type:" + getTypeName() +
                    ",status:" + result +
                    (count == -1 ? "" : ",count:" + count) +
                    (address == null ? "" : ("," + address)) +
                    "}";
        }
    }

    /**
     * 创建指令：5字节头部后接文本内容。
     *
     * @param content      文本内容
     * @param checkNetwork the check network
     * @return 指令字节码 byte [ ]，内容为空时返回null
     */
    public static byte[] createWriteSmsCmd(final String content, final boolean checkNetwork) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // A 5-byte header comes before the content, so "hi" gives 7 bytes with byte 4 equal to 2.
        final byte[] contentBytes = content.getBytes();
        int length = contentBytes.length;
        if (length > 0xFF) {
            return null;
        }
        byte[] cmd = new byte[length + 5];
        cmd[0] = (byte) 0x80;
        cmd[1] = 0x0b;
        cmd[2] = 1;
        cmd[3] = (byte) (checkNetwork ? 0x00 : 0xFF);
        cmd[4] = (byte) length;
        System.arraycopy(contentBytes, 0, cmd, 5, length);
        return cmd;
    }

    @Override
    public PduAddress createInitCmd() {
        byte[] data = ByteCodec.fromHex("1394");
        return PduAddress.fromBytes(data);
    }

    public static class SimFileInfo {
        // SIM卡槽状态
        public byte status;
        public String fileId, fileSize,
                iccid,
                msisdn,
                adn, fdn,
                sms, smsp, serviceCenter,
                imsi, extra;

        /**
         * Ready only when the slot status byte is 0x02.
         */
        public boolean isReady() {
            return 0x02 == status;
        }

        @Override
        public String toString() {
            return String.format("(%s:%s:%s)", msisdn, fileId, status);
        }
    }

    /**
     * Reads 105 bytes in wire order; if fewer remain, BufferUnderflowException is thrown.
     */
    public static SimFileInfo readRecord(ByteBuffer buffer) {
        // Slot status
        final byte sslot = buffer.get();
        // File ID
        final byte[] sfileID = new byte[2];
        final byte[] sfileSize = new byte[2];
        // ICCID NUMBER
        final byte[] iccid = new byte[10];
        // MSISDN NUMBER
        final byte[] msisdn = new byte[9];
        // ADN NUMBER
        final byte[] adn = new byte[17];
        // FDN NUMBER
        final byte[] fdn = new byte[16];
        // SMS
        final byte[] sms = new byte[2];
        // SMSP
        final byte[] smsp = new byte[12];
        // ServiceCenter
        final byte[] serviceCenter = new byte[12];
        // IMSI
        final byte[] imsi = new byte[12];
        // Extra
        final byte[] extra = new byte[10];

        // Read from buffer.
        buffer.get(sfileID);
        buffer.get(sfileSize);
        buffer.get(iccid);
        buffer.get(msisdn);
        buffer.get(adn);
        buffer.get(fdn);
        buffer.get(sms);
        buffer.get(smsp);
        buffer.get(serviceCenter);
        buffer.get(imsi);
        buffer.get(extra);

        // Assembly
        final SimFileInfo ret = new SimFileInfo();
        ret.status = sslot;
        ret.fileId = HexUtil.bytesToHexLog(sfileID);
        ret.fileSize = HexUtil.bytesToHexLog(sfileSize);
        ret.iccid = HexUtil.bytesToHexTrimmed(iccid);
        ret.msisdn = HexUtil.bytesToHexTrimmed(msisdn);
        ret.adn = HexUtil.bytesToHexLog(adn);
        ret.fdn = HexUtil.bytesToHexLog(fdn);
        ret.sms = HexUtil.bytesToHexLog(sms);
        ret.smsp = HexUtil.bytesToHexLog(smsp);
        ret.serviceCenter = HexUtil.bytesToHexTrimmed(serviceCenter);
        ret.imsi = HexUtil.bytesToHexLog(imsi);
        ret.extra = HexUtil.bytesToHexLog(extra);

        // 电话组装，由于存在没有的情况。
        if (ret.msisdn != null) {
            int len = ret.msisdn.length();
            int addOff = ret.msisdn.endsWith("F") ? -1 : 0;
            ret.msisdn = ret.msisdn.substring(1, len + addOff);
        }

        // ServiceCenter：以"19"开头时换成'+'，去掉结尾的F
        if (ret.serviceCenter != null && ret.serviceCenter.length() > 3) {
            int len = ret.serviceCenter.length();
            int addHead = ret.serviceCenter.startsWith("19") ? 2 : 0;
            int addOff = ret.serviceCenter.endsWith("F") ? -1 : 0;
            int chs = addHead > 0 ? '+' : 0;

            ret.serviceCenter = (chs > 0 ? (char) chs : "") + ret.serviceCenter.substring(addHead, len + addOff);
        }

        return ret;
    }

    public static byte[] encodeSlot(int avail) {
        // Only 0 to 15 are encoded; any other value gives null.
        return avail >= 0 && avail <= 0xF ? ByteCodec.fromInt(avail) : null;
    }

    @Override
    public synchronized PduResponse parseResponse(byte[] data, byte[] origin) {
        if (data == null) {
            return null;
        }

        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        try {
            return parseResponse(buffer, data, origin);
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    private static PduResponse parseResponse(ByteBuffer buffer, byte[] data, byte[] origin) {
        // The F0/F1 frame layout is: tag, 1 skipped byte, 8 label bytes, type, 1 skipped byte,
        // content kind, size, size content bytes, status, 8 reserved bytes. With size 0 that is 23
        // bytes.
        final byte typeOfQuery = buffer.get();
        PduResponse r = new PduResponse(data, origin);
        if (typeOfQuery == (byte) 0xF0 || typeOfQuery == (byte) 0xF1) {
            buffer.get();
            final byte[] labels = new byte[8];
            buffer.get(labels);
            int type = buffer.get();
            buffer.get();
            r.type = (byte) type;
            byte res = buffer.get();
            // Masking keeps sizes from 128 to 255 positive.
            final int size = buffer.get() & 0xff;


            if (size > 0) {
                final byte[] cont = new byte[size];
                buffer.get(cont);
                final ByteBuffer contBuffer = ByteBuffer.wrap(cont).order(ByteOrder.BIG_ENDIAN);

                // Content is decoded by the kind byte, not by type. Unlisted kinds leave it
                // unread.
                switch (res) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        r.index = contBuffer.get();
                        break;
                    case 5:
                    case 12:
                        r.index = contBuffer.get();
                        // This needs 1 index byte plus the 105-byte record. Shorter content
                        // underflows, and the whole parse returns null.
                        r.address = readRecord(contBuffer);
                        break;
                    case 6:
                        r.count = contBuffer.get();
                        break;
                    case 7:
                    case 8:
                    case 9:
                        contBuffer.get();
                        // array() returns all of cont, so extra still includes the byte skipped
                        // just above.
                        r.extra = contBuffer.array();
                        break;
                    case 10:
                        r.extra = contBuffer.array();
                        break;
                    case 11:
                        r.extra = contBuffer.array();
                        break;
                }
            }
            byte stat = buffer.get();
            final byte[] reserve0 = new byte[4];
            final byte[] reserve1 = new byte[4];
            buffer.get(reserve0);
            buffer.get(reserve1);
            r.label = HexUtil.bytesToHexLog(labels);
            // result comes from the trailing status byte, not from the kind byte.
            r.result = stat;
        } else {
            r.type = -1;
            r.extra = data;
            // Size is a signed byte here, so values from 0x80 up are negative and read nothing.
            // The content is read and discarded, since extra already holds the whole frame.
            byte size = buffer.get();
            if (size > 0 && data.length > size + 1) {
                final byte[] cont = new byte[size];
                buffer.get(cont);
            }
        }

        return r;
    }
}

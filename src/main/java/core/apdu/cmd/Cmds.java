package core.apdu.cmd;

/**
 * Fallback commands for the SIM box, sent when the server holds no command for the slot.
 * The code has no counterpart for them, so they are built in the same F0 frame layout that
 * PduCodec.parseResponse reads: tag F0, 00, 8-byte label, type, 00, kind, size, content,
 * status 00, 8 reserved bytes. Type and kind take the numbers PduResponse.getTypeName lists:
 * 4 change (content: slot index), 5 read/select (content: slot index), 12 current-position
 * read (no content; the 4 random bytes start the label).
 */
public class Cmds {

    public static byte[] changeCmd(int pos) {
        return frame(null, 4, new byte[]{(byte) pos});
    }

    public static byte[] selectCmd(int pos) {
        return frame(null, 5, new byte[]{(byte) pos});
    }

    public static byte[] initCmd(byte[] random) {
        return frame(random, 12, new byte[0]);
    }

    public static byte[] frame(byte[] label, int type, byte[] content) {
        byte[] cmd = new byte[23 + content.length];
        cmd[0] = (byte) 0xF0;
        if (label != null) System.arraycopy(label, 0, cmd, 2, Math.min(label.length, 8));
        cmd[10] = (byte) type;
        cmd[12] = (byte) type;
        cmd[13] = (byte) content.length;
        System.arraycopy(content, 0, cmd, 14, content.length);
        // status and reserved bytes stay 00
        return cmd;
    }
}

package app.ble.link;

public class PduAddress {

    public boolean strict;
    public byte[] switchData;
    public byte[] data;

    public String text;

    public PduAddress(boolean strict) {
        this.strict = strict;
    }

    public String getText() {
        // The hex text is built once, so changing data afterwards does not update it.
        if (text == null) {
            text = HexUtil.bytesToHex(data);
        }
        return text;
    }

    public static PduAddress parseText(String text) {
        return parse(text,false);
    }

    public static PduAddress parse(String text, boolean strict) {
        if (text == null || text.length() <= 2) {
            return null;
        }
        // Everything from the first ';' on is dropped, and a string starting with ';' is rejected.
        int off = text.indexOf(';');
        if (off == 0) {
            return null;
        }
        if (off > 0) {
            text = text.substring(0, off);
        }

        PduAddress ad = new PduAddress(strict);
        off = text.indexOf(',');
        // Text before the first comma becomes data, and the rest, from the comma on, becomes
        // switchData. A comma at index 0 leaves the whole text as data.
        if (off > 0) {
            ad.data = HexUtil.hexToBytes(text.substring(0, off));
            ad.switchData = HexUtil.hexToBytes(text.substring(off));
        } else {
            ad.data = HexUtil.hexToBytes(text);
        }
        return ad.isEmpty() ? null : ad;
    }

    public static PduAddress fromBytes(byte[] data) {
        return fromBytesStrict(data,false);
    }

    public static PduAddress fromBytesStrict(byte[] data, boolean strict) {
        if (data == null) {
            throw new NullPointerException("create((byte)data=null)");
        }
        PduAddress ad = null;
        // An empty array gives null instead of throwing. The array is kept as given, not copied.
        if (data.length > 0) {
            ad = new PduAddress(strict);
            ad.data = data;
        }
        return ad;
    }

    public static PduAddress fromBytesPair(byte[] data, byte[] switchData) {
        return fromBytesPairStrict(data, switchData,false);
    }

    public static PduAddress fromBytesPairStrict(byte[] data, byte[] switchData, boolean strict) {
        // Empty data gives null even when switchData is filled.
        if (data == null || switchData == null) {
            throw new NullPointerException("create((byte)data=null)");
        }

        PduAddress ad = null;
        if (data.length > 0) {
            ad = new PduAddress(strict);
            ad.data = data;
            ad.switchData = switchData;
        }
        return ad != null && ad.isEmpty() ? null : ad;
    }

    public boolean isEmpty() {
        return data == null || data.length <= 0;
    }


    @Override
    public String toString() {
        return (switchData == null ? "" : "sw=" + HexUtil.bytesToHexLog(switchData))
                + ",data=" + HexUtil.bytesToHexLog(data);
    }
}

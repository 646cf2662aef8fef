package app.common;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 codec for the translate voice data.
 */
public class CodecUtils {

    /**
     * Base64 text to bytes; null or bad input gives an empty array.
     */
    public static byte[] decode(String data) {
        if (data == null) {
            return new byte[0];
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /**
     * Writes the Base64 (no wrap) form of the file next to it as "<path>.b64" and returns that
     * path. When the file cannot be read or written the original path is returned.
     */
    public static String encodeFile(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(path));
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            String encodedPath = path + ".b64";
            out = new FileOutputStream(encodedPath);
            out.write(Base64.encode(buf.toByteArray(), Base64.NO_WRAP));
            return encodedPath;
        } catch (IOException e) {
            Logger.error("encodeFile fail:" + path, e);
            return path;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }
}

package app.common;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import app.config.AppConstants;

/**
 * DES3 encryption of the request parameters and token the server decrypts.
 */
public class CipherUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * DESede/ECB/PKCS5Padding with AppConstants.DES3_KEY, UTF-8 in, Base64 (no wrap) out. A cipher
     * failure throws IllegalStateException.
     */
    public static String encrypt(String plain) {
        try {
            DESedeKeySpec spec = new DESedeKeySpec(AppConstants.DES3_KEY.getBytes(UTF8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(spec));
            byte[] out = cipher.doFinal(plain.getBytes(UTF8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("DES3 encrypt fail", e);
        }
    }
}

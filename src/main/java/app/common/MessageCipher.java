package app.common;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the SMS contents the call service sends, with the key and IV VoipManager holds.
 */
public class MessageCipher {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * AES/CBC/PKCS5Padding over Base64 text, key and IV as UTF-8 bytes. When the content cannot be
     * decrypted (no key, bad data) it is returned unchanged.
     */
    public static String decrypt(String content, String key, String iv) {
        if (content == null || key == null || iv == null) {
            return content;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"),
                    new IvParameterSpec(iv.getBytes(UTF8)));
            byte[] plain = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            return new String(plain, UTF8);
        } catch (Exception e) {
            Logger.error("decrypt fail", e);
            return content;
        }
    }
}

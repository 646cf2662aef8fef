/*
 * Manages an AES master key stored in AuthPrefs and encrypts or decrypts Base64 text with a
 * caller-chosen cipher transformation from the BC provider. generateAndSaveKey, also reached
 * through refreshKey, replaces the stored key with a random one. encryptAes uses only the key it
 * is given, while decryptAes tries the given key first and, if that fails, retries with the key
 * currently in AuthPrefs. Both report failure by returning null and printing the stack trace.
 */
package com.evrovan.ebauth.biz.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    public static int keyVersion;

    public final static String TAG = "a";

    public static void refreshKey(Context context){
        generateAndSaveKey(context);
    }

    public static void generateAndSaveKey(Context context) {
        // A random UUID without its four dashes leaves 32 hex characters, which getBytes turns
        // into 32 bytes, so SecretKeySpec later sees a 256-bit AES key.
        String newMasterKey = UUID.randomUUID().toString().replace("-", "");
        AuthPrefs.saveAesKey(newMasterKey, context);
        Log.i(TAG, "aesnew key saved");
    }

    /**
     * The key is the raw bytes of masterKey, so it must be 16, 24 or 32 bytes long for AES, and
     * ivBytes must suit the transformation. The result is Base64 with line breaks
     * (Base64.DEFAULT), or null if anything throws.
     */
    public static String encryptAes(String plainText, byte[] ivBytes, String masterKey, String aesCipher) {
        String encryptedBase64 = null;
        try {
            // Generate secret key
            Key key = new SecretKeySpec(masterKey.getBytes(), "AES");

            // Initialise cipher
            Cipher cipher = Cipher.getInstance(aesCipher, "BC");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            byte[] raw = (plainText).getBytes("utf-8");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] encrypted = cipher.doFinal(raw);

            if (encrypted != null) {
                encryptedBase64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
            }

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedBase64;
    }

    /**
     * 尝试使用新秘钥解密
     * 解密失败，则尝试用原来的秘钥解密
     * @param cipherText
     * @param ivBytes
     * @param masterKey
     * @return 解密数据
     */
    public static byte[] decryptAes(Context context, String cipherText, byte[] ivBytes, String masterKey, String aesCipher) {
        byte[] resultData = null;
        try {
            Key key = new SecretKeySpec(masterKey.getBytes(), "AES");

            Cipher cipher = Cipher.getInstance(aesCipher, "BC");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            byte[] decodeData = Base64.decode(cipherText, Base64.DEFAULT);
            Log.i("decrypt2", new String(decodeData));
            resultData = cipher.doFinal(decodeData);

        } catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException |NullPointerException e) {
            e.printStackTrace();
            Log.i(TAG, "new aes key decrypt fail,now use old aes key decrypt.");

            // 尝试再次用旧秘钥解密
            Key key = new SecretKeySpec(AuthPrefs.getAesKey(context).getBytes(), "AES");
            try {
                Cipher cipher = Cipher.getInstance(aesCipher, "BC");
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));

                byte[] decodeData = Base64.decode(cipherText, Base64.DEFAULT);
                Log.i("decrypt2", new String(decodeData));
                resultData = cipher.doFinal(decodeData);

            } catch ( NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                    | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException |NullPointerException ex) {
                ex.printStackTrace();
                Log.i(TAG, "new aes key decrypt fail,old aes key decrypt fail.");
            } catch (Exception exc){
                exc.printStackTrace();
                Log.i(TAG, "new aes key decrypt fail,old aes key decrypt fail for other exception.");
            }
        }
        // Null when both attempts fail.
        return resultData;
    }
}

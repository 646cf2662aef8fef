package com.evrovan.ebauth.biz.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaAesUtil {

    public static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * Base64 X.509 public key text to a PublicKey
     */
    public static PublicKey parsePublicKey(String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    /**
     * RSA-encrypts data with the public key; the result is Base64 (no line breaks)
     */
    public static String encrypt(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }

    /**
     * Decrypts Base64 text the server encrypted with its private key, using the public key
     */
    public static String decrypt(byte[] base64Data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return new String(cipher.doFinal(Base64.decode(base64Data, Base64.DEFAULT)), "UTF-8");
    }
}

package com.welmenix.jyenergya.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the sensitive request bodies (registration, password set and change) sent to the
 * server as {"info": <cipher text>}. The server decrypts with the same key and algorithm.
 */
public class AESUtil {
    /**
     * The 16-byte (AES-128) key shared with the server.
     */
    public static final String KEY = "WelmenixJyEnergy";

    public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * AES-128/ECB/PKCS5 of the UTF-8 text, as Base64 without line breaks.
     */
    public static String encryptAES(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}

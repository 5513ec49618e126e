/*
 * Holds the login session in static fields and persists part of it through SPUtils: save() writes
 * the username, password and both tokens, and load() reads them back. The password is stored as
 * AES-GCM ciphertext under a key kept in the Android keystore, so it can be read back only while
 * that key exists. Both save and load reach storage through ActivityManager's application, so
 * ActivityManager must be initialised first. isLogin and userInfo live only in memory.
 */
package com.welmenix.jyenergya;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.model.bean.UpdateBean;
import com.welmenix.jyenergya.model.output.UserInfo;
import com.welmenix.jyenergya.util.SPUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class DataCenter {
    // 是否登录了
    public static boolean isLogin;

    // 用户信息
    public static UserInfo userInfo = new UserInfo();

    // 首页是否需要刷新
    public static boolean homePageNeedRefresh = false;

    public static String accessToken = "";

    public static String refreshToken = "";

    public static String username = "";

    public static String password = "";

    // 版本更新对象
    public static UpdateBean updateBean;

    /**
     * Resets the session and the CalcCenter totals, then save() overwrites the stored entries with
     * empty strings. userInfo and homePageNeedRefresh keep their values.
     */
    public static void clear() {
        DataCenter.isLogin = false;
        DataCenter.accessToken = "";
        DataCenter.refreshToken = "";
        DataCenter.username = "";
        DataCenter.password = "";
        CalcCenter.numberOfPlant = 0;
        CalcCenter.capacity = 0F;
        CalcCenter.pvGenETotl = 0F;
        CalcCenter.amount = 0F;
        CalcCenter.currency = "NGN";
        CalcCenter.onlyCurrency = true;
        save();
    }

    public static void save() {
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_Username, username);
        // The password is kept for the silent login at start, encrypted with a key that stays in
        // the Android keystore.
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_Password, encrypt(password));
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_AppAccessToken, accessToken);
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_RefreshToken, refreshToken);
    }

    public static void load() {
        username = (String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_Username, "");
        // A missing, malformed or undecryptable entry yields "" rather than an exception.
        password = decrypt((String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_Password, ""));
        accessToken = (String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_AppAccessToken, "");
        refreshToken = (String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_RefreshToken, "");
    }

    private static final String PASSWORD_KEY = "login_password";

    /** The keystore's AES key for the saved password, made on first use. */
    private static SecretKey passwordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before an AndroidKeyStore instance can be queried.
        keyStore.load(null);
        // The key is created once under this alias and reused afterwards, so every saved password
        // depends on that single key.
        if (keyStore.containsAlias(PASSWORD_KEY)) {
            return (SecretKey) keyStore.getKey(PASSWORD_KEY, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /** "iv:ciphertext" in Base64; "" for no password, or when the keystore fails (nothing is kept). */
    private static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        try {
            // The cipher picks the IV itself in encrypt mode, so it is read back with getIV() and
            // stored before the colon. The GCM ciphertext and tag go after it.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** The password encrypt() saved, or "" when there is none or it can't be read back. */
    private static String decrypt(String saved) {
        // Any value without a colon, including "" and null, is treated as no password. Text before
        // the first colon is the IV and the rest is the ciphertext.
        int colon = saved == null ? -1 : saved.indexOf(':');
        if (colon < 0) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(),
                    new GCMParameterSpec(128, Base64.decode(saved.substring(0, colon), Base64.NO_WRAP)));
            byte[] data = cipher.doFinal(Base64.decode(saved.substring(colon + 1), Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sets the session in memory, takes both tokens from the returned UserInfo and stores them
     * with the given credentials; isLogin itself is not saved.
     */
    public static void saveLoginInfo(UserInfo loginInfo, String username, String password) {
        DataCenter.isLogin = true;
        DataCenter.username = username;
        DataCenter.password = password;
        DataCenter.accessToken = loginInfo.accessToken;
        DataCenter.refreshToken = loginInfo.refreshToken;
        DataCenter.userInfo = loginInfo;

        save();
    }


    /**
     * Keeps the username and password already held and only swaps in the new UserInfo and tokens
     * before saving.
     */
    public static void saveLoginInfo(UserInfo loginInfo) {
        saveLoginInfo(loginInfo, username, password);
    }

    /**
     * Memory only: unlike saveLoginInfo, this changes no tokens and does not call save().
     */
    public static void saveUserInfo(UserInfo userInfo) {
        DataCenter.userInfo = userInfo;
    }
}

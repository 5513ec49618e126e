package com.welmenix.jyenergya.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own choices (such as the app language), kept in their own SharedPreferences file
 * apart from the login data in SPUtils.
 */
public class SpUserUtils {
    private static final String FILE_NAME = "user_settings";

    /**
     * Returns "" rather than null when the key was never stored, so callers can compare and
     * measure the result directly.
     */
    public static String getString(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String value = sp.getString(key, "");
        return value == null ? "" : value;
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}

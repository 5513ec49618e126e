package com.welmenix.jyenergya.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Language of the app's current configuration.
 */
public class LanguageUtils {

    /**
     * True when the configuration's language is Chinese (simplified or traditional).
     */
    public static boolean isCurrentLanguageChinese(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale != null && Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }
}

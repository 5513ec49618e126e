package com.welmenix.jyenergya.util;

import java.util.Locale;

/**
 * Small shared helpers: the language check, BLE characteristic UUID derivation and the device's
 * packed time values.
 */
public class Utils {

    /**
     * True when the default locale is Chinese written in simplified characters (zh-CN, zh-SG or
     * zh-Hans), false for traditional Chinese and every other language.
     */
    public static boolean isSimplifiedChinese() {
        Locale locale = Locale.getDefault();
        if (!Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
            return false;
        }
        String script = locale.getScript();
        if (!script.isEmpty()) {
            return "Hans".equals(script);
        }
        String country = locale.getCountry();
        return country.isEmpty() || "CN".equals(country) || "SG".equals(country);
    }

    /**
     * The hex text plus one, e.g. "f100" gives "f101".
     */
    public static String incrementLastChar(String hex) {
        return incrementLastChar(hex, 1);
    }

    /**
     * Adds step to the hex number the text spells, keeping its length and letter case: "f100"
     * with 2 gives "f102", "f19f" with 1 gives "f1a0". Returns null for null or empty text.
     */
    public static String incrementLastChar(String hex, int step) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        char[] chars = hex.toCharArray();
        int carry = step;
        for (int i = chars.length - 1; i >= 0 && carry != 0; i--) {
            int digit = Character.digit(chars[i], 16);
            if (digit < 0) {
                break;
            }
            int sum = digit + carry;
            carry = sum >> 4;
            char next = Character.forDigit(sum & 0xF, 16);
            chars[i] = Character.isUpperCase(chars[i]) || (Character.isDigit(chars[i]) && hasUpperCase(hex))
                    ? Character.toUpperCase(next) : next;
        }
        return new String(chars);
    }

    private static boolean hasUpperCase(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isUpperCase(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unpacks a device time value, hour in the high byte and minute in the low byte
     * (hour * 256 + minute), into "HH:mm": 3333 gives "13:05".
     */
    public static String convertToTimeFormat(int value) {
        int hour = (value >> 8) & 0xFF;
        int minute = value & 0xFF;
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }
}

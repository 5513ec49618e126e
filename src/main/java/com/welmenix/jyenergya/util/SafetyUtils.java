package com.welmenix.jyenergya.util;

/**
 * Null-safe text for views and parsing: a missing value becomes "".
 */
public class SafetyUtils {

    public static String safeGet(String value) {
        return value == null ? "" : value;
    }

    /**
     * The object's toString(), or "" for null.
     */
    public static String safeGet(Object value) {
        return value == null ? "" : value.toString();
    }
}

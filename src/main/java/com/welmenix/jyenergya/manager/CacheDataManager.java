/*
 * Sums file sizes by recursing through the internal and external cache folders and formats the sum
 * in binary units. It empties both folders by deleting depth first.
 */
package com.welmenix.jyenergya.manager;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** Measures and empties the app's cache folders (internal and external). */
public final class CacheDataManager {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private CacheDataManager() {}

    /** The size of both cache folders, e.g. "12.35MB". */
    public static String getTotalCacheSize(Context context) {
        double size = getSize(context.getCacheDir()) + getSize(context.getExternalCacheDir());
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB, e.g. 12,950,000 bytes
        // gives 12646.48 KB, then 12.35 MB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            // Bytes show as a whole number, e.g. "512B".
            return (long) size + UNITS[0];
        }
        return BigDecimal.valueOf(size).setScale(2, RoundingMode.HALF_UP).toPlainString() + UNITS[unit];
    }

    /** Deletes everything inside both cache folders; the folders themselves stay. */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles is null for a plain file, whose length is its size.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A folder's contents go first because File.delete fails on a folder that is not
            // empty; failures are ignored.
            deleteContents(child);
            child.delete();
        }
    }
}

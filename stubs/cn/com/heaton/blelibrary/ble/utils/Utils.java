// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.utils;

import android.content.Context;

/**
 * Checks made before scanning.
 */
public class Utils {

    /**
     * Whether location is on, which a phone needs for a BLE scan. The stand-in radio (see Ble)
     * scans without location, so this is always true.
     */
    public static boolean isGpsOpen(Context context) {
        return true;
    }
}

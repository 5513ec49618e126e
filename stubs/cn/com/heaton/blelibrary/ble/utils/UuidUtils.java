// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.utils;

import java.util.Locale;

/**
 * Turns short Bluetooth UUIDs into full ones.
 */
public class UuidUtils {

    /**
     * A 16-bit UUID in hex (e.g. "f100") as the full 128-bit UUID on the Bluetooth base, in lower
     * case as UUID.toString() writes it: "0000f100-0000-1000-8000-00805f9b34fb".
     */
    public static String uuid16To128(String uuid16) {
        return "0000" + uuid16.toLowerCase(Locale.ROOT) + "-0000-1000-8000-00805f9b34fb";
    }
}

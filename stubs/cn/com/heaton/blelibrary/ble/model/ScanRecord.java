// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.model;

/**
 * A parsed advertising record. The app only declares a field of this type; scans hand out the raw
 * record bytes.
 */
public class ScanRecord {
}

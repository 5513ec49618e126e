// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.callback;

/**
 * Hears a scan: its start, each device found (with its signal strength and advertising record),
 * its end, or its failure.
 */
public abstract class BleScanCallback<T> {

    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onScanFailed(int errorCode) {
    }
}

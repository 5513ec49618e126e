// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.callback;

/**
 * Hears Bluetooth being switched on or off.
 */
public interface BleStatusCallback {

    void onBluetoothStatusChanged(boolean enable);
}

// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

/**
 * Hears a connection: each change of the device's state (read it from the device), the services
 * found once connected, and when the link is ready for notify, MTU and writes.
 */
public abstract class BleConnectCallback<T> {

    public abstract void onConnectionChanged(T device);

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    public void onReady(T device) {
    }
}

/*
 * Logs the Bluetooth library's device events through Timber. State changes go at info and failures
 * at warning with the library's code. Written or received characteristic bytes go at debug,
 * formatted by toHex.
 */
package com.welmenix.jyenergya.page.bind.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import timber.log.Timber;

/**
 * The Bluetooth library's global hook (set in MyApplication.initBlueTooth): logs every connection
 * change, write and notification of every device, with the bytes in hex, e.g.
 * "BLE write DL2401000001: FF 03 02 00 00 0A D1 AB".
 */
public class MyBleWrapperCallback extends BleWrapperCallback<BleDevice> {

    @Override
    public void onConnectionChanged(BleDevice device) {
        // Connected is checked first; a device that is neither connected nor connecting is logged
        // as disconnected.
        String state = device.isConnected() ? "connected" : device.isConnecting() ? "connecting" : "disconnected";
        Timber.i("BLE %s (%s): %s", device.getBleName(), device.getBleAddress(), state);
    }

    @Override
    public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
        Timber.i("BLE %s: %d services discovered", device.getBleName(), gatt.getServices().size());
    }

    @Override
    public void onReady(BleDevice device) {
        Timber.i("BLE %s: ready", device.getBleName());
    }

    @Override
    public void onNotifySuccess(BleDevice device) {
        Timber.i("BLE %s: notifications on", device.getBleName());
    }

    @Override
    public void onNotifyFailed(BleDevice device, int failedCode) {
        Timber.w("BLE %s: notifications failed (%d)", device.getBleName(), failedCode);
    }

    @Override
    public void onMtuChanged(BleDevice device, int mtu, int status) {
        Timber.i("BLE %s: MTU %d (status %d)", device.getBleName(), mtu, status);
    }

    @Override
    public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
        // Logs the characteristic's value as hex; a null value logs as empty text.
        Timber.d("BLE write %s: %s", device.getBleName(), toHex(characteristic.getValue()));
    }

    @Override
    public void onWriteFailed(BleDevice device, int failedCode) {
        Timber.w("BLE write %s failed (%d)", device.getBleName(), failedCode);
    }

    @Override
    public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
        // Uses the same format as writes, so commands and replies can be paired in the log by
        // device name.
        Timber.d("BLE notify %s: %s", device.getBleName(), toHex(characteristic.getValue()));
    }

    /**
     * Upper-case hex pairs separated by single spaces, e.g. {0x01, (byte) 0xAB} gives "01 AB";
     * null gives empty text.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A space goes before every byte but the first, so there is none at either end.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF keeps a negative byte such as -1 as FF instead of the
            // sign-extended FFFFFFFF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}

/*
 * Builds command frames for a Bluetooth device and writes them through the Ble library, keeping
 * the target device and the values read from it in shared static fields. Each command method sets
 * readType to its own code, builds a byte frame, passes it through CRC16.calculateCRC16 and sends
 * the result with writeChar. The frame goes to mDevice on the service and write characteristic set
 * in Ble.options(). mDevice must be set before any command is sent. Write outcomes never reach the
 * caller, and clear() resets the read values and readType but keeps mDevice.
 */
package com.welmenix.jyenergya;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.welmenix.jyenergya.util.CRC16;

import java.util.ArrayList;
import java.util.UUID;

public class BleManager {
    // 需要连接的蓝牙设备
    public static BleDevice mDevice;

    // 是否连接了wifi
    public static Boolean wifiStatus;

    // 当前发送的读写命令类型
    public static int readType = 0;

    // iedtype
    public static String iedType = "";

    // iedsn
    public static String iedSN = "";

    // dtutype
    public static String dtuType = "";


    // 清除设备相关数据
    public static void clear() {
        // wifiStatus is a Boolean that stays null until this runs, so unboxing it earlier would
        // throw; after clear it reads false.
        wifiStatus = false;
        iedType = "";
        iedSN = "";
        dtuType = "";
        readType = 0;
    }

    // 通过蓝牙向设备写命令
    public static void writeChar(BleDevice device, byte[] data, UUID serviceUuid, UUID characteristicUuid) {
        // Sends data to the given service and characteristic UUIDs. The callback does nothing on
        // success and only defers to the base class on failure, so the caller learns nothing of
        // the outcome.
        Ble.getInstance().writeByUuid(device, data, serviceUuid, characteristicUuid, new BleWriteCallback<BleDevice>() {
            @Override
            public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onWriteFailed(BleDevice device, int failedCode) {
                super.onWriteFailed(device, failedCode);
            }
        });
    }

    // 读取nb类型
    public static void readIedType() {
        // Codes in use are readSN 0, readIedType 1, readDtuType 2, writeWifiName 3,
        // writeWifiPassword 4, resetWifi 5 and readWifiStatus 10000. Each is set before its write,
        // so readType names the latest command sent.
        readType = 1;

        try {
            // Blocks the calling thread for 250 ms before the frame is built; an interrupt is
            // rethrown as an unchecked RuntimeException.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<Byte> byteList = new ArrayList<>();

        byteList.add((byte) 0xFF);
        byteList.add((byte) 3);
        byteList.add((byte) 0);
        byteList.add((byte) 0x61);
        byteList.add((byte) 0);
        byteList.add((byte) 1);

        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i).byteValue();
        }

        // The frame is replaced by the array CRC16.calculateCRC16 returns, and that array is what
        // goes out.
        bytes = CRC16.calculateCRC16(bytes);

        writeChar(mDevice, bytes, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    // 读取采集类型
    public static void readDtuType() {
        readType = 2;

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<Byte> byteList = new ArrayList<>();

        byteList.add((byte) 0xFF);
        byteList.add((byte) 3);
        byteList.add((byte) 0);
        // Uses the same six-byte layout as readIedType; only this fourth byte differs, 0x60
        // instead of 0x61.
        byteList.add((byte) 0x60);
        byteList.add((byte) 0);
        byteList.add((byte) 1);

        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i).byteValue();
        }

        bytes = CRC16.calculateCRC16(bytes);

        writeChar(mDevice, bytes, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    // 读取序列号
    public static void readSN() {
        // readSN shares code 0 with the value clear() sets, so a readType of 0 alone does not show
        // whether a serial-number read was sent.
        readType = 0;

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<Byte> byteList = new ArrayList<>();

        byteList.add((byte) 0xFF);
        byteList.add((byte) 3);
        // Differs from readIedType in the third to sixth bytes: 2, 0, 0, 10 instead of 0, 0x61, 0,
        // 1.
        byteList.add((byte) 2);
        byteList.add((byte) 0);
        byteList.add((byte) 0);
        byteList.add((byte) 10);

        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i).byteValue();
        }

        bytes = CRC16.calculateCRC16(bytes);

        writeChar(mDevice, bytes, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    // 向设备写入WiFi名称
    public static void writeWifiName(String wifiName) {
        readType = 3;

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }


        ArrayList<Byte> byteList = new ArrayList<>();

        byteList.add((byte) 0xFF);
        byteList.add((byte) 6);
        byteList.add((byte) 0);
        byteList.add((byte) 0x10);
        // The name is encoded in the platform default charset and appended with no length byte, so
        // "abc" gives a 7-byte frame (4 header bytes plus 3) before the CRC step. A null name
        // throws here.
        byte[] bytes = wifiName.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byteList.add(bytes[i]);
        }

        // Copies header and payload into one array sized to the combined list.
        bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i).byteValue();
        }

        bytes = CRC16.calculateCRC16(bytes);

        writeChar(mDevice, bytes, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    // 向设备写入WiFi密码
    public static void writeWifiPassword(String wifiPassword) {
        readType = 4;

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        ArrayList<Byte> byteList = new ArrayList<>();

        byteList.add((byte) 0xFF);
        byteList.add((byte) 6);
        byteList.add((byte) 0);
        // Uses the same layout as writeWifiName; only this fourth header byte, 0x20 instead of
        // 0x10, tells the password frame apart.
        byteList.add((byte) 0x20);
        byte[] bytes = wifiPassword.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byteList.add(bytes[i]);
        }

        bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i).byteValue();
        }

        bytes = CRC16.calculateCRC16(bytes);


        writeChar(mDevice, bytes, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    // 重置WiFi连接
    public static void resetWifi() {
        // Unlike the commands above, resetWifi and readWifiStatus send at once, with no 250 ms
        // pause.
        readType = 5;

        ArrayList<Byte> byteList = new ArrayList<>();

        byteList.add((byte) 0xFF);
        byteList.add((byte) 6);
        byteList.add((byte) 0);
        byteList.add((byte) 0x40);
        byteList.add((byte) 0x11);
        byteList.add((byte) 0);

        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i).byteValue();
        }

        bytes = CRC16.calculateCRC16(bytes);

        writeChar(mDevice, bytes, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    // 开始读取设备wifi状态
    public static void readWifiStatus() {
        System.out.println("正在读取");
        readType = 10000;

        ArrayList<Byte> byteList = new ArrayList<>();

        byteList.add((byte) 0xFF);
        byteList.add((byte) 3);
        byteList.add((byte) 0);
        byteList.add((byte) 0x50);
        byteList.add((byte) 0);
        byteList.add((byte) 1);

        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i).byteValue();
        }

        bytes = CRC16.calculateCRC16(bytes);

        writeChar(mDevice, bytes, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }
}

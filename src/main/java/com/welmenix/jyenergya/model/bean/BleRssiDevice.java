/*
 * Extends the BLE library's device model with the last scan record, the latest signal strength and
 * the time that strength was stored.
 */
package com.welmenix.jyenergya.model.bean;

import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

/**
 * 自定义bean 可以用来保存一些连接相关的临时状态及参数
 */

public class BleRssiDevice extends BleDevice {

    public ScanRecord scanRecord;
    public long rssiUpdateTime; //更新时间
    public int rssi;    //最新信号值

    public BleRssiDevice(String address, String name) {
        super(address, name);
    }

}

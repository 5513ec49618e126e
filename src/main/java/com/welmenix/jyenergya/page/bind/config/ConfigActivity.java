/*
 * Provisions Wi-Fi onto a BLE device over GATT and then waits for it to come online. initData
 * connects to BleManager.mDevice. Once services are found, the f100 or f190 service and its write
 * and read characteristics are stored and set as the library's defaults, and onReady enables
 * notifications and raises the MTU. Each notification is stripped to its payload, and its command
 * byte plus BleManager.readType pick the step it completes, which triggers the next BleManager
 * call: serial, iedType, dtuType, Wi-Fi name, password, reset, then reboot. A 30-second countdown
 * then polls Wi-Fi status until a success flag opens SetNameActivity, or expiry returns to
 * ScanActivity.
 */
package com.welmenix.jyenergya.page.bind.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.welmenix.jyenergya.BleManager;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.bind.scan.ScanActivity;
import com.welmenix.jyenergya.page.bind.setName.SetNameActivity;
import com.welmenix.jyenergya.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.hjq.toast.Toaster;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class ConfigActivity extends AppActivity {

    private static final String TAG = "ConfigActivity";
    private ImageView ivShow;
    private TextView tvStatus;
    private TextView tvShowStatus;
    /**
     * Built in initBlueTooth but not started there. It starts from a later MTU callback or from
     * the post-reboot check, and clearBle cancels it.
     */
    private CountDownTimer countDownTimer;
    private String wifi;
    private String password;
    private String sn;
    private String powerId;
    private Ble<BleDevice> ble = Ble.getInstance();
    private BluetoothGattCharacteristic wCharacteristic, rCharacteristic;
    private TextView tvLinkStatus;
    private BluetoothGattService mService;
    private String zone = "";
    private String addr = "";
    private String location = "";
    private int type = 0;
    /**
     * Written by the connect callback on the UI thread. The delayed check after the reboot command
     * reads it to choose between starting the countdown and rescanning.
     */
    private boolean mConnected = false;

    /**
     * False until the first MTU change, which starts the read chain. Later MTU changes, as after
     * reconnecting to the rebooted device, start the countdown instead. It is never reset, so the
     * read chain runs once per activity instance.
     */
    private boolean onlyReadOnce = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_config;
    }

    /**
     * The toolbar's left button opens ScanActivity; onPause then drops the connection and timer
     * through clearBle.
     */
    @Override
    public void onLeftClick(View view) {
        startActivity(ScanActivity.class);
    }

    @Override
    protected void initView() {

        ivShow = findViewById(R.id.ivShow);
        tvStatus = findViewById(R.id.tvStatus);
        tvShowStatus = findViewById(R.id.tvShowStatus);

        tvLinkStatus = findViewById(R.id.tvLinkStatus);


        Intent intent = getIntent();
        powerId = intent.getStringExtra("powerId");
        sn = intent.getStringExtra("sn");
        wifi = intent.getStringExtra("wifi");
        password = intent.getStringExtra("password");
        zone = intent.getStringExtra("zone");
        addr = intent.getStringExtra("addr");
        location = intent.getStringExtra("location");
        // type defaults to 0; the value 1 makes readDeviceData skip the serial read.
        type = intent.getIntExtra("type", 0);

        RequestOptions requestOptions = new RequestOptions().transform(new CenterCrop());
        Glide.with(this)
                .asGif()
                .load(R.drawable.gif)
                .apply(requestOptions)
                .into(ivShow);

    }

    @Override
    protected void initData() {

        initBlueTooth();
    }

    /**
     * Without a stored device nothing connects and the timer is never created, so the screen stays
     * idle.
     */
    private void initBlueTooth() {

        if (BleManager.mDevice == null) {
            return;
        }

        ble.connect(BleManager.mDevice, connectCallback);

        // 30 s at a 300 ms interval gives about 100 ticks, and progress counts up from them. With
        // 29700 ms left it shows 100 - 99 = 1%, and with 300 ms left it shows 99%. The
        // post-increment polls on the first tick and then every 3 s.
        countDownTimer = new CountDownTimer(30000, 300) {
            private int tickCount = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                int progress = 100 - (int) (millisUntilFinished / 300);
                tvStatus.setText(getString(R.string.device_linking) + progress + "%");
                // poll the WiFi status every tenth tick
                if (tickCount++ % 10 == 0) {
                    BleManager.readWifiStatus();
                }
            }

            // Reaching the end means no status reply with flag 1 arrived within 30 s, so
            // configuration is reported as failed and the user restarts from scanning.
            @Override
            public void onFinish() {

                Toaster.show(R.string.config_error);
                startActivity(ScanActivity.class);
            }
        };
        System.out.println("System out print");
    }

    private final BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {

        @Override
        public void onConnectionChanged(BleDevice device) {

            // Icon, text and mConnected updates are posted to the UI thread, which keeps
            // mConnected ordered with the delayed reboot check that also runs there.
            ConfigActivity.this.runOnUiThread(() -> {
                Drawable icon_blue = ContextCompat.getDrawable(getContext(), R.mipmap.link_blue);
                Drawable icon_green = ContextCompat.getDrawable(getContext(), R.mipmap.link_green);
                Drawable icon_red = ContextCompat.getDrawable(getContext(), R.mipmap.link_red);

                if (device.isConnected()) {
                    mConnected = true;
                    tvLinkStatus.setText(R.string.device_connected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(icon_green, null, null, null);
                } else if (device.isConnecting()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_connecting);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(icon_blue, null, null, null);
                } else if (device.isDisconnected()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_isDisconnected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(icon_red, null, null, null);
                }
            });

        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            // Every service is offered to configureServiceAndCharacteristics; only the f100 and
            // f190 ones are kept.
            List<BluetoothGattService> serviceList = gatt.getServices();
            for (BluetoothGattService service : serviceList) {
                configureServiceAndCharacteristics(service.getUuid().toString(), service);
            }
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);

            runOnUiThread(() -> {
                setNotify();
            });

        }
    };

    private void configureServiceAndCharacteristics(String serviceUuid, BluetoothGattService service) {
        String expectedUuid1 = "f100";
        String expectedUuid2 = "f190";


        expectedUuid1 = UuidUtils.uuid16To128(expectedUuid1);
        expectedUuid2 = UuidUtils.uuid16To128(expectedUuid2);

        // If both services are present, the one later in the list becomes mService and the library
        // default. wCharacteristic and rCharacteristic keep the last match seen across both
        // services.
        if (serviceUuid.equals(expectedUuid1) || serviceUuid.equals(expectedUuid2)) {
            mService = service;
            // configureBleOptions derives the characteristic ids from this base through
            // Utils.incrementLastChar. The loop below instead matches f101/f191 as write and
            // f102/f192 as read directly.
            String baseUuid = serviceUuid.equals(expectedUuid1) ? "f100" : "f190";
            configureBleOptions(baseUuid);
            List<BluetoothGattCharacteristic> characteristics = mService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                String characteristicUuid = characteristic.getUuid().toString();
                if (characteristicUuid.equals(UuidUtils.uuid16To128("f101")) || characteristicUuid.equals(UuidUtils.uuid16To128("f191"))) {
                    wCharacteristic = characteristic;
                } else if (characteristicUuid.equals(UuidUtils.uuid16To128("f102")) || characteristicUuid.equals(UuidUtils.uuid16To128("f192"))) {
                    rCharacteristic = characteristic;
                }
            }
            if (wCharacteristic != null && rCharacteristic != null) {
                Toaster.showShort(R.string.get_read_write_success);
            }
        }
    }

    private void configureBleOptions(String baseUuid) {
        try {
            String serviceUuid = UuidUtils.uuid16To128(baseUuid);
            String writeCharUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(baseUuid));
            String readCharUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(baseUuid, 2));

            // UUID.fromString throws IllegalArgumentException on a malformed string, which is
            // caught below. Either failure leaves the library options as they were.
            if (serviceUuid == null || writeCharUuid == null || readCharUuid == null) {
                Log.e(TAG, "Failed to generate valid UUIDs for base: " + baseUuid);
                return;
            }

            Ble.options().setUuidService(UUID.fromString(serviceUuid));
            Ble.options().setUuidWriteCha(UUID.fromString(writeCharUuid));
            Ble.options().setUuidReadCha(UUID.fromString(readCharUuid));
            Ble.options().setUuidNotifyCha(UUID.fromString(readCharUuid)); // read char is used for notification

            Log.i(TAG, "BLE options configured successfully with base UUID: " + baseUuid);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to configure BLE options. Invalid UUID detected for base: " + baseUuid, e);
        }
    }

    /**
     * Used only after the reboot command when the link is gone. It waits for a device advertising
     * the name sn, stops scanning, stores the device in BleManager.mDevice and reconnects with the
     * same connectCallback, so onReady runs setNotify again.
     */
    BleScanCallback<BleDevice> scanCallback = new BleScanCallback<BleDevice>() {
        @Override
        public void onLeScan(final BleDevice device, int rssi, byte[] scanRecord) {
            if (device.getBleName() != null) {

                System.out.println(device.getBleName());

                if (device.getBleName().equals(sn)) {
                    final Ble<BleDevice> ble = Ble.getInstance();
                    if (ble.isScanning()) {
                        ble.stopScan();
                    }
                    BleManager.mDevice = device;
                    ble.connect(BleManager.mDevice, connectCallback);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e("TAG", "onScanFailed: " + errorCode);
        }
    };

    public void setNotify() {
        tvShowStatus.setText("开始配置设备通知");
        // Notification bytes are taken in the callback and parsed on the UI thread, where the step
        // handlers update views.
        ble.enableNotify(BleManager.mDevice, true, new BleNotifyCallback<BleDevice>() {
            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                ConfigActivity.this.runOnUiThread(() -> processReceivedData(data));
            }

            @Override
            public void onNotifyFailed(BleDevice device, int failType) {
                super.onNotifyFailed(device, failType);
                tvShowStatus.setText(R.string.config_error);
            }

            @Override
            public void onNotifySuccess(BleDevice device) {
                super.onNotifySuccess(device);
                ConfigActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvShowStatus.setText(R.string.ble_configuration_successful);
                    }
                });

                // A 300-byte MTU is requested once notifications are on. The MTU callback, not
                // this method, starts either the read chain or the countdown, depending on
                // onlyReadOnce.
                ble.setMTU(BleManager.mDevice.getBleAddress(), 300, new BleMtuCallback<BleDevice>() {

                    @Override
                    public void onMtuChanged(BleDevice device, int mtu, int status) {
                        if (!onlyReadOnce) {
                            readDeviceData();
                            onlyReadOnce = true;
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    countDownTimer.start();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    private void readDeviceData() {

        // With type 1 no read is issued here, so the serial, type and Wi-Fi steps that follow the
        // serial reply do not start.
        if (type != 1) {
            BleManager.readSN();
        }
    }

    /**
     * Frames shorter than 5 bytes are dropped. The payload is bytes 3 to length-3, skipping three
     * leading and two trailing bytes; a 7-byte frame yields bytes 3 and 4. The payload is decoded
     * as UTF-8, while the raw frame is kept for the command byte and the Wi-Fi flag.
     */
    private void processReceivedData(byte[] data) {
        if (data != null && data.length >= 5) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int i = 3; i < data.length - 2; i++) {
                baos.write(data[i]);
            }
            String receivedData = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            handleReceivedString(receivedData, data);
        }
    }

    private void handleReceivedString(String receivedString, byte[] data) {
        // data[1] selects the family: replies with 3 belong to the read steps and replies with 6
        // to the write steps. BleManager.readType tells which step within the family, and unlisted
        // values are ignored. Each case stores or shows its result and issues the next BleManager
        // call, so the chain advances one reply at a time.
        int command = data[1];
        if (command == 3) {
            /*当前读取类型，
            0:获取序列号,
            1:获取逆变器型号,
            2:获取dtu类型,
            10000:获取wifi信息*/
            switch (BleManager.readType) {
                case 0:
                    BleManager.iedSN = receivedString;
                    tvShowStatus.setText(getString(R.string.sn_acquired) + receivedString);
                    BleManager.readIedType();
                    break;
                case 1:
                    BleManager.iedType = receivedString;
                    tvShowStatus.setText(getString(R.string.inverter_type_acquired) + receivedString);
                    BleManager.readDtuType();
                    break;
                case 2:
                    BleManager.dtuType = receivedString;
                    tvShowStatus.setText(getString(R.string.collector_type_acquired) + receivedString);
                    // The DTU type reply ends the reads and starts the writes with the Wi-Fi name
                    // taken from the intent.
                    BleManager.writeWifiName(wifi);
                    break;
                case 10000:
                    handleWifiConfiguration(data);
                    break;
            }
        } else if (command == 6) {
            switch (BleManager.readType) {
                case 4:
                    tvShowStatus.setText(getString(R.string.wifi_password_write_success));
                    BleManager.resetWifi();
                    break;
                case 3:
                    tvShowStatus.setText(getString(R.string.wifi_write_success) + wifi);
                    BleManager.writeWifiPassword(password);
                    break;
                case 5:
                    // A command 6 reply with readType 5 follows resetWifi; the status shows
                    // device_reboot before the link check below.
                    tvStatus.setText(R.string.device_reboot);

                    // The link state is checked 500 ms later from the UI thread's queue, so a
                    // disconnect the rebooting device reported meanwhile has been applied.
                    postDelayed(() -> {
                        if (mConnected) {
                            countDownTimer.start();
                        }else {
                            // The dropped link is discarded without stopping the timer, and the
                            // rescan by name reconnects. With onlyReadOnce already true, that
                            // reconnection's MTU change starts the countdown.
                            rebootBle();
                            ble.startScan(scanCallback);
                        }
                    }, 500);
                    break;
            }
        }
    }

    private void handleWifiConfiguration(byte[] data) {
        // Only a 7-byte frame starting with 0xFF and carrying command 3 is read as a status reply;
        // its flag is data[4], the second payload byte. 0 records Wi-Fi as down and leaves the
        // countdown polling. 1 records it as up and moves on, and any other value is ignored.
        if (data.length == 7 && data[0] == (byte) 0xFF && data[1] == 3) {
            byte configFlag = data[4];
            if (configFlag == 0) {
                BleManager.wifiStatus = false;
            } else if (configFlag == 1) {
                BleManager.wifiStatus = true;
                navigateToSetName();
            }
        }
    }

    /**
     * clearBle runs after startActivity so the countdown is cancelled; otherwise its onFinish
     * would later show config_error and open ScanActivity over the next screen.
     */
    private void navigateToSetName() {
        Intent mIntent = new Intent(ConfigActivity.this, SetNameActivity.class);
        mIntent.putExtra("sn", sn);
        mIntent.putExtra("powerId", powerId);
        mIntent.putExtra("zone", zone);
        mIntent.putExtra("addr", addr);
        mIntent.putExtra("location", location);
        startActivity(mIntent);
        clearBle();
    }

    /**
     * Same teardown as clearBle except that the countdown is left running, because the reconnect
     * after the reboot still needs it.
     */
    private void rebootBle() {
        if (BleManager.mDevice != null) {
            if (BleManager.mDevice.isConnecting()) {
                ble.cancelConnecting(BleManager.mDevice);
            } else if (BleManager.mDevice.isConnected()) {
                ble.disconnect(BleManager.mDevice);
            }
        }
        ble.cancelCallback(connectCallback);
        BleManager.mDevice = null;
    }

    /**
     * Cancels a pending or live connection, unregisters connectCallback, stops the timer and
     * forgets the device. It tolerates a null device or timer, so navigateToSetName, onPause and
     * onDestroy can each call it in turn.
     */
    private void clearBle() {
        if (BleManager.mDevice != null) {
            if (BleManager.mDevice.isConnecting()) {
                ble.cancelConnecting(BleManager.mDevice);
            } else if (BleManager.mDevice.isConnected()) {
                ble.disconnect(BleManager.mDevice);
            }
        }
        ble.cancelCallback(connectCallback);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        BleManager.mDevice = null;
    }

    /**
     * Leaving the screen, even briefly, stops any scan and drops the connection and timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (ble.isScanning()) {
            ble.stopScan();
        }
        clearBle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearBle();
    }

}

/*
 * Finds a Bluetooth LE device whose advertised name equals the sn passed in the intent, then lets
 * the user continue to the next binding step. initView reads the intent extras, wires the next
 * button and registers a Bluetooth status callback. initData asks for Bluetooth and location
 * permissions; once all are granted, checkBlueStatus either asks to turn Bluetooth on or moves to
 * checkGpsStatus, which starts the scan under a progress dialog. On a name match, the scan
 * callback stores the device in BleManager.mDevice, reveals the device views and enables the
 * button. The shared Ble instance stops scanning on pause, and its status callback is cleared on
 * destroy.
 */
package com.welmenix.jyenergya.page.bind.bindBluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.Utils;

import com.welmenix.jyenergya.BleManager;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.nfc.parse.ParseActivity;
import com.welmenix.jyenergya.page.bind.wifi.WifiActivity;
import com.welmenix.jyenergya.permissions.PermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.Toaster;

import java.util.List;

public class BindBluetoothActivity extends AppActivity {
    /**
     * Request code for returning from the system location settings screen; the Bluetooth enable
     * prompt uses request code 1 instead.
     */
    public static final int REQUEST_GPS = 4;

    private ImageView ivDevice;
    private TextView tvName;
    private Button nextBtn;

    // parm
    private String powerId = "";
    private String sn = "";
    private String zone = "";
    private String addr = "";
    private String location = "";
    /**
     * A value of 1 routes the next button to ParseActivity; 0 or any other value goes to
     * WifiActivity, since only 1 is tested.
     */
    private int type = 0;
    /**
     * Read from the intent only when type is 1, and forwarded only on that path.
     */
    private String deviceType = "";
    
    /**
     * Process-wide Ble instance; both the scan callback and the status callback below are
     * registered on it.
     */
    private Ble<BleDevice> ble = Ble.getInstance();

    BleScanCallback<BleDevice> scanCallback = new BleScanCallback<BleDevice>() {

        @Override
        public void onLeScan(final BleDevice device, int rssi, byte[] scanRecord) {
            // Devices that advertise no name are skipped, which also keeps the equals call below
            // from running on null.
            if (device.getBleName() == null) {
                return;
            }
            System.out.println(device.getBleName());
            // 找到与 sn 同名的设备后停止扫描
            if (device.getBleName().equals(sn)) {
                Ble<BleDevice> instance = Ble.getInstance();
                // Guarded so the stop and the dialog hide happen only while a scan is running; the
                // assignments below run for every matching callback.
                if (instance.isScanning()) {
                    instance.stopScan();
                    hideDialog();
                }
                if (type == 0) {
                    // Kept in the static BleManager.mDevice field, which outlives this activity.
                    BleManager.mDevice = device;
                } else {
                    BleManager.mDevice = device;
                }
                tvName.setVisibility(View.VISIBLE);
                ivDevice.setVisibility(View.VISIBLE);
                // The next button becomes usable only after a match, so the extras it forwards
                // always follow a found device.
                nextBtn.setEnabled(true);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Hides the progress dialog whenever the scan ends, including when no name matched.
            hideDialog();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e("TAG", "onScanFailed: " + errorCode);
            hideDialog();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_bluetooth;
    }

    @Override
    protected void initView() {
        // Missing string extras come back as null and replace the empty-string defaults; a null sn
        // makes the name comparison in onLeScan never match.
        powerId = getIntent().getStringExtra("powerId");
        sn = getIntent().getStringExtra("sn");
        zone = getIntent().getStringExtra("zone");
        addr = getIntent().getStringExtra("addr");
        location = getIntent().getStringExtra("location");
        // Defaults to 0, the WifiActivity path, when the extra is absent.
        type = getIntent().getIntExtra("type", 0);
        if (type==1){
            deviceType = getIntent().getStringExtra("deviceType");
        }

        ivDevice = findViewById(R.id.ivDevice);
        tvName = findViewById(R.id.tvName);
        nextBtn = findViewById(R.id.setLogin);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 hands off to ParseActivity with only sn and deviceType; otherwise
                // WifiActivity receives type, powerId and the location fields.
                if(type==1){
                    Intent intent = new Intent(BindBluetoothActivity.this, ParseActivity.class);
                    intent.putExtra("sn", sn);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);

                }else{
                    Intent intent = new Intent(BindBluetoothActivity.this, WifiActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("sn", sn);
                    intent.putExtra("powerId", powerId);
                    intent.putExtra("zone", zone);
                    intent.putExtra("addr", addr);
                    intent.putExtra("location", location);
                    startActivity(intent);
                }
            }
        });
        // 初始化蓝牙状态
        initBleStatus();
    }

    @Override
    protected void initData() {
        // The three Bluetooth permissions are runtime permissions from Android 12 on, and the
        // location pair is what BLE scanning needs on earlier releases.
        XXPermissions.with(this)
                .permission(Manifest.permission.BLUETOOTH_SCAN)
                .permission(Manifest.permission.BLUETOOTH_CONNECT)
                .permission(Manifest.permission.BLUETOOTH_ADVERTISE)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .permission(Permission.ACCESS_COARSE_LOCATION)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // With only a partial grant, the user is offered the location settings
                        // screen and checkBlueStatus is not called, so no scan starts from here.
                        if (!all) {
                            new AlertDialog.Builder(BindBluetoothActivity.this)
                                    .setMessage(R.string.please_open_gps)
                                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(intent, REQUEST_GPS);
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .create()
                                    .show();
                            return;
                        }
                        checkBlueStatus();
                    }
                });
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // The toolbar's right button starts a fresh search, and is skipped while a scan is already
        // running so the same callback is not started twice.
        if (ble != null && !ble.isScanning()) {
            showDialog();

            ble.startScan(scanCallback);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ble is a singleton: it must not keep calling back into this screen once it is gone.
        ble.setBleStatusCallback(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 判断是否在搜索,如果在搜索，则暂停搜索
        if (ble.isScanning()) {
            ble.stopScan();
        }
    }

    private void checkBlueStatus() {
        // Hardware without BLE support shows a message and finishes the activity.
        if (!ble.isSupportBle(this)) {
            Toaster.show(R.string.ble_not_supported);
            finish();
        }
        // 开启蓝牙
        if (!ble.isBleEnable()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 检查蓝牙连接权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Without BLUETOOTH_CONNECT the enable request is not sent, since from Android 12
                // on that intent requires it.
                return;
            }
            // Request code 1 marks the enable prompt; once Bluetooth turns on, the status callback
            // from initBleStatus calls checkBlueStatus again and so reaches checkGpsStatus.
            startActivityForResult(intent, 1);
        } else {
            checkGpsStatus();
        }

    }


    private void initBleStatus() {
        // Registered in initView, before permissions are granted, so it also reacts to changes the
        // user makes later; turning Bluetooth off stops any scan and asks to turn it back on.
        ble.setBleStatusCallback(new BleStatusCallback() {
            @Override
            public void onBluetoothStatusChanged(boolean enable) {
                BleLog.i("", "onBluetoothStatusOn: 蓝牙是否打开>>>>:" + enable);
                if (enable) {
                    checkBlueStatus();
                } else {
                    if (ble.isScanning()) {
                        ble.stopScan();
                    }
                    // 开启蓝牙
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // 检查蓝牙连接权限
                    if (ActivityCompat.checkSelfPermission(BindBluetoothActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void checkGpsStatus() {
        // Scanning waits until location services are on; otherwise the user is sent to the
        // location settings with REQUEST_GPS.
        if (!Utils.isGpsOpen(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(R.string.please_open_gps)
                    .setPositiveButton("确定", (dialog, which) -> {
                        startActivityForResult(new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()
                    .show();
        } else {
            // The dialog shown here is hidden by the scan callback on a match, when the scan
            // stops, or when it fails.
            showDialog();
            ble.startScan(scanCallback);
        }
    }
}

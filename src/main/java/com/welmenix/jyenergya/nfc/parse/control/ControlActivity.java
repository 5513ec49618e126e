/*
 * Sends a chosen control command to a device and reports whether it answered with success, either
 * over Bluetooth LE or through the server. With no "device_key" extra, initView connects to
 * BleManager.mDevice. connectCallback then updates the link label and picks the f100 or f190
 * service with its characteristics, and onReady subscribes to notifications and raises the MTU.
 * With a ServiceDevice, readMessage instead PUTs the command to app/pubMessage and keeps it in
 * currentCommand; getDataWithWiFi and handleMessage then poll app/getLastReqMessage every
 * CALLBACK_INTERVAL until a reply with the same timestamp arrives. On both paths readMessage shows
 * the loading dialog, and a reply of at least two bytes hides it, with success shown when the
 * second byte is 0x06.
 */
package com.welmenix.jyenergya.nfc.parse.control;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.welmenix.jyenergya.AppConfig;
import com.welmenix.jyenergya.BleManager;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.nfc.bean.NFCBean;
import com.welmenix.jyenergya.nfc.bean.NFCMessage;
import com.welmenix.jyenergya.nfc.bean.SendCommand;
import com.welmenix.jyenergya.page.mine.service.choose.ServiceDevice;
import com.welmenix.jyenergya.util.CRC16;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.welmenix.jyenergya.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ControlActivity extends AppActivity implements ControlAdapter.OnButtonClickListener {

    RecyclerView recyclerView;
    ControlAdapter adapter;
    private TextView tvLinkStatus;
    BluetoothGattService mService;
    /**
     * Filled by configureServiceAndCharacteristics from the f101/f191 and f102/f192
     * characteristics. Writes themselves use the UUIDs stored in Ble.options, not these fields.
     */
    BluetoothGattCharacteristic wCharacteristic, rCharacteristic;
    private Ble<BleDevice> ble = Ble.getInstance();
    /**
     * Replaced by the "controlList" extra in initRecyclerView.
     */
    ArrayList<NFCMessage> controlList = new ArrayList<NFCMessage>();
    private boolean mConnected = false;

    /**
     * Null selects the Bluetooth path everywhere below. Non-null selects the server path and
     * supplies Type, iedId and dtuId for its requests.
     */
    private ServiceDevice serviceDevice;
    /**
     * Delay in milliseconds between polls for the last reply.
     */
    private static final int CALLBACK_INTERVAL = 2000;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_control;
    }

    @Override
    protected void initView() {
        tvLinkStatus = findViewById(R.id.tvLinkStatus);
        serviceDevice = (ServiceDevice) getIntent().getSerializableExtra("device_key");
        if (serviceDevice == null) {
            initBlueTooth();
        } else {

            // The server path has no link to report, so the status label is hidden.
            tvLinkStatus.setVisibility(View.GONE);
        }
        initRecyclerView();
    }

    private void initRecyclerView() {
        controlList = (ArrayList<NFCMessage>) getIntent().getSerializableExtra("controlList");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Only the first message is shown, and only when the list holds exactly one. With zero or
        // several messages the list gets no adapter and no buttons appear.
        if (controlList.size() == 1) {
            adapter = new ControlAdapter(this, controlList.get(0), this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void initData() {

    }


    @Override
    public void onButtonClick(String buttonName, String cmd) {
        // cmd is a space-separated hex string that readMessage turns into bytes.
        readMessage(cmd);
        // 处理按钮点击事件
    }

    public void initBlueTooth() {
        // Without a device there is no dialog and no connection attempt, so the link label keeps
        // its layout text.
        if (BleManager.mDevice == null) {
            return;
        }
        // The dialog stays up until onMtuChanged hides it, after notifications have been enabled.
        showDialog();
        //连接设备
        ble.connect(BleManager.mDevice, connectCallback);
    }

    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(final BleDevice device) {
                // View updates are posted to the UI thread. A state that is not connected,
                // connecting or disconnected leaves the label unchanged.
                runOnUiThread(() -> {
                Drawable blueLink = ContextCompat.getDrawable(getContext(), R.mipmap.link_blue);
                Drawable greenLink = ContextCompat.getDrawable(getContext(), R.mipmap.link_green);
                Drawable redLink = ContextCompat.getDrawable(getContext(), R.mipmap.link_red);
                if (device.isConnected()) {
                    mConnected = true;
                    tvLinkStatus.setText(R.string.device_connected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(greenLink, null, null, null);
                } else if (device.isConnecting()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_connecting);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(blueLink, null, null, null);
                } else if (device.isDisconnected()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_isDisconnected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(redLink, null, null, null);
                }
            });

        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            // Every discovered service is checked, but only one whose UUID equals the expanded
            // f100 or f190 form is kept.
            for (BluetoothGattService service : gatt.getServices()) {
                String serviceUuid = service.getUuid().toString();
                configureServiceAndCharacteristics(serviceUuid, service);
            }
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            ControlActivity.this.runOnUiThread(() -> setNotify());
        }
    };

    /**
     * Stores the service, write, read and notify UUIDs in the shared Ble options, which
     * readMessage reads for every write. The write and read UUIDs come from
     * Utils.incrementLastChar on the base, once without a step argument and once with a step of 2.
     * Notify reuses the read UUID.
     */
    private void configureBleOptions(String baseUuidString) {
        try {
            // Convert base UUID strings to full 128-bit UUIDs
            String serviceUuidString = UuidUtils.uuid16To128(baseUuidString);
            String writeUuidString = UuidUtils.uuid16To128(Utils.incrementLastChar(baseUuidString));
            String readUuidString = UuidUtils.uuid16To128(Utils.incrementLastChar(baseUuidString, 2));

            // Validate the generated UUID strings
            if (serviceUuidString == null || writeUuidString == null || readUuidString == null) {
                Log.e("TAG", "Failed to generate valid UUIDs for base: " + baseUuidString);
                return;
            }

            // Set the UUIDs in the Ble options
            Ble.options().setUuidService(UUID.fromString(serviceUuidString));
            Ble.options().setUuidWriteCha(UUID.fromString(writeUuidString));
            Ble.options().setUuidReadCha(UUID.fromString(readUuidString));
            Ble.options().setUuidNotifyCha(UUID.fromString(readUuidString));

            Log.i("TAG", "BLE options configured successfully with base UUID: " + baseUuidString);
        } catch (IllegalArgumentException e) {
            Log.e("TAG", "Failed to configure BLE options. Invalid UUID detected for base: " + baseUuidString, e);
        }
    }

    private void configureServiceAndCharacteristics(String serviceUuid, BluetoothGattService service) {
        // 定义基础UUID
        String baseServiceUuid = "f100";
        String alternateServiceUuid = "f190";

        // 预计算基础和替代服务UUID的128位格式
        String computedBaseServiceUuid = UuidUtils.uuid16To128(baseServiceUuid);
        String computedAlternateServiceUuid = UuidUtils.uuid16To128(alternateServiceUuid);

        // 检查给定的serviceUuid是否匹配任一预计算的服务UUID
        if (serviceUuid.equals(computedBaseServiceUuid) || serviceUuid.equals(computedAlternateServiceUuid)) {
            mService = service;

            // 根据匹配的服务UUID动态选择配置基础UUID
            String configBaseUuid = serviceUuid.equals(computedBaseServiceUuid) ? baseServiceUuid : alternateServiceUuid;

            // 配置BLE选项
            configureBleOptions(configBaseUuid);

            // If several characteristics of one kind match, the last one seen is kept.
            for (BluetoothGattCharacteristic characteristic : mService.getCharacteristics()) {
                String characUuid = characteristic.getUuid().toString();

                // 匹配写和读特征UUID
                if (characUuid.equals(UuidUtils.uuid16To128("f101")) || characUuid.equals(UuidUtils.uuid16To128("f191"))) {
                    wCharacteristic = characteristic;
                } else if (characUuid.equals(UuidUtils.uuid16To128("f102")) || characUuid.equals(UuidUtils.uuid16To128("f192"))) {
                    rCharacteristic = characteristic;
                }
            }

            // The toast appears only when both characteristics were found. A missing one is not
            // reported.
            if (wCharacteristic != null && rCharacteristic != null) {
                Toaster.showShort(R.string.get_read_write_success);
            }
        }
    }

    public void setNotify() {

        ble.enableNotify(BleManager.mDevice, true, new BleNotifyCallback<BleDevice>() {


            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 1) {
                    // A reply whose second byte is 0x06 is shown as a successful operation. Any
                    // reply of two bytes or more hides the dialog readMessage showed, as
                    // handleMessage does; packets shorter than two bytes are ignored.
                    if (data[1] == 0x06) {
                        Toaster.show(R.string.operate_success);
                    }
                    hideDialog();
                }

            }

            @Override
            public void onNotifySuccess(BleDevice device) {
                // 通知订阅成功后设置MTU，稍后隐藏加载框
                super.onNotifySuccess(device);
                // Requests a 500-byte MTU on the same device. The dialog is hidden 50 ms after the
                // MTU callback, on the main looper, whatever mtu and status are reported.
                ble.setMTU(BleManager.mDevice.getBleAddress(), 500, new BleMtuCallback<BleDevice>() {

                    @Override
                    public void onMtuChanged(BleDevice device, int mtu, int status) {
                        super.onMtuChanged(device, mtu, status);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            hideDialog();
                            Toaster.show(R.string.ble_connect_success);
                        }, 50);
                    }

                });
            }
        });
    }

    public void readMessage(String strCmd) {
        try {
            // Pauses the calling thread for 50 ms before each command. An interrupt is rethrown as
            // an unchecked exception.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        showDialog();
        // Example: "01 06 00 10" splits into four tokens that parse to bytes 0x01, 0x06, 0x00 and
        // 0x10. "FF" parses to 255, which the cast stores as -1. A non-hex or empty token throws
        // NumberFormatException.
        String[] byteValues = strCmd.split(" ");
        byte[] bytes = new byte[byteValues.length];
        for (int i = 0; i < byteValues.length; i++) {
            bytes[i] = (byte) Integer.parseInt(byteValues[i], 16);
        }
        // The array returned by CRC16.calculateCRC16 is what gets sent on either path.
        byte[] controlCmd = CRC16.calculateCRC16(bytes);
        if (serviceDevice == null) {
            // Writes to the service and write characteristic last stored by configureBleOptions.
            // The reply comes back through the notify callback in setNotify.
            BleManager.writeChar(BleManager.mDevice, controlCmd, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
        } else {
            StringBuilder sb = new StringBuilder();
            // Re-encodes the bytes as upper-case two-digit hex separated by spaces. A negative
            // byte prints unsigned, so -1 becomes "FF", and trim removes the final space.
            for (byte b : controlCmd) {
                sb.append(String.format("%02X ", b));
            }
            String content = sb.toString().trim();
            OkHttpClient client = new OkHttpClient();

            JsonObject json = new JsonObject();
            // Example: Type "A" and iedId "7" give a topic ending in "/A/7/command".
            json.addProperty("topic", String.format("/ESS3000/%s/%s/command", serviceDevice.Type, serviceDevice.iedId));
            // Kept in the field so handleMessage can recognise the reply to this command by its
            // timestamp. A later click replaces it.
            currentCommand = new SendCommand(content);
            json.addProperty("message", currentCommand.toString());
            json.addProperty("productkey", "");
            String jsonBody = new Gson().toJson(json);

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, jsonBody);
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "app/pubMessage")
                    .put(requestBody)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();

            // OkHttp runs these callbacks on its own worker thread, not the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check so that its text can also be shown
                    // on failure.
                    String json = response.body().string();
                    if (response != null && response.isSuccessful()) {

                        if (json == null || json.isEmpty()) {
                            Toaster.show("no data");
                            hideDialog();
                        } else if (json.equals("success")) {
                            // 进入了成功流程
                            getDataWithWiFi();
                        } else {
                            Toaster.show(SafetyUtils.safeGet(json));
                            hideDialog();
                        }
                    } else {
                        Toaster.show(SafetyUtils.safeGet(json));
                        hideDialog();
                    }
                }
            });


        }


    }

    public void handleMessage(String strMsg) {

        Gson gson = new Gson();
        try {
            NFCBean.Message msgObj = gson.fromJson(strMsg, NFCBean.Message.class);
            // Only a reply carrying currentCommand's timestamp ends polling. Any other reply is
            // treated as not yet answered.
            if (msgObj.timestamp.equals(currentCommand.timestamp)) {
                // 收到对应命令的回复
                byte[] content = SendCommand.hexStringToByteArray(msgObj.content);
                // Same rule as the Bluetooth notify path: two or more bytes end the wait, and 0x06
                // in the second byte shows success.
                if (content != null && content.length > 1) {
                    if (content[1] == 0x06) {
                        Toaster.show(R.string.operate_success);
                    }
                    hideDialog(); // 停止刷新
                }

            } else {
                // 尚未收到对应回复，稍后重新查询
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDataWithWiFi();
                            }
                        }, CALLBACK_INTERVAL); // 2秒后
                    }
                });

            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }


    }

    private SendCommand currentCommand;

    /**
     * Fetches the latest reply for the device's dtuId and iedId. Together with handleMessage, it
     * repeats every CALLBACK_INTERVAL until a matching reply arrives, a request fails or the
     * screen is closed.
     */
    public void getDataWithWiFi() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // 发送get请求
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(AppConfig.getHostUrl() + String.format("app/getLastReqMessage?dtu=%s&ied=%s", serviceDevice.dtuId, serviceDevice.iedId))
                .get()
                .header("Authorization", "Bearer " + DataCenter.accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideDialog(); // 停止刷新
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();

                if (response != null && response.isSuccessful()) {
                    if (json == null || json.isEmpty()) {
                        Toaster.show("no data");
                        hideDialog(); // 停止刷新
                    } else {

                        // 成功返回内容
                        Gson gson = new Gson();
                        NFCBean nfcBean = gson.fromJson(json, NFCBean.class);
                        // A null message means no reply has been stored yet, so the same poll is
                        // scheduled again after CALLBACK_INTERVAL.
                        if (nfcBean.message != null) {
                            // 有内容了才处理
                            handleMessage(nfcBean.message);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getDataWithWiFi();
                                        }
                                    }, CALLBACK_INTERVAL); // 2秒后
                                }
                            });

                        }

                    }
                } else {
                    // Toast错误
                    Toaster.show(SafetyUtils.safeGet(json));
                    // A failed status toasts the body and ends polling.
                    hideDialog(); // 停止刷新
                }

            }


        });
    }

    /**
     * Closing the screen stops any scan, cancels or closes the BLE link and removes
     * connectCallback. A pause keeps the link, since initBlueTooth runs only from initView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ble.isScanning()) {
            ble.stopScan();
        }
        // A pending attempt is cancelled and an open link is closed. A device in neither state is
        // left as it is.
        if (BleManager.mDevice != null) {
            if (BleManager.mDevice.isConnecting()) {
                ble.cancelConnecting(BleManager.mDevice);
            } else if (BleManager.mDevice.isConnected()) {
                ble.disconnect(BleManager.mDevice);
            }
        }

        ble.cancelCallback(connectCallback);
    }
}

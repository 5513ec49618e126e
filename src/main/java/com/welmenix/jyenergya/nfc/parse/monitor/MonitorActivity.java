/*
 * Shows a list of NFCMessage entries passed in the intent and reads each one's live values from a
 * device, either over BLE or through an HTTP relay. Without a ServiceDevice extra, the BLE path
 * connects to BleManager.mDevice, picks the f100 or f190 service with its write and read
 * characteristics, enables notifications, requests a larger MTU and then reads the first message.
 * With a ServiceDevice, readMessage publishes the framed command over HTTP and getDataWithWiFi
 * polls until the matching reply is stored. Both paths drop a reply's first three and last two
 * bytes and pass the rest to updateMonitorList, which decodes it into the message at
 * lastCommandId. lastCommandId must be set before a command goes out, because a reply is decoded
 * into whatever position it holds when the reply arrives.
 */
package com.welmenix.jyenergya.nfc.parse.monitor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.welmenix.jyenergya.nfc.bean.NFCVar;
import com.welmenix.jyenergya.nfc.bean.SendCommand;
import com.welmenix.jyenergya.page.mine.service.choose.ServiceDevice;
import com.welmenix.jyenergya.util.CRC16;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.welmenix.jyenergya.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.hjq.toast.Toaster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MonitorActivity extends AppActivity implements MonitorAdapter.OnMessageClickListener {

    private TextView tvLinkStatus;// 连接状态
    private RecyclerView recyclerView;
    private MonitorAdapter adapter;
    private ServiceDevice serviceDevice;
    private String type = "";
    /**
     * Replaced in initRecyclerView by the intent's list. The adapter keeps this same list object,
     * so both index the same entries and lastCommandId is a position in it.
     */
    private ArrayList<NFCMessage> monitorList = new ArrayList<>();
    private NFCMessage currentMessage;
    private final Ble<BleDevice> ble = Ble.getInstance();
    private static final int REFRESH_INTERVAL = 5000; // 刷新间隔（毫秒）
    /**
     * Requested in onNotifySuccess; the first read is sent only from the MTU callback that follows
     * this request.
     */
    private static final int BLE_MTU = 500; // 设置蓝牙 MTU 大小
    /**
     * Delay between polls in getDataWithWiFi and handleMessage while no matching reply is stored
     * yet.
     */
    private static final int CALLBACK_INTERVAL = 3000; // 回调间隔（毫秒）
    private static final int DELAY_HIDE_DIALOG = 50; // 延迟隐藏对话框的时间（毫秒）
    /**
     * Set by configureServiceAndCharacteristics from the discovered services. Writes go through
     * the UUIDs stored in Ble.options(), not through these fields.
     */
    private BluetoothGattService mService;
    private BluetoothGattCharacteristic wCharacteristic;
    private BluetoothGattCharacteristic rCharacteristic;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_monitor;
    }

    /**
     * 初始化
     */
    @Override
    protected void initView() {
        // 初始化视图组件
        tvLinkStatus = findViewById(R.id.tvLinkStatus);
        // This extra decides the transport for the whole screen: null means BLE through
        // BleManager.mDevice, non-null means the HTTP relay, where the link status line is hidden.
        serviceDevice = (ServiceDevice) getIntent().getSerializableExtra("device_key");
        if (serviceDevice == null) {
            initBlueTooth();
        } else {
            tvLinkStatus.setVisibility(View.GONE);
        }
        initRecyclerView();
    }

    @Override
    protected void initData() {

    }

    /**
     * 蓝牙连接
     */
    private void initBlueTooth() {
        // With no device chosen there is no connection and no automatic first read.
        if (BleManager.mDevice == null) return;
        // The dialog stays up until notifications are enabled; onNotifySuccess hides it.
        showDialog();
        ble.connect(BleManager.mDevice, connectCallback);
    }

    private void initRecyclerView() {
        // For the BLE path the list needs at least one message, since onMtuChanged reads index 0.
        monitorList = (ArrayList<NFCMessage>) getIntent().getSerializableExtra("monitorList");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MonitorAdapter(monitorList);
        adapter.setOnMessageClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Drives the BLE sequence: connection state updates the status line, service discovery records
     * the UUIDs, and onReady turns on notifications, which leads to the MTU request and the first
     * read.
     */
    private final BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {

        @Override
        public void onConnectionChanged(BleDevice device) {
            // Views are touched only on the UI thread, so the status update is posted there.
            runOnUiThread(() -> {
                Drawable blue = ContextCompat.getDrawable(getContext(), R.mipmap.link_blue);
                Drawable green = ContextCompat.getDrawable(getContext(), R.mipmap.link_green);
                Drawable red = ContextCompat.getDrawable(getContext(), R.mipmap.link_red);
                if (device.isConnected()) {
                    mConnected = true;
                    tvLinkStatus.setText(R.string.device_connected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(green, null, null, null);
                } else if (device.isConnecting()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_connecting);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(blue, null, null, null);
                } else if (device.isDisconnected()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_isDisconnected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(red, null, null, null);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            List<BluetoothGattService> gattServices = gatt.getServices();
            // Every service is checked. If both f100 and f190 are present, the one listed later
            // overwrites mService and the stored options.
            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();
                configureServiceAndCharacteristics(uuid, gattService);
            }
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            runOnUiThread(() -> setNotify());
        }
    };

    /**
     * Each write and read key is its service key with the last character raised by one and two,
     * the same offsets configureBleOptions passes to Utils.incrementLastChar.
     */
    private static final String KEY_SERVICE_1 = "f100";
    private static final String KEY_SERVICE_2 = "f190";
    private static final String KEY_WRITE_1 = "f101";
    private static final String KEY_WRITE_2 = "f191";
    private static final String KEY_READ_1 = "f102";
    private static final String KEY_READ_2 = "f192";
    private boolean mConnected = false;

    /**
     * Stores the service, write, read and notify UUIDs in the shared Ble.options(); readMessage
     * writes through the service and write UUIDs stored here. Notify reuses the read UUID. If any
     * UUID comes back null, the method returns before setting any of them.
     */
    private void configureBleOptions(String baseKey) {
        try {
            String serviceUuid = UuidUtils.uuid16To128(baseKey);
            String writeUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(baseKey));
            String readUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(baseKey, 2));
            if (serviceUuid == null || writeUuid == null || readUuid == null) {
                Log.e("TAG", "Failed to generate valid UUIDs for base: " + baseKey);
                return;
            }
            Ble.options().setUuidService(UUID.fromString(serviceUuid));
            Ble.options().setUuidWriteCha(UUID.fromString(writeUuid));
            Ble.options().setUuidReadCha(UUID.fromString(readUuid));
            Ble.options().setUuidNotifyCha(UUID.fromString(readUuid));
            Log.i("TAG", "BLE options configured successfully with base UUID: " + baseKey);
        } catch (IllegalArgumentException e) {
            Log.e("TAG", "Failed to configure BLE options. Invalid UUID detected for base: " + baseKey, e);
        }
    }

    /**
     * Matches the service by comparing its UUID string with the 128-bit forms of f100 and f190.
     * Inside that service, f101 or f191 becomes the write characteristic and f102 or f192 the read
     * one.
     */
    private void configureServiceAndCharacteristics(String uuid, BluetoothGattService service) {
        String uuid1 = UuidUtils.uuid16To128(KEY_SERVICE_1);
        String uuid2 = UuidUtils.uuid16To128(KEY_SERVICE_2);

        if (uuid.equals(uuid1) || uuid.equals(uuid2)) {
            String baseKey = uuid.equals(uuid1) ? KEY_SERVICE_1 : KEY_SERVICE_2;
            this.mService = service;
            configureBleOptions(baseKey);

            List<BluetoothGattCharacteristic> gattCharacteristics = this.mService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String characteristicUuid = gattCharacteristic.getUuid().toString();
                if (characteristicUuid.equals(UuidUtils.uuid16To128(KEY_WRITE_1)) || characteristicUuid.equals(UuidUtils.uuid16To128(KEY_WRITE_2))) {
                    wCharacteristic = gattCharacteristic;
                } else if (characteristicUuid.equals(UuidUtils.uuid16To128(KEY_READ_1)) || characteristicUuid.equals(UuidUtils.uuid16To128(KEY_READ_2))) {
                    rCharacteristic = gattCharacteristic;
                }
            }

            // These fields feed only this toast; nothing else in the class reads them.
            if (wCharacteristic != null && rCharacteristic != null) {
                Toaster.showShort(R.string.get_read_write_success);
            }
        }
    }

    /**
     * Turns on notifications for BleManager.mDevice. Each non-empty notification is treated as one
     * complete reply and decoded at once.
     */
    private void setNotify() {
        ble.enableNotify(BleManager.mDevice, true, new BleNotifyCallback<BleDevice>() {
            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                byte[] value = characteristic.getValue();
                if (value == null || value.length <= 0) {
                    return;
                }
                processData(value);
            }

            @Override
            public void onNotifySuccess(BleDevice device) {
                super.onNotifySuccess(device);
                hideDialog();
                // The MTU callback, not notify success, starts the first read. It runs the read
                // whatever status it reports.
                ble.setMTU(BleManager.mDevice.getBleAddress(), BLE_MTU, new BleMtuCallback<BleDevice>() {

                    @Override
                    public void onMtuChanged(BleDevice device, int mtu, int status) {
                        super.onMtuChanged(device, mtu, status);
                        // Reset to position 0 to match the message read here.
                        lastCommandId = 0;
                        currentMessage = monitorList.get(0);
                        readMessage(currentMessage);
                    }
                });
            }
        });
    }

    /**
     * Position in monitorList of the message whose reply is expected. It is set by onMessageClick
     * and by the first BLE read, and read by updateMonitorList.
     */
    private int lastCommandId = 0;

    /**
     * Keeps bytes from index 3 up to length minus 3. Example: a 9-byte notification yields a
     * 4-byte PDU (indices 3 to 6); a notification of five bytes or fewer yields an empty PDU.
     */
    private void processData(byte[] data) {
        ByteArrayOutputStream PDU = new ByteArrayOutputStream();
        for (int i = 3; i < data.length - 2; i++) {
            PDU.write(data[i]);
        }
        updateMonitorList(PDU.toByteArray());
    }

    /**
     * Decodes the PDU into the vars of the message at lastCommandId in declared order, each var
     * consuming var.length bytes. Values are written into the NFCVar objects on the caller's
     * thread, which is a BLE or HTTP callback. Only hiding the dialog and refreshing the row are
     * posted to the UI thread.
     */
    private void updateMonitorList(byte[] pdu) {
        NFCMessage msg = monitorList.get(lastCommandId);
        int offset = 0;

        for (NFCVar var : msg.vars) {
            offset = processVarData(var, pdu, offset);
        }

        runOnUiThread(() -> {
            hideDialog();
            adapter.updateSingleMessage(lastCommandId, msg);
        });
    }

    private int processVarData(NFCVar var, byte[] pdu, int offset) {
        int length = var.length;
        byte[] buf = new byte[length];
        // A PDU shorter than the vars need leaves the tail of buf as zeros. Example: length 2 at
        // offset 4 of a 5-byte PDU copies one byte and buf[1] stays 0; at offset 5 nothing is
        // copied.
        if (offset < pdu.length) System.arraycopy(pdu, offset, buf, 0, Math.min(length, pdu.length - offset));

        // dataType chooses the decoder: 15 is a number divided by 100 with a V prefix, 12 dotted
        // decimal bytes, 13 a packed clock, and 8 text. Any other type goes through
        // processDefault.
        switch (var.dataType) {
            case 15:
                var.value = processDataType15(buf);
                break;
            case 12:
                var.value = processBCD(buf);
                break;
            case 13:
                var.value = processTimestamp(buf);
                break;
            case 8:
                var.value = processString(buf);
                break;
            default:
                var.value = processDefault(var, buf);
        }

        // The offset advances by the full declared length even when the PDU ran out, so later vars
        // keep their positions.
        return offset + length;
    }

    /**
     * Reads the bytes as a big-endian unsigned value and divides it by 100. Example: 0x01 0x2C is
     * 300, giving "V3.00".
     */
    private String processDataType15(byte[] buf) {
        int value = 0;
        for (byte b : buf) {
            value = (value << 8) | (b & 0xFF);
        }
        return String.format("V%.2f", (double) value / 100);
    }

    /**
     * Stops at the first zero byte, or uses the whole buffer when there is none. Example: 41 42 00
     * 43 gives length 2 and "AB"; an empty buffer gives "".
     */
    private String processString(byte[] buf) {
        int nullTerminatorIndex = 0;
        for (int j = 0; j < buf.length; j++) {
            if (buf[j] == 0) {
                nullTerminatorIndex = j;
                break;
            }
            nullTerminatorIndex = j + 1;
        }
        return new String(buf, 0, nullTerminatorIndex, StandardCharsets.UTF_8);
    }

    /**
     * Each byte becomes its unsigned decimal value, padded to two digits and joined with dots.
     * Example: 01 02 0A gives "01.02.10", and a byte of 200 gives "200".
     */
    private String processBCD(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            sb.append(String.format("%02d", buf[i] & 0xFF));
            if (i < buf.length - 1) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    /**
     * Reads bytes 1 to 3 as year, month and day and bytes 5 to 7 as hour, minute and second; byte
     * 4 is skipped. Each byte holds two decimal digits in its nibbles, so 0x59 gives 5*10+9 = 59.
     * The year is printed after a fixed "20".
     */
    private String processTimestamp(byte[] buf) {
        if (buf.length < 8) {
            return "Invalid timestamp data";
        }

        int weekday = buf[0] & 0xFF;
        // The shift binds before the mask, so & 0x0F removes the sign-extension that bytes of 0x80
        // and above carry after >> 4.
        int year = ((buf[1] >> 4 & 0x0F) * 10) + (buf[1] & 0x0F);
        int month = ((buf[2] >> 4 & 0x0F) * 10) + (buf[2] & 0x0F);
        int day = ((buf[3] >> 4 & 0x0F) * 10) + (buf[3] & 0x0F);
        int hour = ((buf[5] >> 4 & 0x0F) * 10) + (buf[5] & 0x0F);
        int minute = ((buf[6] >> 4 & 0x0F) * 10) + (buf[6] & 0x0F);
        int second = ((buf[7] >> 4 & 0x0F) * 10) + (buf[7] & 0x0F);

        return String.format("20%02d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    /**
     * Builds the big-endian unsigned value and looks it up in var.table by index, taking the
     * Chinese or English text by locale. A table match wins over any numeric formatting. Without a
     * match, the value is multiplied by var.multiple and followed by var.unit.
     */
    private String processDefault(NFCVar var, byte[] buf) {
        int rawValue = 0;
        for (byte b : buf) {
            rawValue = (rawValue << 8) | (b & 0xFF);
        }

        String valueString = null;
        if (var.table != null) {
            for (NFCVar.TableEntry entry : var.table) {
                if (entry.index == rawValue) {
                    valueString = Utils.isSimplifiedChinese() ? entry.value : entry.valueEn;
                    break;
                }
            }
        }

        if (valueString != null) {
            return valueString;
        }

        String unit = var.unit != null ? var.unit : "";
        // Types 1 and 2 print no decimals, type 5 prints one, type 3 is re-read as signed, and the
        // rest use Java's default double text. Example: raw 1234, multiple 0.1, unit "V": type 5
        // gives "123.4V" and type 1 gives "123V".
        if (var.dataType == 1 || var.dataType == 2) {
            return String.format("%.0f%s", rawValue * var.multiple, unit);
        } else if (var.dataType == 5) {
            return String.format("%.1f%s", rawValue * var.multiple, unit);
        } else if (var.dataType == 3) {
            return processSignedInteger(buf, var.multiple);
        } else {
            return rawValue * var.multiple + unit;
        }
    }

    /**
     * Sign-extends from the top bit of the first byte when the buffer is shorter than four bytes.
     * Example: FF 38 reads as 65336; subtracting 1 << 16 gives -200, and with multiple 0.5 it
     * prints "-100".
     */
    private String processSignedInteger(byte[] buf, double multiple) {
        int signedValue = 0;
        for (byte b : buf) {
            signedValue = (signedValue << 8) | (b & 0xFF);
        }

        // Check if the value is negative (2's complement); 4 bytes already fill the int
        if ((buf[0] & 0x80) != 0 && buf.length < 4) {
            signedValue = signedValue - (1 << (buf.length * 8));
        }

        return String.format("%.0f", signedValue * multiple);
    }

    @Override
    public void onMessageClick(NFCMessage message, int position) {
        // The position is stored before sending so that the reply is decoded into this row.
        lastCommandId = position;
        currentMessage = message;
        readMessage(message);
    }

    private SendCommand currentCommand;

    /**
     * schema is space-separated hex bytes; for example "01 03 00 10" becomes {0x01, 0x03, 0x00,
     * 0x10}. CRC16.calculateCRC16 returns the frame that is sent. BLE writes the frame to the
     * service and write characteristic held in Ble.options(). The relay path sends it as
     * upper-case, space-separated hex inside a SendCommand.
     */
    public void readMessage(NFCMessage msg) {
        String schema = msg.schema;
        showDialog();
        String[] command = schema.split(" ");
        byte[] sendByte = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            // Integer.parseInt throws NumberFormatException on a token that is not hex, including
            // the empty token that doubled spaces produce.
            sendByte[i] = (byte) Integer.parseInt(command[i], 16);
        }
        byte[] frame = CRC16.calculateCRC16(sendByte);
        if (serviceDevice == null) {
            BleManager.writeChar(BleManager.mDevice, frame, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
        } else {
            StringBuilder hexString = new StringBuilder();
            for (byte b : frame) {
                hexString.append(String.format("%02X ", b));
            }
            String content = hexString.toString().trim();

            OkHttpClient client = new OkHttpClient();
            JsonObject jsonObject = new JsonObject();
            // The topic is built from the device's Type and iedId. currentCommand is kept so that
            // handleMessage can match the reply by its timestamp.
            jsonObject.addProperty("topic", String.format("/ESS3000/%s/%s/command", serviceDevice.Type, serviceDevice.iedId));
            currentCommand = new SendCommand(content);
            jsonObject.addProperty("message", currentCommand.toString());
            jsonObject.addProperty("productkey", "");

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, new Gson().toJson(jsonObject));
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "app/pubMessage")
                    .put(body)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    if (response == null || !response.isSuccessful()) {
                        Toaster.show(SafetyUtils.safeGet(responseBody));
                        hideDialog();
                        return;
                    }
                    if (responseBody == null || responseBody.isEmpty()) {
                        Toaster.show("no data");
                        hideDialog();
                        return;
                    }
                    // Only the exact body "success" starts polling for the reply. Any other body
                    // is shown as a toast and closes the dialog.
                    if (responseBody.equals("success")) {
                        getDataWithWiFi();
                    } else {
                        Toaster.show(SafetyUtils.safeGet(responseBody));
                        hideDialog();
                    }
                }
            });
        }

    }

    /**
     * Asks the relay for the last reply stored for dtuId and iedId. A null message field
     * reschedules this call after CALLBACK_INTERVAL, and a present one goes to handleMessage. The
     * dialog stays up while polling continues.
     */
    public void getDataWithWiFi() {
        // Polling ends with the screen.
        if (isFinishing() || isDestroyed()) {
            return;
        }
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
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                if (response == null || !response.isSuccessful()) {
                    Toaster.show(SafetyUtils.safeGet(responseBody));
                    hideDialog();
                    return;
                }
                if (responseBody == null || responseBody.isEmpty()) {
                    Toaster.show("no data");
                    hideDialog();
                    return;
                }

                NFCBean data = new Gson().fromJson(responseBody, NFCBean.class);
                //判断json的message属性 不为空
                if (data.message != null) {
                    handleMessage(data.message);
                } else {
                    // 稍后再次请求
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler is created inside runOnUiThread, so it binds to the main
                            // looper. The retry runs there and starts a new request.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getDataWithWiFi();
                                }
                            }, CALLBACK_INTERVAL);
                        }
                    });
                }
            }
        });
    }

    /**
     * Accepts the stored reply only if its timestamp equals currentCommand's; any other stored
     * reply triggers another poll after CALLBACK_INTERVAL. A matching reply is trimmed like a BLE
     * notification and decoded into the row at lastCommandId. A message that fails to parse is
     * only logged, which ends the polling.
     */
    public void handleMessage(String message) {
        Gson gson = new Gson();
        try {
            NFCBean.Message messageObject = gson.fromJson(message, NFCBean.Message.class);
            //判断 时间戳是否一致
            if (messageObject.timestamp.equals(currentCommand.timestamp)) {
                byte[] content = SendCommand.hexStringToByteArray(messageObject.content);
                if (content == null || content.length <= 0) {
                    return;
                }
                ByteArrayOutputStream PDU = new ByteArrayOutputStream();
                for (int i = 3; i < content.length - 2; i++) {
                    PDU.write(content[i]);
                }
                updateMonitorList(PDU.toByteArray());
                hideDialog();
            } else {
                // 稍后再次请求
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDataWithWiFi();
                            }
                        }, CALLBACK_INTERVAL);
                    }
                });
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanupBluetoothResources();
    }

    /**
     * Only the BLE path holds resources. This runs when the screen is closed; a pause keeps the
     * link, since initBlueTooth runs only from initView.
     */
    private void cleanupBluetoothResources() {
        if (serviceDevice == null) {
            if (ble.isScanning()) {
                ble.stopScan();
            }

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

}

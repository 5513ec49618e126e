/*
 * Shows the begin and end values of one time-setting message passed in the launching intent, reads
 * them from a device and writes each change back. Two transports share one command format. With no
 * ServiceDevice extra, the screen talks over BLE to BleManager.mDevice. With one, it publishes
 * commands through the app server and polls for the stored reply. Over BLE the chain runs connect,
 * service discovery, notify, MTU and then the first read. Each command is a hex memo turned into
 * bytes with a CRC16 appended; replies whose second byte is 3 are parsed into the shared timeList
 * model and redrawn, and replies whose second byte is 6 only confirm a write.
 */
package com.welmenix.jyenergya.nfc.parse.time;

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

/**
 * Acts as the adapter's switch listener, so toggling a row's switch reaches onSwitchStateChanged
 * and sends a write for that row's NFCVar.
 */
public class TimesetActivity extends AppActivity implements TimesetAdapter.OnSwitchStateChangedListener {
    RecyclerView recyclerView;
    TimesetAdapter timesetAdapter;
    /**
     * Shared library singleton; connection state, callbacks and the UUIDs in Ble.options() live
     * there, not in this activity.
     */
    private Ble<BleDevice> ble = Ble.getInstance();
    /**
     * Replaced by the intent extra in initView; only element 0 is used, and updateList writes
     * parsed values into its NFCVar objects, which are the same list the adapter displays.
     */
    ArrayList<NFCMessage> timeList = new ArrayList<>();
    /**
     * Filled during service discovery, but writes locate their characteristic through the UUIDs
     * stored in Ble.options(), not through these fields.
     */
    BluetoothGattCharacteristic wCharacteristic;
    BluetoothGattCharacteristic rCharacteristic;
    BluetoothGattService mService;
    private TextView tvLinkStatus;
    private int count = 0;
    private boolean mConnected = false;
    /**
     * Null selects BLE mode and non-null selects server mode; writeMessage, readMessage and
     * cleanupBluetoothResources all branch on it.
     */
    ServiceDevice serviceDevice;
    /**
     * The last command sent through the server; handleMessage accepts a stored reply only when its
     * timestamp equals this one, so after a newer send a reply to an older command no longer
     * matches and polling goes on.
     */
    private SendCommand currentCommand;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_timeset;
    }

    @Override
    protected void initView() {
        tvLinkStatus = findViewById(R.id.tvLinkStatus);
        recyclerView = findViewById(R.id.recyclerView);
        serviceDevice = (ServiceDevice) getIntent().getSerializableExtra("device_key");
        timeList = (ArrayList<NFCMessage>) getIntent().getSerializableExtra("timeList");
        // Runs before the transport is chosen; it needs exactly one message in timeList.
        initRecyclerView();
        if(serviceDevice == null) {
            initBlueTooth();
        }
        else {
            tvLinkStatus.setVisibility(View.GONE);
            // Server mode has no connection step, so the first read is sent at once.
            readTimeMessage();
        }
    }

    public void initBlueTooth() {
        // Without a chosen device nothing starts: no dialog, no connection and no read.
        if(BleManager.mDevice == null) {
            return;
        }
        showDialog();
        ble.connect(BleManager.mDevice, connectCallback);
    }

    /**
     * Turns a 16-bit base into the 128-bit service UUID and derives the write and read UUIDs from
     * it, the write base via Utils.incrementLastChar once and the read base with a count of 2. The
     * results go into Ble.options(), which BleManager.writeChar later reads, so this must run
     * before any BLE write.
     */
    private void configureBleOptions(String baseUuid) {
        try {
            // 计算服务的完整UUID
            String serviceUuid = UuidUtils.uuid16To128(baseUuid);

            // 计算写特征的完整UUID
            String writeCharacteristicBaseUuid = Utils.incrementLastChar(baseUuid);
            String writeCharacteristicUuid = UuidUtils.uuid16To128(writeCharacteristicBaseUuid);

            // 计算读特征的完整UUID (递增两次)
            String readCharacteristicBaseUuid = Utils.incrementLastChar(baseUuid, 2);
            String readCharacteristicUuid = UuidUtils.uuid16To128(readCharacteristicBaseUuid);

            // 检查所有UUID是否有效
            if (serviceUuid == null || writeCharacteristicUuid == null || readCharacteristicUuid == null) {
                Log.e("TAG", "Failed to generate valid UUIDs for base: " + baseUuid);
                return;
            }

            // 配置BLE选项
            Ble.options().setUuidService(UUID.fromString(serviceUuid));
            Ble.options().setUuidWriteCha(UUID.fromString(writeCharacteristicUuid));
            Ble.options().setUuidReadCha(UUID.fromString(readCharacteristicUuid));
            Ble.options().setUuidNotifyCha(UUID.fromString(readCharacteristicUuid)); // 使用读特征作为通知特征

            Log.i("TAG", "BLE options configured successfully with base UUID: " + baseUuid);
        } catch (IllegalArgumentException e) {
            Log.e("TAG", "Failed to configure BLE options. Invalid UUID detected for base: " + baseUuid, e);
        }
    }

    /**
     * Accepts a service only when its UUID string equals the expanded f100 or f190 value; any
     * other service is ignored. A match becomes mService and drives configureBleOptions. If
     * several services match, the last one offered wins.
     */
    private void configureServiceAndCharacteristics(String serviceUuid, BluetoothGattService serverService) {
        final String baseServiceUuid = "f100";

        // 计算两组UUID用于比较
        final String standardServiceUuid = UuidUtils.uuid16To128(baseServiceUuid);
        final String alternativeServiceUuid = UuidUtils.uuid16To128("f190");

        // 检查是否是我们支持的服务UUID
        if (serviceUuid.equals(standardServiceUuid) || serviceUuid.equals(alternativeServiceUuid)) {
            mService = serverService;

            // 根据实际连接到的服务UUID来配置
            String configBaseUuid = serviceUuid.equals(standardServiceUuid) ?
                    baseServiceUuid : "f190";
            // The base follows the matched service, so an f190 service configures options from
            // "f190" rather than "f100".
            configureBleOptions(configBaseUuid);

            // 遍历特征
            for (BluetoothGattCharacteristic serverCharacteristic : mService.getCharacteristics()) {
                // Each characteristic is compared against both families (f101/f191 for write,
                // f102/f192 for read) whichever service matched; a later match overwrites an
                // earlier one.
                String charUuid = serverCharacteristic.getUuid().toString();

                // 获取写特征UUID
                String writeUuid1 = UuidUtils.uuid16To128("f101");
                String writeUuid2 = UuidUtils.uuid16To128("f191");

                // 获取读特征UUID
                String readUuid1 = UuidUtils.uuid16To128("f102");
                String readUuid2 = UuidUtils.uuid16To128("f192");

                // 匹配写特征
                if (charUuid.equals(writeUuid1) || charUuid.equals(writeUuid2)) {
                    wCharacteristic = serverCharacteristic;
                }
                // 匹配读特征
                else if (charUuid.equals(readUuid1) || charUuid.equals(readUuid2)) {
                    rCharacteristic = serverCharacteristic;
                }
            }

            // 配置成功提示
            if (wCharacteristic != null && rCharacteristic != null) {
                // The toast appears once both fields are set; they are never cleared, so values
                // left from an earlier discovery also count.
                Toaster.showShort(R.string.get_read_write_success);
            }
        }
    }

    /**
     * Drives the BLE chain: status label updates, service setup on discovery, and enabling
     * notifications once the library reports the device ready.
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(BleDevice device) {
            // Views are touched only inside runOnUiThread. A device in none of the three states
            // leaves the label as it was.
            runOnUiThread(() -> {
                Drawable blueIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_blue);
                Drawable greenIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_green);
                Drawable redIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_red);
                if (device.isConnected()) {
                    mConnected = true;
                    tvLinkStatus.setText(R.string.device_connected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(greenIcon, null, null, null);
                } else if (device.isConnecting()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_connecting);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(blueIcon, null, null, null);
                } else if (device.isDisconnected()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_isDisconnected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(redIcon, null, null, null);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            // 遍历所有服务和特征，根据UUID动态设置
            for (BluetoothGattService serverService : gatt.getServices()) {
                // Every discovered service is passed on; the UUID check inside decides whether it
                // is used.
                String serviceUuid = serverService.getUuid().toString();
                // 配置服务和特征
                configureServiceAndCharacteristics(serviceUuid, serverService);
            }
        }

        @Override
        public void onReady(BleDevice bleDevice) {
            super.onReady(bleDevice);
            // Notification setup starts only after onReady, i.e. after onServicesDiscovered has
            // filled Ble.options().
            runOnUiThread(() -> setNotify());
        }
    };

    private void setNotify() {
        // Replies arrive here over BLE and go through the same second-byte dispatch that
        // handleMessage uses for server replies.
        ble.enableNotify(BleManager.mDevice, true, new BleNotifyCallback<BleDevice>() {
            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                byte[] recvBuf = characteristic.getValue();
                if (recvBuf == null || recvBuf.length <= 0) {
                    return;
                }
                // Any reply closes the dialog of the command, as in handleMessage.
                hideDialog();
                // 读取数据
                if(recvBuf[1] == 3) {
                    // A second byte of 3 marks a read reply carrying data to parse into the list.
                    processData(recvBuf);
                }
                else if(recvBuf[1] == 6){
                    // A second byte of 6 marks the acknowledgement of a write; nothing is parsed.
                    Toaster.show(R.string.set_success);
                }
            }

            @Override
            public void onNotifySuccess(BleDevice device) {
                super.onNotifySuccess(device);
                // Asks for an MTU of 500 so a full read reply fits one notification. The first
                // read follows the callback whatever MTU or status comes back.
                ble.setMTU(BleManager.mDevice.getBleAddress(), 500, new BleMtuCallback<BleDevice>() {
                    @Override
                    public void onMtuChanged(BleDevice device, int mtu, int status) {
                        super.onMtuChanged(device, mtu, status);
                        readTimeMessage();
                        // Posted after readTimeMessage returns, since readMessage blocks the
                        // calling thread for its 250 ms pause before sending.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            hideDialog();
                            Toaster.show(R.string.ble_connect_success);
                        }, 50);
                    }
                });
            }
        });
    }

    /**
     * Drops the first three bytes and the last two, keeping the payload between them. For a
     * 12-byte reply, indices 3 to 9 are kept, giving 7 bytes.
     */
    private void processData(byte[] recvBuf) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        for (int i = 3; i < recvBuf.length - 2; i++) {
            byteStream.write(recvBuf[i]);
        }
        updateList(byteStream.toByteArray());
    }

    /**
     * Walks the payload in the order of timeset.vars, each NFCVar taking nfcVar.length bytes. The
     * first two bytes are its value, followed by a 2-byte begin and a 2-byte end for each table
     * entry. Example: a var of length 10 with two entries reads value from bytes 0-1, entry one
     * from 2-5, entry two from 6-9, and the next var starts at offset 10.
     */
    private void updateList(byte[] byteArray) {
        int offset = 0;
        // An empty payload leaves the model and the list unchanged.
        if (byteArray.length == 0) return;
        NFCMessage timeset = timeList.get(0);
        if (timeset == null || timeset.vars == null || timeset.vars.isEmpty()) {
            return;
        }
        for (NFCVar nfcVar : timeset.vars) {
            // Parsing stops at the first var that does not fit wholly in the payload; vars before
            // it keep their new values and later ones keep their old ones.
            if (offset + nfcVar.length > byteArray.length) {
                break;
            }
            // The high byte is not masked, so each pair reads as a signed 16-bit number: 0x01 0x2C
            // gives 300, while 0xFF 0xFE gives -2.
            nfcVar.value = String.valueOf(((byteArray[offset] << 8) | (byteArray[offset + 1] & 0xFF)));
            int pos = offset + 2;
            for (NFCVar.TableEntry entry : nfcVar.table) {
                // An entry needs four more bytes; when they are missing, this and the remaining
                // entries of the var keep their old values.
                if (pos + 4 > byteArray.length) break;
                entry.beginValue = (byteArray[pos] << 8) | (byteArray[pos + 1] & 0xFF);
                pos += 2;
                entry.endValue = (byteArray[pos] << 8) | (byteArray[pos + 1] & 0xFF);
                pos += 2;
            }
            // The next var starts at the declared length, not at the position the table loop
            // reached.
            offset += nfcVar.length;
        }
        // Called from the BLE notify callback or the OkHttp callback, so the redraw is moved to
        // the UI thread.
        runOnUiThread(() -> {
            if (timesetAdapter != null) {
                timesetAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps a service to a fixed characteristic pair, f100 to f101/f102 and f190 to f191/f192;
     * other services are left alone.
     */
    private void setupServiceAndCharacteristics(BluetoothGattService service) {
        String serviceUuid = service.getUuid().toString();
        String serviceUuid1 = UuidUtils.uuid16To128("f100");
        String serviceUuid2 = UuidUtils.uuid16To128("f190");
        if (serviceUuid.equals(serviceUuid1)) {
            setupCharacteristics(service, "f101", "f102");
        } else if (serviceUuid.equals(serviceUuid2)) {
            setupCharacteristics(service, "f191", "f192");
        }
    }

    /**
     * Unlike configureBleOptions, the service UUID is copied from the service itself, and the read
     * UUID doubles as the notify UUID.
     */
    private void setupCharacteristics(BluetoothGattService service, String writeUuid, String readUuid) {
        mService = service;
        Ble.options().setUuidService(mService.getUuid());
        Ble.options().setUuidWriteCha(UUID.fromString(UuidUtils.uuid16To128(writeUuid)));
        Ble.options().setUuidReadCha(UUID.fromString(UuidUtils.uuid16To128(readUuid)));
        Ble.options().setUuidNotifyCha(UUID.fromString(UuidUtils.uuid16To128(readUuid)));
        List<BluetoothGattCharacteristic> characteristics = mService.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            String uuid = characteristic.getUuid().toString();
            if (uuid.equals(UuidUtils.uuid16To128(writeUuid))) {
                wCharacteristic = characteristic;
            }
            if (uuid.equals(UuidUtils.uuid16To128(readUuid))) {
                rCharacteristic = characteristic;
            }
        }
    }

    @Override
    protected void initData() {
    }

    /**
     * With exactly one message it builds the list from that message's vars; with any other count
     * the activity finishes.
     */
    private void initRecyclerView() {
        if(timeList.size() == 1) {
            NFCMessage message = timeList.get(0);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            // The row callback edits the model first, so the row shows the new value even before
            // the device answers.
            timesetAdapter = new TimesetAdapter(this, (position, innerPosition, isBegin, value) -> {
                NFCVar nfcVar = message.vars.get(position);
                NFCVar.TableEntry entry = nfcVar.table.get(innerPosition);
                if (isBegin) {
                    entry.beginValue = value;
                }
                else {
                    entry.endValue = value;
                }
                // writeMessage sleeps for 150 ms before sending, so it runs off the UI thread.
                new Thread(() -> {
                    if(isBegin) {
                        writeMessage(entry, nfcVar, value, true, false, false);
                    }
                    else {
                        writeMessage(entry, nfcVar, value, false, true, false);
                    }
                }).start();
                runOnUiThread(() -> {
                    timesetAdapter.notifyItemChanged(position);
                });
            }, this);
            // The adapter gets message.vars itself, so values written by updateList show on the
            // next notifyDataSetChanged.
            timesetAdapter.setData(message.vars);
            recyclerView.setAdapter(timesetAdapter);
        }
        else {
            finish();
        }
    }

    /**
     * The read command is the schema hex string of the single message; no value is appended to it.
     */
    private void readTimeMessage() {
        readMessage(timeList.get(0).schema);
    }

    /**
     * Switch writes carry no table entry; the value is 1 for on and 0 for off, sent as 00 01 or 00
     * 00.
     */
    private void writeMessageForSwitch(NFCVar nfcVar, int value) {
        new Thread(() -> {
            writeMessage(null, nfcVar, value, false, false, true);
        }).start();
    }

    /**
     * Builds and sends one write. The memo is chosen by flag: isBegin takes the entry's
     * beginTimeWriteMemo, then isEnd takes endTimeWriteMemo, then isSwitch takes the var's
     * writeTimeMemo, and otherwise entry.writeMemo. The flags are checked in that order, so the
     * first true one wins.
     */
    public void writeMessage(NFCVar.TableEntry entry, NFCVar nfcVar, int value, boolean isBegin, boolean isEnd, boolean isSwitch) {
        try {
            Thread.sleep(150); // 暂停150毫秒
        } catch (InterruptedException e) {
            // An interrupt during the pause aborts the send with an unchecked exception.
            throw new RuntimeException(e);
        }
        showDialog();
        // 获取 writeMemo 并将其解析为字节数组
        String writeMemo = isBegin ? entry.beginTimeWriteMemo : (isEnd ? entry.endTimeWriteMemo : (isSwitch ? nfcVar.writeTimeMemo : entry.writeMemo));
        // The memo is space-separated hex tokens, one byte each; a non-hex token throws
        // NumberFormatException, and a token above FF keeps only its low 8 bits after the cast.
        String[] memoElements = writeMemo.split(" ");
        List<Byte> byteList = new ArrayList<>();
        // 将 memoElements 中的每个字符串转换为字节
        for (String element : memoElements) {
            byteList.add((byte) Integer.parseInt(element, 16));
        }
        // 将 value 转换为字节并添加到末尾
        byteList.add((byte) ((value >> 8) & 0xFF));
        // With the line above, value is appended big-endian: 300 adds 01 2C, and 1 adds 00 01.
        byteList.add((byte) (value & 0xFF));
        // 将 byteList 转换为 byte[] 数组
        byte[] message = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            message[i] = byteList.get(i);
        }
        // 使用 CRC16 计算函数计算校验和
        byte[] arrayWithChecksum = CRC16.calculateCRC16(message);
        // In BLE mode the frame goes to the service and write UUIDs held in Ble.options(), and the
        // reply comes back through the notify callback.
        if(serviceDevice == null) {
            // 写特征
            BleManager.writeChar(BleManager.mDevice, arrayWithChecksum, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
        }
        else {
            StringBuilder hexString = new StringBuilder();
            // 将带校验和的字节数组转换为十六进制字符串并按两位分隔
            for (byte b : arrayWithChecksum) {
                // Each byte becomes two uppercase hex digits plus a space, so 0x0A and 0xFF give
                // "0A FF " before trimming.
                hexString.append(String.format("%02X ", b));
            }
            // 去除多余的空格
            String outputData = hexString.toString().trim();
            // 写特征
            OkHttpClient client = new OkHttpClient();
            JsonObject json = new JsonObject();
            // The topic is built from the device's Type and iedId.
            json.addProperty("topic", String.format("/ESS3000/%s/%s/command", serviceDevice.Type, serviceDevice.iedId));
            // Stored before sending so the poll can match the reply by this command's timestamp.
            currentCommand = new SendCommand(outputData);
            json.addProperty("message", currentCommand.toString());
            json.addProperty("productkey", "");
            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, new Gson().toJson(json));
            Request putRequest = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "app/pubMessage")
                    .put(body)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();
            // Runs asynchronously; the dialog stays open until a failure, an error reply, or a
            // matched reply closes it.
            client.newCall(putRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideDialog();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the success check so an error body can be shown to
                    // the user.
                    String responseData = response.body().string();
                    if (response != null && response.isSuccessful()) {
                        if (responseData != null && !responseData.isEmpty()) {
                            // Only the exact body "success" starts polling for the reply; any
                            // other text is shown and the dialog closed.
                            if (responseData.equals("success")) {
                                getDataWithWiFi();
                            }
                            else {
                                Toaster.show(SafetyUtils.safeGet(responseData));
                                hideDialog();
                            }
                        } else {
                            Toaster.show("no data");
                            hideDialog();
                        }
                    } else {
                        Toaster.show(SafetyUtils.safeGet(responseData));
                        hideDialog();
                    }
                }
            });
        }
    }

    /**
     * Sends the same kind of frame as writeMessage but with the hex string as given and nothing
     * appended, then waits for the reply over BLE or by polling.
     */
    public void readMessage(String input) {
        try {
            // The pause blocks the calling thread, which is the UI thread when initView calls
            // this.
            Thread.sleep(250); // 暂停250毫秒
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        showDialog();
        String[] hexValues = input.split(" ");
        byte[] byteArray = new byte[hexValues.length];
        for (int i = 0; i < hexValues.length; i++) {
            byteArray[i] = (byte) Integer.parseInt(hexValues[i], 16);
        }
        // 计算校验和
        byte[] arrayWithChecksum = CRC16.calculateCRC16(byteArray);
        // Same BLE path as writeMessage, using the UUIDs in Ble.options().
        if(serviceDevice == null) {
            BleManager.writeChar(BleManager.mDevice, arrayWithChecksum, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
        }
        else {
            StringBuilder hexString = new StringBuilder();
            // 将带校验和的字节数组转换为十六进制字符串并按两位分隔
            for (byte b : arrayWithChecksum) {
                hexString.append(String.format("%02X ", b));
            }
            // 去除多余的空格
            String outputData = hexString.toString().trim();
            OkHttpClient client = new OkHttpClient();
            JsonObject json = new JsonObject();
            json.addProperty("topic", String.format("/ESS3000/%s/%s/command", serviceDevice.Type, serviceDevice.iedId));
            // Overwrites the previous command, so only a reply to this read is accepted.
            currentCommand = new SendCommand(outputData);
            json.addProperty("message", currentCommand.toString());
            json.addProperty("productkey", "");
            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, new Gson().toJson(json));
            Request putRequest = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "app/pubMessage")
                    .put(body)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();
            client.newCall(putRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideDialog();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    if (response != null && response.isSuccessful()) {
                        if (responseData != null && !responseData.isEmpty()) {
                            if (responseData.equals("success")) {
                                // A published read is answered through the same polling path as a
                                // write.
                                getDataWithWiFi();
                            }
                            else {
                                Toaster.show(SafetyUtils.safeGet(responseData));
                                hideDialog();
                            }
                        } else {
                            Toaster.show("no data");
                            hideDialog();
                        }
                    } else {
                        Toaster.show(SafetyUtils.safeGet(responseData));
                        hideDialog();
                    }
                }
            });
        }
    }

    /**
     * Delay in milliseconds between polls, used both when nothing is stored yet and when the
     * stored reply belongs to another command.
     */
    private static final int CALLBACK_INTERVAL = 2500;
    /**
     * Fetches the last stored reply for this device and either hands it to handleMessage or
     * schedules another poll.
     */
    public void getDataWithWiFi() {
        // Polling ends with the screen.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        OkHttpClient client = new OkHttpClient();
        // The query uses dtuId and iedId, while the publish topic used Type and iedId.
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
                String responseData = response.body().string();
                if (response != null && response.isSuccessful()) {
                    if (responseData != null && !responseData.isEmpty()) {
                        // The outer JSON carries the reply as a string in message, which
                        // handleMessage parses a second time.
                        NFCBean bean = new Gson().fromJson(responseData, NFCBean.class);
                        if(bean.message != null) {
                            handleMessage(bean.message);
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // No reply is stored yet, so this polls again after
                                    // CALLBACK_INTERVAL. Polling ends only on a matching reply, a
                                    // failed or unsuccessful request, an empty body, unparsable
                                    // JSON or a closed screen.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getDataWithWiFi();
                                        }
                                    }, CALLBACK_INTERVAL);
                                }
                            });
                        }
                    } else {
                        Toaster.show("no data");
                        hideDialog();
                    }
                } else {
                    Toaster.show(SafetyUtils.safeGet(responseData));
                    hideDialog();
                }
            }
        });
    }

    /**
     * Checks that the stored reply answers currentCommand. A match closes the dialog and
     * dispatches the hex content by its second byte, as the BLE notify path does. A mismatch polls
     * again after CALLBACK_INTERVAL.
     */
    public void handleMessage(String message) {
        Gson gson = new Gson();
        try {
            NFCBean.Message reply = gson.fromJson(message, NFCBean.Message.class);
            // Timestamps are compared as strings, so only the reply to the last command sent is
            // accepted.
            if(reply.timestamp.equals(currentCommand.timestamp)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                    }
                });
                // The content is a hex string decoded back to bytes, the same frame a BLE
                // notification would carry.
                byte[] recvBuf = SendCommand.hexStringToByteArray(reply.content);
                if (recvBuf == null || recvBuf.length <= 0) {
                    return;
                }
                // 读取数据
                if(recvBuf[1] == 3) {
                    processData(recvBuf);
                }
                else if(recvBuf[1] == 6){
                    Toaster.show(R.string.set_success);
                }
            }
            else {
                // A reply stamped for another command means the answer to ours is not stored yet,
                // so this polls again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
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
        // Closing the screen drops the BLE connection; a pause keeps it, since initBlueTooth runs
        // only from initView. It does nothing in server mode.
        cleanupBluetoothResources();
    }
    /**
     * BLE mode only: stops any scan, cancels a pending connect or drops a live connection, then
     * unregisters connectCallback from the shared Ble instance so it no longer updates this
     * screen's views.
     */
    private void cleanupBluetoothResources() {
        if(serviceDevice == null) {
            if(ble.isScanning()) {
                ble.stopScan();
            }
            if (BleManager.mDevice != null) {
                if (BleManager.mDevice.isConnecting()) {
                    ble.cancelConnecting(BleManager.mDevice);  // 取消正在进行的连接尝试
                } else if (BleManager.mDevice.isConnected()) {
                    ble.disconnect(BleManager.mDevice);  // 主动断开设备连接
                }
            }
            // Runs whether or not a device was set, so the callback is removed in every BLE-mode
            // exit.
            ble.cancelCallback(connectCallback);
        }
    }

    @Override
    public void onSwitchStateChanged(int position, boolean isChecked) {
        // position indexes the vars of the single message, the list the adapter was given; the
        // checked state becomes 1 or 0.
        writeMessageForSwitch(timeList.get(0).vars.get(position), isChecked ? 1 : 0);
    }
}

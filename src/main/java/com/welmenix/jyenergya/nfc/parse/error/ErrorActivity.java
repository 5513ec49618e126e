/*
 * Reads fault records from a BLE device and shows them as a list of NFCMessage rows passed in
 * through the "errorList" intent extra. On start it connects to BleManager.mDevice, picks the f100
 * or f190 service and enables notifications. It then requests an MTU of 500 and sends the first
 * row's schema_ext to ask for the record count. setNotify decodes each non-empty notification:
 * while lastCommandId is -1 the payload is read as that count; otherwise it fills the vars of the
 * row last clicked, whose schema readMessage sent. The refresh icon appends a copy of the last row
 * with its record index raised by one, until the count is reached.
 */
package com.welmenix.jyenergya.nfc.parse.error;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

import com.welmenix.jyenergya.BleManager;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.nfc.bean.NFCMessage;
import com.welmenix.jyenergya.nfc.bean.NFCVar;
import com.welmenix.jyenergya.nfc.parse.history.HistoryAdapter;
import com.welmenix.jyenergya.util.CRC16;
import com.welmenix.jyenergya.util.Utils;
import com.hjq.toast.Toaster;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class ErrorActivity extends AppActivity implements HistoryAdapter.OnMessageClickListener {
    String type = "";
    RecyclerView recyclerView;
    HistoryAdapter adapter;
    /**
     * The empty list is replaced in initRecyclerView by the list from the intent extra.
     */
    ArrayList<NFCMessage> errorList = new ArrayList<NFCMessage>();
    private TextView tvLinkStatus;
    private ImageView ivReFresh;

    BluetoothGattService mService = null;
    BluetoothGattCharacteristic rCharacteristic = null, wCharacteristic = null;
    private Ble<BleDevice> ble = Ble.getInstance();
    /**
     * Routes each notification: -1 means the reply is the record count, and any other value is the
     * errorList index and adapter position of the row whose reply is expected.
     */
    int lastCommandId = -1;

    /**
     * Holds the record count as a decimal string; it stays "0" until the count reply arrives, and
     * addMessage parses it to limit how many rows can be added.
     */
    String num = "0";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_error;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        tvLinkStatus = findViewById(R.id.tvLinkStatus);
        // initRecyclerView runs before initBlueTooth, so errorList and adapter exist before any
        // BLE callback reads or updates them.
        initRecyclerView();
        initBlueTooth();
        ivReFresh = findViewById(R.id.ivReFresh);
        ivReFresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMessage();
            }
        });
    }

    public void initBlueTooth(){
        // With no stored device, no connection is made, and the screen only shows the rows from
        // the intent.
        if(BleManager.mDevice == null){ return;

        }
        // The dialog shown here is hidden 50 ms after the MTU callback, once the count request has
        // been sent.
        showDialog();
        ble.connect(BleManager.mDevice, connectCallback);
    }

    private void initRecyclerView() {
        // The cast assumes the extra was stored as an ArrayList of NFCMessage.
        errorList = (ArrayList<NFCMessage>) getIntent().getSerializableExtra("errorList");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HistoryAdapter(errorList);
        adapter.setOnMessageClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private boolean mConnected = false; // 标记连接状态

    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(BleDevice device) {
            // The connection callback is handled on the UI thread because it changes the status
            // label and icon.
            runOnUiThread(() -> {
                // 定义图标
                Drawable blueIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_blue);
                Drawable greenIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_green);
                Drawable redIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_red);

                // The states are tested in the order connected, connecting, disconnected; a device
                // in none of these states leaves the label as it was.
                if (device.isConnected()) {
                    mConnected = true;
                    tvLinkStatus.setText(R.string.device_connected);
                    // 蓝牙链接状态为已绑定时使用
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(greenIcon, null, null, null);
                } else if (device.isConnecting()) { // 连接中
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_connecting);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(blueIcon, null, null, null);
                } else if (device.isDisconnected()) { // 未连接
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_isDisconnected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(redIcon, null, null, null);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            // Every discovered service is checked, so if more than one matches f100 or f190, the
            // last one sets mService and the options.
            for (BluetoothGattService service : gatt.getServices()) {
                String serviceUuid = service.getUuid().toString();
                configureServiceAndCharacteristics(serviceUuid, service);
            }
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            // Notifications are enabled only once the library reports the device ready; that
            // enablement starts the MTU request and then the count request.
            runOnUiThread(() -> setNotify());
        }
    };

    private void configureBleOptions(String baseUuid) {
        try {
            // The service, write and read UUIDs are the 16-bit base and the two derived values
            // marked +1 and +2, each expanded to 128-bit form.
            String serviceUuid = UuidUtils.uuid16To128(baseUuid);
            String writeCharUuid = UuidUtils.uuid16To128(Utils.incrementLastChar( baseUuid)); // +1
            String readCharUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(baseUuid,2));  // +2

            // A null from the expansion stops configuration before any option is set.
            if (serviceUuid == null || writeCharUuid == null || readCharUuid == null) {
                Log.e("TAG", "Failed to generate valid UUIDs for base: " + baseUuid);
                return;
            }
            // These global options supply the service and write UUIDs that readMessage and
            // readHistoryNum use, so this must run before either sends a frame.
            Ble.options().setUuidService(UUID.fromString(serviceUuid));
            Ble.options().setUuidWriteCha(UUID.fromString(writeCharUuid));
            Ble.options().setUuidReadCha(UUID.fromString(readCharUuid));
            // Notify uses the same UUID as read, so replies arrive on the read characteristic.
            Ble.options().setUuidNotifyCha(UUID.fromString(readCharUuid));

            Log.i("TAG", "BLE options configured successfully with base UUID: " + baseUuid);
        } catch (IllegalArgumentException e) {
            // UUID.fromString throws IllegalArgumentException on a malformed string; options set
            // before the failing call keep their new values.
            Log.e("TAG", "Failed to configure BLE options. Invalid UUID detected for base: " + baseUuid, e);
        }
    }
    private void configureServiceAndCharacteristics(String serviceUuid, BluetoothGattService service) {
        String f100 = "f100";
        String f190 = "f190";
        if (serviceUuid.equals(UuidUtils.uuid16To128(f100)) || serviceUuid.equals(UuidUtils.uuid16To128(f190))) {
            mService = service;
            // The base is whichever of the two services matched, so its derived characteristics
            // follow that choice.
            String baseUuid = serviceUuid.equals(UuidUtils.uuid16To128(f100)) ? f100 : f190;
            configureBleOptions(baseUuid);

            // f101/f191 are taken as the write characteristic and f102/f192 as the read one; any
            // other characteristic is ignored.
            for (BluetoothGattCharacteristic chara : mService.getCharacteristics()) {
                String cUuid = chara.getUuid().toString();
                if (cUuid.equals(UuidUtils.uuid16To128("f101")) || cUuid.equals(UuidUtils.uuid16To128("f191"))) {
                    wCharacteristic = chara;
                } else if (cUuid.equals(UuidUtils.uuid16To128("f102")) || cUuid.equals(UuidUtils.uuid16To128("f192"))) {
                    rCharacteristic = chara;
                }
            }
            // The success toast appears only when both characteristics are found; otherwise
            // nothing is shown and the fields keep their earlier values.
            if (wCharacteristic != null && rCharacteristic != null) {
                Toaster.showShort(R.string.get_read_write_success);
            }
        }
    }

    public void setNotify() {
        ble.enableNotify(BleManager.mDevice, true, new BleNotifyCallback<BleDevice>() {
            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                byte[] frame = characteristic.getValue();
                if (frame != null && frame.length > 0) {
                    ByteArrayOutputStream extractedValue = new ByteArrayOutputStream();
                    // The payload is every byte from index 3 up to, but not including, the last
                    // two. For example, a 10-byte frame gives indexes 3 to 7, which is 5 bytes. A
                    // frame of 5 bytes or fewer gives an empty payload.
                    for (int i = 3; i < frame.length - 2; i++) {
                        extractedValue.write(frame[i]);
                    }
                    byte[] outputArray = extractedValue.toByteArray();
                    // Until a row has been clicked, every reply is taken as the record count,
                    // including the one requested from onMtuChanged.
                    if (lastCommandId == -1) {
                        byte[] countBytes = new byte[outputArray.length]; // 创建新数组
                        System.arraycopy(outputArray, 0, countBytes, 0, outputArray.length);
                        // 按大端序把字节拼成记录总数
                        int count = 0;
                        for (int i = 0; i < countBytes.length; i++) {
                            // The bytes are joined big-endian; for example, a payload of 0x01 0x2C
                            // gives 1 × 256 + 44 = 300. With more than four bytes, only the low 32
                            // bits remain.
                            count = (count << 8) | (countBytes[i] & 0xFF);
                        }
                        num = String.valueOf(count);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The count is appended to the value8 string and shown as the
                                // activity title.
                                setTitle(getString(R.string.value8) + num);

                            }
                        });
                        // Returning here keeps a count reply from being parsed as a record.
                        return;
                    }
                    // The clicked row's vars are overwritten in place, so the same message object
                    // is then passed to the adapter.
                    NFCMessage message = errorList.get(lastCommandId);
                    // Vars are laid out back to back in list order; offset is the start of the
                    // current var, and each var's length advances it.
                    int offset = 0;
                    int j = 0;
                    for (int i = 0; i < message.vars.size(); i++) {
                        NFCVar message_var = message.vars.get(i);
                        int dataType = message_var.dataType;
                        int length = message_var.length;

                        // A text or timestamp var that does not fit in the payload ends parsing
                        // below, as any other var does.
                        boolean fits = offset + length <= outputArray.length;
                        // Type 8 is text, taken as the var's bytes decoded as UTF-8.
                        if(dataType==8 && fits){
                            byte[] varValue = new byte[length];
                            System.arraycopy(outputArray, offset, varValue, 0, length);
                            message_var.value = new String(varValue, StandardCharsets.UTF_8);
                        }
                        else if(dataType == 13 && fits){
                            byte[] varValue = new byte[length];
                            System.arraycopy(outputArray, offset, varValue, 0, length);
                            // Each byte is packed BCD, one decimal digit per nibble; for example,
                            // 0x59 gives 5 × 10 + 9 = 59. Bytes 0 and 4 are not read, and the year
                            // gets the prefix "20".
                            if (varValue.length >= 8) {
                                int year = ((varValue[1] >> 4) & 0x0F) * 10 + (varValue[1] & 0x0F);
                                int month = ((varValue[2] >> 4) & 0x0F) * 10 + (varValue[2] & 0x0F);
                                int day = ((varValue[3] >> 4) & 0x0F) * 10 + (varValue[3] & 0x0F);
                                int hour = ((varValue[5] >> 4) & 0x0F) * 10 + (varValue[5] & 0x0F);
                                int minute = ((varValue[6] >> 4) & 0x0F) * 10 + (varValue[6] & 0x0F);
                                int second = ((varValue[7] >> 4) & 0x0F) * 10 + (varValue[7] & 0x0F);

                                // Format the date and time as a readable string
                                message_var.value = String.format("20%02d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
                            } else {
                                message_var.value = "Invalid timestamp data";
                            }
                        }else{
                            // Parsing stops at the first var that does not fit. Later vars keep
                            // their earlier values, but the row is still refreshed below.
                            if (offset + length > outputArray.length) {
                                System.err.println("Not enough data for var " + i);
                                break;
                            }

                            byte[] varValue = new byte[length];
                            System.arraycopy(outputArray, offset, varValue, 0, length);
                            int value = 0;
                            // The raw value is built big-endian from the var's bytes, using the
                            // field j as the loop counter. A var longer than four bytes keeps only
                            // its low 32 bits.
                            for (j = 0; j < length; j++) {
                                value = (value << 8) | (varValue[j] & 0xFF);
                            }
                            System.out.println("Value for var " + i + ": " + value);

                            // Type 11 is always blanked, whatever its bytes hold.
                            if(message_var.dataType == 11){
                                message_var.value = "";
                            }else  {

                                // 在表格中查找与数值对应的文本
                                String matched = null;
                                // The first table entry whose index equals the raw value wins, and
                                // its label follows the current locale.
                                for (NFCVar.TableEntry entry : message_var.table) {
                                    if (entry.index == value) {
                                        if (Utils.isSimplifiedChinese()) {
                                            matched = entry.value;
                                        } else {
                                            matched = entry.valueEn;
                                        }
                                        break;
                                    }
                                }
                                // If no entry matches, the raw value is scaled by multiple and the
                                // unit is appended.
                                if (matched != null) {
                                    // 已匹配
                                    message_var.value = matched;
                                }
                                else {

                                    String unit = "";
                                    if (Utils.isSimplifiedChinese()) {
                                        if (message_var.unit != null) {
                                            unit = message_var.unit;

                                        }
                                    }else {
                                        if (message_var.unit != null) {
                                            unit = message_var.unit;

                                        }
                                    }

                                    // For example, a raw value of 253 with multiple 0.1 and unit
                                    // "V" gives "25.3V" for type 5 and "25V" for types 1 and 2.
                                    if (message_var.dataType == 5) { // 浮点数
                                        message_var.value = String.format("%.1f%s", value * message_var.multiple, unit);
                                    } else if (message_var.dataType == 1 || message_var.dataType == 2) { // 保留整数

                                        message_var.value = String.format("%.0f%s", value * message_var.multiple, unit);
                                    } else {
                                        // Other types concatenate the unrounded product with
                                        // message_var.unit read directly, not the null-checked
                                        // unit variable.
                                        message_var.value = (value * message_var.multiple) + message_var.unit;
                                    }
                                }
                            }
                        }
                        // The offset advances for every var that fits, including type 11 vars and
                        // vars matched in the table.
                        offset +=  length;
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Also closes the dialog opened by readMessage.
                            hideDialog();
                            // Only the row at lastCommandId is refreshed, using the message that
                            // was just filled in.
                            adapter.updateSingleMessage(lastCommandId, message);

                        }

                    });
                }
            }

            @Override
            public void onNotifySuccess(BleDevice device) {
                super.onNotifySuccess(device);
                // The MTU request comes after notifications succeed, so the count reply can
                // already be received when it is sent.
                ble.setMTU(BleManager.mDevice.getBleAddress(), 500, new BleMtuCallback<BleDevice>() {
                    @Override
                    public void onMtuChanged(BleDevice device, int mtu, int status) {
                        super.onMtuChanged(device, mtu, status);
                        // The count request is sent whatever MTU or status comes back. It needs at
                        // least one row in errorList, and lastCommandId is normally still -1, so
                        // the reply goes to the count branch.
                        readHistoryNum(errorList.get(0));
                        // The 50 ms delay lets the count request go out before the dialog from
                        // initBlueTooth and readHistoryNum is closed.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            hideDialog();
                            Toaster.show(R.string.ble_connect_success);
                        }, 50);
                    }
                });
            }
        });

    }

    @Override
    public void onMessageClick(NFCMessage message,int position) {
        // The position is stored before the frame is sent so the reply updates this row. It is
        // never reset to -1, so after the first click every notification is parsed as a record
        // reply.
        this.lastCommandId = position;
        readMessage(message);
    }

    private void addMessage() {
        if (errorList == null || errorList.isEmpty()) {
            Toaster.show("故障记录为空，无法添加新消息");
            return;
        }
        // While num is still "0", size is always at least 0, so nothing is added before the count
        // arrives. With a count of 5 and 5 rows, adding stops.
        if (errorList.size() >= Integer.parseInt(num)) {
            Toaster.show("数据读取完毕");
            return;
        }

        NFCMessage lastMessage = errorList.get(errorList.size() - 1);

        // 创建一个新的对象，并复制 lastMessage 的内容
        NFCMessage newMessage = new NFCMessage(lastMessage);

        // 更新 schema，将第 3、4 个条目组成的序号加 1
        String[] schemaParts = newMessage.schema.split(" ");
        // Tokens 3 and 4 hold the record index, high byte first. For example, "01 03 00 05"
        // becomes "01 03 00 06". FF FF wraps to 00 00, and the new tokens are written in
        // uppercase.
        if (schemaParts.length >= 4) {
            int lastValue1 = Integer.parseInt(schemaParts[2], 16); // 获取第 3 个条目并转换为整数
            int lastValue2 = Integer.parseInt(schemaParts[3], 16); // 获取第 4 个条目并转换为整数
            int combinedValue = (lastValue1 << 8) | lastValue2; // 组合成一个整数
            combinedValue += 1; // 增加1
            // 将组合后的值拆分回两个部分，并确保每部分为一个字节
            schemaParts[2] = String.format("%02X", (combinedValue >> 8) & 0xFF); // 高位
            schemaParts[3] = String.format("%02X", combinedValue & 0xFF); // 低位
            newMessage.schema = String.join(" ", schemaParts); // 重新构建 schema
        } else {
            Toaster.show("schema 格式错误，无法添加新消息");
            return;
        }

        // 清空 vars 中每一项的值
        if (newMessage.vars != null) {
            for (NFCVar var : newMessage.vars) {
                // The values are cleared so the new row shows blank until it is clicked and read.
                var.value = ""; // 清空值为空字符串
            }
        }

        // 在 errorList 中添加新的消息
        errorList.add(newMessage);
        // The adapter is told about the new last position; the scroll then brings that position
        // into view.
        adapter.notifyItemInserted(errorList.size() - 1); // 通知 RecyclerView 插入新项
        recyclerView.scrollToPosition(errorList.size() - 1); // 滚动到新添加的项
        Toaster.show("新消息已成功添加");
    }
    public void readMessage(NFCMessage message){
        try {
            // The calling thread sleeps 50 ms before the dialog is shown and the frame is built.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // This dialog is closed when the record reply for this row is handled in setNotify.
        showDialog();
        String schema = message.schema;
        // 将schema字符串分割为单独的字节字符串
        String[] hexStrings = schema.split(" ");

        // 创建一个字节数组来保存结果
        byte[] byteArray = new byte[hexStrings.length];

        // 遍历字符串数组，将每个元素转换为字节，并存储到字节数组中
        for (int i = 0; i < hexStrings.length; i++) {
            // The schema must be hex tokens separated by single spaces; a non-hex token throws
            // NumberFormatException, and the cast keeps only the low 8 bits of each value.
            int intValue = Integer.parseInt(hexStrings[i], 16); // 解析为整数
            byteArray[i] = (byte) intValue; // 转换为字节
        }
        // The frame sent is whatever CRC16.calculateCRC16 returns for these bytes.
        byte[] frame = CRC16.calculateCRC16(byteArray);

        // The frame goes to the service and write UUIDs that configureBleOptions stored in
        // Ble.options.
        BleManager.writeChar(BleManager.mDevice,frame,Ble.options().getUuidService(), Ble.options().getUuidWriteCha());

    }
    public void readHistoryNum(NFCMessage message){
        try {
            Thread.sleep(50);

        } catch (InterruptedException e) {

            throw new RuntimeException(e);

        }
        showDialog();
        // schema_ext is the count request; its reply is decoded as a count only while
        // lastCommandId is still -1.
        String schema = message.schema_ext;
        // 将schema字符串分割为单独的字节字符串
        String[] hexStrings = schema.split(" ");

        // 创建一个字节数组来保存结果
        byte[] byteArray = new byte[hexStrings.length];

        // 遍历字符串数组，将每个元素转换为字节，并存储到字节数组中
        for (int i = 0; i < hexStrings.length; i++) {
            int intValue = Integer.parseInt(hexStrings[i], 16); // 解析为整数
            byteArray[i] = (byte) intValue; // 转换为字节
        }
        byte[] frame = CRC16.calculateCRC16(byteArray);

        BleManager.writeChar(BleManager.mDevice,frame,Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    // A pause keeps the link, since initBlueTooth runs only from initData.
    @Override
    protected void onDestroy() {
        // On destroy, any scan is stopped. A pending connection is cancelled, or an open one is
        // closed, depending on the device state. Finally connectCallback is removed from the
        // library.
        super.onDestroy();

        // 停止扫描
        if (ble.isScanning()) {
            ble.stopScan();
        }

        // 断开当前连接
        if (BleManager.mDevice != null) {
            if (BleManager.mDevice.isConnecting()) {
                ble.cancelConnecting(BleManager.mDevice);
            } else if (BleManager.mDevice.isConnected()) {
                ble.disconnect(BleManager.mDevice);
            }
        }

        // 移除回调
        ble.cancelCallback(connectCallback);
    }


}

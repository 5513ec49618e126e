/*
 * Reads history records from a BLE device and shows them as a list of NFCMessage entries that
 * arrive through the intent. initData connects to BleManager.mDevice. Service discovery then picks
 * the service and the write and read characteristics and sets the library-wide UUID options that
 * later writes use, and onReady turns on notifications. Once notifications are on, the first
 * message's schema_ext frame is written to ask for the record count, and each row click writes
 * that row's schema frame. Every reply reaches one notification callback, which uses lastCommandId
 * to treat it either as the count (-1) or as the clicked row's values, decodes the vars in order
 * and refreshes that row.
 */
package com.welmenix.jyenergya.nfc.parse.history;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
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
import com.welmenix.jyenergya.util.CRC16;
import com.welmenix.jyenergya.util.Utils;
import com.hjq.toast.Toaster;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class HistoryActivity extends AppActivity implements HistoryAdapter.OnMessageClickListener{

    /**
     * Built over the same historyList instance, so adding or replacing items in historyList and
     * then calling a notify method is enough to update the screen.
     */
    HistoryAdapter adapter;
    BluetoothGattService mService;
    /**
     * Picked by UUID during service discovery; writes go through BleManager.writeChar with the
     * UUIDs held in Ble.options, not through these fields.
     */
    BluetoothGattCharacteristic wCharacteristic;
    BluetoothGattCharacteristic rCharacteristic;
    String type = "";
    ArrayList<NFCMessage> historyList = new ArrayList<>();
    RecyclerView recyclerView;
    private Ble<BleDevice> ble = Ble.getInstance();
    /**
     * Row index whose reply is expected next. It stays -1 until the first row click, so every
     * notification before that is decoded as the record count.
     */
    int lastCommandId = -1;
    /**
     * Record count as text, set from the count reply. addMessage parses it, so while it is still
     * "0" no row can be added.
     */
    String num = "0";
    private TextView tvLinkStatus;
    private ImageView ivReFresh;
    private boolean mConnected = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    protected void initView() {}

    @Override
    protected void initData() {
        tvLinkStatus = findViewById(R.id.tvLinkStatus);
        initBlueTooth();
        initRecyclerView();
        ivReFresh = findViewById(R.id.ivReFresh);
        ivReFresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The refresh icon in the toolbar appends the next record row rather than re-reading
            // an existing one.
            addMessage();
            }
        });
    }

    public void initBlueTooth(){
        // Without a device in BleManager, no connection is made and no count request is sent, so
        // the list stays as received.
        if (BleManager.mDevice == null) return;
        showDialog();
        ble.connect(BleManager.mDevice, connectCallback);
    }

    private void initRecyclerView() {
        Intent intent = getIntent();
        // Replaces the empty list from the field initializer with the intent's list, which the
        // adapter then shares.
        historyList = (ArrayList<NFCMessage>) intent.getSerializableExtra("historyList");
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new HistoryAdapter(historyList);
            adapter.setOnMessageClickListener(this);
            recyclerView.setAdapter(adapter);
    }

    // 根据协议配置 BLE 选项
    private void configureBleOptions(String protocol) {
        // Derives three 128-bit UUIDs from the 16-bit protocol string: the service UUID from
        // protocol itself, the write UUID from Utils.incrementLastChar(protocol) and the read UUID
        // from incrementLastChar with 2, and the read UUID also serves as the notify UUID. These
        // options are global to the Ble library, so readMessage and readHistoryNum depend on this
        // having run. A malformed string makes UUID.fromString throw IllegalArgumentException,
        // which is only logged, and any options already set stay set.
        try {
            String serviceUuid = UuidUtils.uuid16To128(protocol);
            String writeUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(protocol));
            String readUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(protocol, 2));

            // 确保 UUID 是有效的
            if (serviceUuid != null && writeUuid != null && readUuid != null) {
                // 设置 BLE UUID 选项
                Ble.options().setUuidService(UUID.fromString(serviceUuid));
                Ble.options().setUuidWriteCha(UUID.fromString(writeUuid));
                Ble.options().setUuidReadCha(UUID.fromString(readUuid));
                Ble.options().setUuidNotifyCha(UUID.fromString(readUuid));

                Log.i("TAG", "BLE options configured successfully with base UUID: " + protocol);
            } else {
                Log.e("TAG", "Failed to generate valid UUIDs for base: " + protocol);
            }
        } catch (IllegalArgumentException e) {
            Log.e("TAG", "Failed to configure BLE options. Invalid UUID detected for base: " + protocol, e);
        }
    }

    // 配置服务和特征
    private void configureServiceAndCharacteristics(String serviceUuid, BluetoothGattService service) {
        // Only a service whose UUID string equals the 128-bit form of "f100" or "f190" is used,
        // and the matching 16-bit string becomes the protocol. The match is an exact string
        // comparison, so it depends on uuid16To128 giving the same case and layout as
        // UUID.toString.
        String f100 = "f100";
        String f190 = "f190";
        String prefix100 = UuidUtils.uuid16To128(f100);
        String prefix190 = UuidUtils.uuid16To128(f190);

        if (serviceUuid.equals(prefix100) || serviceUuid.equals(prefix190)) {
            mService = service;

            // 配置 BLE 选项
            String protocol = serviceUuid.equals(prefix100) ? f100 : f190;
            configureBleOptions(protocol);

            // Characteristics are checked against both pairs whichever service matched: f101 or
            // f191 becomes the write characteristic and f102 or f192 the read one, and a later
            // match overwrites an earlier one.
            for (BluetoothGattCharacteristic characteristic : mService.getCharacteristics()) {
                String characteristicUuid = characteristic.getUuid().toString();

                if (characteristicUuid.equals(UuidUtils.uuid16To128("f101")) || characteristicUuid.equals(UuidUtils.uuid16To128("f191"))) {
                    wCharacteristic = characteristic;
                } else if (characteristicUuid.equals(UuidUtils.uuid16To128("f102")) || characteristicUuid.equals(UuidUtils.uuid16To128("f192"))) {
                    rCharacteristic = characteristic;
                }
            }

            // 如果写特征和读特征都获取成功
            if (wCharacteristic != null && rCharacteristic != null) {
                // Shown for each matching service once both fields are set.
                Toaster.showShort(R.string.get_read_write_success);
            }


        }
    }

    public void setNotify() {
        // Registers the single callback that handles every reply from the device; setNotify is
        // called from onReady.
        ble.enableNotify(BleManager.mDevice, true, new BleNotifyCallback<BleDevice>() {
            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                // An empty or missing value is dropped without touching lastCommandId or closing
                // the dialog.
                if (data == null || data.length <= 0) {
                    return; // 数据无效，直接返回
                }

                // 去掉前3个字节和后2个字节
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                // Each frame drops its first 3 and last 2 bytes. A frame of 5 bytes or fewer
                // leaves payload empty.
                for (int i = 3; i < data.length - 2; i++) {
                    dataStream.write(data[i]); 
                }
                byte[] payload = dataStream.toByteArray();


                // lastCommandId 为 -1 时，收到的是历史记录数量
                if (lastCommandId == -1) {
                    // The whole payload is read as a big-endian unsigned integer. For example,
                    // payload 0x01 0x02 gives (1<<8)|2 = 258, and num becomes "259". With more
                    // than 4 bytes only the last 4 remain, because earlier bits shift out of the
                    // int.
                    byte[] number = new byte[payload.length];
                    System.arraycopy(payload, 0, number, 0, payload.length);
                    int value = 0;

                    // 遍历字节数组并将其转换为整数
                    for (byte b : number) {
                        value = (value << 8) | (b & 0xFF); 
                    }
                    num = String.valueOf(value + 1);
                    // setTitle touches the view, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTitle(getString(R.string.value7) + num);
                        }
                    });

                    return;
                }else {
                    // 获取解析后的 Message
                    NFCMessage message = historyList.get(lastCommandId);

                    int currentOffset = 0; // 遍历原始数据的偏移量
                    // 遍历 Message 中的每个变量
                    for (int i = 0; i < message.vars.size(); i++) {
                        NFCVar var = message.vars.get(i); // 当前变量
                        int currentVarLength = var.length; // 当前变量的长度

                        // 按数据类型解析当前变量
                        // A var of any type that does not fit in the payload ends parsing below.
                        boolean fits = currentOffset + currentVarLength <= payload.length;
                        // Type 8 turns its bytes into UTF-8 text as they stand.
                        if (var.dataType == 8 && fits) {
                            byte[] address = new byte[currentVarLength];
                            System.arraycopy(payload, currentOffset, address, 0, currentVarLength);
                            var.value = new String(address, StandardCharsets.UTF_8);
                            currentOffset += currentVarLength;

                        } else if (var.dataType == 14 && fits) {
                            byte[] word = new byte[currentVarLength];
                            System.arraycopy(payload, currentOffset, word, 0, currentVarLength);
                            if (word.length >= 4) {
                                // Type 14 reads the first three bytes as two BCD digits each, so
                                // byte 0x25 gives 2*10+5 = 25, and puts "20" before the first
                                // value. Bytes after the third are consumed but unused, and a var
                                // shorter than 4 bytes still moves the offset forward.
                                int year = (word[0] >> 4 & 0x0F) * 10 + (word[0] & 0x0F);
                                int month = (word[1] >> 4 & 0x0F) * 10 + (word[1] & 0x0F);
                                int day = (word[2] >> 4 & 0x0F) * 10 + (word[2] & 0x0F);

                                // 格式化为字符串
                                var.value = String.format("20%02d-%02d-%02d", year, month, day);
                            } else {
                                var.value = "Invalid timestamp data";
                            }
                            currentOffset += currentVarLength;
                        } else if (currentOffset + currentVarLength <= payload.length) {
                            // 提取变量对应的原始数据
                            byte[] varData = new byte[currentVarLength];
                            System.arraycopy(payload, currentOffset, varData, 0, currentVarLength);

                            // 将变量的原始数据转换为整数
                            int originalValue = 0;
                            // Other types are read as a big-endian unsigned integer, the same way
                            // as the count reply.
                            for (int j = 0; j < varData.length; j++) {
                                originalValue = (originalValue << 8) | (varData[j] & 0xFF); // 合并字节为整数
                            }

                            // 打印变量的整数值
                            System.out.println("Value for var " + i + ": " + originalValue);

                            String unit = "";
                            // Type 11 gets an empty value, and the adapter does not display these
                            // vars.
                            if (var.dataType == 11) {
                                var.value = "";
                            } else {
                                // 尝试从表中找到对应的描述
                                String tableName = null;
                                // The first table entry whose index equals the raw value wins and
                                // supplies its Chinese or English text, depending on the device
                                // language. A match replaces any scaling.
                                for (NFCVar.TableEntry entry : var.table) {
                                    if (entry.index == originalValue) {
                                        if (Utils.isSimplifiedChinese()){
                                            tableName = entry.value;
                                        }else {
                                            tableName = entry.valueEn;
                                        }
                                        break;
                                    }
                                }

                                if (tableName != null) {
                                    // 如果找到描述，直接作为最终值
                                    var.value = tableName;
                                } else {
                                    // 如果没有找到描述，使用 `multiple` 和 `unit` 拼接
                                    if (Utils.isSimplifiedChinese()){
                                        unit = var.unit != null ? var.unit : "";
                                    }else {
                                        unit = var.unit != null ? var.unit : "";
                                    }

                                    // The raw value is multiplied by var.multiple. Type 5 prints
                                    // one decimal, so raw 123 with multiple 0.1 gives "12.3" plus
                                    // the unit. Types 1 and 2 print no decimals, and other types
                                    // append var.unit to the product directly. String.format uses
                                    // the default locale for the decimal separator.
                                    if (var.dataType == 5) {
                                        float scaledValue = originalValue * var.multiple; // 使用变量的乘数
                                        var.value = String.format("%.1f%s", scaledValue, unit); // 使用一位小数格式化
                                    } else if (var.dataType == 1 || var.dataType == 2) {
                                        float scaledValue = originalValue * var.multiple;

                                        var.value = String.format("%.0f%s", scaledValue, unit);
                                    } else {
                                        var.value = (originalValue * var.multiple) + var.unit;
                                    }
                                }
                            }
                            // 更新当前偏移量
                            currentOffset += currentVarLength;
                        } else {
                            // The remaining vars keep their earlier values, and the partly decoded
                            // message is still shown below.
                            System.err.println("Not enough data for var " + i);
                            break;
                        }

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Closes the dialog opened by readMessage and rebinds only the row at
                            // lastCommandId.
                            hideDialog();
                            adapter.updateSingleMessage(lastCommandId, message);
                        }
                    });
                }



            }
            @Override
            public void onNotifySuccess(BleDevice device) {
                // Replies arrive only through onChanged, so the count request is written after
                // notifications are on. It uses the first row's schema_ext, so historyList needs
                // at least one entry here.
                super.onNotifySuccess(device);
                readHistoryNum(historyList.get(0));
                // MTU 500 is requested after the count request has been written. The dialog is
                // closed and the success toast shown 50 ms after the MTU callback, on the main
                // looper.
                ble.setMTU(BleManager.mDevice.getBleAddress(), 500, new BleMtuCallback<BleDevice>() {
                    @Override
                    public void onMtuChanged(BleDevice device, int mtu, int status) {
                        super.onMtuChanged(device, mtu, status);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            hideDialog();
                            Toaster.show(R.string.ble_connect_success);
                        }, 50);
                    }
                });
            }
        });
    }

    /**
     * Kept in one field so that the same instance is passed to connect and later to cancelCallback
     * in onDestroy.
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(BleDevice device) {
            runOnUiThread(() -> {
                Drawable blueIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_blue);
                Drawable greenIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_green);
                Drawable redIcon = ContextCompat.getDrawable(getContext(), R.mipmap.link_red);

                // The status text and icon follow the device state. A state that is none of
                // connected, connecting or disconnected leaves the view as it was.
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
            // Every discovered service is passed on, and configureServiceAndCharacteristics
            // ignores those that don't match.
            for (BluetoothGattService service : gatt.getServices()) {
                String serviceUuid = service.getUuid().toString();
                configureServiceAndCharacteristics(serviceUuid, service);

            }
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            // setNotify runs on the UI thread once the library reports the device ready.
            runOnUiThread(() -> {
                // 直接调用 setNotify 方法
                setNotify();
            });
        }
    };

    @Override
    public void onMessageClick(NFCMessage message, int position) {
        // Must be set before the write, because the reply is matched to its row only through this
        // field.
        lastCommandId = position;
        readMessage(message);
    }

    private void addMessage() {
        // Appends a copy of the last row as a request for the next record. It stops when the list
        // is empty or already holds num rows, for example num "3" with 3 rows.
        if (historyList == null || historyList.isEmpty()) {
            Toaster.show("历史记录为空，无法添加新消息");
            return;
        }
        if (historyList.size() >= Integer.parseInt(num)) {
            Toaster.show("数据读取完毕");
            return;
        }
        NFCMessage lastMessage = historyList.get(historyList.size() - 1);
        NFCMessage newMessage = new NFCMessage(lastMessage);
        String[] schemaParts = newMessage.schema.split(" ");
        if (schemaParts.length >= 4) {
            // Schema tokens 3 and 4 are read together as one 16-bit hex counter and incremented,
            // so "00 FF" becomes "01 00". "FF FF" wraps to "00 00" because of the masks, and the
            // other tokens are left unchanged.
            int byte3Value = Integer.parseInt(schemaParts[2], 16);
            int byte4Value = Integer.parseInt(schemaParts[3], 16);
            int combinedValue = (byte3Value << 8) | byte4Value;
            combinedValue += 1;
            schemaParts[2] = String.format("%02X", (combinedValue >> 8) & 0xFF);
            schemaParts[3] = String.format("%02X", combinedValue & 0xFF);
            newMessage.schema = String.join(" ", schemaParts);

            if (newMessage.vars != null) {
                for (NFCVar var : newMessage.vars) {
                    // Values are cleared so the new row shows blanks until it is read.
                    var.value = "";
                }
            }

            historyList.add(newMessage);
            adapter.notifyItemInserted(historyList.size() - 1);
            recyclerView.scrollToPosition(historyList.size() - 1);

            Toaster.show("新消息已成功添加");
        } else {
            Toaster.show("schema 格式错误，无法添加新消息");
        }

    }

    public void readMessage(NFCMessage message) {
        // Blocks the calling thread for 50 ms, then opens the dialog that onChanged closes. Each
        // space-separated schema token is parsed as hex into one byte, so "01 0A" gives 0x01,
        // 0x0A, and a non-hex token throws NumberFormatException. The bytes go through
        // CRC16.calculateCRC16, and the result is written to the write UUID from Ble.options.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        showDialog();
        String schema = message.schema;
        String[] hexStringArray = schema.split(" ");
        byte[] byteValues = new byte[hexStringArray.length];
        for (int i = 0; i < hexStringArray.length; i++) {
            byteValues[i] = (byte) Integer.parseInt(hexStringArray[i], 16);
        }
        byte[] frame = CRC16.calculateCRC16(byteValues);
        BleManager.writeChar(BleManager.mDevice, frame, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    public void readHistoryNum(NFCMessage message) {
        // Builds the frame the same way as readMessage, but from schema_ext. Its reply is decoded
        // as the record count while lastCommandId is -1.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        showDialog();
        String schema = message.schema_ext;
        String[] hexStringArray = schema.split(" ");
        byte[] byteValues = new byte[hexStringArray.length];
        for (int i = 0; i < hexStringArray.length; i++) {
            byteValues[i] = (byte) Integer.parseInt(hexStringArray[i], 16);
        }
        byte[] frame = CRC16.calculateCRC16(byteValues);
        BleManager.writeChar(BleManager.mDevice, frame, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the screen tears down the connection and unregisters the callback. A pause
        // keeps them, since connecting happens only through initData.
        if (ble.isScanning()) {
            ble.stopScan();
        }
        // Only a device that is connecting or connected is acted on.
        if (BleManager.mDevice != null) {
            if (BleManager.mDevice.isConnecting()) {
                ble.cancelConnecting(BleManager.mDevice);
            } else if (BleManager.mDevice.isConnected()) {
                ble.disconnect(BleManager.mDevice); // 断开连接
            }
        }
        ble.cancelCallback(connectCallback);
    }
}

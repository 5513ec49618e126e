/*
 * Lists the variables of a single NFC message, reads their values from a device and writes new
 * ones, either over a direct BLE link or through a server that relays frames. With no "device_key"
 * extra the screen connects to BleManager.mDevice, picks the f100 or f190 service and its
 * characteristics, enables notifications, requests a larger MTU and only then sends the batch
 * read. With a ServiceDevice it sends that read at once by HTTP PUT to app/pubMessage and polls
 * app/getLastReqMessage for the reply. On both routes byte 1 of a reply frame marks a read reply
 * (0x03), whose payload is split into variables, or a set acknowledgement (0x06). lastCommandId
 * decides whether a read reply fills every variable or just the one a button asked for, and
 * currentCommand holds the timestamp a relayed reply must carry to be accepted.
 */
package com.welmenix.jyenergya.nfc.parse.value;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Also acts as the adapter's button listener, so the Current and Set buttons of each row call back
 * into onCurrentButtonClick and onNewButtonClick here.
 */
public class ValueActivity extends AppActivity implements ValueAdapter.OnButtonClickListener {

    /**
     * Set by configureServiceAndCharacteristics when a discovered service matches f100 or f190;
     * the characteristics are then taken from it.
     */
    BluetoothGattService mService;
    /**
     * Matched by UUID: f101 or f191 becomes the write characteristic, f102 or f192 the read one.
     */
    BluetoothGattCharacteristic wCharacteristic, rCharacteristic;

    private Ble<BleDevice> ble = Ble.getInstance();
    RecyclerView recyclerView;
    ValueAdapter adapter;
    /**
     * Replaced in initView by the "valueList" intent extra; every method here reads just element
     * 0.
     */
    ArrayList<NFCMessage> valueList = new ArrayList<>();
    TextView descTextView;
    /**
     * -1 means the next 0x03 reply is a batch read of all variables; any other value is the
     * adapter position of the variable a button last read or set, which parseSingleData maps back
     * through the adapter's index map.
     */
    int lastCommandId = -1;
    /**
     * Non-null selects the server relay path in readMessage and writeMessage; null selects the BLE
     * path.
     */
    private ServiceDevice serviceDevice;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_value;
    }

    /**
     * Chooses the transport before building the list: BLE when no ServiceDevice was passed,
     * otherwise the relay, which needs no link status and starts reading immediately.
     */
    @Override
    protected void initView() {
        tvLinkStatus = findViewById(R.id.tvLinkStatus);
        valueList = (ArrayList<NFCMessage>) getIntent().getSerializableExtra("valueList");
        descTextView = findViewById(R.id.descTextView);

        serviceDevice = (ServiceDevice) getIntent().getSerializableExtra("device_key");
        if (serviceDevice == null) {
            initBlueTooth();
        } else {
            tvLinkStatus.setVisibility(View.GONE);
            // The relay read is sent straight away, since there is no connection to wait for.
            readAllValues();
        }
        initRecyclerView();

    }

    /**
     * Builds the list only when exactly one message was passed; with more or none, no adapter is
     * created and the description stays unset.
     */
    private void initRecyclerView() {
        setTitle(getIntent().getStringExtra("name"));
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Example: vars [A (hidden=1), B, C] give filteredVars [B, C] and indexMap {0→1, 1→2}, so
        // row 1 of the list refers to original var 2.
        if (valueList.size() == 1) {
            List<NFCVar> vars = valueList.get(0).vars;
            // Filter out vars where hidden=1 and build the index mapping
            List<NFCVar> filteredVars = new ArrayList<>();
            Map<Integer, Integer> indexMap = new HashMap<>();
            for (int i = 0; i < vars.size(); i++) {
                NFCVar var = vars.get(i);
                if (var.hidden != 1) { // Skip hidden vars
                    indexMap.put(filteredVars.size(), i); // Map filtered index to original index
                    filteredVars.add(var);
                }
            }

            // Holds only the visible vars; name and description still come from valueList.get(0)
            // below.
            NFCMessage filteredMessage = new NFCMessage();

            filteredMessage.vars = filteredVars;
            adapter = new ValueAdapter(this, filteredMessage, this);
            recyclerView.setAdapter(adapter);
            // Pass the index mapping to the adapter
            adapter.setIndexMap(indexMap);

            // The message name is shown in Chinese when the device language is Simplified Chinese,
            // otherwise in English.
            if (Utils.isSimplifiedChinese()) {
                descTextView.setText(valueList.get(0).name);
            } else {
                descTextView.setText(valueList.get(0).nameEn);
            }
        }
    }

    private TextView tvLinkStatus;
    /**
     * Tracks whether the BLE device is connected; set in onConnectionChanged.
     */
    private boolean mConnected = false;
    /**
     * Registered in initBlueTooth and cancelled in onDestroy; it drives the whole BLE setup:
     * status display, service discovery, then notify setup once ready.
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {


        @Override
        public void onConnectionChanged(BleDevice device) {
            // Connection events arrive off the main thread, so the status text and icon are
            // changed inside runOnUiThread.
            runOnUiThread(() -> {
                Drawable icon_link_blue = ContextCompat.getDrawable(getContext(), R.mipmap.link_blue);
                Drawable icon_link_green = ContextCompat.getDrawable(getContext(), R.mipmap.link_green);
                Drawable icon_link_red = ContextCompat.getDrawable(getContext(), R.mipmap.link_red);
                // Checked in order connected, connecting, disconnected; a state matching none of
                // them leaves the display as it was.
                if (device.isConnected()) {
                    mConnected = true;
                    tvLinkStatus.setText(R.string.device_connected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(icon_link_green, null, null, null);
                } else if (device.isConnecting()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_connecting);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(icon_link_blue, null, null, null);
                } else if (device.isDisconnected()) {
                    mConnected = false;
                    tvLinkStatus.setText(R.string.device_isDisconnected);
                    tvLinkStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(icon_link_red, null, null, null);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);


            // Every discovered service is offered; only those matching f100 or f190 are kept.
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                String serviceUuid = service.getUuid().toString();
                configureServiceAndCharacteristics(serviceUuid, service);
            }

        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            // Notifications are enabled only after the library reports the device ready, so the
            // read characteristic found during discovery is in place.
            runOnUiThread(() -> setNotify());

        }
    };

    /**
     * Without a device in BleManager the method returns before showing the dialog, and no read is
     * sent.
     */
    public void initBlueTooth() {
        if (BleManager.mDevice == null) {
            return;
        }

        // The dialog stays until a read reply is parsed, a set acknowledgement arrives, or a relay
        // request fails.
        showDialog();

        ble.connect(BleManager.mDevice, connectCallback);
    }

    private void readAllValues() {
        readMessage(valueList.get(0).schema);
    }

    /**
     * Derives the service, write and read UUIDs from a 16-bit base: the write one from
     * Utils.incrementLastChar applied once, the read one from it applied twice, each expanded to
     * 128 bits by UuidUtils.uuid16To128.
     */
    private void configureBleOptions(String baseUuid) {
        try {
            // Generate UUIDs for service and characteristics
            String serviceUuid = UuidUtils.uuid16To128(baseUuid);
            String writeUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(baseUuid));
            String readUuid = UuidUtils.uuid16To128(Utils.incrementLastChar(baseUuid, 2));

            // Validate the UUIDs
            if (serviceUuid == null || writeUuid == null || readUuid == null) {
                Log.e("TAG", "Failed to generate valid UUIDs for base: " + baseUuid);
                return; // Exit early if UUIDs are invalid
            }

            // Set BLE options with valid UUIDs
            Ble.options().setUuidService(UUID.fromString(serviceUuid));
            Ble.options().setUuidWriteCha(UUID.fromString(writeUuid));
            Ble.options().setUuidReadCha(UUID.fromString(readUuid));
            // Notifications are received on the same characteristic used for reading.
            Ble.options().setUuidNotifyCha(UUID.fromString(readUuid));

            Log.i("TAG", "BLE options configured successfully with base UUID: " + baseUuid);
        } catch (IllegalArgumentException e) {
            Log.e("TAG", "Failed to configure BLE options. Invalid UUID detected for base: " + baseUuid, e);
        }
    }

    /**
     * Compares full 128-bit UUID strings, so the short forms are expanded once with uuid16To128
     * before matching.
     */
    private void configureServiceAndCharacteristics(String serviceUuid, BluetoothGattService service) {
        final String f100 = "f100";
        final String prefix100 = UuidUtils.uuid16To128(f100);
        final String prefix190 = UuidUtils.uuid16To128("f190");

        if (serviceUuid.equals(prefix100) || serviceUuid.equals(prefix190)) {
            mService = service;
            // The base passed on is the short form that matched, so the options line up with the
            // service just found.
            configureBleOptions(serviceUuid.equals(prefix100) ? f100 : "f190");

            List<BluetoothGattCharacteristic> characteristics = mService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                String characteristicUuid = characteristic.getUuid().toString();

                if (characteristicUuid.equals(UuidUtils.uuid16To128("f101")) ||
                        characteristicUuid.equals(UuidUtils.uuid16To128("f191"))) {
                    wCharacteristic = characteristic;
                } else if (characteristicUuid.equals(UuidUtils.uuid16To128("f102")) ||
                        characteristicUuid.equals(UuidUtils.uuid16To128("f192"))) {
                    rCharacteristic = characteristic;
                }
            }

            // The success toast appears only when both a write and a read characteristic were
            // found.
            if (wCharacteristic != null && rCharacteristic != null) {
                Toaster.showShort(R.string.get_read_write_success);
            }
        }
    }


    /**
     * Every notification frame from the device is handled in onChanged; enabling notifications
     * also starts the MTU request that leads to the first read.
     */
    public void setNotify() {

        ble.enableNotify(BleManager.mDevice, true, new BleNotifyCallback<BleDevice>() {
            @Override
            public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                byte[] responseData = characteristic.getValue();
                // Empty or missing frames are ignored, so the dialog stays up until a usable frame
                // arrives.
                if (responseData == null || responseData.length <= 0) {
                    return;
                }
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Process data based on command
                if (responseData[1] == 0x03) { // Read multiple vars command
                    // Strip the 3 header bytes and the trailing 2 CRC bytes
                    for (int i = 3; i < responseData.length - 2; i++) {
                        outputStream.write(responseData[i]);
                    }
                    // Dispatch to batch or single parser depending on whether a single var was requested
                    byte[] valueData = outputStream.toByteArray();
                    // Both BLE and relay replies go through this same switch, so a change in frame
                    // handling must be made in both onChanged and handleMessage.
                    if (lastCommandId == -1) {
                        parseBatchData(valueData);
                    } else {
                        parseSingleData(valueData);
                    }
                } else if (responseData[1] == 0x06) { // Set variable command
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideDialog();
                            Toaster.show(R.string.set_success);
                        }
                    });

                }
            }

            @Override
            public void onNotifySuccess(BleDevice device) {
                super.onNotifySuccess(device);

                // An MTU of 500 is requested; the batch read is sent only from onMtuChanged, so it
                // is never sent before notifications are on.
                ble.setMTU(BleManager.mDevice.getBleAddress(), 500, new BleMtuCallback<BleDevice>() {
                    @Override
                    public void onMtuChanged(BleDevice bleDevice, int mtu, int status) {
                        super.onMtuChanged(bleDevice, mtu, status);
                        readAllValues();
                        // Show the connect-ok toast after a short delay
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The connect toast is posted to the main looper 50 ms later.
                        handler.postDelayed(() -> {
                            Toaster.show(R.string.ble_connect_success);
                        }, 50);
                    }
                });
            }
        });
    }


    /**
     * Reads the first nfcVar.length bytes as a big-endian number. Example: length 2 and bytes 0x01
     * 0x2C give 300; with dataType 5, multiple 0.1 and unit "V" that shows as "30.0V"; with
     * dataType 3 and bytes 0xFF 0x38 the raw 65336 becomes 65336 - 65536 = -200.
     */
    private void parseSingleData(byte[] responseData) {
        // lastCommandId is a position in the filtered list, so the index map turns it into the
        // index of the original var, whose value the adapter then shows.
        NFCVar nfcVar = valueList.get(0).vars.get(adapter.getIndexMap().get(lastCommandId));
        byte[] valueBytes = new byte[nfcVar.length];
        System.arraycopy(responseData, 0, valueBytes, 0, nfcVar.length);
        int rawValue = 0;
        for (int i = 0; i < nfcVar.length; i++) {
            rawValue = (rawValue << 8) | (valueBytes[i] & 0xFF);
        }
        String value = "";
        // dataType 11 gets an empty value; other types not handled below join the scaled number
        // and unit by plain string concatenation, without the %.0f or %.1f formatting.
        if (nfcVar.dataType == 11) {
            nfcVar.value = value;
        } else {
            String unit = nfcVar.unit == null ? "" : nfcVar.unit;
            if (nfcVar.dataType == 5) {
                value = String.format("%.1f%s", rawValue * nfcVar.multiple, unit);
            } else if (nfcVar.dataType == 1 || nfcVar.dataType == 2) {
                value = String.format("%.0f%s", rawValue * nfcVar.multiple, unit);
            } else if (nfcVar.dataType == 3) {
                // A 4-byte value is already sign-extended by the int arithmetic
                if ((valueBytes[0] & 0x80) != 0 && nfcVar.length < 4) {
                    rawValue -= (1 << (nfcVar.length * 8));
                }
                value = String.valueOf(rawValue);
            } else {
                value = rawValue * nfcVar.multiple + nfcVar.unit;
            }
            nfcVar.value = value;
        }
        // The adapter and dialog may only be touched on the main thread, and this method may run
        // on a BLE or OkHttp thread.
        runOnUiThread(() -> {

            hideDialog();
            adapter.notifyDataSetChanged();
        });

    }


    /**
     * Replaced on every relayed read or write; handleMessage accepts only a reply whose timestamp
     * equals this command's.
     */
    private SendCommand currentCommand;
    /**
     * Delay in milliseconds between polls of app/getLastReqMessage.
     */
    private static final int CALLBACK_INTERVAL = 3000;

    /**
     * Handles a message returned by getLastReqMessage.
     * Parses hex data, updates UI, and triggers polling if needed.
     *
     * @param responseMessage JSON string from getLastReqMessage
     */
    public void handleMessage(String responseMessage) {
        Gson gson = new Gson();
        try {
            NFCBean.Message messageObject = gson.fromJson(responseMessage, NFCBean.Message.class);
            // A reply with another timestamp is an older or foreign message, so the else branch
            // polls again instead of parsing it.
            if (messageObject.timestamp.equals(currentCommand.timestamp)) {

                // The content is a hex string of the device frame; after conversion it has the
                // same layout as a BLE notification.
                byte[] hexData = SendCommand.hexStringToByteArray(messageObject.content);

                if (hexData != null && hexData.length > 0) {
                    // Process data based on command
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    if (hexData[1] == 0x03) { // Read multiple vars command
                        // Strip the 3 header bytes and the trailing 2 CRC bytes
                        for (int i = 3; i < hexData.length - 2; i++) {
                            outputStream.write(hexData[i]);
                        }
                        // Dispatch to batch or single parser depending on whether a single var was requested
                        byte[] valueData = outputStream.toByteArray();
                        if (lastCommandId == -1) {
                            parseBatchData(valueData);
                        } else {
                            parseSingleData(valueData);
                        }
                    } else if (hexData[1] == 0x06) { // Set variable command
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDialog();
                                Toaster.show(R.string.set_success);
                            }
                        });

                    }
                }
            } else {
                // Handler() with no arguments binds to the current thread's looper, so it is
                // created inside runOnUiThread to post the retry on the main thread 3 seconds
                // later.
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

    /**
     * Walks every var of the message in original order, hidden ones included, taking var.length
     * bytes for each from a running offset. Example: lengths 2, 4 and 2 on an 8-byte payload read
     * offsets 0, 2 and 6.
     */
    private void parseBatchData(byte[] responseData) {
        List<NFCVar> vars = valueList.get(0).vars;
        int index = 0;
        for (int i = 0; i < vars.size(); i++) {
            NFCVar var = vars.get(i);
            int varLength = var.length;
            // A var that no longer fits is logged and skipped, and the offset is not advanced for
            // it.
            if (index + varLength <= responseData.length) {
                // Extract value bytes
                byte[] valueBytes = new byte[varLength];
                System.arraycopy(responseData, index, valueBytes, 0, varLength);
                // A long keeps a 4-byte value unsigned here, unlike the int in parseSingleData, so
                // a negative dataType 3 value needs the subtraction below for every length.
                long rawValue = 0;
                for (int j = 0; j < varLength; j++) {
                    rawValue = (rawValue << 8) | (valueBytes[j] & 0xFF);
                    System.out.println("Step " + j + ": " + rawValue); // Debug each step
                }
                System.out.println("Value: " + rawValue); // Final value

                String value = "";
                if (var.dataType == 11) {
                    var.value = value;
                } else {
                    String unit = var.unit == null ? "" : var.unit;
                    if (var.dataType == 5) {
                        value = String.format("%.1f%s", rawValue * var.multiple, unit);
                    } else if (var.dataType == 1 || var.dataType == 2) {
                        value = String.format("%.0f%s", rawValue * var.multiple, unit);
                    } else if (var.dataType == 3) {
                        // Example: length 4 and bytes 0xFF 0xFF 0xFF 0xFE give 4294967294, minus
                        // 2^32 gives -2.
                        if ((valueBytes[0] & 0x80) != 0) {
                            rawValue -= (1L << (varLength * 8));
                        }
                        value = String.valueOf(rawValue);
                    } else {
                        value = rawValue * var.multiple + var.unit;
                    }
                    var.value = value;
                }
                index += varLength;
            } else {
                System.err.println("Not enough data for var: " + var.desc);
            }
        }
        // One refresh after all vars, not one per var.
        runOnUiThread(() -> {
            hideDialog();
            adapter.notifyDataSetChanged();
        });


    }

    /**
     * Reads one variable; only vars with exactly one table entry are handled, others are ignored.
     * id is the row position, which parseSingleData later maps back to the original var.
     */
    @Override
    public void onCurrentButtonClick(NFCVar var, int id) {
        // Handle "Current" button click
        // 这个只有一个table
        if (var.table.size() == 1) {
            this.lastCommandId = id;
            String readMemo = var.table.get(0).readMemo;
            readMessage(readMemo);
        }
    }

    /**
     * Converts the shown value back to a raw integer by dividing by multiple and rounding.
     * Example: newVal 25.0 and multiple 0.1 give 250.
     */
    @Override
    public void onNewButtonClick(NFCVar var, int id, float newVal) {
        // Handle "Set" button click

        // 这个只有一个table
        if (var.table.size() == 1) {

            this.lastCommandId = id;
            NFCVar.TableEntry entry = var.table.get(0);

            writeMessage(var, entry, Math.round(newVal / var.multiple));
        }
    }

    /**
     * Turns a space-separated hex command into bytes, adds the CRC via CRC16.calculateCRC16, and
     * sends it over BLE or through the relay depending on serviceDevice.
     */
    public void readMessage(String commandStr) {
        showDialog();
        try {
            // Pauses the calling thread for 150 ms; an interruption is turned into a
            // RuntimeException.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        String[] hexStrings = commandStr.split(" ");
        byte[] bytes = new byte[hexStrings.length];

        for (int i = 0; i < hexStrings.length; i++) {
            // Each token must be valid hex; a bad token makes Integer.parseInt throw
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hexStrings[i], 16);
        }

        byte[] sendData = CRC16.calculateCRC16(bytes);

        if (serviceDevice == null) {

            // Writes through BleManager with the service and write UUIDs stored by
            // configureBleOptions; the reply arrives later in setNotify's onChanged.
            BleManager.writeChar(BleManager.mDevice, sendData, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());

        } else {
            // Convert byte array to space-separated hex string
            StringBuilder hexFormatted = new StringBuilder();
            for (byte b : sendData) {
                // Each byte becomes two upper-case hex digits and a space, for example byte -1
                // becomes "FF ".
                hexFormatted.append(String.format("%02X ", b));
            }
            String content = hexFormatted.toString().trim(); // Remove trailing space
            OkHttpClient client = new OkHttpClient();
            JsonObject json = new JsonObject();
            // The topic is built from the device's Type and iedId; the frame goes inside the
            // message property, wrapped by SendCommand.
            String topic = String.format("/ESS3000/%s/%s/command", serviceDevice.Type, serviceDevice.iedId);
            json.addProperty("topic", topic);
            // Assigned before the request is sent, so a poll started by the response already
            // compares against this command's timestamp.
            currentCommand = new SendCommand(content);
            json.addProperty("message", currentCommand.toString()); // Use SendCommand for timestamp
            json.addProperty("productkey", "");

            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                    new Gson().toJson(json));
            // Published with PUT and a bearer token taken from DataCenter; the device's answer is
            // not in this response but fetched by getDataWithWiFi.
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "app/pubMessage")
                    .put(body)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();
            // OkHttp runs these callbacks on its own worker thread, not the main thread.
            client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Handle failure
                            hideDialog();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Handle response
                            String responseMessage = response.body().string();
                            if (response != null && response.isSuccessful()) {
                                if (responseMessage == null || responseMessage.isEmpty()) {
                                    Toaster.show("no data");
                                    hideDialog();
                                    return;
                                }
                                // A body of exactly "success" only means the message was
                                // published. The device's reply is then fetched by polling; any
                                // other body closes the dialog.
                                if (responseMessage.equals("success")) {
                                    getDataWithWiFi();
                                } else {
                                    Toaster.show(SafetyUtils.safeGet(responseMessage));
                                    hideDialog();
                                }

                            } else {
                                // A non-2xx status shows the body as a toast and ends the request
                                // without polling.
                                Toaster.show(SafetyUtils.safeGet(responseMessage));
                                hideDialog();
                            }
                        }

                    }


            );
        }

    }

    /**
     * Builds a set frame from the entry's writeMemo prefix followed by val in big-endian order,
     * then adds the CRC and sends it over the same two routes as readMessage.
     */
    public void writeMessage(NFCVar nfcVar, NFCVar.TableEntry entry, int val) {
        showDialog();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        String[] hexStrings = entry.writeMemo.split(" ");
        ArrayList<Byte> byteList = new ArrayList<>();

        for (String s : hexStrings) {
            byte b = (byte) Integer.parseInt(s, 16);
            byteList.add(b);
        }

        // Example: length 2 and val 300 append 0x01 0x2C; length 4 and val -2 append 0xFF 0xFF
        // 0xFF 0xFE. For any other length no value bytes are appended.
        if (nfcVar.length == 2) {
            // Add val as 2 bytes
            byteList.add((byte) ((val >> 8) & 0xFF)); // High byte
            byteList.add((byte) (val & 0xFF));        // Low byte
        }
        // Add val as four individual bytes
        else if (nfcVar.length == 4) {
            byteList.add((byte) ((val >> 24) & 0xFF)); // Byte 3 (most significant)
            byteList.add((byte) ((val >> 16) & 0xFF)); // Byte 2
            byteList.add((byte) ((val >> 8) & 0xFF));  // Byte 1
            byteList.add((byte) (val & 0xFF));         // Byte 0 (least significant)
        }

        // Convert to byte array
        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i);
        }

        // Calculate CRC16 and append to bytes
        byte[] frame = CRC16.calculateCRC16(bytes);

        // Over BLE the acknowledgement comes back as a 0x06 notification handled in setNotify.
        if (serviceDevice == null) {
            BleManager.writeChar(BleManager.mDevice, frame, Ble.options().getUuidService(), Ble.options().getUuidWriteCha());
        } else {
            StringBuilder hexFormatted = new StringBuilder();
            for (byte b : frame) {
                hexFormatted.append(String.format("%02X ", b));
            }
            String content = hexFormatted.toString().trim(); // Remove trailing space
            OkHttpClient client = new OkHttpClient();
            JsonObject json = new JsonObject();
            String topic = String.format("/ESS3000/%s/%s/command", serviceDevice.Type, serviceDevice.iedId);
            json.addProperty("topic", topic);
            // A new timestamp for this write, so only its own acknowledgement ends the polling in
            // handleMessage.
            currentCommand = new SendCommand(content);
            json.addProperty("message", currentCommand.toString()); // Use SendCommand for timestamp
            json.addProperty("productkey", "");
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                    new Gson().toJson(json));
            Request request = new Request.Builder()
                    .url(AppConfig.getHostUrl() + "app/pubMessage")
                    .put(body)
                    .header("Authorization", "Bearer " + DataCenter.accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .build();
            client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Handle failure
                            hideDialog();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Handle response
                            String responseMessage = response.body().string();
                            if (response != null && response.isSuccessful()) {
                                if (responseMessage == null || responseMessage.isEmpty()) {
                                    Toaster.show("no data");
                                    hideDialog();
                                    return;
                                }
                                // Same handling as readMessage: "success" starts polling, any
                                // other body is shown and closes the dialog.
                                if (responseMessage.equals("success")) {
                                    getDataWithWiFi();
                                } else {
                                    Toaster.show(SafetyUtils.safeGet(responseMessage));
                                    hideDialog();
                                }

                            } else {
                                Toaster.show(SafetyUtils.safeGet(responseMessage));
                                hideDialog();
                            }
                        }

                    }


            );
        }
    }

    /**
     * Polls until a reply carrying the current command's timestamp is handled. The chain runs
     * readMessage or writeMessage, then "success", then this method, then handleMessage, and
     * repeats this method when there is no match, until the screen is closed.
     */
    public void getDataWithWiFi() {
        // Polling ends with the screen.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Asks for the latest reply of this device, identified by its dtuId and iedId.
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
                // Handle failure
                hideDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Handle response
                String responseBody = response.body().string();
                if (response != null && response.isSuccessful()) {
                    if (responseBody == null || responseBody.isEmpty()) {
                        Toaster.show("no data");
                        hideDialog();
                        return;
                    }
                    Gson gson = new Gson();
                    // The response holds a message field that is itself a JSON string;
                    // handleMessage parses it a second time into NFCBean.Message.
                    NFCBean nfcResponse = gson.fromJson(responseBody, NFCBean.class);
                    // No message yet means no reply has arrived, so another poll is scheduled
                    // after CALLBACK_INTERVAL.
                    if (nfcResponse.message != null) {
                        handleMessage(nfcResponse.message);
                    } else {
                        // If no "message", schedule another request after 3 seconds
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Created inside runOnUiThread so the delayed retry runs on the
                                // main looper, not on the OkHttp thread.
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
                    // A failed status shows the body and ends polling.
                    Toaster.show(SafetyUtils.safeGet(responseBody));
                    hideDialog();
                }
            }
        });
    }

    /**
     * Releases BLE resources tied to this screen; the relay path holds none, and its polling stops
     * through the check in getDataWithWiFi.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 停止扫描
        if (ble.isScanning()) {
            ble.stopScan();
        }

        // The BLE link does not outlive this screen: a pending connection is cancelled and an open
        // one is closed. A pause keeps it, since initBlueTooth runs only from initView.
        if (BleManager.mDevice != null) {
            if (BleManager.mDevice.isConnecting()) {
                ble.cancelConnecting(BleManager.mDevice);
            } else if (BleManager.mDevice.isConnected()) {
                ble.disconnect(BleManager.mDevice);
            }
        }

        //注销回调
        ble.cancelCallback(connectCallback);
    }

    /**
     * Empty: all setup happens in initView.
     */
    @Override
    protected void initData() {

    }
}

// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
// There is no radio here: scans list the devices of standin.ble.DeviceStandIn, and a
// write is handed to that device, whose reply comes back as a notification.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import standin.ble.DeviceStandIn;
import standin.ble.SimulatedDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

/**
 * Scans, connects and talks to the simulated devices. Every callback is delivered on the main
 * thread (posted to the main looper), in the order a phone would deliver them: connect →
 * onConnectionChanged (connecting), onConnectionChanged (connected), onServicesDiscovered (one
 * service with a write and a read/notify characteristic), onReady; enableNotify → onNotifySuccess;
 * setMTU → onMtuChanged; writeByUuid → onWriteSuccess, then the device's reply through the notify
 * callback's onChanged (when notifications are on); a device that restarts on that frame then
 * drops the link (onConnectionChanged, disconnected). The wrapper callback of the options hears
 * each event first.
 */
public final class Ble<T extends BleDevice> {
    private static final String TAG = "Ble";
    private static final int MIN_MTU = 23;
    private static final int MAX_MTU = 517;
    /** Failure codes handed to onNotifyFailed / onWriteFailed. */
    private static final int FAILED_NOT_CONNECTED = 2032;
    private static final int FAILED_NO_CHARACTERISTIC = 2050;
    private static final int FAILED_TOO_LONG = 2060;

    private static Ble<?> instance;
    private static final Options options = new Options();

    private Handler mainHandler;
    private final Object scanToken = new Object();
    private final Map<String, T> devices = new HashMap<>();
    private final Map<String, BleConnectCallback<T>> connectCallbacks = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private BleScanCallback<T> scanCallback;
    private volatile boolean scanning;
    private BleStatusCallback statusCallback;
    private Context context;

    /** The open link to one device. */
    private final class Link {
        final T device;
        final BluetoothGatt gatt;
        final BluetoothGattService service;
        final BluetoothGattCharacteristic writeCharacteristic;
        final BluetoothGattCharacteristic notifyCharacteristic;
        volatile BleNotifyCallback<T> notifyCallback;
        volatile int mtu = MIN_MTU;

        Link(T device, BluetoothGatt gatt, BluetoothGattService service,
             BluetoothGattCharacteristic write, BluetoothGattCharacteristic notify) {
            this.device = device;
            this.gatt = gatt;
            this.service = service;
            this.writeCharacteristic = write;
            this.notifyCharacteristic = notify;
        }
    }

    private Ble() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends BleDevice> Ble<T> getInstance() {
        if (instance == null) {
            instance = new Ble<>();
        }
        return (Ble<T>) instance;
    }

    public static Options options() {
        return options;
    }

    /**
     * Told whether initialisation worked.
     */
    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    private void init(Context context) {
        this.context = context.getApplicationContext();
        // Tells the status callback when the phone's Bluetooth is switched on or off.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (statusCallback != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                    statusCallback.onBluetoothStatusChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @SuppressWarnings("unchecked")
    private BleWrapperCallback<T> wrapper() {
        return (BleWrapperCallback<T>) options.bleWrapperCallback;
    }

    /** The handler of the main looper, where every callback is delivered. */
    private synchronized Handler handler() {
        Looper main = Looper.getMainLooper();
        if (mainHandler == null || mainHandler.getLooper() != main) {
            mainHandler = new Handler(main);
        }
        return mainHandler;
    }

    private void post(Runnable r) {
        handler().post(r);
    }

    /**
     * A new device object for a scan result, made by the options' factory.
     */
    @SuppressWarnings("unchecked")
    private T newDevice(String address, String name) {
        BleFactory<T> factory = (BleFactory<T>) options.factory;
        return factory.create(address, name);
    }

    // ---- scan ----

    /**
     * Lists every simulated device through callback.onLeScan (with its rssi and an advertising
     * record holding its name and service), then stops after the options' scan period.
     */
    public void startScan(BleScanCallback<T> callback) {
        if (scanning) {
            post(() -> callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED));
            return;
        }
        scanning = true;
        scanCallback = callback;
        BleLog.i(TAG, "startScan");
        post(() -> {
            if (wrapper() != null) {
                wrapper().onStart();
            }
            callback.onStart();
        });
        for (SimulatedDevice sim : DeviceStandIn.get().getDevices()) {
            byte[] record = advertisingRecord(sim);
            handler().postDelayed(() -> {
                if (!scanning || scanCallback != callback) {
                    return;
                }
                T device = newDevice(sim.getAddress(), sim.getName());
                if (wrapper() != null) {
                    wrapper().onLeScan(device, sim.getRssi(), record);
                }
                callback.onLeScan(device, sim.getRssi(), record);
            }, scanToken, 0);
        }
        handler().postDelayed(this::stopScan, scanToken, options.scanPeriod);
    }

    /**
     * Ends the scan; the scan callback hears onStop.
     */
    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler().removeCallbacksAndMessages(scanToken);
        BleScanCallback<T> callback = scanCallback;
        scanCallback = null;
        BleLog.i(TAG, "stopScan");
        post(() -> {
            if (wrapper() != null) {
                wrapper().onStop();
            }
            if (callback != null) {
                callback.onStop();
            }
        });
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Flags, complete local name and the 16-bit service UUID, as a device advertises them. */
    private static byte[] advertisingRecord(SimulatedDevice sim) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] name = sim.getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        int service = Integer.parseInt(sim.getService(), 16);
        out.write(3);
        out.write(0x03);
        out.write(service & 0xFF);
        out.write(service >>> 8);
        return out.toByteArray();
    }

    // ---- connection ----

    /**
     * Connects to the device; callback hears the state changes, the services and onReady. A
     * device the stand-in does not know stays unreachable and drops back to disconnected after the
     * options' connect timeout. Connecting a device that is connected or connecting only replaces
     * its callback.
     */
    public void connect(T device, BleConnectCallback<T> callback) {
        String address = device.getBleAddress();
        T previous;
        synchronized (this) {
            connectCallbacks.put(address, callback);
            if (!device.isDisconnected()) {
                return;
            }
            previous = devices.put(address, device);
            links.remove(address);
        }
        if (previous != null && previous != device) {
            // An older object for the same device (from an earlier scan) loses the link.
            handler().removeCallbacksAndMessages(previous);
            previous.setConnectionState(BleDevice.DISCONNECTED);
        }
        device.setConnectionState(BleDevice.CONNECTING);
        post(() -> notifyConnectionChanged(device));
        SimulatedDevice sim = DeviceStandIn.get().getDevice(address);
        if (sim == null) {
            handler().postDelayed(() -> {
                device.setConnectionState(BleDevice.DISCONNECTED);
                BleLog.e(TAG, "connect " + address + ": timed out");
                notifyConnectionChanged(device);
            }, device, options.connectTimeout);
            return;
        }
        handler().postDelayed(() -> {
            Link link = openLink(device, sim);
            synchronized (this) {
                links.put(address, link);
            }
            device.setConnectionState(BleDevice.CONNECTED);
            notifyConnectionChanged(device);
            BleConnectCallback<T> cb = connectCallback(address);
            if (wrapper() != null) {
                wrapper().onServicesDiscovered(device, link.gatt);
            }
            if (cb != null) {
                cb.onServicesDiscovered(device, link.gatt);
            }
            if (wrapper() != null) {
                wrapper().onReady(device);
            }
            if (cb != null) {
                cb.onReady(device);
            }
        }, device, 0);
    }

    private synchronized BleConnectCallback<T> connectCallback(String address) {
        return connectCallbacks.get(address);
    }

    private void notifyConnectionChanged(T device) {
        if (wrapper() != null) {
            wrapper().onConnectionChanged(device);
        }
        BleConnectCallback<T> cb = connectCallback(device.getBleAddress());
        if (cb != null) {
            cb.onConnectionChanged(device);
        }
    }

    /**
     * The device's GATT as discovered: its service with the write characteristic (service + 1)
     * and the read/notify characteristic (service + 2).
     */
    private Link openLink(T device, SimulatedDevice sim) {
        int base = Integer.parseInt(sim.getService(), 16);
        BluetoothGattService service = new BluetoothGattService(uuid16(base),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid16(base + 1),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid16(base + 2),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        BluetoothGatt gatt = gattWithService(sim.getAddress(), service);
        return new Link(device, gatt, service, write, notify);
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(UuidUtils.uuid16To128(String.format("%04x", value & 0xFFFF)));
    }

    /**
     * A BluetoothGatt whose getServices() lists the service. The framework offers no public way to
     * make one without a radio, so this goes through Robolectric's BluetoothGatt shadow, which the
     * app runs on here.
     */
    private static BluetoothGatt gattWithService(String address, BluetoothGattService service) {
        try {
            BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            Class<?> shadowClass = Class.forName("org.robolectric.shadows.ShadowBluetoothGatt");
            BluetoothGatt gatt = (BluetoothGatt) shadowClass.getMethod("newInstance", BluetoothDevice.class)
                    .invoke(null, remote);
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, gatt);
            shadowClass.getMethod("addDiscoverableService", BluetoothGattService.class).invoke(shadow, service);
            gatt.discoverServices();
            return gatt;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The BLE stand-in needs Robolectric's Bluetooth shadows", e);
        }
    }

    /**
     * Stops a connection attempt; the connect callback hears the device disconnected.
     */
    public void cancelConnecting(T device) {
        if (!device.isConnecting()) {
            return;
        }
        handler().removeCallbacksAndMessages(device);
        device.setConnectionState(BleDevice.DISCONNECTED);
        post(() -> notifyConnectionChanged(device));
    }

    /**
     * Closes the link; the connect callback (if not cancelled by then) hears the device
     * disconnected. Notifications stop.
     */
    public void disconnect(T device) {
        if (device.isDisconnected()) {
            return;
        }
        handler().removeCallbacksAndMessages(device);
        synchronized (this) {
            links.remove(device.getBleAddress());
        }
        device.setConnectionState(BleDevice.DISCONNECTED);
        post(() -> notifyConnectionChanged(device));
    }

    /**
     * Detaches a connect callback: it hears nothing more.
     */
    public synchronized void cancelCallback(Object callback) {
        Iterator<Map.Entry<String, BleConnectCallback<T>>> it = connectCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == callback) {
                it.remove();
            }
        }
    }

    private synchronized Link link(T device) {
        Link link = links.get(device.getBleAddress());
        return link != null && link.device == device && device.isConnected() ? link : null;
    }

    // ---- notify, MTU, write ----

    /**
     * Switches notifications of the options' notify characteristic on or off; callback hears each
     * reply of the device once on.
     */
    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        Link link = link(device);
        if (link == null) {
            post(() -> {
                if (wrapper() != null) {
                    wrapper().onNotifyFailed(device, FAILED_NOT_CONNECTED);
                }
                callback.onNotifyFailed(device, FAILED_NOT_CONNECTED);
            });
            return;
        }
        if (!link.service.getUuid().equals(options.uuidService)
                || !link.notifyCharacteristic.getUuid().equals(options.uuidNotifyCha)) {
            post(() -> {
                if (wrapper() != null) {
                    wrapper().onNotifyFailed(device, FAILED_NO_CHARACTERISTIC);
                }
                callback.onNotifyFailed(device, FAILED_NO_CHARACTERISTIC);
            });
            return;
        }
        link.notifyCallback = enable ? callback : null;
        if (enable) {
            post(() -> {
                if (wrapper() != null) {
                    wrapper().onNotifySuccess(device);
                }
                callback.onNotifySuccess(device);
            });
        }
    }

    /**
     * Asks for an MTU (kept between 23 and 517); false when the device is not connected.
     */
    public boolean setMTU(String address, int mtu, BleMtuCallback<T> callback) {
        T device;
        synchronized (this) {
            device = devices.get(address);
        }
        Link link = device == null ? null : link(device);
        if (link == null) {
            return false;
        }
        link.mtu = Math.max(MIN_MTU, Math.min(MAX_MTU, mtu));
        int granted = link.mtu;
        post(() -> {
            if (wrapper() != null) {
                wrapper().onMtuChanged(device, granted, BluetoothGatt.GATT_SUCCESS);
            }
            callback.onMtuChanged(device, granted, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /**
     * Writes data to the characteristic of the service on the device: the simulated device gets
     * the frame, callback hears onWriteSuccess, then the device's reply (if any) arrives through
     * the notify callback. Fails (false, onWriteFailed) when not connected, when the UUIDs are not
     * the device's write characteristic, or when data is longer than the MTU allows.
     */
    public boolean writeByUuid(T device, byte[] data, UUID serviceUuid, UUID characteristicUuid,
                               BleWriteCallback<T> callback) {
        Link link = link(device);
        int failure = 0;
        if (link == null) {
            failure = FAILED_NOT_CONNECTED;
        } else if (!link.service.getUuid().equals(serviceUuid)
                || !link.writeCharacteristic.getUuid().equals(characteristicUuid)) {
            failure = FAILED_NO_CHARACTERISTIC;
        } else if (data.length > link.mtu - 3) {
            failure = FAILED_TOO_LONG;
        }
        if (failure != 0) {
            int code = failure;
            BleLog.e(TAG, "write to " + device.getBleAddress() + " failed: " + code);
            post(() -> {
                if (wrapper() != null) {
                    wrapper().onWriteFailed(device, code);
                }
                callback.onWriteFailed(device, code);
            });
            return false;
        }
        byte[] frame = data.clone();
        byte[] reply = DeviceStandIn.get().handle(device.getBleAddress(), frame);
        post(() -> {
            link.writeCharacteristic.setValue(frame);
            if (wrapper() != null) {
                wrapper().onWriteSuccess(device, link.writeCharacteristic);
            }
            callback.onWriteSuccess(device, link.writeCharacteristic);
        });
        if (reply != null) {
            post(() -> {
                BleNotifyCallback<T> notifyCallback = link.notifyCallback;
                if (notifyCallback == null || !device.isConnected()) {
                    return;
                }
                link.notifyCharacteristic.setValue(reply);
                if (wrapper() != null) {
                    wrapper().onChanged(device, link.notifyCharacteristic);
                }
                notifyCallback.onChanged(device, link.notifyCharacteristic);
            });
        }
        SimulatedDevice sim = DeviceStandIn.get().getDevice(device.getBleAddress());
        if (sim != null && sim.takeRestart()) {
            // The device restarts after answering: the link drops as it would over the air.
            post(() -> disconnect(device));
        }
        return true;
    }

    // ---- adapter state: the phone's, as Android reports it ----

    /** Whether the phone has Bluetooth LE. */
    public boolean isSupportBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Whether the phone's Bluetooth is on. */
    public boolean isBleEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Hears the phone's Bluetooth being switched on or off.
     */
    public void setBleStatusCallback(BleStatusCallback callback) {
        this.statusCallback = callback;
    }

    /**
     * Settings of the library; every setter returns the options for chaining.
     */
    public static class Options {
        long connectTimeout = 10_000L;
        long scanPeriod = 10_000L;
        int maxConnectNum = 7;
        boolean throwBleException = true;
        boolean autoConnect;
        boolean ignoreRepeat;
        UUID uuidService;
        UUID uuidWriteCha;
        UUID uuidReadCha;
        UUID uuidNotifyCha;
        BleWrapperCallback<?> bleWrapperCallback;
        BleFactory<?> factory = new BleFactory<BleDevice>() {
        };

        public Options setLogBleEnable(boolean enable) {
            BleLog.enabled = enable;
            return this;
        }

        public Options setThrowBleException(boolean enable) {
            this.throwBleException = enable;
            return this;
        }

        /**
         * Reconnect by itself after an unexpected drop; the stand-in does not (its links drop only
         * when a device restarts, and the app connects again itself).
         */
        public Options setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /**
         * Report each device once per scan; the stand-in does so anyway.
         */
        public Options setIgnoreRepeat(boolean ignoreRepeat) {
            this.ignoreRepeat = ignoreRepeat;
            return this;
        }

        public Options setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Options setScanPeriod(long scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        /**
         * How many devices may be connected at once; the stand-in radio has no such limit.
         */
        public Options setMaxConnectNum(int maxConnectNum) {
            this.maxConnectNum = maxConnectNum;
            return this;
        }

        public Options setUuidService(UUID uuid) {
            this.uuidService = uuid;
            return this;
        }

        public Options setUuidWriteCha(UUID uuid) {
            this.uuidWriteCha = uuid;
            return this;
        }

        public Options setUuidReadCha(UUID uuid) {
            this.uuidReadCha = uuid;
            return this;
        }

        public Options setUuidNotifyCha(UUID uuid) {
            this.uuidNotifyCha = uuid;
            return this;
        }

        public UUID getUuidService() {
            return uuidService;
        }

        public UUID getUuidWriteCha() {
            return uuidWriteCha;
        }

        public Options setBleWrapperCallback(BleWrapperCallback<?> callback) {
            this.bleWrapperCallback = callback;
            return this;
        }

        public Options setFactory(BleFactory<?> factory) {
            this.factory = factory;
            return this;
        }

        /**
         * Sets the library up with these options and tells callback.
         */
        public <T extends BleDevice> Ble<T> create(Context context, InitCallback callback) {
            Ble<T> ble = Ble.getInstance();
            ble.init(context);
            callback.success();
            return ble;
        }
    }
}

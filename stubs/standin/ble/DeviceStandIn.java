// Stand-in for the devices at the other end of the Bluetooth link (inverters and Wi-Fi data
// loggers): the BLE library stand-in (cn.com.heaton.blelibrary.ble.Ble) lists them in scans and
// hands them every frame the app writes; each answers as a Modbus-RTU slave.
package standin.ble;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The simulated devices, loaded from a JSON data file: the file named by the system property
 * {@value #DATA_FILE_PROPERTY}, else {@value #DEFAULT_DATA_FILE} (relative to the working
 * directory). The file looks like:
 * <pre>
 * {"devices": [{"name": "DL2401000001",            advertised name = serial number
 *               "address": "C8:47:8C:00:00:01",     Bluetooth address
 *               "rssi": -58,                         signal strength reported by scans
 *               "service": "f100",                   16-bit service UUID; write = +1, notify = +2
 *               "wifi": true,                        a Wi-Fi data logger (see SimulatedDevice)
 *               "registers": {"0x0050": 0},          holding registers (hex or decimal keys)
 *               "text": {"0x0200": "HSI5500P..."},  ASCII, two characters per register
 *               "records": {"0x1000": [[...], ...]}}]}  record tables (see SimulatedDevice.putRecords)
 * </pre>
 */
public final class DeviceStandIn {
    public static final String DATA_FILE_PROPERTY = "jyenergya.devices";
    public static final String DEFAULT_DATA_FILE = "stubs/standin/ble/ble-devices.json";
    private static final String TAG = "DeviceStandIn";
    private static DeviceStandIn instance;

    private final List<SimulatedDevice> devices = new ArrayList<>();

    private DeviceStandIn() {
    }

    /**
     * The stand-in, loaded from the data file on first use.
     */
    public static synchronized DeviceStandIn get() {
        if (instance == null) {
            instance = new DeviceStandIn();
            String path = System.getProperty(DATA_FILE_PROPERTY, DEFAULT_DATA_FILE);
            instance.load(new File(path));
        }
        return instance;
    }

    /**
     * Replaces all devices (and their registers) with those of a data file.
     */
    public synchronized void load(File file) {
        List<SimulatedDevice> loaded = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("devices")) {
                loaded.add(parseDevice(element.getAsJsonObject()));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load the BLE device data file " + file.getAbsolutePath(), e);
        }
        devices.clear();
        devices.addAll(loaded);
        Log.i(TAG, "Loaded " + devices.size() + " devices from " + file.getAbsolutePath());
    }

    private static SimulatedDevice parseDevice(JsonObject o) {
        String service = o.has("service") ? o.get("service").getAsString() : "f100";
        int rssi = o.has("rssi") ? o.get("rssi").getAsInt() : -60;
        SimulatedDevice device = new SimulatedDevice(o.get("name").getAsString(),
                o.get("address").getAsString(), rssi, service);
        device.setWifiLogger(o.has("wifi") && o.get("wifi").getAsBoolean());
        if (o.has("registers")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("registers").entrySet()) {
                device.setRegister(parseNumber(e.getKey()), parseNumber(e.getValue().getAsString()));
            }
        }
        if (o.has("text")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("text").entrySet()) {
                device.putText(parseNumber(e.getKey()), e.getValue().getAsString());
            }
        }
        if (o.has("records")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("records").entrySet()) {
                List<int[]> records = new ArrayList<>();
                for (JsonElement record : e.getValue().getAsJsonArray()) {
                    int[] values = new int[record.getAsJsonArray().size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = parseNumber(record.getAsJsonArray().get(i).getAsString());
                    }
                    records.add(values);
                }
                device.putRecords(parseNumber(e.getKey()), records);
            }
        }
        return device;
    }

    private static int parseNumber(String text) {
        String t = text.trim().toLowerCase();
        return t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t);
    }

    public synchronized List<SimulatedDevice> getDevices() {
        return Collections.unmodifiableList(new ArrayList<>(devices));
    }

    /**
     * The device with this Bluetooth address, or null.
     */
    public synchronized SimulatedDevice getDevice(String address) {
        for (SimulatedDevice device : devices) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The device advertising this name (its serial number), or null.
     */
    public synchronized SimulatedDevice findByName(String name) {
        for (SimulatedDevice device : devices) {
            if (device.getName().equals(name)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Hands a frame written to the device at address to that device; returns its reply frame, or
     * null when there is none (unknown device, frame too short or with a bad CRC).
     */
    public synchronized byte[] handle(String address, byte[] frame) {
        SimulatedDevice device = getDevice(address);
        if (device == null) {
            return null;
        }
        return device.answer(frame);
    }
}

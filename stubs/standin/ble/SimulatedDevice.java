// Stand-in for one device at the other end of the Bluetooth link (see DeviceStandIn): a
// Modbus-RTU slave over a map of 16-bit holding registers.
package standin.ble;

import android.util.Log;

import com.welmenix.jyenergya.util.CRC16;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One simulated device. It answers the frames the app writes as a Modbus-RTU slave (to any slave
 * address, replying with the address it was sent):
 * <ul>
 * <li>03 read holding registers [addr 03 start(2) count(2) crc] → [addr 03 2*count data crc];
 * registers never written read as 0.</li>
 * <li>06 write single register [addr 06 reg(2) value(2) crc] → the frame echoed. A write whose
 * data is not 2 bytes long (the app writes the Wi-Fi name and password this way) stores the bytes
 * as text from that register on, two per register, ending with a 0 byte; also echoed.</li>
 * <li>Any other function → exception frame [addr func|0x80 01 crc]; a bad register range → code 02,
 * a bad count or length → code 03. Frames with a bad CRC get no answer, as on a serial line.</li>
 * </ul>
 * A Wi-Fi data logger applies its Wi-Fi settings when 0x1100 is written to register 0x0040: the
 * status register 0x0050 becomes 1 (connected) if a Wi-Fi name was written to 0x0010, else 0. It
 * then restarts: once it has answered, its Bluetooth link drops (see takeRestart) and it can be
 * found and connected again. A device without Wi-Fi never reports connected.
 * A record table (history or fault log) answers a read that starts at its start address + n with
 * record n's registers.
 * Tests read the outcome with getRegister, getText and getReceivedFrames.
 */
public final class SimulatedDevice {
    public static final int REG_WIFI_NAME = 0x0010;
    public static final int REG_WIFI_PASSWORD = 0x0020;
    public static final int REG_WIFI_APPLY = 0x0040;
    public static final int WIFI_APPLY_VALUE = 0x1100;
    public static final int REG_WIFI_STATUS = 0x0050;
    private static final String TAG = "SimulatedDevice";

    private final String name;
    private final String address;
    private final int rssi;
    private final String service;
    private final Map<Integer, Integer> registers = new TreeMap<>();
    private final List<byte[]> receivedFrames = new ArrayList<>();
    private final Map<Integer, List<int[]>> recordTables = new TreeMap<>();
    private boolean wifiLogger;
    private boolean restarting;

    public SimulatedDevice(String name, String address, int rssi, String service) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.service = service;
    }

    /** The advertised name, which is the device's serial number. */
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    /** The 16-bit UUID (hex) of the device's service; write is one more, notify two more. */
    public String getService() {
        return service;
    }

    /** Makes this device a Wi-Fi data logger (see the class comment). */
    public synchronized void setWifiLogger(boolean wifiLogger) {
        this.wifiLogger = wifiLogger;
    }

    public synchronized int getRegister(int register) {
        Integer value = registers.get(register);
        return value == null ? 0 : value;
    }

    public synchronized void setRegister(int register, int value) {
        registers.put(register & 0xFFFF, value & 0xFFFF);
    }

    /**
     * Stores ASCII text from register on, two characters per register (first one in the high
     * byte), padding the last register with a 0 byte.
     */
    public synchronized void putText(int register, String text) {
        storeBytes(register, text.getBytes(StandardCharsets.US_ASCII), false);
    }

    /**
     * The text stored from register on, up to the first 0 byte (at most 64 registers).
     */
    public synchronized String getText(int register) {
        StringBuilder sb = new StringBuilder();
        for (int r = register; r < register + 64; r++) {
            int value = getRegister(r);
            int high = value >>> 8;
            int low = value & 0xFF;
            if (high == 0) {
                break;
            }
            sb.append((char) high);
            if (low == 0) {
                break;
            }
            sb.append((char) low);
        }
        return sb.toString();
    }

    /**
     * Stores a log of records from start on: a read from start + n returns record n (its
     * registers, then 0s), as a device serves its history by record number.
     */
    public synchronized void putRecords(int start, List<int[]> records) {
        recordTables.put(start, new ArrayList<>(records));
    }

    /** The record a read from this address returns, or null when the address starts none. */
    private int[] recordAt(int address) {
        for (Map.Entry<Integer, List<int[]>> table : recordTables.entrySet()) {
            int n = address - table.getKey();
            if (n >= 0 && n < table.getValue().size()) {
                return table.getValue().get(n);
            }
        }
        return null;
    }

    /**
     * Every frame the device received, oldest first, as sent (CRC included).
     */
    public synchronized List<byte[]> getReceivedFrames() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] frame : receivedFrames) {
            copy.add(frame.clone());
        }
        return Collections.unmodifiableList(copy);
    }

    /** Whether the last frame made the device restart (dropping its link); asking clears it. */
    public synchronized boolean takeRestart() {
        boolean restart = restarting;
        restarting = false;
        return restart;
    }

    /**
     * The reply to a frame, or null when the device stays silent.
     */
    public synchronized byte[] answer(byte[] frame) {
        receivedFrames.add(frame.clone());
        int length = frame.length;
        if (length < 4) {
            Log.w(TAG, name + ": frame too short, ignored: " + hex(frame));
            return null;
        }
        if (!Arrays.equals(frame, CRC16.calculateCRC16(Arrays.copyOf(frame, length - 2)))) {
            Log.w(TAG, name + ": bad CRC, ignored: " + hex(frame));
            return null;
        }
        byte slave = frame[0];
        int function = frame[1] & 0xFF;
        byte[] reply;
        if (function == 0x03) {
            reply = readHoldingRegisters(slave, frame, length - 2);
        } else if (function == 0x06) {
            reply = writeRegister(slave, frame, length - 2);
        } else {
            reply = exception(slave, function, 0x01);
        }
        Log.i(TAG, name + ": " + hex(frame) + " -> " + hex(reply));
        return reply;
    }

    private byte[] readHoldingRegisters(byte slave, byte[] frame, int pduEnd) {
        if (pduEnd != 6) {
            return exception(slave, 0x03, 0x03);
        }
        int start = u16(frame, 2);
        int count = u16(frame, 4);
        if (count < 1 || count > 125) {
            return exception(slave, 0x03, 0x03);
        }
        if (start + count > 0x10000) {
            return exception(slave, 0x03, 0x02);
        }
        byte[] out = new byte[3 + count * 2];
        out[0] = slave;
        out[1] = 0x03;
        out[2] = (byte) (count * 2);
        int[] record = recordAt(start);
        for (int i = 0; i < count; i++) {
            int value = record == null ? getRegister(start + i) : i < record.length ? record[i] : 0;
            out[3 + i * 2] = (byte) (value >>> 8);
            out[4 + i * 2] = (byte) value;
        }
        return CRC16.calculateCRC16(out);
    }

    private byte[] writeRegister(byte slave, byte[] frame, int pduEnd) {
        if (pduEnd < 5) {
            return exception(slave, 0x06, 0x03);
        }
        int register = u16(frame, 2);
        int dataLength = pduEnd - 4;
        if (dataLength == 2) {
            int value = u16(frame, 4);
            setRegister(register, value);
            if (wifiLogger && register == REG_WIFI_APPLY && value == WIFI_APPLY_VALUE) {
                boolean hasWifi = !getText(REG_WIFI_NAME).isEmpty();
                setRegister(REG_WIFI_STATUS, hasWifi ? 1 : 0);
                restarting = true;
            }
        } else {
            byte[] data = new byte[dataLength];
            System.arraycopy(frame, 4, data, 0, dataLength);
            if (register + (dataLength + 2) / 2 > 0x10000) {
                return exception(slave, 0x06, 0x02);
            }
            storeBytes(register, data, true);
        }
        byte[] echo = new byte[pduEnd + 2];
        System.arraycopy(frame, 0, echo, 0, pduEnd + 2);
        return echo;
    }

    /**
     * Packs bytes into registers from register on (first byte high); with terminate, a 0 byte
     * follows the data (in a register of its own when the length is even).
     */
    private void storeBytes(int register, byte[] data, boolean terminate) {
        int total = terminate ? data.length + 1 : data.length;
        for (int i = 0; i < total; i += 2) {
            int high = i < data.length ? data[i] & 0xFF : 0;
            int low = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            setRegister(register + i / 2, high << 8 | low);
        }
    }

    private static byte[] exception(byte slave, int function, int code) {
        return CRC16.calculateCRC16(new byte[]{slave, (byte) (function | 0x80), (byte) code});
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    static String hex(byte[] data) {
        if (data == null) {
            return "(no reply)";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "SimulatedDevice{" + name + ", " + address + "}";
    }
}

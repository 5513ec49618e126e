// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.model;

/**
 * A device seen by a scan: its address, its advertised name and the state of its link.
 */
public class BleDevice {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String bleAddress;
    private final String bleName;
    private volatile int connectionState = DISCONNECTED;

    protected BleDevice(String address, String name) {
        this.bleAddress = address;
        this.bleName = name;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    /**
     * The advertised name, or null for a device that advertises none.
     */
    public String getBleName() {
        return bleName;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == DISCONNECTED;
    }

    /**
     * Set by Ble as the link changes.
     */
    public void setConnectionState(int state) {
        this.connectionState = state;
    }

    @Override
    public String toString() {
        return "BleDevice{" + bleName + ", " + bleAddress + ", state " + connectionState + "}";
    }
}

// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.model;

/**
 * Makes the device objects a scan hands out; an app overrides create to use its own subclass.
 */
public abstract class BleFactory<T extends BleDevice> {

    @SuppressWarnings("unchecked")
    public T create(String address, String name) {
        return (T) new BleDevice(address, name);
    }
}

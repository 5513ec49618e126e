// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this app calls.
package cn.com.heaton.blelibrary.ble.callback;

/**
 * Hears the MTU the link settled on.
 */
public abstract class BleMtuCallback<T> {

    public void onMtuChanged(T device, int mtu, int status) {
    }
}

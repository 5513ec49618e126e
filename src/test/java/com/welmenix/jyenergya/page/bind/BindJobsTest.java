/*
 * Drives the device-binding flow end to end under Robolectric. Each test logs a user in through
 * the Cloud rule and walks from a station's dashboard into the add-device scanner. From there it
 * goes on through the serial check, the Bluetooth search, the Wi-Fi set-up and the naming screens.
 * Tests assert on toasts, on the activity each screen starts next, and on static state shared
 * through BleManager and DataCenter. The helpers build on one another: scanner reaches the
 * scanner, bluetooth types a serial and reaches the search, configure goes on to the set-up
 * screen. assertListed goes back to the home screen that scanner stored in the home field.
 */
package com.welmenix.jyenergya.page.bind;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static com.welmenix.jyenergya.Cloud.PORTFOLIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.welmenix.jyenergya.BleManager;
import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.bind.bindBluetooth.BindBluetoothActivity;
import com.welmenix.jyenergya.page.bind.scan.ScanActivity;
import com.welmenix.jyenergya.page.bind.setName.SetNameActivity;
import com.welmenix.jyenergya.page.bind.wifi.WifiActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.ble.DeviceStandIn;
import standin.ble.SimulatedDevice;

/**
 * J26-J29, each run from the launcher by alice logged in through the login screen: she opens a
 * station's dashboard, taps "Add device" and scans (or types) a device's serial, against the
 * cloud stand-in (JY2301000150 known and unbound) and the BLE device stand-in (the Wi-Fi logger
 * DL2401000001, unknown to the cloud; the inverter HSI5500P2401000002, which has no Wi-Fi).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class BindJobsTest {

    /**
     * Rule-managed cloud server; scanner logs in through it with whichever data set, DEFAULT or
     * PORTFOLIO, the test names.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    /**
     * Home screen from the latest login, set by scanner and read by assertListed, so assertListed
     * only works after scanner has run in the same test.
     */
    private Activity home;

    @Before
    public void phoneWithBluetooth() {
        // Runs before each test, ahead of any screen the test launches.
        Phone.withBluetooth();
    }

    @Test
    public void j26BindsAKnownDeviceFromItsQrCode() throws Exception {
        // The decoded QR text lands in the serial field of the check screen that the scanner
        // opens.
        Activity check = scanQr(scanner(DEFAULT, "Sunny Farm"), "JY2301000150");
        assertEquals("JY2301000150", Phone.text(check, R.id.et_SN));
        Phone.tap(check, R.id.btnBind);
        // Binding goes over the network, so the test waits until the check screen has started its
        // next activity before reading the toast.
        Phone.waitUntil(() -> Phone.peek(check) != null);
        assertEquals("Bound successfully", Phone.toast());
        assertEquals(HomeActivity.class.getName(), Phone.peek(check).getClassName());
        // A successful bind leaves this static refresh flag set for the home screen to act on.
        assertTrue(DataCenter.homePageNeedRefresh);
        assertListed("Sunny Farm", "Inverter-03");
    }

    @Test
    public void j27FindsTheDeviceOverBluetooth() throws Exception {
        // The serial is typed with surrounding spaces; the search still reaches the device whose
        // BLE name has none.
        Activity bluetooth = bluetooth(" DL2401000001 ");
        // The button stays disabled until the search has found the device, so polling its enabled
        // state is the signal to go on.
        Phone.waitUntil(() -> Phone.view(bluetooth, R.id.setLogin).isEnabled());
        assertEquals("DL2401000001", BleManager.mDevice.getBleName());
        Phone.tap(bluetooth, R.id.setLogin);
        Activity wifi = Phone.follow(bluetooth);
        assertEquals(WifiActivity.class, wifi.getClass());
        // The station's id reaches the Wi-Fi screen as the powerId extra.
        assertEquals("st-1001", wifi.getIntent().getStringExtra("powerId"));
    }

    @Test
    public void j28SetsUpTheDevicesWifi() throws Exception {
        // The password contains a space, which must reach the device's register unchanged.
        Activity config = configure("DL2401000001", "HomeNet", "pass 1234");
        waitWhileTheDeviceRestarts(config);
        assertEquals(SetNameActivity.class.getName(), Phone.peek(config).getClassName());
        SimulatedDevice logger = DeviceStandIn.get().findByName("DL2401000001");
        assertEquals("HomeNet", logger.getText(SimulatedDevice.REG_WIFI_NAME));
        assertEquals("pass 1234", logger.getText(SimulatedDevice.REG_WIFI_PASSWORD));
        // After the Wi-Fi set-up the app has read the attached inverter's serial and the two type
        // codes into BleManager's static fields.
        assertEquals("HSI5500P202401000101", BleManager.iedSN);
        assertEquals("01", BleManager.iedType);
        assertEquals("02", BleManager.dtuType);
        assertEquals("Connected", Phone.text(config, R.id.tvLinkStatus));   // found again after its restart
        assertEquals("Bluetooth notifications enabled", Phone.text(config, R.id.tvShowStatus));
    }

    @Test
    public void j29NamesAndRegistersTheDevice() throws Exception {
        Activity config = configure("DL2401000001", "HomeNet", "pass1234");
        waitWhileTheDeviceRestarts(config);
        Activity name = Phone.follow(config);
        Phone.type(name, R.id.editTextText, "Roof");
        Phone.tap(name, R.id.nextBtn);
        // Naming registers the device over the network; wait for the screen change before looking
        // for the toast.
        Phone.waitUntil(() -> Phone.peek(name) != null);
        // The toast follows the home screen's start on the network thread.
        Phone.waitUntil(() -> ShadowToast.showedToast("Device added successfully"));
        assertEquals(HomeActivity.class.getName(), Phone.peek(name).getClassName());
        assertListed("Sunny Farm", "Roof");
    }

    @Test
    public void aDeviceBoundToAnotherStationIsRefused() throws Exception {
        // In the PORTFOLIO data this serial is bound to another station.
        Activity check = scanQr(scanner(PORTFOLIO, "Accra Shed"), "JY2301000201");
        Phone.tap(check, R.id.btnBind);
        Phone.waitUntil(() -> "This device is already bound to another station".equals(Phone.toast()));
        // The refusal starts no further screen, leaving the user on the check screen.
        assertNull(Phone.peek(check));
    }

    @Test
    public void aDeviceThatNeverJoinsTheNetworkTimesOut() throws Exception {
        Activity config = configure("HSI5500P2401000002", "HomeNet", "pass1234");
        // Idling the main looper 31 simulated seconds carries the set-up screen past its wait for
        // the device to join the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Network configuration failed", Phone.toast());
        // On timeout the flow returns to the scanner instead of staying on set-up.
        assertEquals(ScanActivity.class.getName(), Phone.peek(config).getClassName());
    }

    @Test
    public void aClosedSearchNoLongerHearsBluetooth() throws Exception {
        Activity bluetooth = bluetooth("DL2401000001");
        // The screen is left first, so the Bluetooth-off broadcast below arrives after the search
        // is gone.
        Phone.leave(bluetooth);
        // Both the adapter's state and the STATE_CHANGED broadcast are set, so a receiver still
        // registered would see a consistent STATE_OFF.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.idle();
        assertNull(shadowOf(bluetooth).peekNextStartedActivity());   // no request to switch it on
    }

    @Test
    public void scanningWithLocationOffAsksToTurnItOn() throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are switched off before the search screen starts.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity bluetooth = bluetooth("DL2401000001");
        // The prompt is the latest dialog the app showed; its texts are read from the dialog
        // window's decor view.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Phone.texts(dialog).contains("Please turn on location services to scan for Bluetooth devices"));
        // With location off the search finds nothing, so the next button stays disabled.
        assertFalse(Phone.view(bluetooth, R.id.setLogin).isEnabled());
    }

    /** Logs alice in, opens the station's dashboard and taps "Add device"; returns the scanner. */
    private Activity scanner(String data, String station) throws Exception {
        // The logged-in home screen is kept in the home field for assertListed.
        home = cloud.logIn(data, "alice", "Secret123");
        Activity detail = Cloud.open(home, station);
        // Add device sits in the dashboard's menu and is found by its visible text.
        Phone.tapText(Cloud.menu(detail), "Add device");
        return Phone.follow(detail);
    }

    /** The camera sees a QR code: zxing's decoder hands its text to the scanner view. */
    private static Activity scanQr(Activity scan, String text) {
        DecoratedBarcodeView view = Phone.view(scan, R.id.bv_barcode);
        // The scanner view's private resultHandler receives zxing's decode messages; posting a
        // decode-succeeded message with a built result imitates a camera read.
        Handler decoded = ReflectionHelpers.getField(view.getBarcodeView(), "resultHandler");
        // No raw bytes or result points are needed, so both are null; only the text and the
        // QR_CODE format matter.
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        decoded.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        // Idling lets the handler run and the scanner start the check screen before follow reads
        // it.
        Phone.idle();
        return Phone.follow(scan);
    }

    /** Types the serial on the scanner's manual entry, asks the cloud; returns the Bluetooth search it leads to. */
    private Activity bluetooth(String serial) throws Exception {
        Activity scan = scanner(DEFAULT, "Sunny Farm");
        // tvHand opens manual serial entry in place of the camera.
        Phone.tap(scan, R.id.tvHand);
        Activity input = Phone.follow(scan);
        Phone.type(input, R.id.etSN, serial);
        Phone.tap(input, R.id.btnOk);
        Activity check = Phone.follow(input);
        Phone.tap(check, R.id.btnBind);
        // The check asks the cloud about the serial before its next screen starts, hence the wait.
        Phone.waitUntil(() -> Phone.peek(check) != null);
        Activity bluetooth = Phone.follow(check);
        // Fails the calling test if the check led anywhere but the Bluetooth search.
        assertEquals(BindBluetoothActivity.class, bluetooth.getClass());
        return bluetooth;
    }

    /** Finds the device over Bluetooth and gives it the Wi-Fi network; returns the set-up screen. */
    private Activity configure(String serial, String ssid, String password) throws Exception {
        Activity bluetooth = bluetooth(serial);
        // As in j27, the button enables once the search has found the device.
        Phone.waitUntil(() -> Phone.view(bluetooth, R.id.setLogin).isEnabled());
        Phone.tap(bluetooth, R.id.setLogin);
        Activity wifi = Phone.follow(bluetooth);
        Phone.type(wifi, R.id.etWifi, ssid);
        Phone.type(wifi, R.id.etPassword, password);
        Phone.tap(wifi, R.id.btnNext);
        return Phone.follow(wifi);
    }

    /** The logger restarts after its reset; the set-up screen finds it again and opens the next screen. */
    private static void waitWhileTheDeviceRestarts(Activity config) {
        Phone.waitUntil(() -> {
            // Each poll advances the main looper by 100 ms of simulated time, so delayed
            // main-thread work, such as finding the device after its restart, gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Phone.peek(config) != null;
        });
    }

    /** Back on the home screen, the station's device list shows the device (waits for it). */
    private void assertListed(String station, String device) {
        // Resuming the home screen lets it reload its stations after the bind.
        Phone.resume(home);
        View stations = Phone.view(home, R.id.rvStation);
        // The station list fills from the network, so wait for the station's name to appear before
        // tapping it.
        Phone.waitUntil(() -> Phone.texts(stations).contains(station));
        Phone.tapText(stations, station);
        Activity detail = Phone.follow(home);
        // clDevice opens the station's device list.
        Phone.tap(detail, R.id.clDevice);
        Activity list = Phone.follow(detail);
        View ieds = Phone.view(list, R.id.llIed);
        Phone.waitUntil(() -> {                            // scrolled down past the collectors
            Phone.scrollTo(ieds);
            // The whole window's texts are searched, not just the inverter section.
            return Phone.texts(list.getWindow().getDecorView()).contains(device);
        });
    }
}

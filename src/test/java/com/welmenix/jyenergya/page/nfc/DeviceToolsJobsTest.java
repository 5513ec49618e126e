/*
 * Runs the device tool screens end to end. connect() logs in, picks a model, enters a serial and
 * binds over the simulated Bluetooth link to reach the tools screen, while remote() reaches tools
 * for a station's device through the server. From the tools screen, tile() opens one tool; tests
 * then read and set values and check the simulated device's registers, found by serial through
 * device(). Several tests pause and resume a screen before acting, to show the link survives, and
 * loading() checks that the progress dialog closes after a success or a refusal. Setting
 * DataCenter's static token to "expired" makes the server refuse requests.
 */
package com.welmenix.jyenergya.page.nfc;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.batterylist.BatteryListActivity;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.ble.DeviceStandIn;
import standin.ble.SimulatedDevice;

/**
 * J57-J65: the on-site device tools over Bluetooth (against the device stand-in) and remote
 * debugging through the cloud stand-in, each run from the launcher by a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class DeviceToolsJobsTest {

    /**
     * The stand-in's data plus, in Sunny Farm, the HSI5500P inverter as a device of its own and a
     * spare one that no device answers for.
     */
    private static final String SITE = "src/test/resources/site-tools.json";
    /**
     * Serial of the device used by most tests; the remote tests reach this same device, so its
     * registers show the effect of either path.
     */
    private static final String HSI = "HSI5500P2401000002";

    /**
     * Rule that serves the station data and performs logins; JUnit makes a fresh one for each
     * test.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    @Before
    public void phoneWithBluetooth() {
        // Runs before every test so the phone has Bluetooth for connect().
        Phone.withBluetooth();
    }

    @Test
    public void j57ChoosesAModelAndFindsItOverBluetooth() throws Exception {
        // Tiles are compared by exact text; the whole list is printed if the check fails.
        List<String> tiles = texts(connect("GV200-60", "GV200602401000003"));
        assertTrue(tiles.toString(), tiles.containsAll(List.of("Real-time monitor", "Control", "Basic settings",
                "Advanced settings", "Grid settings", "Other settings", "Time settings", "History records", "Error records")));
        assertFalse(tiles.contains("Battery settings")); // this model's file has no type 4 message
    }

    @Test
    public void j58ReadsTheRealTimeValues() throws Exception {
        Activity monitor = tile(connect("HSI5500P", HSI), "Real-time monitor");
        // Register 0x0000 is shown in tenths of a volt, so the first read shows 385.6V.
        Phone.waitUntil(() -> texts(monitor).contains("385.6V"));
        assertTrue(texts(monitor).containsAll(List.of("4200W", "-20", "On-grid", "V3.00", "01.02", "2026-12-17 09:30:00", "HSI5500P")));
        // Changing the register after the first read and tapping the row's refresh proves the
        // value is reread: 3900 shows as 390.0V.
        device(HSI).setRegister(0x0000, 3900);
        tapInRow(monitor, 0, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(monitor).contains("390.0V"));
    }

    @Test
    public void j58KeepsItsLinkAfterAPause() throws Exception {
        Activity monitor = tile(connect("HSI5500P", HSI), "Real-time monitor");
        Phone.waitUntil(() -> texts(monitor).contains("385.6V"));
        // The screen is paused and resumed before the reread, which must still go over the same
        // link.
        Phone.resume(monitor);
        device(HSI).setRegister(0x0000, 3900);
        tapInRow(monitor, 0, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(monitor).contains("390.0V"));
    }

    @Test
    public void j59SendsAControlCommand() throws Exception {
        Activity control = tile(connect("KE-10KLSUF", "KE10KLSUF2401000005"), "Control");
        // The command is tapped only after the connected toast, so it goes over an open link.
        Phone.waitUntil(() -> "Bluetooth connected".equals(Phone.toast()));
        Phone.tapText(control.getWindow().getDecorView(), "Power off");
        Phone.waitUntil(() -> "Operation successful".equals(Phone.toast()));
        // Power off writes 0 to register 0x0020.
        assertEquals(0, device("KE10KLSUF2401000005").getRegister(0x0020));
    }

    @Test
    public void j59KeepsItsLinkAfterAPauseAndClosesTheDialog() throws Exception {
        Activity parse = connect("KE-10KLSUF", "KE10KLSUF2401000005");
        Activity control = tile(parse, "Control");
        Phone.waitUntil(() -> "Bluetooth connected".equals(Phone.toast()));
        Phone.resume(control);
        Phone.tapText(control.getWindow().getDecorView(), "Power off");
        Phone.waitUntil(() -> "Operation successful".equals(Phone.toast()));
        // No loading dialog is left showing once the command's answer arrives.
        assertFalse(loading());
        Phone.leave(control); // back to the tools, whose next screen links anew
        Activity values = tile(parse, "Basic settings");
        Phone.waitUntil(() -> texts(values).contains("230.0V"));
    }

    @Test
    public void j60ReadsAndWritesAParameter() throws Exception {
        Activity values = tile(connect("HSI5500P", HSI), "Basic settings");
        // This parameter reads in tenths: register 0x0030 at 2300 shows as 230.0V.
        Phone.waitUntil(() -> texts(values).contains("230.0V"));
        assertTrue(texts(values).containsAll(List.of("Output voltage", "5000W", "Power factor offset", "-5")));
        assertFalse(texts(values).contains("Reserved")); // hidden
        // Setting 225.5 writes 2255, ten times the typed value; the row's read button then shows
        // it back.
        setValue(values, 0, "225.5");
        Phone.waitUntil(() -> "Set successfully".equals(Phone.toast()));
        assertEquals(2255, device(HSI).getRegister(0x0030));
        tapInRow(values, 0, R.id.btnCurrent);
        Phone.waitUntil(() -> texts(values).contains("225.5V"));
    }

    @Test
    public void j60RefusesAnEmptyOrOutOfRangeValue() throws Exception {
        Activity values = tile(connect("HSI5500P", HSI), "Basic settings");
        Phone.waitUntil(() -> texts(values).contains("230.0V"));
        // The received frame count is taken first, so the test can prove that no refused value was
        // sent.
        int frames = device(HSI).getReceivedFrames().size();
        // A blank input is refused as empty, 240.1 is above the settable range, and a lone minus
        // sign is also refused as out of range.
        setValue(values, 0, " ");
        assertEquals("Input cannot be empty", Phone.toast());
        setValue(values, 0, "240.1");
        assertEquals("Value is out of the settable range", Phone.toast());
        setValue(values, 0, "-");
        assertEquals("Value is out of the settable range", Phone.toast());
        assertEquals(frames, device(HSI).getReceivedFrames().size());
        // The register still holds its first value of 230.0V.
        assertEquals(2300, device(HSI).getRegister(0x0030));
    }

    @Test
    public void j60KeepsItsLinkAfterAPause() throws Exception {
        Activity values = tile(connect("HSI5500P", HSI), "Basic settings");
        Phone.waitUntil(() -> texts(values).contains("230.0V"));
        Phone.resume(values);
        setValue(values, 0, "225.5");
        Phone.waitUntil(() -> "Set successfully".equals(Phone.toast()));
        assertEquals(2255, device(HSI).getRegister(0x0030));
    }

    @Test
    public void j61ReadsAndSetsTimePeriods() throws Exception {
        String sn = "GV75152401000006";
        Activity times = tile(connect("GV75-15", sn), "Time settings");
        Phone.waitUntil(() -> texts(times).containsAll(List.of("01:00", "06:00", "13:00", "15:00", "18:00", "22:00")));
        RecyclerView rows = Phone.view(times, R.id.recyclerView);
        // Row 0 holds the charge periods with their switch on; clicking it turns the switch off
        // and writes 0 to register 0x0080.
        Switch charge = rows.getChildAt(0).findViewById(R.id.timeSwitch);
        assertTrue(charge.isChecked());
        charge.performClick();
        Phone.waitUntil(() -> device(sn).getRegister(0x0080) == 0 && "Set successfully".equals(Phone.toast()));

        // Discharge period 2 has no start yet: pick one (the picker opens at the current time).
        RecyclerView discharge = rows.getChildAt(1).findViewById(R.id.deviceRecyclerView);
        // Child 1 of the inner list is the second discharge period; tapping its start field opens
        // a time picker.
        discharge.getChildAt(1).findViewById(R.id.startView).performClick();
        // Idling lets the picker dialog show before its OK button is looked up by the platform's
        // own text.
        Phone.idle();
        Phone.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), times.getString(android.R.string.ok));
        String[] start = ((TextView) discharge.getChildAt(1).findViewById(R.id.etStart)).getText().toString().split(":");
        // The start is written as hour times 256 plus minute, so 13:05 becomes 3333. The expected
        // value is read back from the field because the picker starts at the current time.
        int expected = Integer.parseInt(start[0]) * 256 + Integer.parseInt(start[1]);
        Phone.waitUntil(() -> device(sn).getRegister(0x0088) == expected);
    }

    @Test
    public void j61KeepsItsLinkAfterAPauseAndClosesTheDialogOnASet() throws Exception {
        String sn = "GV75152401000006";
        Activity times = tile(connect("GV75-15", sn), "Time settings");
        Phone.waitUntil(() -> texts(times).contains("01:00"));
        Phone.resume(times);
        RecyclerView rows = Phone.view(times, R.id.recyclerView);
        rows.getChildAt(0).findViewById(R.id.timeSwitch).performClick();
        Phone.waitUntil(() -> device(sn).getRegister(0x0080) == 0 && "Set successfully".equals(Phone.toast()));
        // Idling lets the dialog dismissal run before it is checked.
        Phone.idle();
        assertFalse(loading());
    }

    @Test
    public void j62ReadsTheHistoryRecords() throws Exception {
        // The title carries the record count, 3 here.
        Activity history = tile(connect("HSI5500P", HSI), "History records ");
        Phone.waitUntil(() -> "History records 3".contentEquals(history.getTitle()));
        // Each row's refresh reads its record and each screen-level refresh tap moves on; there
        // are three screen taps for three records, and the toast is checked after the last.
        tapInRow(history, 0, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(history).containsAll(List.of("2026-12-15", "28.5kWh", "Normal")));
        Phone.tap(history, R.id.ivReFresh);
        tapInRow(history, 1, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(history).containsAll(List.of("2026-12-16", "31.2kWh", "Curtailed")));
        Phone.tap(history, R.id.ivReFresh);
        Phone.tap(history, R.id.ivReFresh);
        assertEquals("数据读取完毕", Phone.toast()); // all 3 listed
    }

    @Test
    public void j62KeepsItsLinkAfterAPause() throws Exception {
        Activity history = tile(connect("HSI5500P", HSI), "History records ");
        Phone.waitUntil(() -> "History records 3".contentEquals(history.getTitle()));
        Phone.resume(history);
        tapInRow(history, 0, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(history).contains("28.5kWh"));
    }

    @Test
    public void j63ReadsTheFaultRecords() throws Exception {
        // Two fault records here, so two screen refresh taps end with the same toast as the
        // history list.
        Activity errors = tile(connect("HSI5500P", HSI), "Error records ");
        Phone.waitUntil(() -> "Error records 2".contentEquals(errors.getTitle()));
        tapInRow(errors, 0, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(errors).containsAll(List.of("2026-12-15 08:15:32", "Grid over-voltage")));
        Phone.tap(errors, R.id.ivReFresh);
        tapInRow(errors, 1, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(errors).containsAll(List.of("2026-12-17 07:05:10", "Battery under-voltage")));
        Phone.tap(errors, R.id.ivReFresh);
        assertEquals("数据读取完毕", Phone.toast());
    }

    @Test
    public void j63KeepsItsLinkAfterAPauseAndClosesTheDialog() throws Exception {
        Activity errors = tile(connect("HSI5500P", HSI), "Error records ");
        Phone.waitUntil(() -> "Error records 2".contentEquals(errors.getTitle()));
        Phone.resume(errors);
        tapInRow(errors, 0, R.id.ivReFresh);
        Phone.waitUntil(() -> texts(errors).contains("Grid over-voltage"));
        // Idling lets the dialog dismissal run before it is checked.
        Phone.idle();
        assertFalse(loading());
    }

    @Test
    public void j64DebugsADeviceThroughTheCloud() throws Exception {
        // Through the server this model shows Control and the settings tiles but none of the
        // monitor or record tools.
        Activity parse = remote(SITE, "Hybrid inverter HSI5500P");
        List<String> tiles = texts(parse);
        assertTrue(tiles.contains("Control") && tiles.contains("Time settings"));
        assertFalse(tiles.contains("Real-time monitor") || tiles.contains("History records") || tiles.contains("Error records"));

        // The same Power off command sent through the server clears register 0x0020 on the device,
        // as it does over Bluetooth.
        Phone.tapText(tile(parse, "Control").getWindow().getDecorView(), "Power off");
        Phone.waitUntil(() -> "Operation successful".equals(Phone.toast()));
        assertEquals(0, device(HSI).getRegister(0x0020));

        Activity values = tile(parse, "Basic settings");
        Phone.waitUntil(() -> texts(values).contains("230.0V"));
        // The value 210 is written as 2100.
        setValue(values, 0, "210");
        Phone.waitUntil(() -> "Set successfully".equals(Phone.toast()));
        assertEquals(2100, device(HSI).getRegister(0x0030));

        Activity times = tile(parse, "Time settings");
        Phone.waitUntil(() -> texts(times).containsAll(List.of("01:00", "22:00")));
    }

    @Test
    public void j64ShowsNoToolsForAModelWithoutAProtocolFile() throws Exception {
        // With the DEFAULT data this device's model has no protocol file, so the tools list is
        // empty.
        Activity parse = remote(DEFAULT, "Inverter-03");
        assertEquals(0, Phone.<RecyclerView>view(parse, R.id.recyclerView).getAdapter().getItemCount());
    }

    @Test
    public void j64ClosesTheDialogWhenTheServerRefusesACommand() throws Exception {
        Activity parse = remote(SITE, "Hybrid inverter HSI5500P");
        // Each screen's first request is refused; waiting for the dialog to close proves the
        // refusal ends the wait.
        DataCenter.accessToken = "expired";
        Phone.tapText(tile(parse, "Control").getWindow().getDecorView(), "Power off");
        Phone.waitUntil(() -> !loading());
        assertEquals("Unauthorized", Phone.toast());
        tile(parse, "Basic settings");
        Phone.waitUntil(() -> !loading());
        tile(parse, "Time settings");
        Phone.waitUntil(() -> !loading());
    }

    @Test
    public void j64StopsWaitingOnAPollErrorAndWhenTheScreenCloses() throws Exception {
        Activity parse = remote(SITE, "Spare inverter HSI5500P"); // no reply ever comes
        // The valid token is kept so it can be restored before each screen opens; only the later
        // poll is then refused.
        String token = DataCenter.accessToken;
        Phone.tapText(tile(parse, "Control").getWindow().getDecorView(), "Power off");
        // The empty name stands for the Control screen already opened above; the other names open
        // their tile first.
        for (String name : List.of("", "Basic settings", "Time settings")) {
            if (!name.isEmpty()) {
                DataCenter.accessToken = token;
                tile(parse, name);
            }
            DataCenter.accessToken = "expired"; // the next poll is refused
            // later() always returns true and advances three seconds on each check, so every pass
            // of the condition lets one more poll happen until the dialog closes.
            Phone.waitUntil(() -> later() && !loading());
            assertEquals("Unauthorized", Phone.toast());
        }
        DataCenter.accessToken = token;
        // The screen is left with a valid token, then the token is expired and the toasts cleared,
        // so any further poll would show up as an Unauthorized toast.
        Phone.leave(tile(parse, "Basic settings"));
        DataCenter.accessToken = "expired";
        org.robolectric.shadows.ShadowToast.reset();
        // Ten poll intervals pass with no such toast, so polling stopped when the screen closed.
        for (int i = 0; i < 10; i++) {
            later();
        }
        Phone.idle();
        assertFalse("Unauthorized".equals(Phone.toast()));
    }

    @Test
    public void j65ListsTheBatteryPacks() {
        // The battery list is started directly by intent, without a login.
        Activity list = Phone.start(new Intent(RuntimeEnvironment.getApplication(), BatteryListActivity.class));
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("设备:[BP00]:{-81db}", "设备:[BP07]:{-81db}")));
        // Tapping a pack shows its label as a toast and opens the web page screen with a local
        // asset URL.
        Phone.tapText(list.getWindow().getDecorView(), "设备:[BP03]:{-81db}");
        assertEquals("设备:[BP03]:{-81db}", Phone.toast());
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(SBTitleActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/web/index.html#/pages/battery/battery", page.getStringExtra("url"));
    }

    /** Logs in, taps the Bluetooth tool, picks the model, types the serial, finds the device. */
    private Activity connect(String model, String sn) throws Exception {
        // The serial is typed by hand instead of scanned; the bind button is tapped only once it
        // is enabled.
        Activity home = cloud.logIn(DEFAULT, "alice", "Secret123");
        Phone.tap(home, R.id.ivBle);
        Activity choose = Phone.follow(home);
        Phone.tapText(choose.getWindow().getDecorView(), model);
        Activity scan = Phone.follow(choose);
        Phone.tap(scan, R.id.tvHand);
        Activity input = Phone.follow(scan);
        Phone.type(input, R.id.etSN, sn);
        Phone.tap(input, R.id.btnOk);
        Activity bind = Phone.follow(input);
        Phone.waitUntil(() -> Phone.view(bind, R.id.setLogin).isEnabled());
        Phone.tap(bind, R.id.setLogin);
        return Phone.follow(bind);
    }

    /** Logs in and opens the remote tools of a station's device from the service's device list. */
    private Activity remote(String data, String device) throws Exception {
        Activity home = cloud.logIn(data, "alice", "Secret123");
        // This entry lists stations, and a device appears only after its station is tapped, so
        // both are waited for.
        Phone.tap(home, R.id.ivOta);
        Activity choose = Phone.follow(home);
        View list = choose.getWindow().getDecorView();
        Phone.waitUntil(() -> texts(choose).contains("Sunny Farm"));
        Phone.tapText(list, "Sunny Farm");
        Phone.waitUntil(() -> texts(choose).contains(device));
        Phone.tapText(list, device);
        return Phone.follow(choose);
    }

    /** Whether a loading dialog shows. */
    private static boolean loading() {
        // Only the latest dialog is checked; when no dialog has been shown, the result is not
        // loading.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Three seconds pass (a poll's delay) and a moment for the server's answer; always true. */
    private static boolean later() {
        // Advancing the main looper's clock fires the next poll, and the short real sleep gives
        // answers arriving on other threads time to come in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        return true;
    }

    private static Activity tile(Activity parse, String name) {
        // Taps the tile by its text and returns the screen it started.
        Phone.tapText(parse.getWindow().getDecorView(), name);
        return Phone.follow(parse);
    }

    private static List<String> texts(Activity activity) {
        return Phone.texts(activity.getWindow().getDecorView());
    }

    private static SimulatedDevice device(String sn) {
        // Looks the simulated device up with its serial as the name.
        return DeviceStandIn.get().findByName(sn);
    }

    private static void tapInRow(Activity activity, int row, int id) {
        RecyclerView list = Phone.view(activity, R.id.recyclerView);
        // Idling after the click runs whatever the click posted to the main looper.
        list.getChildAt(row).findViewById(id).performClick();
        Phone.idle();
    }

    /** Types a new value into a parameter row and taps its set button. */
    private static void setValue(Activity values, int row, String value) {
        // The text is set directly rather than typed, then the row's set button is tapped.
        RecyclerView list = Phone.view(values, R.id.recyclerView);
        ((TextView) list.getChildAt(row).findViewById(R.id.editTextText)).setText(value);
        tapInRow(values, row, R.id.btnNew);
    }
}

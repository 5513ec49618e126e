/*
 * Drives the alerts tab of the home screen, and an inverter's alarms tab, end to end under
 * Robolectric. Each test first gets the server running through the Cloud rule, usually logged in
 * as alice, and then acts through Phone. Rows are read by their index in the RecyclerView.
 * texts(tab, i) gives row i's visible strings in screen order, and waitForRows polls until the
 * first texts of all rows equal the expected events. A picker is worked by clicking its button,
 * turning the options1 wheel and pressing tv_finish. The confirmation warning is recognised as the
 * latest showing dialog that contains the prompt text. Setting DataCenter.accessToken to "expired"
 * makes the server refuse the next request.
 */
package com.welmenix.jyenergya.page.alert;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.hjq.widget.layout.SettingBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.model.bean.AlertBean;
import com.welmenix.jyenergya.page.alert.root.AlertAdapter;
import com.welmenix.jyenergya.page.alert.root.AlertFragment;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.powerstation.device.ied.IedAlertFragment;
import com.welmenix.jyenergya.page.login.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J33 and J35-J38: the alerts tab and a device's alerts, run from the launcher by alice logged in
 * through the login screen, against the cloud stand-in (its events are dated back from today).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class AlertJobsTest {

    /**
     * Every test starts this rule's server, through start or logIn, before any screen opens.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    @Test
    public void j35BrowsesAndFiltersHerAlerts() throws Exception {
        View tab = alertsTab();
        // subList(0, 4) keeps the event, status, device and station, and drops the date and zone
        // that move with today's date.
        assertEquals(Arrays.asList("Battery temperature high", "Unsolved", "Inverter-01", "Sunny Farm"), texts(tab, 0).subList(0, 4));
        assertEquals(Arrays.asList("Inverter-02 offline", "Unsolved", "Inverter-02", "Sunny Farm"), texts(tab, 1).subList(0, 4));

        // Row 1 of the time wheel is "Last month", and that wider range holds four events.
        pick(tab, R.id.tvTime, 1);
        assertEquals("Last month", text(tab, R.id.tvTime));
        waitForRows(tab, "Battery temperature high", "Inverter-02 offline", "Battery fully charged", "PV input voltage low");

        pick(tab, R.id.tvFilter, 1);
        assertEquals("Communication events", text(tab, R.id.tvFilter));
        waitForRows(tab, "Collector-01 reconnected", "Collector-01 lost connection");
        // The third text is the device column, which shows a placeholder for this communication
        // event.
        assertEquals("Inverter name not set", texts(tab, 0).get(2));
    }

    @Test
    public void j36ConfirmsAnAlertAfterTheWarning() throws Exception {
        View tab = alertsTab();
        RecyclerView list = tab.findViewById(R.id.alertView);
        // Kept so that the refresh can be detected later by object identity.
        AlertBean shown = item(list, 0);
        Phone.tapText(row(tab, 0), "Unsolved");
        Phone.tapText(warning(), "Confirm");
        Phone.waitUntil(() -> texts(tab, 0).get(1).equals("Solved"));
        // Tapping a Solved badge must open no warning.
        Phone.tapText(row(tab, 0), "Solved");             // a solved row's badge confirms nothing
        assertNull(warning());

        // Pulled down, the list comes again from the stand-in, which keeps the alert confirmed.
        pullToRefresh(tab);
        // A different bean object shows that the list was reloaded. Two children are expected
        // because the default range holds two events.
        Phone.waitUntil(() -> item(list, 0) != shown && list.getChildCount() == 2);
        assertEquals("Solved", texts(tab, 0).get(1));
        assertEquals("alice", item(list, 0).ConfirmUser);
        assertEquals("Unsolved", texts(tab, 1).get(1));
    }

    @Test
    public void j37ShowsAnAlertsDetails() throws Exception {
        View tab = alertsTab();
        // The fragment's view was inflated with the home activity as its context.
        Activity home = (Activity) tab.getContext();
        Phone.tapText(tab.findViewById(R.id.alertView), "Battery temperature high");
        Activity detail = Phone.follow(home);
        assertEquals("Battery temperature high", right(detail, R.id.contentBar));
        // Only the time and offset are fixed; the date part follows today.
        assertTrue(right(detail, R.id.beginBar).endsWith("T14:02:31+01:00"));
        assertEquals("0001-01-01T00:00:00Z", right(detail, R.id.confirmBar));
        assertEquals("Alert", right(detail, R.id.levelBar));
        assertEquals("Sunny Farm", right(detail, R.id.stationBar));
        assertEquals("INV-10K", right(detail, R.id.typeBar));
        assertEquals("float", right(detail, R.id.chargeBar));
        assertEquals("380.0", right(detail, R.id.vBar));
        assertEquals("96", right(detail, R.id.socBar));
        assertEquals("47", right(detail, R.id.btBar));

        // The chart: the inverter's PV power today, once the variable is picked.
        LineChart chart = Phone.view(detail, R.id.lineChart);
        // Row 0 of this screen's filter wheel picks the PV Power variable.
        pick(detail.getWindow().getDecorView(), R.id.tvFilter, 0);
        Phone.waitUntil(() -> chart.getData() != null);
        // Data set 0 holds three points, with labels 09:00, 11:00 and 13:00 on the x axis.
        ILineDataSet power = chart.getData().getDataSetByIndex(0);
        assertEquals("PV Power", power.getLabel());
        assertEquals(Arrays.asList(6.0f, 11.2f, 12.4f), Arrays.asList(power.getEntryForIndex(0).getY(),
                power.getEntryForIndex(1).getY(), power.getEntryForIndex(2).getY()));
        assertArrayEquals(new String[] {"09:00", "11:00", "13:00"},
                ((IndexAxisValueFormatter) chart.getXAxis().getValueFormatter()).getValues());

        DataCenter.accessToken = "expired";                // the server refuses the next curve
        pick(detail.getWindow().getDecorView(), R.id.tvFilter, 1);
        // The refusal shows only as a toast, so the wait polls the text of the latest toast.
        Phone.waitUntil(() -> "Unauthorized".equals(Phone.toast()));
    }

    @Test
    public void j38OpensTheAlarmSettingsPageWithHerToken() throws Exception {
        View tab = alertsTab();
        Activity home = (Activity) tab.getContext();
        Phone.tapText(tab, "Settings");
        // getNextStartedActivity consumes the intent, which is why this same intent is handed to
        // Phone.start below.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SBTitleActivity.class.getName(), intent.getComponent().getClassName());
        // The page's hash route carries the current access token as its token parameter.
        assertEquals("file:///android_asset/web/index.html#/pages/alert/alertSet/alertSet?token=" + DataCenter.accessToken,
                intent.getStringExtra("url"));
        Activity page = Phone.start(intent);
        assertTrue(Phone.texts(page.getWindow().getDecorView()).contains("Alarm Settings"));
    }

    @Test
    public void levelZeroIsConfirmedAtOnceAndCancelLeavesAnAlertUnsolved() throws Exception {
        View tab = alertsTab();
        // The "Last month" list puts a level-0 event in row 2.
        pick(tab, R.id.tvTime, 1);
        waitForRows(tab, "Battery temperature high", "Inverter-02 offline", "Battery fully charged", "PV input voltage low");
        Phone.tapText(row(tab, 2), "Unsolved"); // level 0
        // A level-0 alert is confirmed without any warning.
        assertNull(warning());
        Phone.waitUntil(() -> texts(tab, 2).get(1).equals("Solved"));

        Phone.tapText(row(tab, 0), "Unsolved"); // level 2
        Phone.tapText(warning(), "Cancel");
        // Cancel sends nothing, so the status is checked at once with no wait.
        assertEquals("Unsolved", texts(tab, 0).get(1));
    }

    @Test
    public void aConfirmationTheServerRefusesLeavesTheAlertUnsolved() throws Exception {
        View tab = alertsTab();
        DataCenter.accessToken = "expired";
        Phone.tapText(row(tab, 0), "Unsolved");
        Phone.tapText(warning(), "Confirm");
        Phone.waitUntil(() -> "Unauthorized".equals(Phone.toast()));
        // The badge stays Unsolved when the server refuses the confirmation.
        assertEquals("Unsolved", texts(tab, 0).get(1));
    }

    @Test
    public void leavingBeforeTheConfirmationArrivesIsSafe() throws Exception {
        View tab = alertsTab();
        // There is no assertion. The test fails only if something throws, for example Phone.idle
        // inside leave reporting a crash on another thread.
        cloud.slowly(() -> {
            Phone.tapText(row(tab, 0), "Unsolved");
            Phone.tapText(warning(), "Confirm");
            Phone.leave((Activity) tab.getContext());
        });
    }

    @Test
    public void aGuestIsSentToLogIn() throws Exception {
        // Started without logIn, so the app runs as a guest.
        cloud.start(DEFAULT);
        Activity home = Phone.launch();
        Phone.tap(home, R.id.ll_alert);
        View tab = fragment(home, AlertFragment.class).getView();
        assertTrue(tab.findViewById(R.id.emptyView).isShown());
        for (int button : new int[] {R.id.tvTime, R.id.tvFilter}) {
            // The app locks a tapped button for up to 1 s, so the clock is advanced before each
            // click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tab.findViewById(button).performClick();
            // Each check consumes its intent, so each button is shown to open the login screen on
            // its own.
            assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        Phone.tapText(tab, "Settings");
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** From the station's dashboard: its devices, an inverter, its alarms tab. */
    @Test
    public void j33ShowsAnInvertersAlerts() throws Exception {
        // Cloud.open opens the named station from the logged-in home screen.
        Activity detail = Cloud.open(cloud.logIn(DEFAULT, "alice", "Secret123"), "Sunny Farm");
        Phone.tap(detail, R.id.clDevice);
        Activity devices = Phone.follow(detail);
        View ieds = Phone.view(devices, R.id.rvIed);
        // The device list loads from the server, so the test waits for the inverter's row before
        // tapping it.
        Phone.waitUntil(() -> Phone.texts(ieds).contains("Inverter-01"));
        Phone.tapText(ieds, "Inverter-01");
        Activity inverter = Phone.follow(devices);
        // The tab labels sit in tl_1, and tapText climbs from the "Alarms" text to its clickable
        // parent.
        Phone.tapText(Phone.view(inverter, R.id.tl_1), "Alarms");
        View tab = fragment(inverter, IedAlertFragment.class).getView();
        // In the default range, Inverter-01 has this one event.
        waitForRows(tab, "Battery temperature high");
        pick(tab, R.id.tvTime, 1);
        waitForRows(tab, "Battery temperature high", "PV input voltage low");
        Phone.tapText(row(tab, 0), "Unsolved");
        Phone.tapText(warning(), "Confirm");
        Phone.waitUntil(() -> texts(tab, 0).get(1).equals("Solved"));
    }

    private static AlertBean item(RecyclerView list, int position) {
        return ((AlertAdapter) list.getAdapter()).getItem(position);
    }

    /** The warning shown before an alert above level 0 is confirmed, or null. */
    private static View warning() {
        // The latest dialog may be one that was already dismissed, so it must also be showing. It
        // must also contain the prompt, so that other dialogs don't count.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
        return view != null && Phone.texts(view).contains("Please confirm this warning message carefully") ? view : null;
    }

    /** The user pulls the list down and lets go. */
    private static void pullToRefresh(View screen) {
        ((SmartRefreshLayout) screen.findViewById(R.id.rl_status_refresh)).autoRefresh();
        // autoRefresh is animated, so two seconds of main-looper time let it reach the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The right-hand text of a detail row (rows further down show when scrolled to). */
    private static String right(Activity activity, int id) {
        SettingBar bar = Phone.view(activity, id);
        // Child 1 of the SettingBar is read as its right-hand TextView.
        return ((TextView) bar.getChildAt(1)).getText().toString();
    }

    private View alertsTab() throws Exception {
        // logIn returns the home screen after signing in through the login screen.
        Activity home = cloud.logIn(DEFAULT, "alice", "Secret123");
        // Tapping ll_alert switches the home screen to its alerts tab.
        Phone.tap(home, R.id.ll_alert);
        View tab = fragment(home, AlertFragment.class).getView();
        waitForRows(tab, "Battery temperature high", "Inverter-02 offline");
        return tab;
    }

    private static Fragment fragment(Activity activity, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type that the support fragment manager holds.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the list shows these events, in this order. */
    private static void waitForRows(View screen, String... events) {
        RecyclerView list = screen.findViewById(R.id.alertView);
        Phone.waitUntil(() -> {
            List<String> shown = new ArrayList<>();
            // Only the first text of each row, the event name, is compared.
            for (int i = 0; i < list.getChildCount(); i++) shown.add(Phone.texts(list.getChildAt(i)).get(0));
            // The lists must be equal in length and order, so four rows on screen never match a
            // wait for two.
            return shown.equals(Arrays.asList(events));
        });
    }

    private static View row(View screen, int position) {
        // The index counts laid-out rows, which matches the list position while the list is
        // scrolled to its top.
        return ((RecyclerView) screen.findViewById(R.id.alertView)).getChildAt(position);
    }

    /** A row's texts: event, status, device, station, date and zone. */
    private static List<String> texts(View screen, int position) {
        return Phone.texts(row(screen, position));
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens a picker with the button, turns its wheel to the row and confirms. */
    private static void pick(View screen, int button, int row) {
        // Advanced by one second for the same 1 s tap lock as in Phone.tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(button).performClick();
        Phone.idle();
        // The picker's views are searched from the window's root view rather than from the tab, so
        // they are found wherever the picker is attached.
        View root = screen.getRootView();
        WheelView wheel = root.findViewById(R.id.options1);
        wheel.setCurrentItem(row);
        // tv_finish confirms the wheel's row and closes the picker.
        root.findViewById(R.id.tv_finish).performClick();
        Phone.idle();
    }
}

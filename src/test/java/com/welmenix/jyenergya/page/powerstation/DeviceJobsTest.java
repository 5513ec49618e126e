/*
 * Robolectric tests that drive the power-station screens on a 411 by 1000 dp screen, from a
 * logged-in dashboard to the device list, the alert list and the charger, inverter and collector
 * screens. Each test checks rendered texts, chart entries, dialogs and toasts. openDevice builds
 * on openDevices, which builds on openSunnyFarm, and each waits for its screen's content before
 * returning. The tests share the static fields DataCenter.accessToken and
 * DataCenter.homePageNeedRefresh: setting the token to "expired" makes the next requests answer
 * "Unauthorized", so a test that goes on afterwards puts the saved token back first.
 */
package com.welmenix.jyenergya.page.powerstation;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static com.welmenix.jyenergya.Cloud.PORTFOLIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.contrarywind.view.WheelView;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.powerstation.device.dtu.DtuActivity;
import com.welmenix.jyenergya.page.powerstation.device.ied.IedActivity;
import com.welmenix.jyenergya.page.powerstation.device.mppt.MpptActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J20-J22 and J30-J32, J34, each run from Sunny Farm's dashboard, reached from the launcher by
 * alice logged in, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class DeviceJobsTest {

    /**
     * Shared by every test; logIn and slowly are instance methods of this rule, which is why the
     * helpers that call them are not static.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    /**
     * Checks the charger and inverter lists, then that a tap on a row opens that device's own
     * screen, titled with the device name.
     */
    @Test
    public void j21ListsChargeControllersAndInvertersAndOpensThem() throws Exception {
        Activity devices = openDevices();
        RecyclerView mppt = Phone.view(devices, R.id.rvMppt);
        RecyclerView ieds = Phone.view(devices, R.id.rvIed);
        // The expected string must match exactly, including the full-width colon after SN and CG
        // and the double space before TG.
        assertEquals("[Charger-01, gv4860, SN：JYMP2302000456, CG：3120.5(kWh)  TG：6.4(kWh)]", Phone.texts(mppt).toString());
        // The inverter DTU lists with the IEDs of the collector, below the collectors.
        View last = ieds.getChildAt(2);
        // Brings the third inverter row into view before its texts are read.
        Phone.scrollTo(last);
        assertEquals("[Inverter-03, INV-5K, SN：JYINV2303000789, CG：1830.2(kWh)    TG：9.3(kWh)]",
                Phone.texts(last).toString());

        mppt.getChildAt(0).performClick();
        // follow is called on the device list both times, and each call returns the screen that
        // the click just before it opened.
        Activity charger = Phone.follow(devices);
        assertEquals(MpptActivity.class, charger.getClass());
        assertEquals("Charger-01", charger.getTitle());
        ieds.getChildAt(0).performClick();
        Activity inverter = Phone.follow(devices);
        assertEquals(IedActivity.class, inverter.getClass());
        assertEquals("Inverter-01", inverter.getTitle());
    }

    /**
     * Changes the time range and then the filter of the dashboard's alert list and checks which
     * alerts remain after each change.
     */
    @Test
    public void j20FiltersTheStationsAlerts() throws Exception {
        Activity detail = openSunnyFarm();
        Phone.tap(detail, R.id.unread_messages);
        Activity alerts = Phone.follow(detail);
        RecyclerView list = Phone.view(alerts, R.id.alertView);
        // Last week's device events: the newest first, unsolved.
        Phone.waitUntil(() -> list.getChildCount() > 0);
        // Only the first four texts of the newest row are compared: title, state, device and
        // collector.
        assertEquals(Arrays.asList("Battery temperature high", "Unsolved", "Inverter-01", "wifi-stick"),
                Phone.texts(list.getChildAt(0)).subList(0, 4));
        assertFalse(Phone.texts(list).contains("PV input voltage low"));

        // Option 1 of the time picker widens the range to last month, which brings in the older
        // voltage alert.
        Phone.pick(alerts, R.id.tvTime, 1);
        Phone.waitUntil(() -> Phone.texts(list).contains("PV input voltage low"));
        assertEquals("Last month", Phone.text(alerts, R.id.tvTime));
        // The last row holds the oldest alert, which is already solved.
        assertTrue(Phone.texts(list.getChildAt(list.getChildCount() - 1)).contains("Solved"));

        // Option 1 of the type filter narrows the list again, so the voltage alert drops out and a
        // collector event comes first.
        Phone.pick(alerts, R.id.tvFilter, 1);
        Phone.waitUntil(() -> !Phone.texts(list).contains("PV input voltage low"));
        assertEquals(Arrays.asList("Collector-01 reconnected", "Unsolved", "Inverter name not set", "wifi-stick"),
                Phone.texts(list.getChildAt(0)).subList(0, 4));
    }

    /**
     * Long-pressing a row asks for confirmation. Confirming removes the row, shows a toast and
     * sets the flag that tells the home page to reload.
     */
    @Test
    public void j22DeletesADevice() throws Exception {
        Activity devices = openDevices();
        RecyclerView ieds = Phone.view(devices, R.id.rvIed);
        ieds.getChildAt(2).performLongClick();
        Phone.idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Phone.texts(dialog).contains("Deleting this device will also delete the associated data. Do you want to continue?"));
        Phone.tapText(dialog, "Confirm");
        // Three inverter rows drop to two once the server has accepted the delete.
        Phone.waitUntil(() -> ieds.getChildCount() == 2);
        assertEquals("Delete success", Phone.toast());
        assertFalse(Phone.texts(ieds).contains("Inverter-03"));
        // The member test further down checks that this flag stays false when the delete is
        // refused.
        assertTrue(DataCenter.homePageNeedRefresh);
    }

    @Test
    public void j30ShowsADevicesLatestParameters() throws Exception {
        Activity charger = openDevice(R.id.rvMppt, 0);
        RecyclerView params = Phone.view(charger, R.id.paramView);
        // Ten parameter rows for this charger; the wait returns only after all of them are bound.
        Phone.waitUntil(() -> params.getChildCount() == 10);
        // The date part follows the day the test runs, and the time part is fixed, so the check
        // holds on any run day.
        assertEquals("[Last update: " + LocalDate.now() + "T13:05:00]", Phone.texts(Phone.view(charger, R.id.timeBar)).toString());
        // Types 5 and 6 with one decimal, others as sent; each with its unit.
        assertEquals("[PV Voltage, 78.4 V, PV Current, 15.3 A, PV Power, 1.2 kW, Battery Voltage, 53.8 V, "
                + "Battery Current, 18.2 A, Battery SOC, 96 %, Load Power, 0.2 kW, Battery Temp, 31 °C, Charge Mode, "
                + "float, Today's Generation, 6.4 kWh]", Phone.texts(params).toString());
    }

    @Test
    public void j31ShowsTodaysFiguresAndAVariablesCurve() throws Exception {
        Activity charger = openDevice(R.id.rvMppt, 0);
        Phone.tapText(Phone.view(charger, R.id.tl_1), "Statistics");
        LineChart chart = Phone.view(charger, R.id.lineChart);
        // The chart data and the day's figures arrive separately, so the wait covers both before
        // either is read.
        Phone.waitUntil(() -> chart.getData() != null && Phone.text(charger, R.id.tvTodayGen).equals("6.4"));
        assertEquals("1.2", Phone.text(charger, R.id.tvPower));
        assertEquals("4.8", Phone.text(charger, R.id.tvTodayCons));
        assertEquals("110.0", Phone.text(charger, R.id.tvTodayCharge));
        assertEquals("86.0", Phone.text(charger, R.id.tvTodayDisch));
        // Today's PV power readings, yesterday's left out.
        assertEquals("[0.4, 1.0, 1.5, 1.2]", Arrays.toString(values(chart)));
        // The x-axis labels are the reading times, one for each value in the assertion above.
        assertEquals("[08:00, 10:00, 12:00, 13:00]", Arrays.toString(labels(chart)));

        // The reference is kept so that the wait below notices when the chart's data object is
        // replaced, not merely that data exists.
        LineData today = chart.getData();
        // Option 3 of the variable filter switches the curve to battery voltage, shown as "bV".
        Phone.pick(charger, R.id.tvFilter, 3);
        Phone.waitUntil(() -> chart.getData() != today);
        assertEquals("bV", Phone.text(charger, R.id.tvFilter));
        assertEquals("[52.4, 53.0, 53.7, 53.8]", Arrays.toString(values(chart)));
        // A finger on the third reading: the marker shows its value.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // Touches the point of the third reading, at x index 2 and value 53.7.
        touch(chart, chart.xToPixel(2), chart.yToPixel(53.7f));
        // The marker is cast to View to find its text field.
        TextView marker = ((View) chart.getMarker()).findViewById(R.id.tvContent);
        assertEquals("53.7", marker.getText().toString());

        // The same day last year has no readings.
        LineData battery = chart.getData();
        Phone.tap(charger, R.id.tvTime);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        WheelView year = Phone.find(picker, WheelView.class);
        // Touches the year wheel one seventh of its height above its centre; the date check that
        // follows expects this to move the year back by one.
        touch(year, year.getWidth() / 2f, year.getHeight() / 2f - year.getHeight() / 7f);
        Phone.tapText(picker, charger.getString(android.R.string.ok));
        assertEquals(LocalDate.now().minusYears(1).toString(), Phone.text(charger, R.id.tvTime));
        Phone.waitUntil(() -> chart.getData() != battery);
        // A day with no readings gives an empty data set, so values returns a zero-length array.
        assertEquals(0, values(chart).length);
    }

    /**
     * Opens the energy page from the charger's statistics tab and checks the totals, today's bars
     * and their positions, and the outcome of queries that overlap.
     */
    @Test
    public void j32ShowsADevicesEnergyBars() throws Exception {
        Activity charger = openDevice(R.id.rvMppt, 0);
        Phone.tapText(Phone.view(charger, R.id.tl_1), "Statistics");
        Phone.waitUntil(() -> Phone.text(charger, R.id.tvTodayGen).equals("6.4"));
        Phone.tap(charger, R.id.power_info);
        Activity info = Phone.follow(charger);
        BarChart chart = Phone.view(info, R.id.chart);
        Phone.waitUntil(() -> chart.getData() != null);
        // The generation total matches the CG figure in the device list row.
        assertEquals("3120.5", Phone.text(info, R.id.tv5));
        assertEquals("2204.7", Phone.text(info, R.id.tv6));
        // This month's bars: today's generation and consumption are the charger's.
        BarData month = chart.getData();
        // Entries start at index 0 for the first day, so on the 15th today's bars are entry 14.
        int today = LocalDate.now().getDayOfMonth() - 1;
        // Data set 0 holds generation and data set 1 holds consumption, matching the statistics
        // tab's 6.4 and 4.8.
        assertEquals(6.4f, month.getDataSetByIndex(0).getEntryForIndex(today).getY(), 0.001f);
        assertEquals(4.8f, month.getDataSetByIndex(1).getEntryForIndex(today).getY(), 0.001f);
        assertUnderItsLabel(month, today);
        assertOnlyTheLastQueryShows(info, chart);
    }

    /**
     * Opens the first collector and checks the web page loaded on its info tab, its alarm list,
     * and the link page on the third tab.
     */
    @Test
    public void j34ShowsACollectorsInfoAlarmsAndLinkPages() throws Exception {
        Activity devices = openDevices();
        View collector = ((RecyclerView) Phone.view(devices, R.id.rvDtu)).getChildAt(0);
        // The collector list is checked for visibility before its row is clicked.
        assertTrue(collector.isShown());
        collector.performClick();
        Activity dtu = Phone.follow(devices);
        assertEquals(DtuActivity.class, dtu.getClass());
        assertEquals("wifi-stick", dtu.getTitle());

        // The %s is filled with each page's name below; the token is the one held when the string
        // is built, so the token must not change before the URL checks.
        String page = "file:///android_asset/web/index.html#/pages/dtu/%s?stationId=st-1001&token="
                + DataCenter.accessToken + "&dtu=JY2301000123";
        List<BridgeWebView> pages = new ArrayList<>();
        // collect walks the tree parent first, so the info page's web view comes before the link
        // page's.
        collect(dtu.getWindow().getDecorView(), BridgeWebView.class, pages);
        assertEquals(String.format(page, "dtu_info"), shadowOf(pages.get(0)).getLastLoadedUrl());
        ViewPager2 tabs = Phone.view(dtu, R.id.viewPager);
        assertEquals(0, tabs.getCurrentItem());
        Phone.tapText(Phone.view(dtu, R.id.tl_1), "Alarms");
        View alerts = Phone.view(dtu, R.id.alertView);
        Phone.waitUntil(() -> Phone.texts(alerts).containsAll(Arrays.asList("Battery temperature high", "Inverter-02 offline")));
        Phone.tapText(Phone.view(dtu, R.id.tl_1), "Connection");
        assertEquals(String.format(page, "dtu_link"), shadowOf(pages.get(1)).getLastLoadedUrl());
        // Connection is the third tab, index 2.
        assertEquals(2, tabs.getCurrentItem());
    }

    /**
     * Runs the parameter, statistics and energy checks on the first inverter, whose figures and
     * row count differ from the charger's.
     */
    @Test
    public void j30ToJ32AnInvertersOwnScreens() throws Exception {
        Activity inverter = openDevice(R.id.rvIed, 0);
        RecyclerView params = Phone.view(inverter, R.id.paramView);
        Phone.waitUntil(() -> params.getChildCount() == 7);
        // The third of the seven rows holds PV1 power.
        assertEquals(Arrays.asList("PV1 Power", "6.2 kW"), Phone.texts(params.getChildAt(2)));

        Phone.tapText(Phone.view(inverter, R.id.tl_1), "Statistics");
        LineChart chart = Phone.view(inverter, R.id.lineChart);
        Phone.waitUntil(() -> chart.getData() != null);
        assertEquals("12.4", Phone.text(inverter, R.id.tvPower));
        assertEquals("[3.1, 5.9, 6.2]", Arrays.toString(values(chart)));

        Phone.tap(inverter, R.id.power_info);
        Activity info = Phone.follow(inverter);
        BarChart bars = Phone.view(info, R.id.chart);
        Phone.waitUntil(() -> bars.getData() != null);
        assertEquals("49538.5", Phone.text(info, R.id.tv5));
        int today = LocalDate.now().getDayOfMonth() - 1;
        // Today's inverter generation, 41.6, is the same figure that openSunnyFarm waits for on
        // the dashboard.
        assertEquals(41.6f, bars.getData().getDataSetByIndex(0).getEntryForIndex(today).getY(), 0.001f);
        assertUnderItsLabel(bars.getData(), today);
        assertOnlyTheLastQueryShows(info, bars);
    }

    /**
     * A member account on the portfolio cloud sees a charger without readings and is refused when
     * it deletes it.
     */
    @Test
    public void aMemberCannotDeleteADeviceAndOneWithoutReadingsShowsDashes() throws Exception {
        Activity home = cloud.logIn(PORTFOLIO, "bob", "Secret123");
        Activity detail = Cloud.open(home, "Kano Farm");
        Phone.tap(detail, R.id.clDevice);
        Activity devices = Phone.follow(detail);
        RecyclerView mppt = Phone.view(devices, R.id.rvMppt);
        Phone.waitUntil(() -> mppt.getChildCount() == 1);
        // Missing totals are shown as "--" rather than as zero.
        assertEquals("[Charger-K, gv4860, SN：JYMP2302000999, CG：--  TG：--]", Phone.texts(mppt).toString());

        mppt.getChildAt(0).performLongClick();
        Phone.idle();
        Phone.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        Phone.waitUntil(() -> "No right to delete this device".equals(Phone.toast()));
        assertEquals(1, mppt.getChildCount());
        // The refused delete leaves the home page flag unset, unlike the successful delete in j22.
        assertFalse(DataCenter.homePageNeedRefresh);
    }

    @Test
    public void anAlertTheServerDoesNotConfirmStaysUnsolved() throws Exception {
        Activity detail = openSunnyFarm();
        Phone.tap(detail, R.id.unread_messages);
        confirmWithAnExpiredLogin(Phone.view(Phone.follow(detail), R.id.alertView));
    }

    @Test
    public void aDeviceListTheServerRefusesShowsItsText() throws Exception {
        Activity detail = openSunnyFarm();
        // The token expires before the device list opens, so its first load is refused.
        DataCenter.accessToken = "expired";
        Phone.tap(detail, R.id.clDevice);
        Activity devices = Phone.follow(detail);
        Phone.waitUntil(() -> "Unauthorized".equals(Phone.toast()));
        // No rows are bound when the list request fails.
        assertEquals(0, ((RecyclerView) Phone.view(devices, R.id.rvIed)).getChildCount());
    }

    // A device screen after an expired login, and made anew by the system (a rotation).

    @Test
    public void aChargersScreenComesBackWhenMadeAnewAndShowsAnExpiredLoginsAnswer() throws Exception {
        // The charger screen is recreated before any check, so every step below runs on the new
        // instance.
        Activity charger = Phone.recreate(openDevice(R.id.rvMppt, 0));
        RecyclerView params = Phone.view(charger, R.id.paramView);
        Phone.waitUntil(() -> params.getChildCount() == 10);
        // Pulled up, the list has no more to load and the footer closes.
        SmartRefreshLayout layout = Phone.view(charger, R.id.rl_status_refresh);
        // autoLoadMore starts a load from the footer; advancing the main looper by two seconds
        // lets its delayed steps run.
        layout.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // State None means the footer closed and no load is pending.
        assertEquals(RefreshState.None, layout.getState());

        Phone.tapText(Phone.view(charger, R.id.tl_1), "Statistics");
        Phone.waitUntil(() -> Phone.text(charger, R.id.tvTodayGen).equals("6.4"));
        // Only requests made after this point fail, so the figures already shown must stay.
        DataCenter.accessToken = "expired";
        Phone.pick(charger, R.id.tvFilter, 3);
        Phone.waitUntil(() -> "Unauthorized".equals(Phone.toast()));
        // A refused variable query leaves the earlier figures in place instead of clearing them.
        assertEquals("6.4", Phone.text(charger, R.id.tvTodayGen));
    }

    /**
     * Recreates the collector screen before its alarm tab is used, then runs the expired-login
     * confirmation there.
     */
    @Test
    public void aCollectorsAlarmStaysUnsolvedWhenTheServerRefusesItsConfirmation() throws Exception {
        Activity devices = openDevices();
        ((RecyclerView) Phone.view(devices, R.id.rvDtu)).getChildAt(0).performClick();
        Activity dtu = Phone.recreate(Phone.follow(devices));
        Phone.tapText(Phone.view(dtu, R.id.tl_1), "Alarms");
        confirmWithAnExpiredLogin(Phone.view(dtu, R.id.alertView));
    }

    @Test
    public void anInvertersScreenAfterAnExpiredLoginAndMadeAnew() throws Exception {
        Activity devices = openDevices();
        // The working token is saved so it can be put back after the expired-login steps.
        String token = DataCenter.accessToken;
        DataCenter.accessToken = "expired";
        ((RecyclerView) Phone.view(devices, R.id.rvIed)).getChildAt(0).performClick();
        Activity inverter = Phone.follow(devices);
        Phone.waitUntil(() -> "Unauthorized".equals(Phone.toast()));
        // Toasts are counted from here, so the wait below counts the statistics tab's own two
        // refusals.
        int shown = ShadowToast.shownToastCount();
        Phone.tapText(Phone.view(inverter, R.id.tl_1), "Statistics");
        // The figures' and the curve's answers.
        Phone.waitUntil(() -> ShadowToast.shownToastCount() == shown + 2);

        // Logged in again, a pull on the parameters loads them.
        DataCenter.accessToken = token;
        Phone.tapText(Phone.view(inverter, R.id.tl_1), "Parameters");
        ((SmartRefreshLayout) Phone.view(inverter, R.id.rl_status_refresh)).autoRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView params = Phone.view(inverter, R.id.paramView);
        Phone.waitUntil(() -> params.getChildCount() == 7);

        Phone.tapText(Phone.view(inverter, R.id.tl_1), "Alarms");
        confirmWithAnExpiredLogin(Phone.view(inverter, R.id.alertView));
        // confirmWithAnExpiredLogin leaves the token expired, so it is restored before the screen
        // is recreated.
        DataCenter.accessToken = token;
        Phone.tapText(Phone.view(inverter, R.id.tl_1), "Parameters");
        Activity again = Phone.recreate(inverter);
        // The recreated screen loads its parameters again, and the alarm check after it uses the
        // same working token.
        Phone.waitUntil(() -> ((RecyclerView) Phone.view(again, R.id.paramView)).getChildCount() == 7);
        Phone.tapText(Phone.view(again, R.id.tl_1), "Alarms");
        Phone.waitUntil(() -> Phone.texts(Phone.view(again, R.id.alertView)).contains("Battery temperature high"));
    }

    @Test
    public void anInverterWithoutSomeReadingsShowsZeroAndDashes() throws Exception {
        // The second inverter sends only some of its readings.
        Activity inverter = openDevice(R.id.rvIed, 1);
        RecyclerView params = Phone.view(inverter, R.id.paramView);
        Phone.waitUntil(() -> params.getChildCount() == 3);
        // Battery voltage came as null.
        assertEquals("[Today's Generation, 0.0 kWh, Total Generation, 0.0 kWh, Battery Voltage, 0 V]", Phone.texts(params).toString());
        Phone.tapText(Phone.view(inverter, R.id.tl_1), "Statistics");
        // The statistics tab shows power as 0.0 while an absent grid figure shows as "--".
        Phone.waitUntil(() -> Phone.text(inverter, R.id.tvPower).equals("0.0"));
        assertEquals("--", Phone.text(inverter, R.id.tvTodayGrid));
    }

    /** Taps an alarm's "Unsolved" and confirms, the login expired: the server's answer shows and the alarm stays unsolved. */
    private static void confirmWithAnExpiredLogin(View alerts) {
        // Waits for the list's content first so that the first row exists before the token
        // expires.
        Phone.waitUntil(() -> Phone.texts(alerts).contains("Battery temperature high"));
        // The token stays expired when this helper returns; callers that go on must restore it.
        DataCenter.accessToken = "expired";
        Phone.tapText(((RecyclerView) alerts).getChildAt(0), "Unsolved");
        Phone.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        Phone.waitUntil(() -> "Unauthorized".equals(Phone.toast()));
        // Text 1 of a row is its state, so the row still reads "Unsolved" after the refusal.
        assertEquals("Unsolved", Phone.texts(((RecyclerView) alerts).getChildAt(0)).get(1));
    }

    /** The year asked for and the month again before either answers: the chart shows this month's days alone. */
    private void assertOnlyTheLastQueryShows(Activity info, BarChart chart) throws InterruptedException {
        // Holds the month data already shown so the wait can tell when new data replaces it.
        BarData shown = chart.getData();
        cloud.slowly(() -> {
            Phone.tapText(Phone.view(info, R.id.tl_1), "Year");
            Phone.tapText(Phone.view(info, R.id.tl_1), "Month");
        });
        // Waits until the data is new and the second set has entries, so an empty intermediate
        // chart does not end the wait early.
        Phone.waitUntil(() -> chart.getData() != shown && chart.getData().getDataSetByIndex(1).getEntryCount() > 0);
        int days = LocalDate.now().lengthOfMonth();
        // Both sets have one entry per day of the current month, for example 31 in a 31-day month.
        assertEquals(days, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(days, chart.getData().getDataSetByIndex(1).getEntryCount());
    }

    /** A group of bars is 1 wide: the bars of entry i stand around i + 0.5, where label i is drawn. */
    private static void assertUnderItsLabel(BarData bars, int i) {
        // Adds the x of both bars of entry i; for i = 14, bars at 14.25 and 14.75 sum to 29.0,
        // whose half, 14.5, passes.
        float middle = bars.getDataSetByIndex(0).getEntryForIndex(i).getX() + bars.getDataSetByIndex(1).getEntryForIndex(i).getX();
        assertEquals(i + 0.5f, middle / 2, 0.001f);
    }

    /** Opens the device list, then the device of a row; waits for its tabs. */
    private Activity openDevice(int list, int row) throws Exception {
        // row is a child index of the laid-out list, so the row must be on screen.
        Activity devices = openDevices();
        ((RecyclerView) Phone.view(devices, list)).getChildAt(row).performClick();
        return Phone.follow(devices);
    }

    /** Logs alice in and opens Sunny Farm's dashboard from the banner; waits for its figures. */
    private Activity openSunnyFarm() throws Exception {
        // Logs the default user in and opens the station by its name shown in the banner.
        Activity detail = Cloud.open(cloud.logIn(DEFAULT, "alice", "Secret123"), "Sunny Farm");
        // 41.6 is the station's generation today; the wait keeps callers from reading the
        // dashboard before its figures load.
        Phone.waitUntil(() -> Phone.text(detail, R.id.tvTodayGen).equals("41.6"));
        return detail;
    }


    private static float[] values(LineChart chart) {
        // Only the first data set is read, so the curve must hold a single variable.
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        float[] values = new float[set.getEntryCount()];
        for (int i = 0; i < values.length; i++) values[i] = set.getEntryForIndex(i).getY();
        return values;
    }

    private static String[] labels(LineChart chart) {
        // The cast requires the x-axis to use an index formatter; another formatter type would
        // throw a ClassCastException.
        return ((IndexAxisValueFormatter) chart.getXAxis().getValueFormatter()).getValues();
    }

    /** Logs alice in, opens Sunny Farm's dashboard and its device list; waits for the rows. */
    private Activity openDevices() throws Exception {
        Activity detail = openSunnyFarm();
        Phone.tap(detail, R.id.clDevice);
        Activity devices = Phone.follow(detail);
        RecyclerView ieds = Phone.view(devices, R.id.rvIed);
        // Three inverter rows mark the list as loaded; the charger and collector lists are read
        // only after this.
        Phone.waitUntil(() -> ieds.getChildCount() == 3);
        return devices;
    }

    /** A finger taps a view at (x, y). */
    private static void touch(View view, float x, float y) {
        // Both events share one down time, and the up event comes 50 ms later, so the pair reads
        // as a tap, not a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the main thread handle whatever the tap posted before the caller checks the result.
        Phone.idle();
    }

    /**
     * Depth-first: a view is added before any of its children, and views that are not ViewGroups
     * end the recursion.
     */
    private static <V extends View> void collect(View view, Class<V> type, List<V> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}

/*
 * End-to-end Robolectric tests of a user's stations: the home tabs, creating, dashboard, energy
 * chart, monthly bill, editing and deleting. Each test logs in through the Cloud rule, moves
 * between screens by taps, and follows every started activity. The home field keeps the launcher
 * screen so a test can resume it after a change and check that it reloaded. Answers from pickers,
 * permission dialogs and the location provider are injected through Robolectric shadows. Private
 * helpers fill in the new station form, make a test JPEG, and read labels and bar values out of
 * MPAndroidChart objects.
 */
package com.welmenix.jyenergya.page.powerstation;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static com.welmenix.jyenergya.Cloud.PORTFOLIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.model.bean.PowerStationBean;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.powerstation.root.PowerStationAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * J11-J19, each run from the launcher by a user logged in through the login screen, against the
 * cloud stand-in. The stand-in moves its data's dates so that the newest day is today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class StationJobsTest {

    /**
     * A new Cloud rule per test, so each test logs in from scratch against a fresh copy of the
     * data set.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    /**
     * Set by each test, or by the helper that logs in, so later steps can resume the home screen.
     */
    private Activity home;

    @Test
    public void j11SeesHerStationsAndTheirTotals() throws Exception {
        home = cloud.logIn(DEFAULT, "alice", "Secret123");
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm"));
        // tvRongliang is the station's capacity in kWp.
        assertEquals("20.0", Phone.text(home, R.id.tvRongliang));
        assertEquals("Online", Phone.text(home, R.id.tvStatus));
        assertEquals("41.6", Phone.text(home, R.id.tvTodayFadian));
        assertEquals("30.2", Phone.text(home, R.id.tvTodayYongdian));
        assertEquals("5.0", Phone.text(home, R.id.tvTodayMoney)); // 41.6 kWh x 0.12

        // The "mine" tab sums the user's stations: revenue, station count (diamond), total
        // capacity (coupon) and total generation (bank card).
        Phone.tap(home, R.id.ll_mine);
        assertEquals("Total revenue (NGN)", Phone.text(home, R.id.total_assets_label));
        assertEquals("5944.62", Phone.text(home, R.id.asset_value)); // 49538.5 kWh x 0.12
        // One station, with 20.0 kWp and 49538.5 kWh generated in all, so count, capacity and
        // generation match the single row.
        assertEquals("1", Phone.text(home, R.id.diamond_value));
        assertEquals("20.0", Phone.text(home, R.id.coupon_value));
        assertEquals("49538.5", Phone.text(home, R.id.bank_card_value));
    }

    @Test
    public void j12SwitchesBetweenBannerAndList() throws Exception {
        home = cloud.logIn(DEFAULT, "alice", "Secret123");
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm"));

        // ivChange toggles between the banner and the list, so a second tap switches back.
        Phone.tap(home, R.id.ivChange);
        View list = Phone.view(home, R.id.rvStation);
        assertTrue(list.isShown());
        // texts flattens the row's text views in order: name, type, address, then each figure
        // followed by its label.
        assertEquals("[Sunny Farm, Commercial, 12 Solar Road, Ikeja, Lagos, 20.0, Capacity (kWp), 12.4, Power (kW), "
                + "41.6, Today's generation (kWh)]", Phone.texts(list).toString());

        Phone.tap(home, R.id.ivChange);
        assertFalse(list.isShown());
        assertTrue(Phone.view(home, R.id.tvStationName).isShown());
    }

    @Test
    public void j13MapButtonAsksAUserWithoutStationsToCreateOne() throws Exception {
        // carol owns no stations in PORTFOLIO, so the blank view with its create button is shown.
        home = cloud.logIn(PORTFOLIO, "carol", "Secret123");
        Phone.waitUntil(() -> Phone.view(home, R.id.clBlank).isShown());
        assertTrue(Phone.view(home, R.id.btnAdd).isShown());

        Phone.tap(home, R.id.ivMap);
        assertEquals("Please create a power station first", Phone.toast());
    }

    @Test
    public void j14CreatesAStationWithACoverPhoto() throws Exception {
        Activity create = createScreen();
        fillIn(create);
        File photo = pickPhoto(create);

        Phone.tap(create, R.id.uploadButton);
        // A non-null peek means the upload finished and the screen started the next activity.
        Phone.waitUntil(() -> Phone.peek(create) != null);
        assertEquals("Power station created", Phone.toast());
        Activity finish = Phone.follow(create);
        // The finish screen receives the server's id for the new station.
        assertEquals("st-1002", finish.getIntent().getStringExtra("powerId"));
        Phone.tap(finish, R.id.backBtn);
        // Resuming home makes it load the station list again.
        Phone.resume(home);

        Phone.tap(home, R.id.ivChange);
        RecyclerView list = Phone.view(home, R.id.rvStation);
        // Alice now has two stations; the new one is the second row.
        Phone.waitUntil(() -> list.getChildCount() == 2);
        // The new station has no readings yet, so power and today's generation show "--".
        assertEquals("[Harbour Roof, Industrial, 3 Dock Lane, Tema, 8.5, Capacity (kWp), --, Power (kW), --, "
                + "Today's generation (kWh)]", Phone.texts(list.getChildAt(1)).toString());
        PowerStationBean created = ((PowerStationAdapter) list.getAdapter()).getItem(1);
        assertEquals(1, created.Type);
        // Currency and zone are the values the two web pickers returned in fillIn.
        assertEquals("GHS", created.Currency);
        assertEquals("+233", created.Zone);
        // Downloading the saved photo URL must give back exactly the compressed file that
        // pickPhoto returned.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), new URL(created.Photo).openStream().readAllBytes());
    }

    @Test
    public void j14TakesTheLocationOnceTheUserAllowsIt() throws Exception {
        Activity create = createScreen();
        // The form asks for location permission as soon as it opens; the test grants whatever it
        // asked for.
        String[] asked = shadowOf(create).getLastRequestedPermission().requestedPermissions;
        shadowOf(create.getApplication()).grantPermissions(asked);
        // Request code 1 is passed as the code of the form's own request; calling the callback
        // directly stands in for the user tapping allow.
        create.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLocationManager gps = shadowOf(create.getSystemService(LocationManager.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-0.0166);
        fix.setLatitude(5.6698);
        // The fix reaches every listener the form registered after permission was granted.
        gps.simulateLocation(fix);
        fillIn(create);
        Phone.tap(create, R.id.uploadButton);
        Phone.waitUntil(() -> Phone.peek(create) != null);
        // The location is sent as longitude then latitude with six decimals: -0.0166 becomes
        // "-0.016600".
        assertEquals("-0.016600,5.669800", shadowOf(create).peekNextStartedActivity().getStringExtra("location"));
        // The screen made anew (a rotation) listens in place of the old one, not beside it.
        Phone.recreate(create);
        assertEquals(1, gps.getLocationUpdateListeners().size());
    }

    @Test
    public void j15OpensTheDashboard() throws Exception {
        Activity detail = openSunnyFarm();
        // Sunny Farm has one member, alice herself.
        assertEquals("1 member", Phone.text(detail, R.id.tvMember));
        assertEquals("Device online", Phone.text(detail, R.id.tvDeviceStatus));
        assertEquals("3 device(s)", Phone.text(detail, R.id.tvDeviceStatusInfo));
        assertEquals("12.4", Phone.text(detail, R.id.tvPower));
        assertEquals("30.2", Phone.text(detail, R.id.tvTodayCons));
        assertEquals("5.0", Phone.text(detail, R.id.tvTodayMoney));
        // The dashboard rounds total revenue to one decimal, where home shows two: 5944.62 becomes
        // 5944.6.
        assertEquals("5944.6", Phone.text(detail, R.id.tvTotalMoney));
        assertEquals("10.5", Phone.text(detail, R.id.tvTodayGrid));

        // As owner, alice gets all three menu entries; a managed station offers only editing.
        assertEquals("[Add device, Edit station, Delete station]", Phone.texts(Cloud.menu(detail)).toString());
    }

    @Test
    public void j15ADashboardWhoseRequestsAreRefusedStaysOpen() throws Exception {
        home = cloud.logIn(DEFAULT, "alice", "Secret123");
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm"));
        DataCenter.accessToken = "expired";
        int toasts = ShadowToast.shownToastCount();
        // The token is broken after the home list has loaded, so only the dashboard's requests are
        // refused.
        Phone.tapText(Phone.view(home, R.id.banner), "Sunny Farm");
        Activity detail = Phone.follow(home);
        // Members, alerts and figures are each refused with the server's text.
        Phone.waitUntil(() -> ShadowToast.shownToastCount() == toasts + 3);
        assertEquals("Unauthorized", Phone.toast());
        // Tapping More after the refusals checks that the dashboard still responds and has not
        // closed.
        Phone.tapText(detail.getWindow().getDecorView(), "More");
        assertFalse(detail.isFinishing());
    }

    @Test
    public void j16ShowsTheEnergyChart() throws Exception {
        Activity detail = openSunnyFarm();
        Phone.tap(detail, R.id.power_info);
        Activity info = Phone.follow(detail);
        BarChart chart = Phone.view(info, R.id.chart);
        // The chart has no data until the month's figures arrive.
        Phone.waitUntil(() -> chart.getData() != null);
        // tv5 shows the lifetime generation, the same 49538.5 kWh as the home totals.
        assertEquals("49538.5", Phone.text(info, R.id.tv5));
        // Month tab: a pair of bars (generation, consumption) for each day; today's are the last with data.
        YearMonth month = YearMonth.parse(Phone.text(info, R.id.tvTime));
        String[] days = labels(chart);
        // One label per day: a 30-day month gives 30 labels.
        assertEquals(month.lengthOfMonth(), days.length);
        float[] generation = values(chart.getData(), 0);
        int today = 0;
        for (int i = 0; i < generation.length; i++) {
            // Days after today have no generation, so the last index with a positive value is
            // today.
            if (generation[i] > 0) today = i;
        }
        assertEquals(41.6f, generation[today], 0.001f);
        // Data set 1 holds consumption, at the same index as generation.
        assertEquals(30.2f, values(chart.getData(), 1)[today], 0.001f);
        // Each pair takes one unit of the axis, so the last day's ends inside it.
        float last = chart.getData().getDataSetByIndex(1).getEntryForIndex(days.length - 1).getX();
        assertTrue(last + chart.getData().getBarWidth() / 2 <= chart.getXAxis().getAxisMaximum());

        // Year tab: a pair for each month of the year so far; this month's is the sum of its days.
        BarData monthTab = chart.getData();
        Phone.tapText(Phone.view(info, R.id.tl_1), "Year");
        Phone.waitUntil(() -> chart.getData() != monthTab);
        assertEquals(String.valueOf(month.getYear()), Phone.text(info, R.id.tvTime));
        // One pair per month so far: in March there are 3 labels.
        assertEquals(month.getMonthValue(), labels(chart).length);
        float sum = 0;
        for (float day : generation) sum += day;
        // This month's bar sits at index month-1 and must equal the sum of the month tab's daily
        // generation.
        assertEquals(sum, values(chart.getData(), 0)[month.getMonthValue() - 1], 0.01f);

        // The date picker: last year, whose months run to December.
        BarData yearTab = chart.getData();
        // Tapping the time opens the year picker dialog.
        Phone.tap(info, R.id.tvTime);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        turnBackOneRow(Phone.find(picker, WheelView.class));
        Phone.tapText(picker, info.getString(android.R.string.ok));
        assertEquals(String.valueOf(month.getYear() - 1), Phone.text(info, R.id.tvTime));
        Phone.waitUntil(() -> chart.getData() != yearTab);
        // A past year is shown in full, so its last label is month 12.
        assertEquals("12", labels(chart)[labels(chart).length - 1]);
    }

    @Test
    public void j17ShowsTheMonthlyBill() throws Exception {
        Activity detail = openSunnyFarm();
        Phone.tap(detail, R.id.clBill);
        Activity bill = Phone.follow(detail);
        int year = LocalDate.now().getYear();
        // The three tabs show this year and the two before it, whatever their ids' names say.
        assertEquals(String.valueOf(year), Phone.text(bill, R.id.year_2024));
        assertEquals(String.valueOf(year - 1), Phone.text(bill, R.id.year_2023));
        assertEquals(String.valueOf(year - 2), Phone.text(bill, R.id.year_2022));

        // Last month (the data file's November): 2167.5 kWh at 0.12. Months come newest first, so
        // it is the second row of this year's tab, or the first of last year's in January.
        YearMonth last = YearMonth.now().minusMonths(1);
        String name = last.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        Phone.tapText(bill.getWindow().getDecorView(), String.valueOf(last.getYear()));
        RecyclerView rows = Phone.view(bill, R.id.recycler_view);
        Phone.waitUntil(() -> Phone.texts(rows).contains(name));
        // The row holds the month name, its first and last days joined by " ~ ", the energy
        // (2167.50 kWh) and the revenue 2167.5 x 0.12 = 260.10.
        assertEquals(Arrays.asList(name, last.atDay(1) + " ~ " + last.atEndOfMonth(), "2167.50", "260.10"),
                Phone.texts(rows.getChildAt(last.getYear() == year ? 1 : 0)));
    }

    @Test
    public void j18EditsAStation() throws Exception {
        Activity detail = openSunnyFarm();
        Phone.tapText(Cloud.menu(detail), "Edit station");
        Activity edit = Phone.follow(detail);
        // The edit form opens filled with the station's saved address and capacity.
        assertEquals("12 Solar Road, Ikeja, Lagos", Phone.text(edit, R.id.addressET));
        assertEquals("20.0", Phone.text(edit, R.id.capacityET));
        Phone.type(edit, R.id.nameET, "Sunny Farm East");
        Phone.type(edit, R.id.capacityET, "24.5");
        Phone.tap(edit, R.id.uploadButton);
        // Saving ends with another activity started, which peek sees.
        Phone.waitUntil(() -> Phone.peek(edit) != null);

        Phone.resume(home);
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm East"));
        assertEquals("24.5", Phone.text(home, R.id.tvRongliang));
        // The photo and the zone, not picked again, are kept.
        Phone.tap(home, R.id.ivChange);
        // Sunny Farm is alice's only DEFAULT station, so it is item 0.
        PowerStationBean saved = ((PowerStationAdapter) ((RecyclerView) Phone.view(home, R.id.rvStation)).getAdapter()).getItem(0);
        assertTrue(saved.Photo.endsWith("/StaticFiles/images/sunny-farm.png"));
        assertEquals("+01:00", saved.Zone);
    }

    @Test
    public void j19DeletesAStationWithoutDevices() throws Exception {
        home = cloud.logIn(PORTFOLIO, "alice", "Secret123");
        // Accra Shed shows "No device", the condition for deleting it.
        Activity detail = Cloud.open(home, "Accra Shed");
        assertEquals("No device", Phone.text(detail, R.id.tvDeviceStatus));

        Phone.tapText(Cloud.menu(detail), "Delete station");
        // Delete first asks for confirmation in a dialog.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Phone.texts(dialog).contains("Delete this power station? This cannot be undone."));
        Phone.tapText(dialog, "Confirm");
        // On success the dashboard closes itself.
        Phone.waitUntil(detail::isFinishing);

        Phone.resume(home);
        RecyclerView list = Phone.view(home, R.id.rvStation);
        // Four rows before (three of hers plus Bob's Barn), three after.
        Phone.waitUntil(() -> list.getChildCount() == 3);
        assertFalse(Phone.texts(list).contains("Accra Shed"));
        // The totals follow: 1500 - 300 kWh generated, the revenue (NGN stations only) unchanged.
        Phone.tap(home, R.id.ll_mine);
        // Revenue is still Lagos Roof's 1000 kWh x 0.50, since Accra Shed's GHS never counted.
        assertEquals("500.00", Phone.text(home, R.id.asset_value));
        // Owned stations fall from 3 to 2, and capacity from 23.0 to 18.0, so Accra Shed held 5.0
        // kWp.
        assertEquals("2", Phone.text(home, R.id.diamond_value));
        assertEquals("18.0", Phone.text(home, R.id.coupon_value));
        assertEquals("1200.0", Phone.text(home, R.id.bank_card_value));
    }

    /** Logs alice in and taps the add button on her stations: the new station form. */
    private Activity createScreen() throws Exception {
        home = cloud.logIn(DEFAULT, "alice", "Secret123");
        // Waiting for the banner means home has loaded before add is tapped.
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm"));
        Phone.tap(home, R.id.ivAdd);
        return Phone.follow(home);
    }

    /** Logs alice in and opens Sunny Farm's dashboard from the banner; waits for its figures and menu. */
    private Activity openSunnyFarm() throws Exception {
        home = cloud.logIn(DEFAULT, "alice", "Secret123");
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm"));
        Phone.tapText(Phone.view(home, R.id.banner), "Sunny Farm");
        Activity detail = Phone.follow(home);
        // The dashboard's figures, unread alerts and member count arrive separately; all three are
        // awaited so callers see a full screen.
        Phone.waitUntil(() -> Phone.text(detail, R.id.tvTodayGen).equals("41.6")
                && Phone.text(detail, R.id.tvUnRead).equals("2 unread") && Phone.text(detail, R.id.tvMember).contains("member"));
        return detail;
    }


    /** A finger taps the row just above the middle of a wheel (it shows seven rows). */
    private static void turnBackOneRow(WheelView wheel) {
        float x = wheel.getWidth() / 2f;
        // Half the height less one seventh lands one row above the centre: for a 700 px wheel, y =
        // 350 - 100 = 250.
        float y = wheel.getHeight() / 2f - wheel.getHeight() / 7f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the main looper lets the wheel settle on the tapped row.
        Phone.idle();
    }

    /** Fills in the new station's form: Harbour Roof, an industrial station in Ghana. */
    private static void fillIn(Activity create) {
        Phone.type(create, R.id.nameET, "Harbour Roof");
        Phone.type(create, R.id.addressET, "3 Dock Lane, Tema");
        Phone.type(create, R.id.capacityET, "8.5");
        // Options are chosen by position in each picker, not by text.
        Phone.pick(create, R.id.systemView, 1);
        Phone.pick(create, R.id.stationTypeView, 2);
        Phone.tap(create, R.id.areaView);
        // The area tap opens a web picker that returns the country and dial code as JSON.
        webPickerReturns(create, "zone", "{\"country\":\"Ghana\",\"code\":\"+233\"}");
        Phone.tap(create, R.id.moneyView);
        webPickerReturns(create, "money", "GHS");
        Phone.type(create, R.id.priceET, "1.5");
        Phone.type(create, R.id.orgNameET, "Kofi Mensah");
        Phone.type(create, R.id.phoneET, "233201234567");
        Phone.type(create, R.id.campanyET, "Tema Solar");
    }

    /** The web picker page the screen opened hands back its choice, as SBTitleActivity does. */
    private static void webPickerReturns(Activity activity, String type, String data) {
        // This takes the picker's intent off the queue, so each call answers the most recent page
        // the screen opened.
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SBTitleActivity.class.getName(), page.getComponent().getClassName());
        // The choice is returned as RESULT_OK with an extra named by type, "zone" or "money".
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra(type, data));
        Phone.idle();
    }

    /**
     * The user allows the camera and the pictures, taps the cover and picks a 1600 x 1200 photo
     * (over 500 KB, so it is compressed) in the system picker; returns the compressed file.
     */
    private static File pickPhoto(Activity create) throws Exception {
        // The permissions are granted up front so the cover tap goes straight to the selector.
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        Phone.tap(create, R.id.coverImageView);
        Intent selector = shadowOf(create).getNextStartedActivityForResult().intent;
        // The selector started for a result is launched by hand, and it starts the system picker
        // in turn.
        Activity picker = Phone.start(selector);
        File photo = new File(create.getFilesDir(), "harbour.jpg");
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // Random pixels keep the JPEG large after encoding, above the compression threshold; the
        // fixed seed makes every run write the same file.
        Random random = new Random(1);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1600; x++) image.setRGB(x, y, random.nextInt());
        }
        ImageIO.write(image, "jpg", photo);
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The system picker answers with a file URI for the written photo.
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Phone.waitUntil(picker::isFinishing);
        // The selector's own result is passed on to the form, as Android would deliver it.
        shadowOf(create).receiveResult(selector, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Once the zhezhaoView overlay hides, the photo has been handled and the compressed file
        // written.
        Phone.waitUntil(() -> !Phone.view(create, R.id.zhezhaoView).isShown());
        // The photo is taken to be the only file in the luban_disk_cache directory under the cache
        // dir.
        return new File(create.getCacheDir(), "luban_disk_cache").listFiles()[0];
    }

    private static String[] labels(BarChart chart) {
        // The x axis uses an index formatter whose array holds one label per bar group.
        return ((IndexAxisValueFormatter) chart.getXAxis().getValueFormatter()).getValues();
    }

    private static float[] values(BarData data, int set) {
        // Each entry's y value is copied in order; set 0 is generation and set 1 consumption.
        float[] values = new float[data.getDataSetByIndex(set).getEntryCount()];
        for (int i = 0; i < values.length; i++) values[i] = data.getDataSetByIndex(set).getEntryForIndex(i).getY();
        return values;
    }
}

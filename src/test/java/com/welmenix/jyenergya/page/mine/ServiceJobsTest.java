/*
 * Drives the after-sales order screens end to end on a Robolectric phone: listing the logged-in
 * user's orders, filing a repair order with a photo and a video link, showing an order's details,
 * and closing and reopening an order. It also checks three refusals: an expired token, a missing
 * problem type and a tenth photo. Each test starts from orders(), which logs in through the Cloud
 * rule and waits for the two rows; detail() and repairScreen() build on it. Phone's helpers tap,
 * type, follow the next started screen and poll until a condition holds. Order states are asserted
 * through the step view's texts, so a state change shows as a tick moving along the steps.
 */
package com.welmenix.jyenergya.page.mine;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.mine.service.list.ServiceAdapter;
import com.welmenix.jyenergya.page.mine.service.list.ServiceBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * J53-J56: alice's after-sales service orders, from the "me" tab, against the cloud stand-in. Its
 * data file holds two orders: AS100002 (the collector, resolved, newest) and AS100001
 * (Inverter-01, processing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class ServiceJobsTest {

    /**
     * Rule that serves the order data and performs the login used by orders(); JUnit builds a
     * fresh test object, and so a fresh rule, for each test.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    @Test
    public void j53ListsHerOrders() throws Exception {
        // Rows come newest first, so child 0 is the resolved order and child 1 the processing one.
        // The first order has no order number, so its label stands alone. The times are built from
        // today's date minus 5 and 12 days, so the check holds on whatever day it runs.
        RecyclerView rows = Phone.view(orders(), R.id.alertView);
        assertEquals(Arrays.asList("wifi-stick", "Resolved", "Order No.:", "SN: AS100002",
                LocalDate.now().minusDays(5) + " 17:45:00"), Phone.texts(rows.getChildAt(0)));
        assertEquals(Arrays.asList("INV-10K", "Processing", "Order No.: PO-2026-0412", "SN: AS100001",
                LocalDate.now().minusDays(12) + " 09:30:00"), Phone.texts(rows.getChildAt(1)));
    }

    @Test
    public void j54FilesARepairOrderWithAPhoto() throws Exception {
        Activity repair = repairScreen();
        // The repair form arrives prefilled from the device chosen in repairScreen and from the
        // logged-in account.
        assertEquals("Inverter-02", Phone.text(repair, R.id.etDeviceName));
        assertEquals("INV10K230002", Phone.text(repair, R.id.etSN));
        assertEquals("Alice", Phone.text(repair, R.id.etContactName));
        Phone.tap(repair, R.id.questionTypeBar);
        // pick is called twice against the same wheel id, and the assertion below shows the bar
        // ends up with the second choice.
        pick(repair, 2);                                   // Device fault
        pick(repair, 1);                                   // Noise or overheating
        assertTrue(Phone.texts(Phone.view(repair, R.id.questionTypeBar)).contains("Noise or overheating"));
        Phone.type(repair, R.id.etDesc, "The inverter hums loudly at noon.");
        // The counter shows the typed length over the 1000 limit: the description is 33 characters
        // (3+1+8+1+4+1+6+1+2+1+5).
        assertEquals("33/1000", Phone.text(repair, R.id.tvNums));
        Phone.type(repair, R.id.etOrderId, "PO-77");
        Phone.type(repair, R.id.urlEditText, "https://videos.example/hum.mp4");
        // pickPhotos returns the files the selector copied into the cache; the first one's name is
        // used below to predict the stored images field.
        File[] photo = pickPhotos(repair, 1);
        RecyclerView grid = Phone.view(repair, R.id.rv_main);
        // The grid fills asynchronously after the pick result, so the test polls for one item
        // before reading child 0.
        Phone.waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.ivPhoto);
        Phone.waitUntil(() -> thumbnail.getDrawable() != null);    // fetched back from the server

        // Submitting leaves the form for the order list; peek turning non-null signals that the
        // next screen started, and only then is the success toast checked.
        Phone.tap(repair, R.id.uploadButton);
        Phone.waitUntil(() -> Phone.peek(repair) != null);
        assertEquals("Submitted successfully", Phone.toast());
        Activity list = Phone.follow(repair);
        RecyclerView rows = Phone.view(list, R.id.alertView);
        // The list now has three rows with the new order first, numbered AS100003 after the two
        // existing ones. Only the first four texts are compared, because the fifth is the filing
        // time.
        Phone.waitUntil(() -> rows.getChildCount() == 3);
        assertEquals(Arrays.asList("INV-10K", "Submitted", "Order No.: PO-77", "SN: AS100003"),
                Phone.texts(rows.getChildAt(0)).subList(0, 4));
        // The adapter's bean shows what was sent: resourceId holds the device serial, and images
        // joins the uploaded photo's file name and the video URL with a comma.
        ServiceBean filed = ((ServiceAdapter) rows.getAdapter()).getItem(0);
        assertEquals("INV10K230002", filed.getResourceId());
        assertEquals(photo[0].getName() + ",https://videos.example/hum.mp4", filed.getImages());
        assertEquals("The inverter hums loudly at noon.", filed.getDesc());
    }

    @Test
    public void j55ShowsAnOrdersDetails() throws Exception {
        Activity detail = detail(orders(), "SN: AS100002");
        // For a resolved order the step view ticks Submitted and Processing and numbers the
        // current step Resolved as 3 and Closed as 4.
        assertEquals("[\u2713, Submitted, \u2713, Processing, 3, Resolved, 4, Closed]", steps(detail));
        assertEquals("Serial:AS100002", Phone.text(detail, R.id.subTypeLabel));
        assertEquals("The collector's LED blinks red and the station shows it offline at night.",
                Phone.text(detail, R.id.tvDesc));
        RecyclerView grid = Phone.view(detail, R.id.rv_main);
        assertEquals(1, grid.getAdapter().getItemCount());
        ImageView photo = grid.getChildAt(0).findViewById(R.id.ivPhoto);
        Phone.waitUntil(() -> photo.getDrawable() != null);        // the photo the server holds
        // The video section is shown because this order carries a video link, which the movie tap
        // at the end opens.
        assertTrue(Phone.view(detail, R.id.vedioLL).isShown());
        assertTrue(Phone.texts(Phone.view(detail, R.id.deviceSN)).contains("JY2301000123"));
        View address = Phone.view(detail, R.id.contactAddress);
        // The contact block lies below the fold of the 1000dp-high screen, so it is scrolled into
        // view before its texts are read.
        Phone.scrollTo(address);                           // scrolled down to the contacts
        assertTrue(Phone.texts(address).contains("12 Solar Road, Ikeja, Lagos"));
        // The log has one line per status change, each as time, action and actor; the third and
        // last line is the change to Resolved three days ago.
        String[] log = Phone.text(detail, R.id.tvLog).split("\n");
        assertEquals(3, log.length);
        assertEquals(LocalDate.now().minusDays(3) + " 06:05:00, Status set to Resolved, support", log[2]);

        // Tapping the movie icon starts a player screen; the started intent carries the order's
        // video URL in its url extra.
        Phone.tap(detail, R.id.ivMovie);
        assertEquals("https://videos.example/as100002-led.mp4", shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void j56ClosesAndReopensAnOrder() throws Exception {
        // The list is kept so it can be refreshed after each detail screen is finished.
        Activity list = orders();
        Activity detail = detail(list, "SN: AS100001");
        // Closing waits for the server's confirmation toast; the step view then ticks every step
        // but Closed, which keeps its number.
        Phone.tap(detail, R.id.tvClose);
        Phone.waitUntil(() -> "modify successfully".equals(Phone.toast()));
        assertEquals(CLOSED, steps(detail));
        // The list does not update by itself when the detail closes; the pull-to-refresh reloads
        // it, and the second row, the processing order, then shows Closed.
        detail.finish();

        RecyclerView rows = Phone.view(list, R.id.alertView);
        pullToRefresh(list);
        Phone.waitUntil(() -> Phone.texts(rows.getChildAt(1)).contains("Closed"));

        Activity again = detail(list, "SN: AS100001");
        assertEquals(CLOSED, steps(again));
        // Reopening moves the order back to Processing: only Submitted keeps its tick and
        // Processing shows its number 2 again.
        Phone.tap(again, R.id.tvReOpen);
        Phone.waitUntil(() -> steps(again).equals("[\u2713, Submitted, 2, Processing, 3, Resolved, 4, Closed]"));
        again.finish();
        pullToRefresh(list);
        Phone.waitUntil(() -> Phone.texts(rows.getChildAt(1)).contains("Processing"));
    }

    @Test
    public void anExpiredLoginIsRefusedWithoutACrashOrAFalseSuccess() throws Exception {
        // The station list is loaded and the detail opened while the token is still valid, so each
        // later tap reaches the server with the expired token.
        Activity list = orders();
        RecyclerView rows = Phone.view(list, R.id.alertView);
        Phone.tap(list, R.id.addButton);
        View stations = Phone.view(Phone.follow(list), R.id.powerView);
        Phone.waitUntil(() -> Phone.texts(stations).contains("Sunny Farm"));
        Activity detail = detail(list, "SN: AS100001");
        String processing = steps(detail);

        // The static token is replaced, and each refused call must raise one more toast, tracked
        // by the running count that refused() returns.
        DataCenter.accessToken = "expired";
        int shown = ShadowToast.shownToastCount();
        Phone.tapText(stations, "Sunny Farm");             // its devices
        shown = refused(shown);
        Phone.tap(detail, R.id.tvClose);
        shown = refused(shown);
        assertEquals(processing, steps(detail));           // not closed
        pullToRefresh(list);
        shown = refused(shown);
        // The failed refresh leaves the two rows already shown.
        assertEquals(2, rows.getChildCount());
        Phone.tapText(rows, "SN: AS100002");
        // detail() is not used here because it waits for a description that a refused load never
        // fills.
        Activity unknown = Phone.follow(list);             // its details
        refused(shown);
        Phone.tap(unknown, R.id.tvClose);                  // nothing loaded to close or reopen
        Phone.tap(unknown, R.id.tvReOpen);
        // With no order loaded, the serial label stays empty after the close and reopen taps.
        assertEquals("", Phone.text(unknown, R.id.subTypeLabel));
    }

    /** Waits for a toast after the given count: the server's refusal; returns the new count. */
    private static int refused(int shown) {
        // Counting toasts rather than only reading the latest one lets an Unauthorized toast be
        // detected even right after an identical one.
        Phone.waitUntil(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("Unauthorized", Phone.toast());
        return ShadowToast.shownToastCount();
    }

    @Test
    public void anOrderWithoutAProblemTypeIsRefused() throws Exception {
        // Only a description is typed, so the problem-type check is what stops the submit.
        Activity repair = repairScreen();
        Phone.type(repair, R.id.etDesc, "No output.");
        Phone.tap(repair, R.id.uploadButton);
        assertEquals("Please choose a question type", Phone.toast());
        // No next screen was started, so the form stays open.
        assertNull(Phone.peek(repair));
    }

    @Test
    public void noMoreThanNinePhotosAreTaken() throws Exception {
        Activity repair = repairScreen();
        pickPhotos(repair, 10);                           // the picker hands back the first nine
        RecyclerView grid = Phone.view(repair, R.id.rv_main);
        Phone.waitUntil(() -> grid.getAdapter().getItemCount() == 9);

        // The intent started inside pickPhotos is remembered; after the tap at the limit the next
        // started intent must still be that same object, so no new selector was opened.
        Intent selector = shadowOf(repair).peekNextStartedActivity();
        Phone.tap(repair, R.id.tvChoosePhoto);
        assertEquals("You can upload a maximum of 9 images", Phone.toast());
        assertSame(selector, shadowOf(repair).peekNextStartedActivity());  // no selector again
    }

    /**
     * Step texts of a closed order: three ticks and the last step's number 4.
     */
    private static final String CLOSED = "[\u2713, Submitted, \u2713, Processing, \u2713, Resolved, 4, Closed]";

    /** The step view's texts: a tick on each step done, the number on the current one and those to come. */
    private static String steps(Activity detail) {
        return Phone.texts(Phone.view(detail, R.id.step_view)).toString();
    }

    /** Logs alice in, opens the "me" tab and her service orders; waits for the rows. */
    private Activity orders() throws Exception {
        // Logs in with the DEFAULT data, opens the me tab and the service entry, then follows the
        // screen that entry started.
        Activity home = cloud.logIn(DEFAULT, "alice", "Secret123");
        Phone.tap(home, R.id.ll_mine);
        Phone.tap(home, R.id.sb_service);
        Activity list = Phone.follow(home);
        RecyclerView rows = Phone.view(list, R.id.alertView);
        // Two rows match the two orders in the data; callers rely on both being laid out.
        Phone.waitUntil(() -> rows.getChildCount() == 2);
        return list;
    }

    /** Taps the order's row; waits until its details are in. */
    private static Activity detail(Activity list, String serial) {
        // Rows are found by their serial text rather than by position.
        Phone.tapText(Phone.view(list, R.id.alertView), serial);
        Activity detail = Phone.follow(list);
        // An empty description means the detail request has not answered yet.
        Phone.waitUntil(() -> !Phone.text(detail, R.id.tvDesc).isEmpty());
        return detail;
    }

    /** From the order list: add, the station Sunny Farm, its device Inverter-02. */
    private Activity repairScreen() throws Exception {
        Activity list = orders();
        Phone.tap(list, R.id.addButton);
        // Choosing a station lists its devices in the same view, so each tap first waits for that
        // view's texts.
        Activity choose = Phone.follow(list);
        View stations = Phone.view(choose, R.id.powerView);
        Phone.waitUntil(() -> Phone.texts(stations).contains("Sunny Farm"));
        Phone.tapText(stations, "Sunny Farm");
        Phone.waitUntil(() -> Phone.texts(stations).contains("Inverter-02"));
        Phone.tapText(stations, "Inverter-02");
        // Tapping the device starts the repair form, which follow returns.
        return Phone.follow(choose);
    }

    /** Turns the open picker's wheel to the row and confirms. */
    private static void pick(Activity activity, int row) {
        WheelView wheel = Phone.view(activity, R.id.options1);
        // The wheel is set directly instead of scrolled; tv_finish confirms the current row.
        wheel.setCurrentItem(row);
        Phone.tap(activity, R.id.tv_finish);
    }

    /** The user allows the camera and pictures, taps "choose photo" and picks small photos in the system picker. */
    private static File[] pickPhotos(Activity repair, int count) throws Exception {
        // Camera and media permissions are granted up front so that the tap leads straight to the
        // selector screen.
        shadowOf(repair.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        Phone.tap(repair, R.id.tvChoosePhoto);
        // The selector is started for a result; it is launched as its own activity so its result
        // can be forwarded back to the repair screen by hand.
        Intent selector = shadowOf(repair).getNextStartedActivityForResult().intent;
        Activity picker = Phone.start(selector);
        ClipData clip = null;
        // Each photo is a copy of the same small image under a distinct name (hum0.jpg, hum1.jpg,
        // and so on). The first item creates the ClipData and later items are added to it.
        for (int i = 0; i < count; i++) {
            File photo = new File(repair.getFilesDir(), "hum" + i + ".jpg");
            Files.copy(new File("stubs/standin/cloud/images/collector-led.png").toPath(), photo.toPath());
            ClipData.Item item = new ClipData.Item(Uri.fromFile(photo));
            if (clip == null) clip = new ClipData("photos", new String[]{"image/jpeg"}, item);
            else clip.addItem(item);
        }
        // The selector in turn asks the system picker; answering with RESULT_OK and the clip plays
        // the user's choice.
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, chosen);
        // Once the selector finishes, its own result code and intent are handed to the repair
        // screen as the reply to the original request.
        Phone.waitUntil(picker::isFinishing);
        shadowOf(repair).receiveResult(selector, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The selector copies the picked images into the cache's image_selector folder, and that
        // listing is what callers check against.
        return new File(repair.getCacheDir(), "image_selector").listFiles();
    }

    /** A finger pulls the list down from its top and lets go: the list refreshes a second later. */
    private static void pullToRefresh(Activity list) {
        // The gesture starts 10px from the top, moves down in 40px steps to 600px (15 moves, 40ms
        // apart) and lifts at 640ms.
        View layout = Phone.view(list, R.id.rl_status_refresh);
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 600; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 640, MotionEvent.ACTION_UP, x, 600, 0));
        // Two seconds of idling on the main looper cover the one-second delay before the list
        // reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}

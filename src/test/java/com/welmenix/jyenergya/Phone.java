package com.welmenix.jyenergya;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.contrarywind.view.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ble.DeviceStandIn;
import standin.keystore.KeyStoreStandIn;

/**
 * Drives the app under Robolectric as a user's phone would: starts it from the launcher, follows
 * the screens it opens, types, taps and waits for the server's replies.
 */
public final class Phone {

    private Phone() {}

    /** What killed the app's process on another thread (a network callback, say) since the last look. */
    private static final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    /** What Android does when the app's process starts: the manifest's providers start up. */
    public static void boot() {
        // A test run keeps the app's classes between tests; a new process starts with none of this.
        crashes.clear();
        KeyStoreStandIn.install();
        DataCenter.isLogin = false;
        DataCenter.userInfo = new com.welmenix.jyenergya.model.output.UserInfo();
        DataCenter.homePageNeedRefresh = false;
        DataCenter.accessToken = DataCenter.refreshToken = DataCenter.username = DataCenter.password = "";
        CalcCenter.clear();
        // FileProvider keeps the folders of the process it first served.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welmenix.jyenergya.androidx-startup");
    }

    /** Starts the app the way the launcher does and returns its first screen. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Creates and shows the activity an intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen the given one has just asked for; fails when it asked for none. */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen was opened from " + from.getClass().getSimpleName());
        }
        return start(intent);
    }

    /** The class of the next screen the given one asked for, or null. */
    public static ComponentName peek(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent();
    }

    /** Runs what the main thread has queued; fails when the app crashed on any thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (!crashes.isEmpty()) {
            Throwable crash = crashes.get(0);
            crashes.clear();
            throw new AssertionError("the app crashed: " + crash, crash);
        }
    }

    /**
     * Runs the main looper until the condition holds (server replies arrive on other threads); a
     * view the condition looks for that is not there yet counts as not yet.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (AssertionError notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen shows " + texts(currentDecor()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static View lastDecor;

    private static View currentDecor() {
        return lastDecor;
    }

    public static <V extends View> V view(Activity activity, int id) {
        lastDecor = activity.getWindow().getDecorView();
        V view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        return view;
    }

    public static void type(Activity activity, int id, String text) {
        TextView field = view(activity, id);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Taps a view a moment after the last tap (the app locks a tapped button for up to 1 s). */
    public static void tap(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View view = view(activity, id);
        if (!view.isEnabled() || !view.performClick()) {
            throw new AssertionError("nothing happens on tapping " + activity.getResources().getResourceEntryName(id));
        }
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the text views under a view that show on screen, in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                out.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Opens the picker page the screen asked for, chooses as the page does (its bridge call
     * "goBackAppWithResult" with the type and the chosen entry) and hands the page's result back.
     */
    public static void pickOnPage(Activity from, String type, String entryJson) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity page = start(intent);
        com.github.lzyzsd.jsbridge.BridgeWebView web = view(page, R.id.jSWebView);
        web.dispatchHandler("goBackAppWithResult", "{\"type\":\"" + type + "\",\"data\":" + entryJson + "}", null);
        idle();
        shadowOf(from).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    /**
     * The screen comes to the front again: the screens above it closed, or it was started again
     * (the home screen is single-task, so Android brings the one it has back).
     */
    public static void resume(Activity activity) {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop().restart().start().resume().postResume();
        idle();
    }

    /** The user leaves the screen (back): it finishes and is destroyed. */
    public static void leave(Activity activity) {
        activity.finish();
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop().destroy();
        idle();
    }

    /** The system destroys the screen and makes it anew from its saved state (a rotation); returns the new one. */
    public static Activity recreate(Activity activity) {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.recreate();
        idle();
        return controller.get();
    }

    /** Taps the view under root that shows the text (or the clickable view around it). */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the type under view, or null. */
    public static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Scrolls the screen until the view shows. */
    public static void scrollTo(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
    }

    /** Opens a picker with the button, turns its wheel to the row and confirms. */
    public static void pick(Activity activity, int button, int row) {
        tap(activity, button);
        WheelView wheel = view(activity, R.id.options1);
        wheel.setCurrentItem(row);
        tap(activity, R.id.tv_finish);
    }

    /** A phone with Bluetooth LE, switched on, the app allowed the camera, Bluetooth and location; the devices as in their data file. */
    public static void withBluetooth() {
        DeviceStandIn.get().load(new File(DeviceStandIn.DEFAULT_DATA_FILE));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}

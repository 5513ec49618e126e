package com.welmenix.jyenergya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.ble.DeviceStandIn;

/**
 * Starts the app (README: "Start the app"): the cloud stand-in with its data file, then the app
 * from its launcher under Robolectric, pointed at the stand-in. Optionally logs in through the
 * login screen; prints the texts on screen and saves a screenshot. Not a test: the test command
 * doesn't run it.
 *
 * Settings (system properties): jyenergya.data (the stand-in's data file),
 * jyenergya.login ("user:password"), jyenergya.screenshot (the PNG's path).
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    public static class Screen {

        @Rule
        public final Cloud cloud = new Cloud();

        @Test
        public void open() throws Exception {
            String data = System.getProperty("jyenergya.data", Cloud.DEFAULT);
            System.out.println("Cloud stand-in: " + cloud.start(data).getUrl() + " with " + data);
            String devices = System.getProperty(DeviceStandIn.DATA_FILE_PROPERTY, DeviceStandIn.DEFAULT_DATA_FILE);
            System.out.println("Device stand-in: " + DeviceStandIn.get().getDevices().size() + " devices from " + devices);
            Activity screen = Phone.launch();
            String login = System.getProperty("jyenergya.login", "");
            if (!login.isEmpty()) {
                Phone.tap(screen, R.id.btnAdd);
                int colon = login.indexOf(':');
                screen = Cloud.logIn(Phone.follow(screen), login.substring(0, colon), login.substring(colon + 1));
                Phone.waitUntil(() -> CalcCenter.numberOfPlant > 0);
            }
            Activity shown = screen;
            Phone.waitUntil(() -> !Phone.texts(shown.getWindow().getDecorView()).isEmpty());
            System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
            for (String text : Phone.texts(screen.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            File png = new File(System.getProperty("jyenergya.screenshot", "target/screenshot.png"));
            save(screen.getWindow().getDecorView(), png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static void save(View view, File png) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}

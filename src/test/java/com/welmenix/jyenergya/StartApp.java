package com.welmenix.jyenergya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welmenix.jyenergya.page.home.HomeActivity;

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

import standin.cloud.CloudServer;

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

        @Test
        public void open() throws Exception {
            File data = new File(System.getProperty("jyenergya.data", "stubs/standin/cloud/cloud-data.json"));
            CloudServer cloud = CloudServer.start(data, 0);
            System.setProperty("jyenergya.host", cloud.getUrl());
            System.out.println("Cloud stand-in: " + cloud.getUrl() + " with " + data);
            try {
                Phone.boot();
                Activity screen = Phone.launch();
                String login = System.getProperty("jyenergya.login", "");
                if (!login.isEmpty()) {
                    screen = logIn(screen, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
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
            } finally {
                cloud.stop();
            }
        }

        private static Activity logIn(Activity home, String user, String password) {
            Phone.tap(home, R.id.btnAdd);
            Activity login = Phone.follow(home);
            Phone.type(login, R.id.et_login_phone, user);
            Phone.type(login, R.id.et_login_password, password);
            Phone.tap(login, R.id.btnLogin);
            Phone.waitUntil(() -> DataCenter.isLogin || Phone.toast() != null);
            if (!DataCenter.isLogin) {
                System.out.println("Login refused: " + Phone.toast());
                return login;
            }
            Phone.waitUntil(() -> Phone.peek(login) != null);
            Activity next = Phone.follow(login);
            Phone.waitUntil(() -> !(next instanceof HomeActivity) || CalcCenter.numberOfPlant > 0);
            return next;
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

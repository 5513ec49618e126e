package com.welmenix.jyenergya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;

import standin.cloud.CloudServer;

/**
 * The shared steps of the tests: the cloud stand-in with a data file, the app pointed at it and
 * started from its launcher, and a user logged in through the login screen.
 */
public final class Cloud extends ExternalResource {

    /** The stand-in's own data file: user alice, station st-1001 "Sunny Farm". */
    public static final String DEFAULT = "stubs/standin/cloud/cloud-data.json";
    /** Test data: alice owns three stations and manages bob's; carol has none. */
    public static final String PORTFOLIO = "src/test/resources/portfolio.json";

    private CloudServer server;

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in with the data file and points the app at it. */
    public CloudServer start(String dataFile) throws IOException {
        server = CloudServer.start(new File(dataFile), 0);
        System.setProperty("jyenergya.host", server.getUrl());
        Phone.boot();
        return server;
    }

    /**
     * A slow network: the steps run while the stand-in holds back its answers; then it answers
     * and the app is given a moment to take the replies.
     */
    public void slowly(Runnable steps) throws InterruptedException {
        synchronized (server) {
            steps.run();
        }
        Thread.sleep(500);
        Phone.idle();
    }

    /**
     * Starts the stand-in with the data file, then the app; logs in from the monitor tab's add
     * button and returns the home screen.
     */
    public Activity logIn(String dataFile, String user, String password) throws Exception {
        start(dataFile);
        Activity home = Phone.launch();
        Phone.tap(home, R.id.btnAdd);
        return logIn(Phone.follow(home), user, password);
    }

    /** Logs in on the login screen and returns the home screen it opens. */
    public static Activity logIn(Activity login, String user, String password) {
        Phone.type(login, R.id.et_login_phone, user);
        Phone.type(login, R.id.et_login_password, password);
        Phone.tap(login, R.id.btnLogin);
        Phone.waitUntil(() -> DataCenter.isLogin && Phone.peek(login) != null);
        return Phone.follow(login);
    }

    /** Opens the station's dashboard from the list layout; waits until its members (and menu) are in. */
    public static Activity open(Activity home, String station) {
        Phone.tap(home, R.id.ivChange);
        View list = Phone.view(home, R.id.rvStation);
        Phone.waitUntil(() -> Phone.texts(list).contains(station));
        Phone.tapText(list, station);
        Activity detail = Phone.follow(home);
        Phone.waitUntil(() -> Phone.text(detail, R.id.tvMember).contains("member"));
        return detail;
    }

    /** Taps "More" in the dashboard's title bar; returns the menu that opens. */
    public static View menu(Activity detail) {
        Phone.tapText(detail.getWindow().getDecorView(), "More");
        return shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView();
    }
}

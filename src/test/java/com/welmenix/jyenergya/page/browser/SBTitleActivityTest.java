package com.welmenix.jyenergya.page.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.browser.model.RegionBean;
import com.welmenix.jyenergya.page.login.CodeLoginActivity;
import com.welmenix.jyenergya.widget.JSWebView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SBTitleActivityTest {

    /** The routes the app opens that the page must render (its ROUTES keys). */
    private static final String[] ROUTES = {
            "/pages/login/region/region", "/pages/angu/agreement", "/pages/angu/agreement_en",
            "/pages/angu/private", "/pages/angu/private_en", "/pages/powerstation/zone",
            "/pages/powerstation/money"};

    @Before
    public void boot() {
        Phone.boot();
    }

    @Test
    public void regionPickedOnThePageIsShownOnTheLoginScreen() throws Exception {
        Activity home = Phone.launch();
        Phone.tap(home, R.id.btnAdd);
        Activity login = Phone.follow(home);
        Phone.tap(login, R.id.tvPhone);
        Activity codeLogin = Phone.follow(login);
        assertTrue(codeLogin instanceof CodeLoginActivity);

        Phone.tap(codeLogin, R.id.tvRegion);
        Activity page = Phone.follow(codeLogin);
        assertTrue(page instanceof SBTitleActivity);
        JSWebView web = Phone.view(page, R.id.jSWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/web/index.html#/pages/login/region/region", url);

        String html;
        try (InputStream in = page.getAssets().open("web/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String route : ROUTES) {
            assertTrue("index.html has no route " + route, html.contains("\"" + route + "\":"));
        }

        // What the page's script sends on tapping its entry "United Kingdom +44".
        assertTrue(html.contains("[\"United Kingdom\", \"+44\"]"));
        String sent = "{\"type\":\"region\",\"data\":{\"country\":\"United Kingdom\",\"code\":\"+44\"}}";
        assertTrue(web.dispatchHandler(SBTitleActivity.HANDLER_RESULT, sent, null));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        RegionBean region = new Gson().fromJson(shadowOf(page).getResultIntent().getStringExtra("region"), RegionBean.class);
        assertEquals("+44", region.code);

        shadowOf(codeLogin).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Phone.idle();
        assertEquals("+44", Phone.text(codeLogin, R.id.tvRegion));
    }
}

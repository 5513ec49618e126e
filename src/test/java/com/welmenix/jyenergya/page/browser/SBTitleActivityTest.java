/*
 * Loads the bundled web/index.html asset through the application's AssetManager as UTF-8 text. It
 * then requires each path in ROUTES to appear in it as a quoted key followed by a colon.
 */
package com.welmenix.jyenergya.page.browser;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The bundled page renders every route the app opens, with entries in the form the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SBTitleActivityTest {

    /**
     * Bare paths; the app adds the leading # and, for some routes, a query, as in
     * #/pages/powerstation/guide??type=1.
     */
    private static final String[] ROUTES = {
            "/pages/login/region/region", "/pages/angu/agreement", "/pages/angu/agreement_en",
            "/pages/angu/private", "/pages/angu/private_en", "/pages/powerstation/zone",
            "/pages/powerstation/money", "/pages/dtu/dtu_info", "/pages/dtu/dtu_link",
            "/pages/alert/alertSet/alertSet",
            "/pages/me/feedback/feedback", "/pages/powerstation/guide", "/pages/battery/battery"};

    @Test
    public void pageHasEveryRouteTheAppOpens() throws Exception {
        String html;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("web/index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String route : ROUTES) {
            // A plain substring match: for example "/pages/battery/battery": must occur literally,
            // so a space before the colon or a trailing slash makes it fail.
            assertTrue("index.html has no route " + route, html.contains("\"" + route + "\":"));
        }
    }
}

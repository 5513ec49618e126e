/*
 * Launches the app as a guest under Robolectric and checks the home screen. It covers the three
 * bottom tabs and their ViewPager2 pages, and the agreement dialog whose acceptance is kept as
 * readAgreement in the UserInfo preferences. It also covers the double back press that finishes
 * the screen and cancels the unique TokenRefreshWork job. Phone.boot runs before every test, ahead
 * of any launch.
 */
package com.welmenix.jyenergya.page.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void boot() {
        Phone.boot();
    }

    @Test
    public void guestBrowsesTheThreeTabsAndIsSentToLogIn() {
        Activity home = Phone.launch();
        assertTrue(home instanceof HomeActivity);
        ViewPager2 pager = Phone.view(home, R.id.viewPager);

        // The tabs are plain views; tapping one moves the pager and marks that tab alone as
        // selected.
        Phone.tap(home, R.id.ll_alert);
        // Pages are indexed monitor 0, alert 1, mine 2, as the taps below show.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Phone.view(home, R.id.ll_alert).isSelected());
        assertFalse(Phone.view(home, R.id.ll_monitor).isSelected());
        assertFalse(Phone.view(home, R.id.ll_mine).isSelected());

        Phone.tap(home, R.id.ll_mine);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Visitor", Phone.text(home, R.id.tvName));

        Phone.tap(home, R.id.ll_monitor);
        assertEquals(0, pager.getCurrentItem());
        // A guest sees the blank placeholder, and its add button leads to the login screen.
        assertTrue(Phone.view(home, R.id.clBlank).isShown());
        Phone.tap(home, R.id.btnAdd);
        assertEquals(LoginActivity.class.getName(), Phone.peek(home).getClassName());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void agreementShowsUntilConfirmed() {
        Phone.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = Phone.texts(dialog.getWindow().getDecorView()).toString();
        assertTrue(text, text.contains("User Agreement and Privacy Policy"));

        // Closed without agreeing: it comes back at the next start.
        dialog.findViewById(R.id.tv_agreement_close).performClick();
        // A second launch in the same test acts as the next start of the app.
        Phone.launch();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());

        again.findViewById(R.id.tv_agreement_agree).performClick();
        Phone.idle();
        // Agreeing stores readAgreement in the UserInfo preferences, which decides whether the
        // dialog shows at start.
        assertTrue(home().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("readAgreement", false));
        Phone.launch();
        // No new dialog appears: the latest is still the one agreed to.
        assertTrue(ShadowDialog.getLatestDialog() == again);
    }

    @Test
    public void secondBackWithinTheWindowLeavesAndCancelsTheWork() throws Exception {
        Activity home = Phone.launch();
        // The refresh job is enqueued after launch, so wait until WorkManager reports it.
        Phone.waitUntil(() -> !refreshWork(home).isEmpty());

        home.onBackPressed();
        // The first back press shows the exit hint and does not finish the screen.
        assertEquals(home.getString(R.string.home_exit_hint), Phone.toast());
        assertFalse(home.isFinishing());

        // The second press comes 500 ms after the first, inside the exit window; the 300 ms idle
        // after it lets main-looper work posted by the press run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(home.isFinishing());
        // Leaving cancels the unique work; the first WorkInfo of that name is read.
        Phone.waitUntil(() -> refreshWork(home).get(0).getState() == WorkInfo.State.CANCELLED);
    }

    /**
     * Blocks on WorkManager's future and turns any failure into an AssertionError, so waitUntil
     * lambdas can call it without checked exceptions.
     */
    private static List<WorkInfo> refreshWork(Activity activity) {
        try {
            return WorkManager.getInstance(activity).getWorkInfosForUniqueWork("TokenRefreshWork").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The application context, from whose shared preferences the agreement flag is read.
     */
    private static Context home() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}

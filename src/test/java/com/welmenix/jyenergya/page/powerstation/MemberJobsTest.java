/*
 * Drives the members screen of a station through the real UI. Each test logs alice in through the
 * Cloud rule, opens a station's dashboard and follows the activity its members entry starts. When
 * a screen starts another for a result, the test takes that intent with
 * getNextStartedActivityForResult, launches it itself with Phone.start, and hands its result back
 * with receiveResult. The members screen is then resumed so it loads again, and the test waits for
 * the new rows. DataCenter.accessToken is a static that a test overwrites so that later requests
 * fail.
 */
package com.welmenix.jyenergya.page.powerstation;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static com.welmenix.jyenergya.Cloud.PORTFOLIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * J23-J25, run from a station's dashboard reached from the launcher by alice logged in, against
 * the cloud stand-in; then the checks of the authorization screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class MemberJobsTest {

    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own Cloud rule
     * and its own logged-in session.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    @Test
    public void j23ShowsTheOwnerAndTheManagers() throws Exception {
        // In PORTFOLIO, Bob's Barn belongs to bob and alice only manages it. The header therefore
        // shows bob as owner, with his company on the second line.
        Activity members = openMembers(PORTFOLIO, "Bob's Barn");
        Phone.waitUntil(() -> Phone.text(members, R.id.tvName1).equals("Bob"));
        assertEquals("Barn Power", Phone.text(members, R.id.tvName2));
        assertEquals("[Alice, Green Energy Ltd]", Phone.texts(Phone.view(members, R.id.rvManager)).toString());
        // No plain members are listed, so their card stays hidden.
        assertFalse(Phone.view(members, R.id.cardviewMem).isShown());
        // Only the owner adds users.
        Phone.tap(members, R.id.addButton);
        // peek returning null means the tap started no activity.
        assertNull(Phone.peek(members));
    }

    @Test
    public void j24AuthorizesAUserAsManager() throws Exception {
        // In DEFAULT, alice owns Sunny Farm, so the add button opens the user search here.
        Activity members = openMembers(DEFAULT, "Sunny Farm");
        Activity query = userSearch(members);
        Phone.type(query, R.id.input, "dave@example.com");
        // The Search button is found by its text anywhere in the window.
        Phone.tapText(query.getWindow().getDecorView(), "Search");
        // The result row appears only once the search request has answered.
        Phone.waitUntil(() -> Phone.view(query, R.id.clOne).isShown());
        assertEquals("dave", Phone.text(query, R.id.tvName1));
        assertEquals("Stone Installers", Phone.text(query, R.id.tvName2));

        Phone.tap(query, R.id.clOne);
        // This takes the pending intent off the shadow's queue, so a later call would not see it
        // again; the same intent is needed below to deliver the result.
        Intent asked = shadowOf(query).getNextStartedActivityForResult().intent;
        Activity certigier = Phone.start(asked);
        // The role is picked by the text of its row.
        Phone.tapText(Phone.view(certigier, R.id.recyclerView), "Administrator");
        Phone.tapText(certigier.getWindow().getDecorView(), "Submit");
        Phone.waitUntil(certigier::isFinishing);
        assertEquals("Authorization successful", Phone.toast());
        // Delivering the authorization screen's result code and intent back to the search screen
        // makes it finish, as asserted next.
        shadowOf(query).receiveResult(asked, shadowOf(certigier).getResultCode(), shadowOf(certigier).getResultIntent());
        assertTrue(query.isFinishing());

        // Resuming the members screen makes it load again. The user found as "dave" is listed by
        // his display name "Dave".
        Phone.resume(members);
        Phone.waitUntil(() -> Phone.texts(Phone.view(members, R.id.rvManager)).contains("Dave"));
    }

    @Test
    public void j25MakesAMemberAManager() throws Exception {
        // Kano Farm is alice's own station, with bob as a plain member and no managers yet, so the
        // managers card starts hidden.
        Activity members = openMembers(PORTFOLIO, "Kano Farm");
        RecyclerView rows = Phone.view(members, R.id.rvMember);
        Phone.waitUntil(() -> Phone.texts(rows).contains("Bob"));
        assertFalse(Phone.view(members, R.id.cardViewMan).isShown());
        // This assumes bob is the first member row; the wait above only proves he is somewhere in
        // the list.
        rows.getChildAt(0).performClick();
        Activity certigier = Phone.start(shadowOf(members).getNextStartedActivityForResult().intent);
        Phone.tapText(Phone.view(certigier, R.id.recyclerView), "Administrator");
        Phone.tapText(certigier.getWindow().getDecorView(), "Submit");
        Phone.waitUntil(certigier::isFinishing);

        Phone.resume(members);
        Phone.waitUntil(() -> Phone.texts(Phone.view(members, R.id.rvManager)).contains("Bob"));
        // With bob promoted and no members left, the members card hides again.
        assertFalse(Phone.view(members, R.id.cardviewMem).isShown());
    }

    @Test
    public void searchWantsAPhoneOrEmailAndSubmitWantsARole() throws Exception {
        Activity members = openMembers(DEFAULT, "Sunny Farm");
        Activity query = userSearch(members);
        // Input of spaces alone counts as empty, so no search is sent.
        Phone.type(query, R.id.input, "  ");
        Phone.tapText(query.getWindow().getDecorView(), "Search");
        assertEquals("Please enter a phone number or email", Phone.toast());

        // A phone number is accepted as well as an email.
        Phone.type(query, R.id.input, "2348023456789");
        Phone.tapText(query.getWindow().getDecorView(), "Search");
        Phone.waitUntil(() -> Phone.view(query, R.id.clOne).isShown());
        Phone.tap(query, R.id.clOne);
        Activity certigier = Phone.follow(query);
        // Submit with no role chosen is refused with a toast, and the screen stays open.
        Phone.tapText(certigier.getWindow().getDecorView(), "Submit");
        assertEquals("Please choose a permission", Phone.toast());
        assertFalse(certigier.isFinishing());
    }

    @Test
    public void aSearchAndAMemberListTheServerRefusesShowItsText() throws Exception {
        Activity members = openMembers(DEFAULT, "Sunny Farm");
        Activity query = userSearch(members);
        // Once the token is replaced, the server refuses the request and its "Unauthorized" text
        // is shown as a toast.
        DataCenter.accessToken = "expired";
        Phone.type(query, R.id.input, "dave@example.com");
        Phone.tapText(query.getWindow().getDecorView(), "Search");
        Phone.waitUntil(() -> "Unauthorized".equals(Phone.toast()));
        assertFalse(Phone.view(query, R.id.clOne).isShown());

        // The count is taken first because the same text was already toasted once; the wait must
        // catch a new toast from the reload, not the old one.
        int toasts = ShadowToast.shownToastCount();
        Phone.resume(members);
        Phone.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Unauthorized", Phone.toast());
        // The refused reload leaves the header as it was loaded before the token changed.
        assertEquals("Alice", Phone.text(members, R.id.tvName1));
    }

    /** Waits for the owner, alice, then taps add: the user search. */
    private static Activity userSearch(Activity members) {
        // Waiting for the owner's name means the members load has filled the screen before add is
        // tapped. In j23 the same tap by a non-owner started nothing.
        Phone.waitUntil(() -> Phone.text(members, R.id.tvName1).equals("Alice"));
        Phone.tap(members, R.id.addButton);
        return Phone.follow(members);
    }

    /** Logs alice in, opens the station's dashboard from the list and its members. */
    private Activity openMembers(String data, String station) throws Exception {
        // logIn takes the data set, user and password, and returns the launcher screen after
        // login.
        Activity home = cloud.logIn(data, "alice", "Secret123");
        Activity detail = Cloud.open(home, station);
        Phone.tap(detail, R.id.clMember);
        return Phone.follow(detail);
    }
}

/*
 * Checks the rules the station screens follow with alice's PORTFOLIO data: which stations and
 * currency the home totals count, when the map button refuses, how a managed station differs from
 * an owned one, when deletion is refused and how a very low price shows. Each test logs in fresh
 * through the Cloud rule and reads the screens; none changes the data.
 */
package com.welmenix.jyenergya.page.powerstation;

import static com.welmenix.jyenergya.Cloud.PORTFOLIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

/**
 * The rules the station jobs rest on, with alice's portfolio (src/test/resources/portfolio.json):
 * Lagos Roof (NGN, 0.50, devices), Accra Shed (GHS), Kano Farm (NGN at 0.01, devices) and bob's
 * Bob's Barn, which she manages (right 1). None has a location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class StationRulesTest {

    /**
     * A new rule per test, so each login starts from the unchanged portfolio.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    @Test
    public void totalsCountOwnStationsAndRevenueOnlyInTheFirstCurrencyAbove001() throws Exception {
        Activity home = cloud.logIn(PORTFOLIO, "alice", "Secret123");
        // The banner lists station names once the home list has loaded.
        Phone.waitUntil(() -> Phone.texts(Phone.view(home, R.id.banner)).contains("Lagos Roof"));
        Phone.tap(home, R.id.ll_mine);
        assertEquals("Total revenue (NGN)", Phone.text(home, R.id.total_assets_label));
        // Kano Farm is NGN too, but at 0.01 it earns nothing, and Accra Shed's GHS is another
        // currency, so only Lagos Roof counts.
        assertEquals("500.00", Phone.text(home, R.id.asset_value)); // Lagos Roof only: 1000 kWh x 0.50
        assertEquals("3", Phone.text(home, R.id.diamond_value)); // not Bob's Barn
        // Capacity and generation sum over the three owned stations whatever their currency; Bob's
        // Barn is left out because alice only manages it.
        assertEquals("23.0", Phone.text(home, R.id.coupon_value));
        assertEquals("1500.0", Phone.text(home, R.id.bank_card_value));
    }

    @Test
    public void mapButtonWantsAStationWithALocation() throws Exception {
        Activity home = cloud.logIn(PORTFOLIO, "alice", "Secret123");
        Phone.waitUntil(() -> Phone.texts(Phone.view(home, R.id.banner)).contains("Lagos Roof"));
        // Her stations load, but none has coordinates, so the map is refused with its own message.
        Phone.tap(home, R.id.ivMap);
        assertEquals("No station has location information", Phone.toast());
    }

    @Test
    public void aManagedStationIsMarkedSharedAndOffersOnlyEditing() throws Exception {
        Activity home = cloud.logIn(PORTFOLIO, "alice", "Secret123");
        Activity detail = Cloud.open(home, "Bob's Barn");
        RecyclerView list = Phone.view(home, R.id.rvStation);
        // Row 3 is Bob's Barn and shows the share mark; row 0, a station she owns, does not.
        assertTrue(list.getChildAt(3).findViewById(R.id.ivShare).isShown());
        assertFalse(list.getChildAt(0).findViewById(R.id.ivShare).isShown());

        // bob's station has two members: bob and alice.
        assertEquals("2 members", Phone.text(detail, R.id.tvMember));
        assertEquals("[Edit station]", Phone.texts(Cloud.menu(detail)).toString());
    }

    @Test
    public void aStationWithDevicesIsNotDeleted() throws Exception {
        Activity home = cloud.logIn(PORTFOLIO, "alice", "Secret123");
        Activity detail = Cloud.open(home, "Lagos Roof");
        Phone.tapText(Cloud.menu(detail), "Delete station");
        Phone.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        // The server refuses the deletion because Lagos Roof still has devices, and its text is
        // shown as it comes.
        assertEquals("The plant can only be deleted after all euipments have been unbound", Phone.toast());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aPriceOfACentEarnsNothing() throws Exception {
        Activity home = cloud.logIn(PORTFOLIO, "alice", "Secret123");
        Activity detail = Cloud.open(home, "Kano Farm");
        // Waiting for today's generation means the figures have arrived, so "--" is a real result
        // rather than an empty field.
        Phone.waitUntil(() -> Phone.text(detail, R.id.tvTodayGen).equals("6.5"));
        assertEquals("--", Phone.text(detail, R.id.tvTodayMoney));
        assertEquals("--", Phone.text(detail, R.id.tvTotalMoney));

        Phone.tap(detail, R.id.clBill);
        Activity bill = Phone.follow(detail);
        RecyclerView rows = Phone.view(bill, R.id.recycler_view);
        // Kano Farm only has data this month, so there is one bill row.
        Phone.waitUntil(() -> rows.getChildCount() == 1);
        LocalDate today = LocalDate.now();
        // The row has no revenue column: only the month, its range and the energy in kWh.
        assertEquals(Arrays.asList(today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                today.withDayOfMonth(1) + " ~ " + today.withDayOfMonth(today.lengthOfMonth()), "6.50"),
                Phone.texts(rows.getChildAt(0)));
    }
}

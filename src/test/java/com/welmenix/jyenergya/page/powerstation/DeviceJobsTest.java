package com.welmenix.jyenergya.page.powerstation;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.powerstation.device.ied.IedActivity;
import com.welmenix.jyenergya.page.powerstation.device.mppt.MpptActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J20-J22 and J30-J32, J34, each run from Sunny Farm's dashboard, reached from the launcher by
 * alice logged in, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class DeviceJobsTest {

    @Rule
    public final Cloud cloud = new Cloud();

    @Test
    public void j21ListsChargeControllersAndInvertersAndOpensThem() throws Exception {
        Activity devices = openDevices();
        RecyclerView mppt = Phone.view(devices, R.id.rvMppt);
        RecyclerView ieds = Phone.view(devices, R.id.rvIed);
        assertEquals("[Charger-01, gv4860, SN：JYMP2302000456, CG：3120.5(kWh)  TG：6.4(kWh)]", Phone.texts(mppt).toString());
        // The inverter DTU lists with the IEDs of the collector.
        assertEquals("[Inverter-03, INV-5K, SN：JYINV2303000789, CG：1830.2(kWh)    TG：9.3(kWh)]",
                Phone.texts(ieds.getChildAt(2)).toString());

        mppt.getChildAt(0).performClick();
        Activity charger = Phone.follow(devices);
        assertEquals(MpptActivity.class, charger.getClass());
        assertEquals("Charger-01", charger.getTitle());
        ieds.getChildAt(0).performClick();
        Activity inverter = Phone.follow(devices);
        assertEquals(IedActivity.class, inverter.getClass());
        assertEquals("Inverter-01", inverter.getTitle());
    }

    /** Logs alice in, opens Sunny Farm's dashboard from the banner and its device list; waits for the rows. */
    private Activity openDevices() throws Exception {
        Activity home = cloud.logIn(DEFAULT, "alice", "Secret123");
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm"));
        Phone.tapText(Phone.view(home, R.id.banner), "Sunny Farm");
        Activity detail = Phone.follow(home);
        Phone.waitUntil(() -> Phone.text(detail, R.id.tvTodayGen).equals("41.6"));
        Phone.tap(detail, R.id.clDevice);
        Activity devices = Phone.follow(detail);
        RecyclerView ieds = Phone.view(devices, R.id.rvIed);
        Phone.waitUntil(() -> ieds.getChildCount() == 3);
        return devices;
    }
}

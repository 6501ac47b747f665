/*
 * Robolectric tests of the rental transaction list and the detail screen it opens, one for a
 * project's rentals and one for rentals at a list of addresses. openList posts the query payload
 * as a sticky EventBus event before building the list activity, waits until the RecyclerView holds
 * the expected number of rows, and checks the loading view is hidden. openRecord clicks a row and
 * builds the detail activity from the intent that click started. Each test talks to a backend
 * started in setUp. tearDown stops it and resets the house-ads flag and VIP state, which the
 * second test changes, so later tests start from defaults.
 */
package com.bririlia.realprice.tx.rental;

import static com.bririlia.realprice.TestSupport.visibleText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.tx.TxPayload;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.houseads.HouseAd;
import com.bririlia.realprice.utils.houseads.HouseAdManager;
import com.bririlia.realprice.utils.houseads.Placements;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class RentalTxListActivityTest {
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the value alone does not change what the app reads; fetchAndActivate must run
        // again so the default takes effect.
        FirebaseRemoteConfig.setServerValue("enable_house_ads", null);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        TestSupport.setVip(false);
        mServer.stop();
    }

    private static RentalTxListActivity openList(TxPayload payload, int count) {
        // Posting sticky keeps the payload for a subscriber that registers later, so the activity
        // built on the next line can still receive it.
        EventBus.getDefault().postSticky(payload);
        RentalTxListActivity a = Robolectric.buildActivity(RentalTxListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RentalTxListActivity.class)
                        .putExtra("filter_desc", "租賃紀錄")).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        // count is the number of records expected back for the payload: 1 for the project query, 3
        // for the two addresses.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == count);
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        return a;
    }

    /** Taps a record and starts the detail screen from the intent the list sent. */
    private static RentalTxActivity openRecord(View row) {
        row.performClick();
        // getNextStartedActivity takes the intent the click recorded off the queue, so a second
        // call on the same row gets the intent from its own click.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RentalTxActivity.class, intent).setup().get();
    }

    private static String text(RentalTxActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void projectRentalsListAndOpenARecord() {
        TxPayload payload = new TxPayload();
        payload.project = new ProjectData.Project();
        payload.project.name = "安和苑";
        payload.rentalQueryProjectId = "101";
        RentalTxListActivity listActivity = openList(payload, 1);
        // The toolbar shows the project name, then the filter_desc extra passed in openList.
        assertEquals("安和苑\n租賃紀錄\n", visibleText(listActivity.findViewById(R.id.toolbar)));
        RecyclerView list = listActivity.findViewById(R.id.list);
        // visibleText joins the row's visible texts in order, one per line, so this checks every
        // field and its order at once.
        assertEquals("114年03月\n包租\n45000元/月\n2房2廳1衛\n43.29坪\n含車位\n(每坪1040元)\n", visibleText(list.getChildAt(0)));

        RentalTxActivity a = openRecord(list.getChildAt(0));
        assertEquals("安和苑", text(a, R.id.project_name));
        // Joining six views with spaces checks all the parking and service fields in one
        // assertion.
        assertEquals("一般包租 114年03月10日 坡道平面 9.8坪 3500元/月 有", String.join(" ", text(a, R.id.service),
                text(a, R.id.start_date), text(a, R.id.parking_type), text(a, R.id.parking_area),
                text(a, R.id.parking_price), text(a, R.id.elevator)));
        // Without a house ad, a native ad.
        assertEquals(View.VISIBLE, a.findViewById(R.id.native_ad_view).getVisibility());
    }

    @Test
    public void addressRentalsListAndARecordWithoutServiceOpens() throws Exception {
        // House ads on and loaded for a new token; the native one (fill rate 60) made to fill always.
        Application app = RuntimeEnvironment.getApplication();
        SettingUtils.setFilterRule(app, "country", "台北市");
        SettingUtils.setFcmToken(app, "token-rentals-" + System.nanoTime());
        FirebaseRemoteConfig.setServerValue("enable_house_ads", true);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        HouseAdManager.load(app);
        // A one-element array because a lambda may only capture effectively final locals; the
        // assignment inside the condition keeps the ad pick returned once it is non-null.
        HouseAd[] houseAd = new HouseAd[1];
        TestSupport.waitUntil(() -> (houseAd[0] = HouseAdManager.pick(Placements.NA_RENTAL_TX)) != null);
        // Changes the object pick returned, after the load has finished.
        houseAd[0].fill_rate = 100;
        TxPayload payload = new TxPayload();
        payload.rentalQueryCountry = "台北市";
        // The addresses are joined with a comma and Base64-encoded from their UTF-8 bytes.
        payload.rentalQueryAddrsBase64 = Base64.getEncoder().encodeToString(
                "台北市大安區通化街100號,台北市信義區吳興街300號".getBytes(StandardCharsets.UTF_8));
        RecyclerView list = openList(payload, 3).findViewById(R.id.list);

        // this record has no service, which shows as 無
        RentalTxActivity a = openRecord(list.getChildAt(0));
        // An address query has no project, so the project name view is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.project_name).getVisibility());
        assertEquals("台北市大安區通化街100號 無 無", String.join(" ", text(a, R.id.address),
                text(a, R.id.service), text(a, R.id.note)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_parking_slot).getVisibility());
        // A house ad that fits comes first; a VIP gets no ad.
        assertEquals(View.VISIBLE, a.findViewById(R.id.house_ad).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.native_ad_view).getVisibility());
        // The same row is opened again, so only the VIP state differs between the two detail
        // screens.
        TestSupport.setVip(true);
        a = openRecord(list.getChildAt(0));
        assertEquals(View.GONE, a.findViewById(R.id.house_ad).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.native_ad_view).getVisibility());
    }
}

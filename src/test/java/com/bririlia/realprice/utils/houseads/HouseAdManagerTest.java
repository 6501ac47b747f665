/*
 * Checks that house ads load once remote config enables them, take a turn in the map's banner
 * rotation, report an impression to the backend, and then give way to the AdMob banner. setUp
 * turns enable_house_ads on before any activity starts; tearDown clears it and activates again.
 * The test sets a country filter rule, gives the app a new messaging token, opens MainActivity and
 * waits for each stage in turn. shown reports whether a visible child of a given type is in the
 * rotation.
 */
package com.bririlia.realprice.utils.houseads;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.bririlia.realprice.FCMService;
import com.bririlia.realprice.MainActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.views.HouseAdImageView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class HouseAdManagerTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        // Set before MainActivity is built, so the app reads house ads as enabled when it starts.
        FirebaseRemoteConfig.setServerValue("enable_house_ads", true);
    }

    @After
    public void tearDown() {
        FirebaseRemoteConfig.setServerValue("enable_house_ads", null);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        mServer.stop();
    }

    @Test
    public void houseAdsLoadedAfterRemoteConfigReachTheMapsBannerRotation() {
        Application app = RuntimeEnvironment.getApplication();
        SettingUtils.setFilterRule(app, "country", "台北市");
        // House ads are asked for per messaging token, a new one for this run.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-house-ads-" + System.nanoTime());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup rotation = main.findViewById(R.id.banner_rotation_container);

        // The rotation moves on every few seconds; the house ad comes once its image is in.
        TestSupport.waitUntil(() -> rotation.getVisibility() == View.VISIBLE && shown(rotation, HouseAdImageView.class));
        // The backend records each request it gets. The wait passes once an ads/event impression
        // for placement b_map and ad id 1 arrives.
        TestSupport.waitUntil(() -> mServer.getRecorded().stream().anyMatch(r -> r.path.equals("ads/event")
                && "imp".equals(r.params.get("action")) && "b_map".equals(r.params.get("placement"))
                && "1".equals(r.params.get("ad_id"))));

        // Then the rotation moves on to the ad banner.
        TestSupport.waitUntil(() -> shown(rotation, AdView.class) && !shown(rotation, HouseAdImageView.class));
    }

    /**
     * The rotation keeps its banners as children and shows one at a time by visibility, so a child
     * of the type that is present but hidden does not count.
     */
    private static boolean shown(ViewGroup rotation, Class<? extends View> type) {
        for (int i = 0; i < rotation.getChildCount(); i++) {
            View child = rotation.getChildAt(i);
            if (type.isInstance(child) && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}

package com.bririlia.realprice.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.utils.houseads.HouseAd;
import com.bririlia.realprice.utils.houseads.HouseAdManager;
import com.bririlia.realprice.utils.houseads.Placements;
import com.bririlia.realprice.utils.vip.VipFeatures;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    private BackendServer mServer;
    private final List<Object> mAds = new ArrayList<>();
    private final AdUtils.AdCallback mCallback = new AdUtils.AdCallback() {
        @Override
        public void onHouseAd(@NonNull HouseAd ad) {
            mAds.add(ad);
        }

        @Override
        public void onNativeAd(@NonNull NativeAd ad) {
            mAds.add(ad);
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        setHouseAdsEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        setHouseAdsEnabled(null);
        TestSupport.setVip(false);
        mServer.stop();
    }

    @Test
    public void loadAdHandsAHouseAdThatFitsElseANativeAdAndNothingToVip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingUtils.setFilterRule(app, "country", "台北市");
        SettingUtils.setFcmToken(app, "token-ad-utils-" + System.nanoTime());
        HouseAdManager.load(app);
        TestSupport.waitUntil(() -> HouseAdManager.pick(Placements.B_MAP) != null);

        // The banner house ad (fill rate 100) fits b_map.
        AdUtils.loadAd(app, Placements.B_MAP, "unit", mCallback);
        TestSupport.waitUntil(() -> !mAds.isEmpty());
        assertTrue(mAds.get(0) instanceof HouseAd);

        // Without house ads, a native ad.
        setHouseAdsEnabled(false);
        mAds.clear();
        AdUtils.loadAd(app, Placements.B_MAP, "unit", mCallback);
        TestSupport.waitUntil(() -> !mAds.isEmpty());
        assertTrue(mAds.get(0) instanceof NativeAd);

        // A VIP gets none.
        TestSupport.setVip(true);
        mAds.clear();
        boolean[] vip = new boolean[1];
        AdUtils.loadAd(app, Placements.B_MAP, "unit", mCallback);
        VipFeatures.checkVIP(app, isVip -> vip[0] = isVip);
        TestSupport.waitUntil(() -> vip[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mAds.isEmpty());
    }

    private static void setHouseAdsEnabled(Boolean enabled) {
        FirebaseRemoteConfig.setServerValue("enable_house_ads", enabled);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }
}

/*
 * Checks that subscribing through the VIP screen opened from the map's drawer hides the map's ads
 * and stops interstitial loads. ShadowInterstitialAd counts every static InterstitialAd.load call
 * and then runs the real load. setUp resets the count, enables interstitials through remote config
 * and sets a country filter rule. The test waits for the banner and one load, clicks the VIP
 * button and builds VipActivity from the intent the click started, with VIP turned on. It waits
 * for the subscribed status, checks the map's banners, then starts the map again and counts loads.
 * tearDown turns VIP off, removes the sticky SubscribeResult event and clears the remote-config
 * flag, so later tests do not see a subscriber.
 */
package com.bririlia.realprice.utils.vip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlia.realprice.MainActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VipActivityTest.ShadowInterstitialAd.class,
        instrumentedPackages = "com.google.android.gms.ads.interstitial")
public class VipActivityTest {

    /** Counts the interstitial loads, then loads. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * Static because load is static. setUp sets it back to 0.
         */
        static int sLoads;

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
            sLoads++;
            // @Static with @Direct calls the real static load rather than this shadow.
            reflector(InterstitialAdReflector.class).load(context, adUnitId, request, callback);
        }
    }

    @ForType(InterstitialAd.class)
    interface InterstitialAdReflector {
        @Static
        @Direct
        void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback);
    }

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        ShadowInterstitialAd.sLoads = 0;
        FirebaseRemoteConfig.setServerValue("enable_interstitial_ads", true);
        SettingUtils.setFilterRule(RuntimeEnvironment.getApplication(), "country", "台北市");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.setVip(false);
        EventBus.getDefault().removeStickyEvent(VipActivity.SubscribeResult.class);
        FirebaseRemoteConfig.setServerValue("enable_interstitial_ads", null);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        mServer.stop();
    }

    @Test
    public void subscribingFromTheDrawerHidesTheMapsAdsAndStopsInterstitials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Found once, so the same banner can be checked again after subscribing.
        AdView rotationAd = findAdView(main.findViewById(R.id.banner_rotation_container));

        // Not VIP: the rotation's AdMob banner shows and an interstitial is loaded.
        TestSupport.waitUntil(() -> rotationAd.getVisibility() == View.VISIBLE && ShadowInterstitialAd.sLoads == 1);

        main.findViewById(R.id.btn_vip_subscription).performClick();
        // Confirms the drawer button starts VipActivity, then reuses that intent so the screen
        // starts as it would from the drawer.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), intent.getComponent().getClassName());

        // The store now answers the subscription as bought.
        TestSupport.setVip(true);
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, intent).setup().get();
        // Waits until the VIP screen shows the subscribed text, which happens only after the
        // purchase state reads as VIP.
        TestSupport.waitUntil(() -> app.getString(R.string.vip_subscribed).equals(
                ((TextView) vip.findViewById(R.id.vip_status)).getText().toString()));

        // The first MainActivity was never restarted, so it hid both banners while the VIP screen
        // ran.
        assertEquals(View.GONE, main.findViewById(R.id.admob_banner).getVisibility());
        assertEquals(View.GONE, rotationAd.getVisibility());

        // The next start of the map loads no interstitial.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the new map a second of main-looper time to start any interstitial load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Still 1: the restarted map loaded no interstitial.
        assertEquals(1, ShadowInterstitialAd.sLoads);
    }

    private static AdView findAdView(ViewGroup rotation) {
        for (int i = 0; i < rotation.getChildCount(); i++) {
            if (rotation.getChildAt(i) instanceof AdView) {
                return (AdView) rotation.getChildAt(i);
            }
        }
        // Fails the test, since every later step needs the rotation's AdView.
        throw new AssertionError("no AdMob banner in the rotation");
    }
}

/*
 * Checks that an app-open ad is shown when the app returns to the foreground but not on first
 * launch. ShadowFullScreenAd intercepts show on every FullScreenAd, records the ad and the
 * activity in a static list, and then runs the real show. The instrumentedPackages setting lets
 * Robolectric shadow the ads library's classes. setUp clears the list and creates the process
 * lifecycle initializer, so the app sees foreground changes at all.
 */
package com.bririlia.realprice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.bririlia.realprice.utils.vip.VipActivity;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppOpenAdManagerTest.ShadowFullScreenAd.class,
        instrumentedPackages = "com.google.android.gms.ads")
public class AppOpenAdManagerTest {

    /** Notes each full-screen ad shown (and the activity it is shown on), then shows it. */
    @Implements(FullScreenAd.class)
    public static class ShadowFullScreenAd {
        /**
         * Static so the test can read it. It is shared across tests, so setUp clears it.
         */
        public static final List<Object[]> sShown = new ArrayList<>();

        @RealObject
        private FullScreenAd mRealAd;

        @Implementation
        protected void show(Activity activity) {
            sShown.add(new Object[]{mRealAd, activity});
            // The @Direct reflector call runs the real method past this shadow; calling show
            // directly would come back here.
            reflector(FullScreenAdReflector.class, mRealAd).show(activity);
        }
    }

    @ForType(FullScreenAd.class)
    interface FullScreenAdReflector {
        @Direct
        void show(Activity activity);
    }

    @Before
    public void setUp() {
        ShadowFullScreenAd.sShown.clear();
        // Android creates the manifest's providers as the app starts; Robolectric only on first use.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    @Test
    public void appOpenAdShowsOnReturnToForegroundButNotOnFirstLaunch() {
        // Any screen of the app will do: here the VIP one.
        ActivityController<VipActivity> controller = Robolectric.buildActivity(VipActivity.class).setup();
        // Lets the main looper run a second of posted work, such as an ad load, before checking
        // that nothing was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowFullScreenAd.sShown.isEmpty());

        // The user leaves the app and comes back.
        controller.pause().stop();
        // The second between stop and restart lets the delayed background notice of the process
        // lifecycle go out, so the resume counts as a return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowFullScreenAd.sShown.size());
        assertTrue(ShadowFullScreenAd.sShown.get(0)[0] instanceof AppOpenAd);
        // The ad must be shown on the activity the user came back to.
        assertSame(controller.get(), ShadowFullScreenAd.sShown.get(0)[1]);
        controller.pause().stop().destroy();
    }
}

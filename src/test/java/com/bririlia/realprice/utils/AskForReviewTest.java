/*
 * Checks that opening the transaction list starts a review flow only when the first launch was
 * more than seven days ago. ShadowReviewManager records the activity passed to each
 * launchReviewFlow call, then runs the real method. The test stores first_launch_time as 6 and
 * then 8 days back, opening the list after each. The recorded list is static, so setUp clears it
 * along with starting the backend.
 */
package com.bririlia.realprice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.tx.TxListActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AskForReviewTest.ShadowReviewManager.class,
        instrumentedPackages = "com.google.android.play.core.review")
public class AskForReviewTest {

    /** Notes the activity of each review flow launched, then launches it. */
    @Implements(ReviewManager.class)
    public static class ShadowReviewManager {
        /**
         * Static so the test can read it; cleared before each test.
         */
        static final List<Activity> sLaunchedOn = new ArrayList<>();

        @RealObject
        private ReviewManager mRealManager;

        @Implementation
        protected Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            sLaunchedOn.add(activity);
            // The @Direct reflector runs the real launchReviewFlow instead of re-entering this
            // shadow.
            return reflector(ReviewManagerReflector.class, mRealManager).launchReviewFlow(activity, reviewInfo);
        }
    }

    @ForType(ReviewManager.class)
    interface ReviewManagerReflector {
        @Direct
        Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The 24L makes the product long,
     * so 8 * DAY is long arithmetic as well.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        ShadowReviewManager.sLaunchedOn.clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void transactionListAsksForAReviewOnlyAfterSevenDaysOfUse() {
        Application app = RuntimeEnvironment.getApplication();

        PrefUtils.setLong(app, null, "first_launch_time", System.currentTimeMillis() - 6 * DAY);
        openTxList();
        // Six days is under the threshold, so no flow is launched.
        assertTrue(ShadowReviewManager.sLaunchedOn.isEmpty());

        PrefUtils.setLong(app, null, "first_launch_time", System.currentTimeMillis() - 8 * DAY);
        TxListActivity list = openTxList();
        // One launch across both openings shows the six-day opening launched none.
        assertEquals(1, ShadowReviewManager.sLaunchedOn.size());
        // The flow must be launched on the list just opened.
        assertSame(list, ShadowReviewManager.sLaunchedOn.get(0));
    }

    private static TxListActivity openTxList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxListActivity.class)
                .putExtra(TxListActivity.EXTRA_COUNTRY, "台北市")
                .putExtra(TxListActivity.EXTRA_ADDR_LIST, new String[]{"台北市大安區通化街100號"});
        TxListActivity activity = Robolectric.buildActivity(TxListActivity.class, intent).setup().get();
        // Runs the main looper's queued work so any review request posted while the list starts
        // has finished before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}

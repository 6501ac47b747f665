/*
 * Opens the Play in-app review flow, but only after the app has been in use for a week. ask reads
 * the first launch time from SettingUtils and returns unless it is set and at least a week old.
 * show first requests review info and then launches the flow with it.
 */
package com.bririlia.realprice.utils;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class AskForReview
{
    /**
     * One week in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000.
     */
    private static final long USED_FOR_A_WHILE = 1000L * 60 * 60 * 24 * 7;

    public static void ask(Activity activity)
    {
        long firstLaunchTime = SettingUtils.getFirstLaunchTime(activity);
        // Zero means no first launch time is stored, so no prompt is shown.
        if(0 == firstLaunchTime) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: a first launch 3 days ago gives 259,200,000 ms, which is below the week, so ask
        // returns.
        if(now - firstLaunchTime < USED_FOR_A_WHILE) {
            return;
        }

        show(activity);
    }

    private static void show(Activity activity)
    {
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        // The flow is launched only when the info request succeeds. The completion listener on the
        // flow is empty, so its outcome is not acted on.
        request.addOnCompleteListener(requestTask -> {
            if(requestTask.isSuccessful()) {
                ReviewInfo reviewInfo = requestTask.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(flowTask -> { });
            }
        });
    }
}

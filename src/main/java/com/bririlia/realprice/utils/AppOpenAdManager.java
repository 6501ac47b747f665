/*
 * Shows an app open ad when the whole process comes back to the foreground. ProcessLifecycleOwner
 * reports foreground and background, and activity callbacks track which activity the ad can be
 * shown on. Each foreground start opens a wait window of SHOW_WAIT_MS, held in showDeadline. The
 * ad is shown by whichever of onStart, the load callback or onActivityResumed first finds a fresh
 * ad and a live activity while that window is open. A used ad is dropped and a new one is
 * preloaded, and the static instance lets skipNextShow cancel a show from anywhere.
 */
package com.bririlia.realprice.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bririlia.realprice.common.utils.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/** Application 级别的 app open ad 管理器 */
public class AppOpenAdManager implements DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private static final String TAG = "AppOpenAdManager";

    /** 当前实例 */
    private static AppOpenAdManager sInstance;

    /** 跳过下一次广告展示 */
    public static void skipNextShow() {
        // Does nothing until a manager has been constructed, since sInstance is only set in the
        // constructor.
        if (sInstance != null) {
            // 取消当前的等待展示
            sInstance.showDeadline = 0;
            // 若恰好当前在后台，顺手把“下次返回不等待”的旗帜也打上
            if (!sInstance.isForeground) {
                sInstance.skipNextForeground = true;
            }
        }
    }

    /**
     * The ad object is single use: it is cleared after it is dismissed or fails to show, so a new
     * one must be loaded each time.
     */
    private AppOpenAd appOpenAd;
    /**
     * loadAd returns early while this is set, so a second request is not started while one is in
     * flight.
     */
    private boolean isLoadingAd = false;
    private boolean isShowingAd = false;

    /** 当前是否处于前台 */
    private boolean isForeground = false;

    /** 为 true 时跳过下一次切前台的广告展示 */
    private boolean skipNextForeground = false;

    /**
     * Taken from elapsedRealtime, which keeps counting through sleep and ignores wall-clock
     * changes, and compared against AD_EXPIRY_MS.
     */
    private long adLoadTime;
    /** 广告有效期（毫秒） */
    private static final long AD_EXPIRY_MS = 4L * 60 * 60 * 1000; // 4 小时

    /** showDeadline 为 0 表示无需等待广告展示 */
    private long showDeadline;

    /** 返回前台最多等待广告展示的时长（毫秒） */
    private static final long SHOW_WAIT_MS = 5000; // 5 秒

    private final Application application;
    /**
     * The last resumed activity, which hosts the ad; it is cleared only when that same activity is
     * destroyed.
     */
    private Activity currentActivity;

    public AppOpenAdManager(Application application) {
        // Each new instance overwrites this, so skipNextShow acts on the latest manager.
        sInstance = this;

        this.application = application;

        // 首次打开app时不显示广告
        skipNextForeground = SettingUtils.getFirstLaunchTime(application) == 0;

        application.registerActivityLifecycleCallbacks(this);
        // Activity callbacks keep currentActivity up to date, while the process observer calls
        // onStart and onStop only when the app as a whole enters or leaves the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        isForeground = true;
        if (skipNextForeground) {
            // 跳过本次，不等待
            skipNextForeground = false;
            // 请求一次广告，确保下次切前台有广告
            loadAd();
        } else {
            // Example: elapsedRealtime 100000 gives a deadline of 105000. An ad that loads at
            // 103000 while an activity is resumed is shown at once, while one that arrives at
            // 106000 is kept for the next return.
            showDeadline = SystemClock.elapsedRealtime() + SHOW_WAIT_MS;
            showAdIfAvailable();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // 切后台后不等待广告，重置卡点
        isForeground = false;
        // With the deadline cleared, a load that finishes in the background cannot show the ad.
        showDeadline = 0;
    }

    /** 当前是否需要等待广告展示 */
    private boolean isWaitingToShow() {
        return isForeground && SystemClock.elapsedRealtime() < showDeadline;
    }

    private void loadAd() {
        // An expired ad counts as unavailable, so it gets replaced by a new request instead of
        // being reused.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
                application,
                AD_UNIT_ID,
                request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        adLoadTime = SystemClock.elapsedRealtime();
                        isLoadingAd = false;
                        LogUtils.d(TAG, "Ad loaded.");
                        // 如果此时正在等待展示，立即尝试
                        if (isWaitingToShow()) {
                            showAdIfAvailable();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // appOpenAd is left as it was and no retry is scheduled here; the next
                        // onStart or showAdIfAvailable call requests again.
                        isLoadingAd = false;
                        LogUtils.d(TAG, "Ad failed to load: " + loadAdError.getMessage());
                        // 加载失败时放弃等待
                        showDeadline = 0;
                    }
                });
    }

    private boolean isAdAvailable() {
        // The comparison is strict: an ad loaded exactly 14,400,000 ms ago already counts as
        // expired.
        return appOpenAd != null
                && (SystemClock.elapsedRealtime() - adLoadTime) < AD_EXPIRY_MS;
    }

    private void showAdIfAvailable() {
        if (isShowingAd) {
            return;
        }
        // The wait window stays open, so the load callback can still show this ad if it arrives
        // before the deadline.
        if (!isAdAvailable()) {
            // 广告没就绪，尝试加载
            loadAd();
            return;
        }

        // With no usable host this returns without clearing the deadline, so a later
        // onActivityResumed within the window retries.
        if (currentActivity == null || currentActivity.isFinishing()
                || currentActivity.isDestroyed()) {
            return;
        }

        // 标记广告即将展示，不再卡点
        showDeadline = 0;

        // Set before show, so any call made while the ad is on screen returns at the first check.
        isShowingAd = true;
        appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The used ad is dropped before loadAd is called, because loadAd would
                        // otherwise see it as available and skip the request.
                        appOpenAd = null;
                        isShowingAd = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(
                            @NonNull AdError adError) {
                        appOpenAd = null;
                        isShowingAd = false;
                        LogUtils.d(
                                TAG,
                                "Ad failed to show: " + adError.getMessage());
                        loadAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        LogUtils.d(TAG, "Ad shown.");
                    }
                });

        appOpenAd.show(currentActivity);
    }

    // ------------------- ActivityLifecycleCallbacks -------------------
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
        if (isWaitingToShow()) {
            // 页面恢复且还在等待，立即展示广告
            showAdIfAvailable();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Compared by identity, so a newer activity that resumed before the old one was destroyed
        // stays as the host.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
}

/*
 * Keeps one process-wide list of house ads fetched from the backend and picks one ad per placement
 * by weight. load() requests ads for the stored FCM token and country and replaces the shared list
 * under its own lock. It then queues one image download per ad on a single background thread,
 * followed by a last task that clears the pending flag. pick() and getBitmap() only offer ads
 * whose image is already in the in-memory bitmap cache. Listeners are told on the main thread
 * about each downloaded image and each finished load, while impressions and clicks are reported to
 * the backend separately.
 */
package com.bririlia.realprice.utils.houseads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HouseAdManager {

    private static final String TAG = HouseAdManager.class.getSimpleName();

    /**
     * Sent as the platform field of both the ad request and each ad event.
     */
    public static final String PLATFORM = "Android";

    // Placement ID prefix conventions
    public static final String PREFIX_NATIVE = "na_";
    public static final String PREFIX_BANNER = "b_";

    // Virtual placement IDs (matched against the prefixes above)
    public static final String ALL_NATIVE = "ALL_NATIVE";
    /**
     * Like ALL_NATIVE above, an ad can list this in its placements to cover every placement ID
     * that starts with the matching prefix; see matches().
     */
    public static final String ALL_BANNER = "ALL_BANNER";

    // ~8MB
    private static final int IMAGE_CACHE_BYTES = 8 * 1024 * 1024;

    /**
     * Token of the current or last successful request; load() returns early while it equals the
     * stored token, and a failed or empty response resets it to null so the next load() retries.
     */
    private static volatile String sRequestedKey = null;
    /**
     * Its contents are replaced wholesale by a successful load, and every access synchronizes on
     * the list itself because the network callback writes it while pick() reads it.
     */
    private static final List<HouseAd> sAds = new ArrayList<>();
    /**
     * Keyed by image URL, so ads sharing an image share one entry; sizeOf counts bitmap bytes, so
     * the 8 MB limit applies to decoded pixel memory rather than to the number of entries.
     */
    private static final LruCache<String, Bitmap> sBitmaps = new LruCache<String, Bitmap>(IMAGE_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * One worker thread runs the downloads in the order they were submitted, which lets load()
     * queue finishLoad() behind them and makes a repeated URL hit the cache instead of downloading
     * twice.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside onHouseAdsChanged()
     * without disturbing the loop.
     */
    private static final List<LoadListener> sListeners = new CopyOnWriteArrayList<>();
    private static OkHttpClient sHttpClient;

    /**
     * True from the moment a new request is sent until finishLoad(); the early returns in load()
     * leave it unchanged.
     */
    private static volatile boolean sLoadPending = false;

    public static void addLoadListener(LoadListener listener) {
        // Duplicates are ignored, so each listener gets one callback per change.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeLoadListener(LoadListener listener) {
        sListeners.remove(listener);
    }

    public static boolean isLoadPending() {
        return sLoadPending;
    }

    private static void finishLoad() {
        sLoadPending = false;
        notifyListeners();
    }

    private static void notifyListeners() {
        // Callbacks are posted to the main looper because prefetchImage() and the queued
        // finishLoad() run on the worker thread.
        sMainHandler.post(() -> {
            for (LoadListener listener : sListeners) {
                listener.onHouseAdsChanged();
            }
        });
    }

    /**
     * House ads can be enabled/disabled via Firebase Remote Config
     * (key: "enable_house_ads"). When the value is false, load() and
     * pick() do nothing.
     */
    private static boolean isEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_house_ads");
    }

    /**
     * Fetch ads for the current FCM token + country.
     */
    public static void load(Context context) {
        if (!isEnabled()) {
            return;
        }

        String key = SettingUtils.getFcmToken(context);

        // No request is made without a usable token; logEvent() applies the same check.
        if (TextUtils.isEmpty(key) || "BLACKLISTED".equals(key)) {
            return;
        }

        String country = SettingUtils.getCountryRule(context);
        if (country == null) {
            country = "";
        }

        // do not make duplicate calls
        if (key.equals(sRequestedKey)) {
            return;
        }
        // The guard is per token: once a request for this token has succeeded, later calls do
        // nothing until the token changes, since only failures clear it.
        sRequestedKey = key;
        sLoadPending = true;

        final String appVersion = SettingUtils.getAppVersion(context);
        final String token = key;
        final String countryFin = country;

        BackendApi service = RetrofitHelper.getClient(TAG, BackendApi.class);

        service.getAds(token, PLATFORM, countryFin, appVersion).enqueue(new Callback<ArrayList<HouseAd>>() {
            @Override
            public void onResponse(Call<ArrayList<HouseAd>> call, Response<ArrayList<HouseAd>> response) {
                // Drop stale responses from a previous FCM token
                if (!token.equals(sRequestedKey)) {
                    return;
                }

                if (200 != response.code()) {
                    LogUtils.d(TAG, "load", "errCode", response.code());
                    sRequestedKey = null; // allow a retry
                    finishLoad();
                    return;
                }

                ArrayList<HouseAd> ads = response.body();
                if (ads == null) {
                    sRequestedKey = null; // allow a retry next time
                    finishLoad();
                    return;
                }

                // The list is replaced in one locked step, so pick() never sees it half filled.
                synchronized (sAds) {
                    sAds.clear();
                    sAds.addAll(ads);
                }

                LogUtils.d(TAG, "load", countryFin, "ads", ads.size());

                // One download per ad; an ad whose image is already cached returns without a
                // request.
                for (HouseAd ad : ads) {
                    sExecutor.execute(() -> prefetchImage(ad));
                }

                // After all image prefetches are queued (the executor is single-threaded,
                // so this posted task runs after each prefetchImage() task), refresh the
                // "load in progress" UI once the images are ready.
                sExecutor.execute(HouseAdManager::finishLoad);
            }

            @Override
            public void onFailure(Call<ArrayList<HouseAd>> call, Throwable t) {
                // Reset only if still current, so an old request's failure does not clear the
                // guard or the pending flag of a newer one.
                if (token.equals(sRequestedKey)) {
                    sRequestedKey = null; // allow a retry
                    finishLoad();
                }
                LogUtils.d(TAG, "load", "onFailure", t);
            }
        });
    }

    /**
     * Picks one ad for the placement, weighted-randomly by fill_rate.
     */
    public static HouseAd pick(String placement) {
        if (!isEnabled()) {
            return null;
        }

        if (TextUtils.isEmpty(placement)) {
            return null;
        }

        ArrayList<HouseAd> candidates = new ArrayList<>();
        // Weights are summed only over matching ads with a cached image, so ads whose image is
        // still downloading neither win nor dilute the odds.
        int totalWeight = 0;

        synchronized (sAds) {
            for (HouseAd ad : sAds) {
                if (!matches(ad, placement)) {
                    continue;
                }
                // skip ads whose image isn't cached yet
                if (getBitmap(ad) == null) {
                    continue;
                }
                candidates.add(ad);
                totalWeight += ad.fill_rate;
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }

        // The range is never below 100, so fill_rate acts as a percentage when totals are small.
        // With two candidates at 30 and 20, target falls in [0, 100): below 30 picks the first, 30
        // to 50 picks the second, and the rest return null. Once the weights exceed 100, for
        // example 80 and 60, the range is 140 and an ad is always chosen in proportion to its
        // weight.
        double target = Math.random() * Math.max(100, totalWeight);

        double sum = 0;

        for (HouseAd ad : candidates) {
            sum += ad.fill_rate;
            if (target < sum) {
                return ad;
            }
        }

        // Reached when target lands at or past the summed weights, which leaves the slot without a
        // house ad.
        return null;
    }

    public static Bitmap getBitmap(HouseAd ad) {
        // An ad without an image URL counts as having no bitmap, so pick() never offers it.
        if (TextUtils.isEmpty(ad.image_url)) {
            return null;
        }
        return sBitmaps.get(ad.image_url);
    }

    public static void logImpression(Context context, HouseAd ad, String placement) {
        logEvent(context, ad, placement, ACTION_IMPRESSION);
    }

    public static void logClick(Context context, HouseAd ad, String placement) {
        logEvent(context, ad, placement, ACTION_CLICK);
    }

    /**
     * True for an exact ID or for a wildcard whose prefix fits: an ad listing ALL_NATIVE matches
     * "na_tx_1" but not "b_map". A null placements list matches nothing.
     */
    private static boolean matches(HouseAd ad, String placement) {
        if (ad.placements == null) {
            return false;
        }
        for (String p : ad.placements) {
            if (placement.equals(p)) {
                return true;
            }
            if (ALL_NATIVE.equals(p) && placement.startsWith(PREFIX_NATIVE)) {
                return true;
            }
            if (ALL_BANNER.equals(p) && placement.startsWith(PREFIX_BANNER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the worker thread and blocks on the HTTP call. Each failure (HTTP error, empty body,
     * undecodable bytes or exception) is only logged, which leaves the cache unchanged, so pick()
     * keeps skipping that ad.
     */
    private static void prefetchImage(HouseAd ad) {
        if (TextUtils.isEmpty(ad.image_url)) {
            return;
        }

        // Skips URLs already cached by an earlier load or by an earlier ad in this one.
        if (sBitmaps.get(ad.image_url) != null) {
            return;
        }

        try {
            Request request = new Request.Builder()
                    .url(ad.image_url)
                    .build();

            // try-with-resources closes the response, and with it the body, on every path.
            try (okhttp3.Response response = getHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    LogUtils.d(TAG, "prefetchImage", "errCode", response.code());
                    return;
                }
                byte[] bytes = body.bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                if (bitmap == null) {
                    LogUtils.d(TAG, "prefetchImage", "decode failed", ad.image_url);
                    return;
                }

                sBitmaps.put(ad.image_url, bitmap);
                LogUtils.d(TAG, "prefetchImage", "done", ad.ad_id);

                // tell listeners a new banner/native is available for reassignment
                notifyListeners();
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "prefetchImage", "failed", e);
        }
    }

    private static final String ACTION_IMPRESSION = "imp";
    private static final String ACTION_CLICK = "click";

    /**
     * Fire-and-forget report of one impression or click. It is sent with the token and country
     * read at call time, skipped when there is no usable token, and its outcome is only logged.
     */
    private static void logEvent(Context context, HouseAd ad, String placement, String action) {
        String token = SettingUtils.getFcmToken(context);
        if (TextUtils.isEmpty(token) || "BLACKLISTED".equals(token)) {
            return;
        }

        String country = SettingUtils.getCountryRule(context);
        if (country == null) {
            country = "";
        }

        RetrofitHelper.getClient(TAG, BackendApi.class)
                .onAdEvent(ad.ad_id, action, placement, PLATFORM, country, token)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        LogUtils.d(TAG, "logEvent", action, "done");
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        LogUtils.d(TAG, "logEvent", action, "onFailure", t);
                    }
                });
    }

    /**
     * Lazily creates one shared client; synchronized so that concurrent first calls cannot build
     * two.
     */
    private synchronized static OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient();
        }
        return sHttpClient;
    }

    // Interface for load listener
    public interface LoadListener {
        /**
         * Called on the main thread after each newly cached image and after each finished load,
         * whether it succeeded or failed.
         */
        void onHouseAdsChanged();
    }
}

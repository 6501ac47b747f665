/*
 * Loads ads and binds them into views, skipping VIP accounts. Banner ads load straight into an
 * AdView. Placement ads go through loadAd, which hands the caller either a house ad picked for the
 * placement or a native ad loaded from an ad unit. The caller then draws it with bindHouseAd or
 * bindNativeAd into a container that may hold shimmer, native and house ad views. The VIP check
 * answers through a callback, so nothing loads until it runs; interstitial loads and stream muting
 * are thin platform calls.
 */
package com.bririlia.realprice.utils;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bririlia.realprice.R;
import com.bririlia.realprice.utils.houseads.HouseAd;
import com.bririlia.realprice.utils.houseads.HouseAdManager;
import com.bririlia.realprice.utils.vip.VipFeatures;
import com.bririlia.realprice.views.HouseAdImageView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdUtils
{
    /**
     * Loads only when the VIP callback reports a non-VIP account. Visibility is never changed
     * here, so the layout decides how the view looks before an ad arrives.
     */
    public static void showAdmobBannerAd(AdView adView)
    {
        VipFeatures.checkVIP(adView.getContext(), (isVip) -> {
            if(isVip) {
                return; // Skip show ads on vip accounts.
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            // Posting runs loadAd on the view's UI thread, whichever thread the VIP callback came
            // on.
            adView.post(() -> adView.loadAd(adRequest));
        });
    }

    /**
     * Loads even for VIP accounts. The listener shows the view only after an ad has loaded, so a
     * layout that starts hidden stays hidden when no ad fills.
     */
    public static void showAdmobBannerAdIgnoreVipCheck(AdView adView)
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        // setAdListener replaces any listener set earlier on this view.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded()
            {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        adView.post(() -> adView.loadAd(adRequest));
    }

    /**
     * No VIP check and no view: the loaded ad, or the failure, reaches the caller only through the
     * callback.
     */
    public static void loadAdmobInterstitialAd(
            Context context, String adUnitId, InterstitialAdLoadCallback callback
    ) {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(context, adUnitId, request, callback);
    }

    /**
     * For a non-VIP account, loadAd calls onHouseAd once when a house ad is picked; otherwise
     * onNativeAd runs for each native ad the loader delivers. There is no failure method, so VIP
     * accounts and failed native loads produce no call.
     */
    public interface AdCallback
    {
        void onHouseAd(@NonNull HouseAd ad);

        void onNativeAd(@NonNull NativeAd ad);
    }

    /**
     * Same as the count form below, with count 1.
     */
    public static void loadAd(Context context, String placement, String adUnitId, AdCallback callback)
    {
        loadAd(context, placement, adUnitId, 1, callback);
    }

    /**
     * Not for VIP accounts. A house ad for the placement is offered first; without one, a native
     * ad is loaded from adUnitId (the callers' count is 1). Callbacks arrive on the main thread.
     */
    public static void loadAd(Context context, String placement, String adUnitId, int count, AdCallback callback)
    {
        VipFeatures.checkVIP(context, (isVip) -> {
            if(isVip) {
                return;
            }
            // A non-null house ad wins, and the native loader is then never built.
            HouseAd houseAd = HouseAdManager.pick(placement);
            if(houseAd != null) {
                callback.onHouseAd(houseAd);
                return;
            }
            // forNativeAd forwards each loaded native ad straight to the caller's callback;
            // binding it is left to the caller, for example through bindNativeAd.
            AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                    .forNativeAd(callback::onNativeAd)
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * Shows the house ad in the container's house_ad view, in place of its shimmer and native ad
     * views.
     */
    public static void bindHouseAd(View container, HouseAd ad, String placement)
    {
        // The shimmer and native ad views are optional and are hidden only when found. The
        // house_ad view is required, because it is used without a null check.
        ShimmerFrameLayout shimmer = container.findViewById(R.id.shimmer_view);
        if(shimmer != null) {
            shimmer.stopShimmer();
            shimmer.setVisibility(View.GONE);
        }
        View nativeAdView = container.findViewById(R.id.native_ad_view);
        if(nativeAdView != null) {
            nativeAdView.setVisibility(View.GONE);
        }
        HouseAdImageView houseAdView = container.findViewById(R.id.house_ad);
        houseAdView.bind(ad, placement);
    }

    public static void hideHouseAd(View container)
    {
        // The container must hold a house_ad view, since the lookup result is used directly.
        container.findViewById(R.id.house_ad).setVisibility(View.GONE);
    }

    /**
     * Fills the headline view and registers it with the ad view.
     */
    public static void bindNativeAd(NativeAdView adView, NativeAd ad)
    {
        // The ad view must contain an ad_headline TextView. setNativeAd comes last, after the
        // headline is registered, so the ad is attached with its asset view already known.
        TextView headline = adView.findViewById(R.id.ad_headline);
        headline.setText(ad.getHeadline());
        adView.setHeadlineView(headline);
        adView.setNativeAd(ad);
    }

    /**
     * Mutes STREAM_MUSIC through the system AudioManager; unmuteSound below lifts the mute on the
     * same stream.
     */
    public static void muteSound(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    public static void unmuteSound(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }
}

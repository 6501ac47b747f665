package com.bririlia.realprice.utils;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.bririlia.realprice.utils.vip.VipFeatures;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdUtils
{
    /**
     * Loads a banner only for non-VIP accounts. VIP accounts send no ad request at all.
     */
    public static void showAdmobBannerAd(AdView adView)
    {
        VipFeatures.checkVIP(adView.getContext(), (isVip) -> {
            if(isVip) {
                return; // Skip show ads on vip accounts.
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            // Posted so that loadAd runs on the view's UI thread, whichever thread the VIP
            // callback arrives on.
            adView.post(() -> adView.loadAd(adRequest));
        });
    }

    public static void showAdmobBannerAdIgnoreVipCheck(AdView adView)
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Replaces any listener already on the view. The view becomes visible only after an ad
        // loads, and a failed load leaves its visibility unchanged.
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

    public static void loadAdmobInterstitialAd(
            Context context, String adUnitId, InterstitialAdLoadCallback callback
    ) {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(context, adUnitId, request, callback);
    }

    /**
     * Mutes the device-wide media stream, not just this app's, until unmuteSound is called.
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

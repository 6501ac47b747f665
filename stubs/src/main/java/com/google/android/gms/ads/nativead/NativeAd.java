// Stand-in for Google Mobile Ads' NativeAd (ads are not rebuilt): a blank ad whose assets are all null.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public NativeAd() {
    }

    public String getHeadline() {
        return null;
    }

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}

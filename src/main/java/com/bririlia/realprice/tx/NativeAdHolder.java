/*
 * A row holder for a native ad that shows a shimmer placeholder until an ad arrives. clear() hides
 * the ad view and starts the shimmer. bind() stops and hides the shimmer, shows the ad view and
 * fills it through AdUtils.
 */
package com.bririlia.realprice.tx;

import android.view.View;

import com.bririlia.realprice.R;
import com.bririlia.realprice.utils.AdUtils;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

class NativeAdHolder extends TxHolder {
    private final NativeAdView adView;
    private final ShimmerFrameLayout shimmerView;

    NativeAdHolder(View itemView) {
        super(itemView);
        adView = itemView.findViewById(R.id.native_ad_view);
        shimmerView = itemView.findViewById(R.id.shimmer_view);
    }

    void clear() {
        adView.setVisibility(View.GONE);
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.startShimmer();
    }

    void bind(NativeAd ad) {
        shimmerView.stopShimmer();
        shimmerView.setVisibility(View.GONE);
        adView.setVisibility(View.VISIBLE);
        AdUtils.bindNativeAd(adView, ad);
    }
}

// Stand-in for Google Mobile Ads' AdListener: load events of an AdView, empty to override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}

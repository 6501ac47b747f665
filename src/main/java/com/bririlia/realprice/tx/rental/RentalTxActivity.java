/*
 * Shows the full details of one rental transaction that arrives as JSON in the launching intent,
 * with an ad below it. onCreate parses the record into mRtx and fills the detail views through
 * showTransaction. It then shows a shimmer placeholder in the ad container and asks AdUtils for an
 * ad, and the callbacks bind either a house ad or a native ad. A native ad is kept in mNativeAd so
 * onDestroy can destroy it.
 */
package com.bririlia.realprice.tx.rental;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.RentalTx;
import com.bririlia.realprice.utils.AdUtils;
import com.bririlia.realprice.utils.WindowInsetsUtils;
import com.bririlia.realprice.utils.houseads.HouseAd;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.Gson;

public class RentalTxActivity extends Activity {
    public static final String EXTRA_RTX = "rtx";
    public static final String EXTRA_PROJECT_NAME = "project_name";
    private static final String NATIVE_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    /**
     * Declared non-null although it is only assigned in onCreate; every later reader runs after
     * the null check there, which finishes the activity when parsing yields nothing.
     */
    @SuppressWarnings("NullableProblems")
    @NonNull
    private RentalTx mRtx;
    /**
     * Set only when a native ad arrives; it stays null if a house ad or nothing is delivered.
     */
    @Nullable
    private NativeAd mNativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rental_tx);
        WindowInsetsUtils.apply(this);
        String rtxJson = getIntent().getStringExtra(EXTRA_RTX);
        // Gson returns null for a null JSON string, so a missing extra leads to the finish below
        // instead of a crash in showTransaction.
        mRtx = new Gson().fromJson(rtxJson, RentalTx.class);
        if (mRtx == null) {
            finish();
            // The return is needed because finish does not stop onCreate; without it
            // showTransaction would read a null mRtx.
            return;
        }
        String projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        // The project name view is made visible only when the caller passed a name; the list
        // screen passes one only when its payload has a project.
        if (projectName != null) {
            findViewById(R.id.project_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.project_name)).setText(projectName);
        }
        showTransaction();

        // Called on the UI thread, runOnUiThread runs this at once, so the placeholder is in place
        // before loadAd can call back.
        runOnUiThread(() -> {
            View adContainer = findViewById(R.id.native_ad);
            adContainer.setVisibility(View.VISIBLE);
            ShimmerFrameLayout shimmer = adContainer.findViewById(R.id.shimmer_view);
            shimmer.setVisibility(View.VISIBLE);
            shimmer.startShimmer();
            adContainer.findViewById(R.id.native_ad_view).setVisibility(View.GONE);
        });
        AdUtils.loadAd(this, "na_rental_tx", NATIVE_AD_UNIT_ID, new AdUtils.AdCallback() {
            @Override
            public void onHouseAd(@NonNull HouseAd ad) {
                // A house ad is bound into the whole container; this path leaves mNativeAd null.
                runOnUiThread(() -> AdUtils.bindHouseAd(findViewById(R.id.native_ad), ad, "na_rental_tx"));
            }

            @Override
            public void onNativeAd(@NonNull NativeAd ad) {
                runOnUiThread(() -> {
                    // Stored before binding so onDestroy releases it even if the activity closes
                    // right after.
                    mNativeAd = ad;
                    View adContainer = findViewById(R.id.native_ad);
                    ShimmerFrameLayout shimmer = adContainer.findViewById(R.id.shimmer_view);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                    AdUtils.hideHouseAd(adContainer);
                    NativeAdView adView = adContainer.findViewById(R.id.native_ad_view);
                    adView.setVisibility(View.VISIBLE);
                    AdUtils.bindNativeAd(adView, ad);
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNativeAd != null) {
            mNativeAd.destroy();
        }
    }

    /**
     * Needs mRtx set; eqp and nt must be non-null since isEmpty is called on them, while svc may
     * be null (no service). An empty one, or a null svc, shows "無".
     */
    private void showTransaction() {
        ((TextView) findViewById(R.id.service)).setText(TextUtils.isEmpty(mRtx.svc) ? "無" : mRtx.svc);
        ((TextView) findViewById(R.id.price)).setText(mRtx.getPriceString());
        ((TextView) findViewById(R.id.unit_price)).setText(mRtx.getUnitPriceString());
        ((TextView) findViewById(R.id.address)).setText(mRtx.addr);
        ((TextView) findViewById(R.id.start_date)).setText(mRtx.getDateString(true));
        ((TextView) findViewById(R.id.building_type)).setText(mRtx.bt);
        ((TextView) findViewById(R.id.building_area)).setText(RentalTx.getArea(mRtx.ba, true));
        ((TextView) findViewById(R.id.layout)).setText(mRtx.getLayoutString());
        // Exactly one of the two parking views is made visible here; the other keeps its layout
        // visibility.
        if (mRtx.hasParkingSlot()) {
            findViewById(R.id.with_parking_slot).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.parking_type)).setText(mRtx.pt);
            ((TextView) findViewById(R.id.parking_area)).setText(RentalTx.getArea(mRtx.pa, true));
            ((TextView) findViewById(R.id.parking_price)).setText(mRtx.getParkingPriceString());
        } else {
            findViewById(R.id.no_parking_slot).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.elevator)).setText(mRtx.el == 1 ? "有" : "無");
        ((TextView) findViewById(R.id.furniture)).setText(mRtx.fnt == 1 ? "有" : "無");
        ((TextView) findViewById(R.id.equipment)).setText(mRtx.eqp.isEmpty() ? "無" : mRtx.eqp);
        ((TextView) findViewById(R.id.note)).setText(mRtx.nt.isEmpty() ? "無" : mRtx.nt);
    }
}

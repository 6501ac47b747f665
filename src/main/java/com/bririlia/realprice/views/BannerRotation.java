package com.bririlia.realprice.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.common.Constants;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.utils.AdUtils;
import com.bririlia.realprice.utils.houseads.HouseAd;
import com.bririlia.realprice.utils.houseads.HouseAdManager;
import com.bririlia.realprice.utils.houseads.Placements;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * While resumed, shows one banner every BANNER_ROTATE_DURATION, taking the sources in turn: a
 * project placement, a house ad, an AdMob banner (not for VIP). A source with nothing to show is
 * skipped; with nothing at all the view is gone.
 */
public class BannerRotation extends FrameLayout {

    private static final String ADMOB_BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";

    private static final int SOURCE_PLACEMENT = 0;
    private static final int SOURCE_HOUSE_AD = 1;
    private static final int SOURCE_ADMOB = 2;
    private static final int SOURCE_COUNT = 3;

    private final ImageView mPlacementView;
    private final HouseAdImageView mHouseAdView;
    private final AdView mAdView;

    private String mKey;
    private int mSource = SOURCE_COUNT - 1;
    private boolean mAdRequested = false;
    private boolean mAdLoaded = false;

    private final Runnable mRotateRunnable = this::rotate;

    public BannerRotation(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPlacementView = new ImageView(context);
        mPlacementView.setAdjustViewBounds(true);
        addView(mPlacementView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mHouseAdView = new HouseAdImageView(context);
        addView(mHouseAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mAdView = new AdView(context);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(ADMOB_BANNER_AD_UNIT_ID);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdLoaded = true;
                if (mSource == SOURCE_ADMOB || getVisibility() != View.VISIBLE) {
                    mSource = SOURCE_ADMOB;
                    show(mAdView);
                }
            }
        });
        addView(mAdView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        show(null);
    }

    /**
     * key names the screen. Each call restarts the rotation from the project placements, so a
     * second call (after new placements arrive) shows them at once.
     */
    public void onResume(String key) {
        mKey = key;
        removeCallbacks(mRotateRunnable);
        mSource = SOURCE_COUNT - 1;
        rotate();
    }

    /**
     * The user became VIP: the AdMob banner is no longer shown.
     */
    public void onVipSubscribed() {
        mAdLoaded = false;
        if (mAdView.getVisibility() == View.VISIBLE) {
            show(null);
        }
    }

    public void onPause() {
        removeCallbacks(mRotateRunnable);
    }

    public void onDestroy() {
        removeCallbacks(mRotateRunnable);
        mAdView.destroy();
    }

    private void rotate() {
        boolean shown = false;
        for (int i = 0; i < SOURCE_COUNT && !shown; i++) {
            mSource = (mSource + 1) % SOURCE_COUNT;
            shown = showSource(mSource);
        }
        if (!shown) {
            show(null);
        }
        postDelayed(mRotateRunnable, Constants.BANNER_ROTATE_DURATION);
    }

    // True when the source has a banner (a placement shows once its image loads).
    private boolean showSource(int source) {
        switch (source) {
            case SOURCE_PLACEMENT:
                if (!FirebaseRemoteConfig.getInstance().getBoolean(Constants.REMOTE_CONFIG_ENABLE_CUSTOM_AD_PLACEMENTS)) {
                    return false;
                }
                ProjectData.AdPlacement placement = ProjectManager.getNextBannerPlacement(getContext());
                if (placement == null) {
                    return false;
                }
                ProjectManager.showBannerPlacement(getContext(), placement, mKey, mPlacementView,
                        () -> show(mPlacementView));
                return true;

            case SOURCE_HOUSE_AD:
                String housePlacement = houseAdPlacement(mKey);
                HouseAd ad = HouseAdManager.pick(housePlacement);
                if (ad == null || !mHouseAdView.bind(ad, housePlacement)) {
                    return false;
                }
                show(mHouseAdView);
                return true;

            default:
                if (!mAdRequested) {
                    // Loads once (VIP accounts send no request); onAdLoaded shows it.
                    mAdRequested = true;
                    AdUtils.showAdmobBannerAd(mAdView);
                }
                if (!mAdLoaded) {
                    return false;
                }
                show(mAdView);
                return true;
        }
    }

    // The house-ad banner placement id of a screen key; null for screens without one.
    private static String houseAdPlacement(String key) {
        switch (key) {
            case "main_rotation":
                return Placements.B_MAP;
            case "addr_search_rotation":
                return Placements.B_ADDRESS_SEARCH;
            case "project_rotation":
                return Placements.B_PROJECTS;
            default:
                return Placements.banner(key);
        }
    }

    // Shows one child and hides the others; null hides the whole view.
    private void show(View child) {
        mPlacementView.setVisibility(child == mPlacementView ? View.VISIBLE : View.GONE);
        mHouseAdView.setVisibility(child == mHouseAdView ? View.VISIBLE : View.GONE);
        mAdView.setVisibility(child == mAdView ? View.VISIBLE : View.GONE);
        setVisibility(child == null ? View.GONE : View.VISIBLE);
    }
}

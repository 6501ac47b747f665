/*
 * Shows one house ad as a clickable image with an optional corner badge. bind() takes the bitmap
 * from HouseAdManager's cache, places the badge, makes the view visible, and logs an impression
 * only when a different ad is bound. A click logs the click and opens the ad's destination URL.
 */
package com.bririlia.realprice.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.houseads.HouseAd;
import com.bririlia.realprice.utils.houseads.HouseAdManager;

public class HouseAdImageView extends FrameLayout {

    private static final String TAG = HouseAdImageView.class.getSimpleName();

    public static final String BADGE_TOP_LEFT = "top_left";
    public static final String BADGE_TOP_RIGHT = "top_right";
    public static final String BADGE_BOTTOM_LEFT = "bottom_left";
    public static final String BADGE_BOTTOM_RIGHT = "bottom_right";

    private final ImageView mImage;
    private final View mBadge;
    /**
     * Last ad whose impression was logged; 0 until the first bind.
     */
    private int mBoundAdId = 0;

    public HouseAdImageView(Context context) {
        this(context, null);
    }

    public HouseAdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout is attached to this view, so the findViewById calls below find the image and
        // badge inside it.
        LayoutInflater.from(context).inflate(R.layout.house_ad_view, this, true);

        mImage = findViewById(R.id.house_ad_image);
        mBadge = findViewById(R.id.house_ad_badge);
    }

    // Bind a house ad to this view. Returns true if a bitmap was attached.
    public boolean bind(HouseAd ad, String placement) {
        Bitmap bitmap = HouseAdManager.getBitmap(ad);

        // Visibility is left as it was when there is no bitmap, so the caller must hide or fill
        // the slot itself.
        if (bitmap == null) {
            LogUtils.d(TAG, "bind", "no bitmap", ad.ad_id);
            return false;
        }

        mImage.setImageBitmap(bitmap);

        showBadge(ad.badge);

        setVisibility(View.VISIBLE);

        // Replaces any listener from an earlier bind, so a click always reports the ad that was
        // bound last.
        setOnClickListener(v -> {
            HouseAdManager.logClick(getContext(), ad, placement);
            openDestination(ad);
        });

        // Rebinding the same ad logs no second impression.
        if (mBoundAdId != ad.ad_id) {
            mBoundAdId = ad.ad_id;
            HouseAdManager.logImpression(getContext(), ad, placement);
        }

        return true;
    }

    private void showBadge(String badge) {
        // A switch on a null String throws NullPointerException, so null is mapped to the default
        // case, which hides the badge.
        if (badge == null) {
            badge = "";
        }

        int gravity;

        switch (badge) {
            case BADGE_TOP_LEFT:
                gravity = Gravity.TOP | Gravity.START;
                break;

            case BADGE_TOP_RIGHT:
                gravity = Gravity.TOP | Gravity.END;
                break;

            case BADGE_BOTTOM_LEFT:
                gravity = Gravity.BOTTOM | Gravity.START;
                break;

            case BADGE_BOTTOM_RIGHT:
                gravity = Gravity.BOTTOM | Gravity.END;
                break;

            default:
                mBadge.setVisibility(View.GONE);
                return;
        }

        // The cast requires the badge's parent to be a FrameLayout; only gravity changes, and the
        // other layout params are kept.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBadge.getLayoutParams();
        lp.gravity = gravity;
        mBadge.setLayoutParams(lp);

        mBadge.setVisibility(View.VISIBLE);
    }

    private void openDestination(HouseAd ad) {

        if (TextUtils.isEmpty(ad.dest_url)) {
            return;
        }

        // Covers a URL with no handling activity and other start failures; the failure is only
        // logged.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.dest_url));

            // Needed when the view's context is not an Activity, since starting an activity from
            // another context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getContext().startActivity(intent);

        } catch (Exception e) {
            LogUtils.d(TAG, "openDestination", "failed", ad.dest_url, e);
        }
    }
}

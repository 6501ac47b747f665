/*
 * Connects to Play Billing and first checks whether SKU_VIP is already owned. If it is, the screen
 * shows the subscribed state at once; if not, it asks for the SKU's details, and the same callback
 * receives them in onSkuDetails, where they fill in the title and price and enable the button. A
 * click starts the purchase with the details held at that moment, and the purchase listener
 * acknowledges a completed purchase. Billing callbacks touch views only through runOnUiThread, and
 * the connection is ended in onDestroy.
 */
package com.bririlia.realprice.utils.vip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bririlia.realprice.R;
import com.bririlia.realprice.utils.FavoriteUtils.BillingUtils;
import com.bririlia.realprice.utils.WindowInsetsUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the VIP subscription with its price and starts the purchase. A purchase, or one already
 * owned, is posted as a sticky SubscribeResult(true).
 */
public class VipActivity extends Activity {

    /**
     * It is posted sticky, so a subscriber that registers later still receives it; this screen
     * only ever posts true.
     */
    public static class SubscribeResult {
        public final boolean result;

        public SubscribeResult(boolean result) {
            this.result = result;
        }
    }

    private BillingClient mBillingClient;
    /**
     * It stays null until onSkuDetails receives details.
     */
    private SkuDetails mSkuDetails;
    private TextView mStatus;
    private Button mSubscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        WindowInsetsUtils.apply(this);

        mStatus = findViewById(R.id.vip_status);
        mSubscribe = findViewById(R.id.btn_subscribe);
        // The click passes whatever mSkuDetails holds at that moment.
        mSubscribe.setOnClickListener(v -> BillingUtils.buySku(mBillingClient, this, mSkuDetails));

        // Only the first purchase that is for SKU_VIP and in the PURCHASED state counts. A user
        // cancel, a pending purchase or any other code falls through to the "incomplete" message.
        mBillingClient = BillingUtils.makeClient(this, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSkus().contains(VipFeatures.SKU_VIP)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        BillingUtils.ackPurchase(mBillingClient, purchase);
                        runOnUiThread(this::onSubscribed);
                        // The return skips the "incomplete" message below.
                        return;
                    }
                }
            }
            runOnUiThread(() -> mStatus.setText(R.string.vip_purchase_incomplete));
        });

        BillingUtils.connect(mBillingClient, new BillingUtils.BillingClientCallback() {
            @Override
            protected void onConnected() {
                BillingUtils.BillingClientCallback skuCallback = this;
                // Ownership is checked first, so an owner sees the subscribed state without the
                // price ever being loaded.
                BillingUtils.checkPurchased(mBillingClient, VipFeatures.SKU_VIP, isPurchased -> {
                    if (isPurchased) {
                        runOnUiThread(VipActivity.this::onSubscribed);
                    } else {
                        BillingUtils.getSkuDetail(mBillingClient, VipFeatures.SKU_VIP, skuCallback);
                    }
                });
            }

            @Override
            protected void onSkuDetails(SkuDetails skuDetail) {
                runOnUiThread(() -> {
                    // Null means no details came back for SKU_VIP, so the button is left as it is.
                    if (skuDetail == null) {
                        mStatus.setText(R.string.vip_unavailable);
                        return;
                    }
                    // The details are stored before the button is enabled, so a click never gets
                    // stale details.
                    mSkuDetails = skuDetail;
                    ((TextView) findViewById(R.id.sku_title)).setText(skuDetail.getTitle());
                    ((TextView) findViewById(R.id.sku_price)).setText(skuDetail.getPrice());
                    mStatus.setText(null);
                    mSubscribe.setEnabled(true);
                });
            }

            @Override
            protected void onDisconnected() {
                runOnUiThread(() -> {
                    // A dropped connection cannot buy, so the button is turned off until the
                    // screen is opened again.
                    mSubscribe.setEnabled(false);
                    mStatus.setText(R.string.vip_unavailable);
                });
            }

            @Override
            protected void onError(int responseCode, String debugMessage) {
                // On an error, only the status text changes; the button keeps its current state.
                runOnUiThread(() -> mStatus.setText(R.string.vip_unavailable));
            }
        });
    }

    private void onSubscribed() {
        mSubscribe.setEnabled(false);
        mStatus.setText(R.string.vip_subscribed);
        // This runs for both a new purchase and one that was already owned.
        EventBus.getDefault().postSticky(new SubscribeResult(true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is closed after the activity's own teardown.
        mBillingClient.endConnection();
    }
}

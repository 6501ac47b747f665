package com.bririlia.realprice.utils.vip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.bririlia.realprice.utils.FavoriteUtils.BillingUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VIP is an active subscription to SKU_VIP on Google Play.
 */
public class VipFeatures {
    public static final String SKU_VIP = "vip_subscription";

    public interface Callback {
        void onResult(boolean isVip);
    }

    /**
     * Asks Play Billing whether SKU_VIP is purchased. The callback runs exactly once, on the main
     * thread; a billing error or disconnect answers false.
     */
    public static void checkVIP(Context context, Callback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AtomicBoolean answered = new AtomicBoolean(false);
        BillingClient[] client = new BillingClient[1];
        Callback answer = isVip -> {
            if (answered.compareAndSet(false, true)) {
                client[0].endConnection();
                mainHandler.post(() -> callback.onResult(isVip));
            }
        };
        client[0] = BillingUtils.makeClient(findActivity(context), (billingResult, purchases) -> { });
        BillingUtils.connect(client[0], new BillingUtils.BillingClientCallback() {
            @Override
            protected void onConnected() {
                BillingUtils.checkPurchased(client[0], SKU_VIP, answer::onResult);
            }

            @Override
            protected void onDisconnected() {
                answer.onResult(false);
            }

            @Override
            protected void onError(int responseCode, String debugMessage) {
                answer.onResult(false);
            }
        });
    }

    // BillingUtils.makeClient takes an Activity; a view's context may wrap one.
    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}

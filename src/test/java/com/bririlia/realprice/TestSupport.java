package com.bririlia.realprice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.utils.vip.VipFeatures;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java.util.function.BooleanSupplier;

/**
 * Test helpers: the backend stand-in on a free local port with the app pointed at it, and waiting
 * for answers that arrive on the main looper.
 */
public class TestSupport {

    public static BackendServer startBackend() throws Exception {
        BackendServer server = new BackendServer(0);
        server.start();
        System.setProperty("backend.base.url", server.getBaseUrl());
        return server;
    }

    /** Makes the billing stand-in own the VIP subscription, or nothing (test code alone does). */
    @SuppressWarnings("unchecked")
    public static void setVip(boolean vip) throws Exception {
        Field field = BillingClient.class.getDeclaredField("testPurchases");
        field.setAccessible(true);
        Map<String, List<Purchase>> purchases = (Map<String, List<Purchase>>) field.get(null);
        synchronized (purchases) {
            purchases.put(BillingClient.SkuType.SUBS, vip ? Collections.singletonList(new Purchase(
                    "{\"productId\":\"" + VipFeatures.SKU_VIP + "\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", ""))
                    : Collections.emptyList());
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The texts of the visible TextViews under a view, one a line. */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}

package com.bririlia.realprice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.utils.vip.VipFeatures;
import com.google.android.gms.maps.MapView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java.util.function.BooleanSupplier;

/**
 * Test helpers: the backend stand-in on a free local port with the app pointed at it, waiting for
 * answers that arrive on the main looper, and what a screen shows.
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

    /** Runs the main looper, its clock moving 20 ms a round, until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The activity's map view as drawn once the tiles it asks for have arrived: two draws alike, not blank. */
    public static Bitmap render(Activity a) {
        MapView view = a.findViewById(R.id.map_view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap previous;
        Bitmap blank = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int draws = 0;
        do {
            previous = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            view.draw(new Canvas(bitmap));
            blank.eraseColor(bitmap.getPixel(0, 0));
            long end = System.currentTimeMillis() + 500;
            waitUntil(() -> System.currentTimeMillis() > end);
        } while ((!bitmap.sameAs(previous) || bitmap.sameAs(blank)) && ++draws < 20);
        return bitmap;
    }

    /** A list's rows laid out, each as its visible texts joined with '|'. */
    public static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(visibleText(list.getChildAt(i)).trim().replace('\n', '|'));
        }
        return rows;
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

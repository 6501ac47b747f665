/*
 * Loads a flat JSON object of unit prices into a static synchronized map on a background thread.
 * getUnitPrice rebuilds the asset's key from three fields of a transaction. Prices are
 * unavailable, and lookups return null, until the loader has stored them.
 */
package com.bririlia.realprice.assets;

import android.content.Context;
import android.content.res.AssetManager;

import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.common.utils.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ParkingSlotUnitPrices {

    private static final String TAG = ParkingSlotUnitPrices.class.getSimpleName();
    private static final String JSON_FILE = "parking_slot_unit_prices.json";
    private static final Map<String, Double> sUnitPrices = Collections.synchronizedMap(new HashMap<>());

    public static void loadFromAsset(final Context context) {
        new Thread() {
            @Override
            public void run() {
                AssetManager assetManager = context.getAssets();
                try {
                    InputStream is = assetManager.open(JSON_FILE);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(json);
                    for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        // A non-numeric value throws here, which ends loading while keeping the
                        // keys already stored.
                        double value = jsonObject.getDouble(key);
                        sUnitPrices.put(key, value);
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, "exception", ex);
                }
            }
        }.start();
    }

    /**
     * Returns a boxed Double so that null can signal an unknown key or prices not yet loaded; a
     * null transaction throws.
     */
    public static Double getUnitPrice(Transaction transaction) {
        // Fields "A", "B" and "C" give the key "A_B_C"; a null field becomes the text "null"
        // through string concatenation.
        String key = transaction.cn + "_" + transaction.vl + "_" + transaction.pt;
        return sUnitPrices.get(key);
    }
}

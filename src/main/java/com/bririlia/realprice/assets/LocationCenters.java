/*
 * Loads named map centers from a JSON asset on a background thread into a static synchronized map,
 * which getCenter reads by name. Lookups return null until the loader has stored that name, or
 * when the name is absent from the asset.
 */
package com.bririlia.realprice.assets;

import android.content.Context;
import android.content.res.AssetManager;

import com.bririlia.realprice.common.utils.LogUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationCenters {

    private static final String TAG = LocationCenters.class.getSimpleName();
    private static final String LOCATION_CENTER_FILE = "location_centers.json";
    /**
     * The map is synchronized because the loader thread writes it while UI code may already read
     * it.
     */
    private static final Map<String, LatLng> sCenters = Collections.synchronizedMap(new HashMap<>());

    public static void loadFromAsset(final Context context) {
        new Thread() {
            @Override
            public void run() {
                AssetManager assetManager = context.getAssets();
                try {
                    InputStream is = assetManager.open(LOCATION_CENTER_FILE);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(json);
                    for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        // Each value is a [latitude, longitude] pair; this order is the reverse of
                        // the points in country_bounds.json.
                        JSONArray jsonArray = jsonObject.getJSONArray(key);
                        double lat = jsonArray.getDouble(0);
                        double lng = jsonArray.getDouble(1);
                        sCenters.put(key, new LatLng(lat, lng));
                    }
                } catch (Exception ex) {
                    // A malformed entry stops the loop, but centers stored before it remain
                    // available.
                    LogUtils.e(TAG, "exception", ex);
                }
            }
        }.start();
    }

    /**
     * Returns null when the name is unknown or loading has not reached it yet.
     */
    public static LatLng getCenter(String locationName) {
        return sCenters.get(locationName);
    }
}

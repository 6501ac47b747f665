/*
 * Loads country outline polygons from a JSON asset on a background thread and answers which
 * country contains a map point, using an even-odd ray-casting test. The asset's "countries" array
 * supplies both the keys and the search order. Each key's polygons go into a static synchronized
 * map as soon as they are parsed. Until loading starts storing them, or if it fails, locateCountry
 * returns null and getBounds returns null for that country.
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryBounds {

    private static final String TAG = CountryBounds.class.getSimpleName();
    private static final String COUNTRY_BOUNDS_FILE = "country_bounds.json";
    /**
     * Country key to its polygons; each polygon is an array of two-number points. The map is
     * synchronized because the loader thread writes it while callers may read it.
     */
    private static final Map<String, double[][][]> sBounds = Collections.synchronizedMap(new HashMap<>());
    /**
     * Parsed "countries" array; stays null until the loader reaches the assignment below, and its
     * order decides which country locateCountry reports first.
     */
    private static JSONArray sCountries;

    public static void loadFromAsset(final Context context) {
        new Thread() {
            @Override
            public void run() {
                AssetManager assetManager = context.getAssets();
                try {
                    InputStream is = assetManager.open(COUNTRY_BOUNDS_FILE);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(json);
                    // This is assigned before any polygons are stored, so locateCountry can run
                    // while countries are still missing from sBounds; its null check skips those
                    // countries.
                    sCountries = jsonObject.getJSONArray("countries");
                    for (int i = 0; i < sCountries.length(); i++) {
                        String key = sCountries.get(i).toString();
                        // Each country name is also a top-level key holding an array of polygons.
                        // A missing key throws, which ends loading for all later countries; the
                        // exception is only logged.
                        JSONArray jsonPolygons = jsonObject.getJSONArray(key);
                        int polygonCount = jsonPolygons.length();
                        double[][][] polygons = new double[polygonCount][][];
                        for (int j = 0; j < polygonCount; j++) {
                            JSONArray jsonPoints = jsonPolygons.getJSONArray(j);
                            int pointCount = jsonPoints.length();
                            polygons[j] = new double[pointCount][2];
                            for (int k = 0; k < pointCount; k++) {
                                JSONArray jsonPoint = jsonPoints.getJSONArray(k);
                                // Index 0 is later compared with longitude and index 1 with
                                // latitude in inside().
                                polygons[j][k] = new double[] {jsonPoint.getDouble(0), jsonPoint.getDouble(1)};
                            }
                        }
                        sBounds.put(key, polygons);
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, "exception", ex);
                }
            }
        }.start();
    }

    // Ray casting point-in-polygon test; points are [longitude, latitude]
    private static boolean inside(LatLng location, double[][] polygon) {
        double x = location.longitude;
        double y = location.latitude;
        int l = polygon.length;
        boolean result = false;
        // j trails i by one and starts at the last vertex, so every edge is visited, including the
        // closing edge from the last point back to the first.
        for (int i = 0, j = l - 1; i < l; j = i++) {
            double xi = polygon[i][0], yi = polygon[i][1];
            double xj = polygon[j][0], yj = polygon[j][1];
            // The edge counts only if it straddles the point's latitude; straddling means yi !=
            // yj, so the division is never by zero. For the square [[0,0],[1,0],[1,1],[0,1]] and
            // the point (0.5, 0.5), only the edge from (1,0) to (1,1) crosses to the right (x = 1
            // > 0.5), giving one toggle and inside = true.
            boolean intersect = ((yi > y) != (yj > y))
                    && (x < (xj - xi) * (y - yi) / (yj - yi) + xi);
            if (intersect) {
                result = !result;
            }
        }
        return result;
    }

    /**
     * Returns the first country, in asset order, with any polygon containing the point. It returns
     * null for a null location, before loading, when nothing matches, or on an exception.
     */
    public static String locateCountry(LatLng location) {
        if (location == null) {
            return null;
        }
        if (sCountries == null) {
            return null;
        }
        try {
            for (int i = 0; i < sCountries.length(); i++) {
                String key = sCountries.getString(i);
                double[][][] polygons = sBounds.get(key);
                if (polygons != null) {
                    for (double[][] polygon : polygons) {
                        if (inside(location, polygon)) {
                            return key;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.e(TAG, "exception", ex);
        }
        return null;
    }

    /**
     * Returns the stored array itself, or null for an unknown or not-yet-loaded country.
     */
    public static double[][][] getBounds(String countryName) {
        return sBounds.get(countryName);
    }
}

/*
 * Loads per-country transit station data from a JSON asset on a background thread. It builds two
 * synchronized maps that share the same station JSONObject instances: an ordered list per country
 * for getStations, and a name lookup per country for getEdge. getEdge resolves a station's "next"
 * and "prev" neighbour names through that lookup into line segments for drawing. Before loading,
 * getStations returns null and getEdge returns an empty list.
 */
package com.bririlia.realprice.assets;

import android.content.Context;
import android.content.res.AssetManager;

import com.bririlia.realprice.common.utils.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransportStations {

    private static final String TAG = TransportStations.class.getSimpleName();
    private static final String TRANSPORT_STATIONS_FILE = "transport_stations.json";
    /**
     * Holds the asset's "countries" array once loading reaches it.
     */
    private static JSONArray sCountries;
    /**
     * Country to its stations, in the order the JSON iterator yields them.
     */
    private static final Map<String, ArrayList<JSONObject>> sStations = Collections.synchronizedMap(new HashMap<>());
    /**
     * Country to a station-name lookup, used by getEdge to find a station and its neighbours.
     */
    private static final Map<String, HashMap<String, JSONObject>> sStationMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Immutable segment from one station's coordinates to a neighbour's coordinates, tagged with
     * the line color string from the asset.
     */
    public static class Edge {
        public final String color;
        public final double startLat;
        public final double startLng;
        public final double endLat;
        public final double endLng;
        public Edge(String color, double startLat, double startLng, double endLat, double endLng) {
            this.color = color;
            this.startLat = startLat;
            this.startLng = startLng;
            this.endLat = endLat;
            this.endLng = endLng;
        }
    }

    public static void loadFromAsset(final Context context) {
        new Thread() {
            @Override
            public void run() {
                AssetManager assetManager = context.getAssets();
                try {
                    InputStream is = assetManager.open(TRANSPORT_STATIONS_FILE);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(json);
                    sCountries = jsonObject.getJSONArray("countries");
                    for (int i = 0; i < sCountries.length(); i++) {
                        String countryName = sCountries.get(i).toString();
                        // Each country name is also a top-level key whose object maps station
                        // names to station objects with at least "lat", "lng", "next" and "prev".
                        JSONObject countryStations = jsonObject.getJSONObject(countryName);
                        ArrayList<JSONObject> stations = new ArrayList<>();
                        HashMap<String, JSONObject> stationsMap = new HashMap<>();
                        for (Iterator<String> iterator = countryStations.keys(); iterator.hasNext(); ) {
                            String key = iterator.next();
                            JSONObject station = countryStations.getJSONObject(key);
                            stations.add(station);
                            stationsMap.put(key, station);
                        }
                        // Both maps are filled only after the whole country is read, so a country
                        // whose stations fail to parse is absent from both.
                        sStations.put(countryName, stations);
                        sStationMap.put(countryName, stationsMap);
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, "exception", ex);
                }
            }
        }.start();
    }

    /**
     * Returns the stored list itself, or null for an unknown country or before loading.
     */
    public static ArrayList<JSONObject> getStations(String country) {
        return sStations.get(country);
    }

    // "next" and "prev" hold pairs of [station name, line color]
    public static ArrayList<Edge> getEdge(String country, String stationName) {
        // An empty list is returned for an unknown or not-yet-loaded country.
        ArrayList<Edge> edges = new ArrayList<>();
        HashMap<String, JSONObject> countryStations = sStationMap.get(country);
        if (countryStations == null) {
            return edges;
        }
        try {
            // An unknown station name yields null here. The next call then throws, and the catch
            // returns an empty list.
            JSONObject station = countryStations.get(stationName);
            double stationLat = station.getDouble("lat");
            double stationLng = station.getDouble("lng");
            JSONArray nextEdge = station.getJSONArray("next");
            // The step of 2 reads name/color pairs. For example, ["B","red","C","blue"] yields a
            // red edge to B and a blue edge to C. An odd-length array throws on the last name,
            // keeping the edges built so far.
            for (int i = 0; i < nextEdge.length(); i += 2) {
                JSONObject neighbour = countryStations.get(nextEdge.getString(i));
                String color = nextEdge.getString(i + 1);
                double lat = neighbour.getDouble("lat");
                double lng = neighbour.getDouble("lng");
                edges.add(new Edge(color, stationLat, stationLng, lat, lng));
            }
            // A missing "next" array throws before this point, so no "prev" edges are produced
            // either.
            JSONArray prevEdge = station.getJSONArray("prev");
            for (int i = 0; i < prevEdge.length(); i += 2) {
                JSONObject neighbour = countryStations.get(prevEdge.getString(i));
                String color = prevEdge.getString(i + 1);
                double lat = neighbour.getDouble("lat");
                double lng = neighbour.getDouble("lng");
                // "prev" edges also start at this station, so every edge runs outward from it.
                edges.add(new Edge(color, stationLat, stationLng, lat, lng));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return edges;
    }
}

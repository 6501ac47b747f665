/*
 * Location helpers for the map: the fused provider's last known location, gated on the fine
 * location permission; conversion to LatLng; straight-line distance; and the zoom level at which
 * region circles are drawn.
 */
package com.bririlia.realprice.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.bririlia.realprice.Constants;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationUtils
{
    /**
     * One shared output buffer: distanceBetween writes the distance in meters at index 0, and
     * getDistance reads it back.
     */
    private static final float[] sDistanceResult = new float[1];

    /**
     * Returns without calling the listener when the permission is missing. The context must be an
     * Activity because of the cast, and the location it delivers can be null.
     */
    public static void getLastKnownLocation(Context context, OnSuccessListener listener)
    {
        if(!PermissionUtils.check(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        FusedLocationProviderClient fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(context);

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener((Activity) context, listener);
    }

    public static LatLng getLatLng(Location location)
    {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Distance in meters, float precision widened to double.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2)
    {
        Location.distanceBetween(lat1, lng1, lat2, lng2, sDistanceResult);
        return sDistanceResult[0];
    }

    public static boolean shouldShowRegionCircle(float zoom)
    {
        // The threshold itself counts as showing the circle.
        return zoom >= Constants.REGION_CIRCLE_ZOOM_THRESHOLD;
    }
}

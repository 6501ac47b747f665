// Stand-in for Google Maps Projection: Web Mercator between screen pixels and LatLng for one camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** A tile is 256 dp wide; the world is 2^zoom tiles wide. */
    static final int TILE_DP = 256;

    private final double mWorldSize;
    private final double mLeft;
    private final double mTop;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        mWorldSize = worldSize(zoom, density);
        mLeft = toWorldX(target.longitude, mWorldSize) - width / 2d;
        mTop = toWorldY(target.latitude, mWorldSize) - height / 2d;
        mWidth = width;
        mHeight = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(toWorldX(location.longitude, mWorldSize) - mLeft),
                (int) Math.round(toWorldY(location.latitude, mWorldSize) - mTop));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreen(0, mHeight), fromScreen(mWidth, 0)));
    }

    /** World pixel of the screen's left edge. */
    double left() {
        return mLeft;
    }

    /** World pixel of the screen's top edge. */
    double top() {
        return mTop;
    }

    private LatLng fromScreen(double x, double y) {
        return new LatLng(toLatitude(mTop + y, mWorldSize), toLongitude(mLeft + x, mWorldSize));
    }

    static double worldSize(float zoom, float density) {
        return TILE_DP * density * Math.pow(2d, zoom);
    }

    static double toWorldX(double longitude, double worldSize) {
        return (longitude + 180d) / 360d * worldSize;
    }

    static double toWorldY(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(latitude));
        // Web Mercator stops at about 85.05 degrees.
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * worldSize;
    }

    static double toLongitude(double x, double worldSize) {
        return x / worldSize * 360d - 180d;
    }

    static double toLatitude(double y, double worldSize) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y / worldSize))));
    }
}

// Stand-in for Google Maps LatLngBounds: a southwest and a northeast corner; rejects sw.lat > ne.lat as Maps does.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2d;
        double west = southwest.longitude;
        double east = northeast.longitude;
        // Bounds that cross the 180th meridian have west > east.
        double lng = west <= east ? (west + east) / 2d : (west + east + 360d) / 2d;
        return new LatLng(lat, lng);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}

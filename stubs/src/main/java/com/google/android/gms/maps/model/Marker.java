// Stand-in for Google Maps Marker: a marker on the map at a position (drawn by the stand-in MapView as a dot).
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;

    public Marker(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}

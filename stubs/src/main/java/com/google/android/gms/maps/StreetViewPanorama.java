// Stand-in for Google Maps StreetViewPanorama: holds the position it shows (no imagery).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    private final View mView;
    private StreetViewPanoramaLocation mLocation;

    StreetViewPanorama(View view) {
        mView = view;
    }

    public void setPosition(LatLng position) {
        mLocation = new StreetViewPanoramaLocation(position);
        mView.invalidate();
    }

    /** Null until a position is set. */
    public StreetViewPanoramaLocation getLocation() {
        return mLocation;
    }
}

// Stand-in for Google Maps UiSettings: the map's UI switches, kept as plain fields.
package com.google.android.gms.maps;

/**
 * The flags are only stored; unlike in Maps, none of them changes the map's controls or gestures.
 */
public final class UiSettings {
    private boolean mCompassEnabled = true;
    private boolean mMapToolbarEnabled = true;
    private boolean mTiltGesturesEnabled = true;
    private boolean mZoomControlsEnabled;
    private boolean mRotateGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }
}

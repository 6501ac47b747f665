/*
 * Gives map screens a base activity that forwards each lifecycle event to a MapView, which relies
 * on these calls to run its map. Subclasses assign mMapView and must implement the map-ready and
 * camera move/idle callbacks declared by the interfaces. Until mMapView is set, the null checks
 * skip every forward.
 */
package com.bririlia.realprice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

public abstract class MapBaseActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {
    /**
     * Left for subclasses to use, since nothing in this class assigns it.
     */
    protected GoogleMap mMap;
    protected MapView mMapView;

    @Override
    public void onStart() {
        super.onStart();
        if (mMapView != null) mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMapView != null) mMapView.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        // This is the reverse of the other callbacks, which call super first: here the MapView is
        // torn down before the activity's own destruction runs.
        if (mMapView != null) mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView write its own state into the same bundle after the activity has saved
        // its state.
        if (mMapView != null) mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) mMapView.onLowMemory();
    }

}

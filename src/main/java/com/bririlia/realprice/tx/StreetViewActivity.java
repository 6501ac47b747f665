/*
 * Reads a point from the intent, opens a Street View panorama there and forwards the activity's
 * lifecycle calls to the panorama view.
 */
package com.bririlia.realprice.tx;

import android.app.Activity;
import android.os.Bundle;

import com.bririlia.realprice.R;
import com.bririlia.realprice.utils.LogEvent;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;

/**
 * Street View panorama at the "lat"/"lng" extras. The view needs its host's lifecycle calls.
 */
public class StreetViewActivity extends Activity {

    private StreetViewPanoramaView mPanoramaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        // When an extra is missing, it falls back to 0, which gives the point (0, 0).
        LatLng position = new LatLng(
                getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
        mPanoramaView = findViewById(R.id.street_view_panorama);
        // The view must get onCreate with the saved state before the panorama is requested from
        // it.
        mPanoramaView.onCreate(savedInstanceState);
        // The position is applied only once the panorama is ready, which happens asynchronously.
        mPanoramaView.getStreetViewPanoramaAsync(panorama -> panorama.setPosition(position));

        LogEvent.onOpenStreetView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPanoramaView.onResume();
    }

    @Override
    protected void onPause() {
        // The view is paused before the activity and resumed after it.
        mPanoramaView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view is released before the activity is torn down.
        mPanoramaView.onDestroy();
        super.onDestroy();
    }
}

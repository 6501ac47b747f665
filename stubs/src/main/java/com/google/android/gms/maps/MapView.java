// Stand-in for Google Maps MapView: a FrameLayout that draws its GoogleMap (tile overlays, marker dots) and turns taps and drags into map clicks and pans.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_LAT = "MapView.lat";
    private static final String STATE_LNG = "MapView.lng";
    private static final String STATE_ZOOM = "MapView.zoom";
    /** No base map is drawn; this plain colour stands in for it. */
    private static final int BACKGROUND = Color.rgb(0xEE, 0xEE, 0xEE);

    private final GoogleMap mMap = new GoogleMap(this);
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Like Maps, the callback doesn't wait for the first layout; camera events do.
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onMapReady(mMap);
            mMap.onReady();
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            mMap.setCamera(new LatLng(savedInstanceState.getDouble(STATE_LAT), savedInstanceState.getDouble(STATE_LNG)),
                    savedInstanceState.getFloat(STATE_ZOOM));
        }
    }

    /**
     * onStart, onResume, onPause, onStop and onLowMemory do nothing in this stub, while Maps
     * expects these lifecycle calls to be forwarded to the map and acts on them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mMap.stopAnimation();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.getCameraPosition();
        outState.putDouble(STATE_LAT, camera.target.latitude);
        outState.putDouble(STATE_LNG, camera.target.longitude);
        outState.putFloat(STATE_ZOOM, camera.zoom);
    }

    public void onLowMemory() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mMap.onSized();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        mMap.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mMap.stopAnimation();
                }
                if (mDragging) {
                    mMap.panBy(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mMap.onPanEnd();
                } else {
                    mMap.onTap(event.getX(), event.getY());
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mMap.onPanEnd();
                }
                mDragging = false;
                return true;
            // Second-finger events such as ACTION_POINTER_DOWN land here and are ignored, so
            // unlike Maps there is no pinch zoom or other two-finger gesture; only one-finger
            // drags and taps reach the map.
            default:
                return true;
        }
    }
}

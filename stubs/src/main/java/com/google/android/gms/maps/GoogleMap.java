// Stand-in for Google Maps GoogleMap: a camera over a Web Mercator world, its listeners, tile overlays and markers.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float DEFAULT_MIN_ZOOM = 2f;
    private static final float DEFAULT_MAX_ZOOM = 21f;
    /** Duration of animateCamera without one. */
    private static final int ANIMATION_MS = 300;
    private static final int FRAME_MS = 16;
    private static final float MARKER_RADIUS_DP = 6f;
    private static final float MARKER_TOUCH_DP = 24f;

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final ArrayList<TileOverlay> mTileOverlays = new ArrayList<>();
    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CameraPosition mCamera = new CameraPosition(new LatLng(0d, 0d), DEFAULT_MIN_ZOOM, 0f, 0f);
    private float mMinZoom = DEFAULT_MIN_ZOOM;
    private float mMaxZoom = DEFAULT_MAX_ZOOM;

    private OnCameraMoveListener mOnCameraMoveListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    private MapStyleOptions mMapStyle;
    private boolean mBuildingsEnabled = true;
    private boolean mIndoorEnabled = true;
    private boolean mTrafficEnabled;
    private boolean mMyLocationEnabled;

    private Animation mAnimation;
    private boolean mCameraEventsPosted;
    private boolean mCameraEventsWaitForLayout;
    private boolean mCameraMoved;
    private final Runnable mCameraEvents = this::fireCameraEvents;

    GoogleMap(MapView view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera.target, mCamera.zoom, mView.getWidth(), mView.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(targetOf(update), zoomOf(update));
        postCameraEvents(true);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        stopAnimation();
        mAnimation = new Animation(targetOf(update), zoomOf(update), durationMs, callback);
        mHandler.post(mAnimation);
    }

    void stopAnimation() {
        Animation animation = mAnimation;
        if (animation == null) {
            return;
        }
        mAnimation = null;
        mHandler.removeCallbacks(animation);
        if (animation.callback != null) {
            animation.callback.onCancel();
        }
    }

    public void setMinZoomPreference(float minZoom) {
        mMinZoom = minZoom;
        if (mMaxZoom < minZoom) {
            mMaxZoom = minZoom;
        }
        setCamera(mCamera.target, mCamera.zoom);
    }

    public void setMaxZoomPreference(float maxZoom) {
        mMaxZoom = maxZoom;
        if (mMinZoom > maxZoom) {
            mMinZoom = maxZoom;
        }
        setCamera(mCamera.target, mCamera.zoom);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        // Only the tile provider is taken from the options, so z-index, transparency and
        // visibility are not applied as Google Maps applies them.
        TileOverlay overlay = new TileOverlay(mView, options.getTileProvider());
        mTileOverlays.add(overlay);
        mView.invalidate();
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position is taken from the options; title, icon and anchor are dropped, and the
        // marker is drawn as a red dot with a white ring rather than the Google Maps pin.
        Marker marker = new Marker(options.getPosition());
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /** Removes all markers and overlays. */
    public void clear() {
        mMarkers.clear();
        mTileOverlays.clear();
        mView.invalidate();
    }

    /** Keeps the style; true when its JSON parses. The stand-in draws no base map to style. */
    public boolean setMapStyle(MapStyleOptions style) {
        mMapStyle = style;
        if (style == null) {
            return true;
        }
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setBuildingsEnabled(boolean enabled) {
        // Only stored, since no base map is drawn here; Google Maps shows 3D buildings at close
        // zoom.
        mBuildingsEnabled = enabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
        return enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        // Only stored; no traffic layer is drawn here, unlike Google Maps.
        mTrafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: no location layer is drawn and no permission is checked, whereas Google
        // Maps throws a SecurityException when location permission is missing.
        mMyLocationEnabled = enabled;
    }

    // Called by MapView.

    void draw(Canvas canvas) {
        int width = mView.getWidth();
        int height = mView.getHeight();
        Projection projection = getProjection();
        int z = (int) Math.floor(mCamera.zoom);
        float tileSize = (float) (Projection.worldSize(mCamera.zoom, density()) / (1 << z));
        for (TileOverlay overlay : mTileOverlays) {
            overlay.draw(canvas, z, projection.left(), projection.top(), tileSize, width, height);
        }
        float radius = MARKER_RADIUS_DP * density();
        for (Marker marker : mMarkers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            mMarkerPaint.setStyle(Paint.Style.FILL);
            mMarkerPaint.setColor(Color.RED);
            canvas.drawCircle(point.x, point.y, radius, mMarkerPaint);
            mMarkerPaint.setStyle(Paint.Style.STROKE);
            mMarkerPaint.setStrokeWidth(radius / 3f);
            mMarkerPaint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, radius, mMarkerPaint);
        }
    }

    /** A tap at (x, y): the top marker within reach gets it, else the map. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float reach = MARKER_TOUCH_DP * density();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= reach) {
                if (mOnMarkerClickListener != null) {
                    // The listener's result is ignored and the tap always ends here; in Google
                    // Maps a false result lets the default behaviour follow, centring the camera
                    // on the marker and opening its info window.
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** A drag by (dx, dy) pixels moves the map with the finger. */
    void panBy(float dx, float dy) {
        double worldSize = Projection.worldSize(mCamera.zoom, density());
        double x = Projection.toWorldX(mCamera.target.longitude, worldSize) - dx;
        double y = Projection.toWorldY(mCamera.target.latitude, worldSize) - dy;
        y = Math.max(0d, Math.min(worldSize, y));
        setCamera(new LatLng(Projection.toLatitude(y, worldSize), Projection.toLongitude(x, worldSize)), mCamera.zoom);
        if (mOnCameraMoveListener != null) {
            mOnCameraMoveListener.onCameraMove();
        }
    }

    void onPanEnd() {
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    /** The map has loaded: the camera is idle. */
    void onReady() {
        postCameraEvents(false);
    }

    void onSized() {
        if (mCameraEventsWaitForLayout) {
            mCameraEventsWaitForLayout = false;
            postCameraEvents(false);
        }
    }

    void setCamera(LatLng target, float zoom) {
        zoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
        // Tilt and bearing are reset to zero on every camera change, whereas Google Maps keeps the
        // tilt and bearing the camera already has.
        mCamera = new CameraPosition(target, zoom, 0f, 0f);
        mView.invalidate();
    }

    // Camera listeners are called after the change, on the main thread, once the view has a size.

    private void postCameraEvents(boolean moved) {
        mCameraMoved |= moved;
        if (!mCameraEventsPosted) {
            mCameraEventsPosted = true;
            mHandler.post(mCameraEvents);
        }
    }

    private void fireCameraEvents() {
        mCameraEventsPosted = false;
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            mCameraEventsWaitForLayout = true;
            return;
        }
        boolean moved = mCameraMoved;
        mCameraMoved = false;
        if (moved && mOnCameraMoveListener != null) {
            mOnCameraMoveListener.onCameraMove();
        }
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    private LatLng targetOf(CameraUpdate update) {
        return update.target != null ? update.target : mCamera.target;
    }

    private float zoomOf(CameraUpdate update) {
        return Float.isNaN(update.zoom) ? mCamera.zoom : update.zoom;
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    /** Moves the camera frame by frame from where it is to the end target and zoom. */
    private final class Animation implements Runnable {
        final CancelableCallback callback;
        private final LatLng mTo;
        private final float mToZoom;
        private final int mDurationMs;
        private LatLng mFrom;
        private float mFromZoom;
        private long mStart = -1;

        Animation(LatLng to, float toZoom, int durationMs, CancelableCallback callback) {
            this.callback = callback;
            mTo = to;
            mToZoom = Math.max(mMinZoom, Math.min(mMaxZoom, toZoom));
            mDurationMs = durationMs;
        }

        @Override
        public void run() {
            if (mStart < 0) {
                mStart = SystemClock.uptimeMillis();
                mFrom = mCamera.target;
                mFromZoom = mCamera.zoom;
            }
            float t = mDurationMs <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) mDurationMs);
            setCamera(new LatLng(mFrom.latitude + (mTo.latitude - mFrom.latitude) * t,
                    mFrom.longitude + (mTo.longitude - mFrom.longitude) * t),
                    mFromZoom + (mToZoom - mFromZoom) * t);
            if (mOnCameraMoveListener != null) {
                mOnCameraMoveListener.onCameraMove();
            }
            if (mAnimation != this) {
                // The listener started another camera change.
                return;
            }
            if (t < 1f) {
                mHandler.postDelayed(this, FRAME_MS);
                return;
            }
            mAnimation = null;
            if (callback != null) {
                callback.onFinish();
            }
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        }
    }
}

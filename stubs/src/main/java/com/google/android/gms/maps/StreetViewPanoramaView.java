// Stand-in for Google Maps StreetViewPanoramaView: a FrameLayout with one StreetViewPanorama; draws its position as text.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;

public class StreetViewPanoramaView extends FrameLayout {
    private final StreetViewPanorama mPanorama = new StreetViewPanorama(this);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        setWillNotDraw(false);
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        post(() -> callback.onStreetViewPanoramaReady(mPanorama));
    }

    /**
     * The lifecycle calls are empty here, while Maps expects them forwarded to its panorama view.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        StreetViewPanoramaLocation location = mPanorama.getLocation();
        if (location != null) {
            LatLng position = location.position;
            canvas.drawText(String.format(Locale.US, "%.6f, %.6f", position.latitude, position.longitude),
                    getWidth() / 2f, getHeight() / 2f, mTextPaint);
        }
    }
}

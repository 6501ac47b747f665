/*
 * Draws a stroked ring over a map at the screen position of one selected address or project.
 * updateBounds stores the visible LatLngBounds and re-projects the current selection. update maps
 * the selection's coordinates linearly to pixels and requests a redraw. updateBounds must run
 * before update receives a non-null selection, because update reads mBounds.
 */
package com.bririlia.realprice.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.common.utils.UiUtils;
import com.bririlia.realprice.utils.theme.ThemeUtils;
import com.google.android.gms.maps.model.LatLngBounds;

public class FocusView extends View {

    private final Paint mPaint;
    /**
     * Ring radius is 5dp, computed once when the view is constructed.
     */
    private final int radius = UiUtils.dpToPx(getContext(), 5);

    private int x, y;
    private boolean draw = true;
    private LatLngBounds mBounds;

    private Address mAddress;
    private ProjectData.Project mProject;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(ThemeUtils.getColor("selected_entry_color"));
        mPaint.setStrokeWidth(UiUtils.dpToPx(context, 3));
    }

    public void updateBounds(LatLngBounds bounds) {
        mBounds = bounds;
        update(mAddress, mProject);
    }

    public void update(Address address, ProjectData.Project project) {
        mAddress = address;
        mProject = project;
        // When both are set, the address wins over the project for the coordinates below.
        draw = address != null || project != null;
        if (!draw) {
            postInvalidate();
            return;
        }
        double lat = address != null ? address.lat : project.lat;
        double lng = address != null ? address.lng : project.lng;
        double sw_lat = mBounds.southwest.latitude;
        double sw_lng = mBounds.southwest.longitude;
        double ne_lat = mBounds.northeast.latitude;
        double ne_lng = mBounds.northeast.longitude;
        // Project the coordinate into view pixels relative to the visible bounds
        x = (int) ((float) ((lng - sw_lng) / (ne_lng - sw_lng)) * getWidth());
        y = (int) ((float) (1 - (lat - sw_lat) / (ne_lat - sw_lat)) * getHeight());
        // postInvalidate lets update be called from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (draw) {
            canvas.drawCircle(x, y, radius, mPaint);
        }
    }

}

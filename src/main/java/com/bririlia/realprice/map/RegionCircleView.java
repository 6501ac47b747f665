/*
 * Draws a fixed-size, semi-transparent accent ring centred in the view to mark the region around
 * the map centre; its size does not follow map zoom. getRegionCircleCy and getRegionCircleRadius
 * expose the same centre and radius that onDraw uses, so other code can line up with the ring.
 */
package com.bririlia.realprice.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bririlia.realprice.R;
import com.bririlia.realprice.common.utils.UiUtils;

/**
 * 중심으로부터의 지역 범위를 원형 UI로 표시한다.
 */
public class RegionCircleView extends View {

    /**
     * 지도에 표시되는 이 원은 실제 지역을 기반으로 하는 것은 아니다.
     * 따라서 임의의 크기를 지정한다.
     */
    private static final int REGION_CIRCLE_RADIUS_DP = 72;

    private final Paint mRegionBorderPaint;

    private int mRegionCircleRadius;

    public RegionCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        mRegionBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRegionBorderPaint.setStyle(Paint.Style.STROKE);
        mRegionBorderPaint.setColor(accentColor);
        mRegionBorderPaint.setStrokeWidth(UiUtils.dpToPx(context, 5));
        // Alpha is set after setColor because setColor replaces the alpha too; 90 of 255 leaves
        // the ring about a third opaque.
        mRegionBorderPaint.setAlpha(90);
    }

    public int getRegionCircleCy() {
        // Half the view height, so this is 0 before layout.
        return getHeight() / 2;
    }

    public int getRegionCircleRadius() {
        // Zero means not yet computed: the 72dp radius is converted on first use and cached.
        if (mRegionCircleRadius == 0) {
            mRegionCircleRadius = UiUtils.dpToPx(getContext(), REGION_CIRCLE_RADIUS_DP);
        }
        return mRegionCircleRadius;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int radius = getRegionCircleRadius();
        // The centre x is half the width, so the ring sits at the view's centre.
        canvas.drawCircle(getWidth() / 2, getRegionCircleCy(), radius, mRegionBorderPaint);
    }
}

// Stand-in for MPAndroidChart ScatterChart: each data set's points drawn as separate shapes.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

public class ScatterChart extends BarLineChartBase<ScatterData> {
    /**
     * Only three of the library's shapes; the library also has cross, X and chevron shapes.
     */
    public enum ScatterShape {
        SQUARE, CIRCLE, TRIANGLE
    }

    public ScatterChart(Context context) {
        super(context);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (IScatterDataSet set : mData.getDataSets()) {
            float half = set.getScatterShapeSize() * mDensity / 2f;
            mPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = toPixelX(e.getX());
                float y = toPixelY(e.getY());
                switch (set.getScatterShape()) {
                    case CIRCLE:
                        canvas.drawCircle(x, y, half, mPaint);
                        break;
                    case TRIANGLE:
                        Path triangle = new Path();
                        triangle.moveTo(x, y - half);
                        triangle.lineTo(x + half, y + half);
                        triangle.lineTo(x - half, y + half);
                        triangle.close();
                        canvas.drawPath(triangle, mPaint);
                        break;
                    default:
                        canvas.drawRect(x - half, y - half, x + half, y + half, mPaint);
                        break;
                }
            }
        }
    }
}

// Stand-in for MPAndroidChart YAxis: a vertical axis, with 10% space above and below the data.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private static final float SPACE_PERCENT = 10f;

    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (max - min == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        float range = Math.abs(max - min);
        mAxisMinimum = mCustomAxisMin ? mAxisMinimum : min - range / 100f * SPACE_PERCENT;
        mAxisMaximum = mCustomAxisMax ? mAxisMaximum : max + range / 100f * SPACE_PERCENT;
    }
}

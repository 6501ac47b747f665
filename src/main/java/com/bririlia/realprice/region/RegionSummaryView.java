/*
 * Card that draws one line chart of a region summary and owns a separate loading view.
 * onAttachedToWindow finds both child views and configures the chart, so before attachment the
 * setters leave them untouched. setRegionSummary turns the parallel y and py arrays into points,
 * labels each point with 萬 and replaces the chart data.
 */
package com.bririlia.realprice.region;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.RegionSummary;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class RegionSummaryView extends CardView {
    private LineChart mChart;
    private View mLoading;
    /**
     * Read once in the constructor; the line, circles and fill all use it.
     */
    private final int mColorAccent;

    public RegionSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColorAccent = ContextCompat.getColor(context, R.color.colorAccent);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Children are looked up on attach, so the card's layout must contain both ids.
        mLoading = findViewById(R.id.region_summary_loading);

        mChart = findViewById(R.id.region_summary_chart);
        // An empty no-data text leaves the chart blank until data arrives.
        mChart.setNoDataText("");
        mChart.getDescription().setEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);

        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setGranularity(1);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        mChart.setExtraLeftOffset(20);
        mChart.setExtraRightOffset(20);

        mChart.setTouchEnabled(false);
        mChart.getLegend().setEnabled(false);
    }

    public void setLoading(boolean isLoading) {
        // Before attachment mLoading is null and the call is ignored.
        if (null != mLoading) {
            mLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    public void setRegionSummary(RegionSummary regionSummary) {
        ArrayList<Entry> entries = new ArrayList<>();
        // y gives the x positions and py the values, so py must be at least as long as y; unlike
        // the fragment charts, zero values are kept.
        for (int i = 0, len = regionSummary.y.length; i < len; i++) {
            entries.add(new Entry(regionSummary.y[i], regionSummary.py[i]));
        }
        LineDataSet dataSet = new LineDataSet(entries, null);
        dataSet.setColor(mColorAccent);
        dataSet.setLineWidth(1);
        dataSet.setCircleColor(mColorAccent);
        dataSet.setCircleRadius(2);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(mColorAccent);
        dataSet.setFillAlpha(40);
        dataSet.setValueTextSize(12);
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value + "萬";
            }
        });

        // If called before attachment, the dataset is built and then dropped.
        if (null != mChart) {
            mChart.setData(new LineData(dataSet));
            mChart.invalidate();
        }
    }
}

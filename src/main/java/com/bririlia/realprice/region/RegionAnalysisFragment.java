/*
 * Draws four yearly line charts for one property type: transaction count, unit price, total price
 * and area. The AnalysisData arrives through fragment arguments and is read in onCreateView, which
 * draws it with the current toggles. While the fragment is registered on EventBus, from onStart to
 * onDestroy, each AnalysisOptions event replaces the two toggles and redraws all four charts if
 * the view exists. The toggles choose which AnalysisData series feed the charts. The shared
 * dataset builders drop zero values, and each chart setup pads the year axis.
 */
package com.bririlia.realprice.region;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.AnalysisData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegionAnalysisFragment extends Fragment {
    /**
     * Read from resources in onCreateView; every dataset is drawn in it.
     */
    private int mColorAccent;
    private AnalysisData mAnalysisData;
    /**
     * Both start true, matching the activity's initial switch states; only AnalysisOptions events
     * change them.
     */
    private boolean mShowAllAges = true;
    private boolean mMedianOrAvg = true;

    /**
     * Stores the data as a Serializable argument, which onCreateView reads back.
     */
    static RegionAnalysisFragment getInstance(AnalysisData analysisData) {
        RegionAnalysisFragment fragment = new RegionAnalysisFragment();
        Bundle args = new Bundle();
        args.putSerializable("analysisData", analysisData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, and onStart can run again
        // after onStop because unregistering waits until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Registration lasts past onStop, so a stopped fragment still updates its fields.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * With the default thread mode, EventBus calls this on the thread that posted the event.
     */
    @Subscribe
    public void onEventMainThread(AnalysisOptions analysisOptions) {
        mShowAllAges = analysisOptions.showAllAges;
        mMedianOrAvg = analysisOptions.medianOrAvg;
        // Without a view, as on the back stack, only the fields change; onCreateView draws them.
        if (getView() != null) {
            update(getView(), mAnalysisData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reread on each view creation; update returns early if it is null.
        mAnalysisData = (AnalysisData) getArguments().getSerializable("analysisData");

        View view = inflater.inflate(R.layout.fragment_region_analysis, container, false);

        // Must be set before update, because every dataset is built with this color.
        mColorAccent = ContextCompat.getColor(view.getContext(), R.color.colorAccent);
        update(view, mAnalysisData);

        return view;
    }

    /**
     * Traced selection: showAllAges false and medianOrAvg true draw tx_10y, up_m_10y, tp_m_10y and
     * area_m_10y; the count chart ignores medianOrAvg.
     */
    private void update(View view, AnalysisData analysisData) {
        if (null == analysisData) {
            return;
        }

        // mShowAllAges true picks the full series, false the *_10y series.
        initTxBarChart(view, analysisData.years, mShowAllAges ? analysisData.tx : analysisData.tx_10y);
        LineChart upBarChart = view.findViewById(R.id.up_bar_chart);
        // mMedianOrAvg true selects the *_m series, false the plain ones.
        if (mMedianOrAvg) {
            initUnitPriceBarChart(upBarChart, analysisData.years, mShowAllAges ? analysisData.up_m : analysisData.up_m_10y);
        } else {
            initUnitPriceBarChart(upBarChart, analysisData.years, mShowAllAges ? analysisData.up : analysisData.up_10y);
        }
        LineChart tpBarChart = view.findViewById(R.id.tp_bar_chart);
        if (mMedianOrAvg) {
            initTotalPriceBarChart(tpBarChart, analysisData.years, mShowAllAges ? analysisData.tp_m : analysisData.tp_m_10y);
        } else {
            initTotalPriceBarChart(tpBarChart, analysisData.years, mShowAllAges ? analysisData.tp : analysisData.tp_10y);
        }
        LineChart areaBarChart = view.findViewById(R.id.area_bar_chart);
        if (mMedianOrAvg) {
            initAreaBarChart(areaBarChart, analysisData.years, mShowAllAges ? analysisData.area_m : analysisData.area_m_10y);
        } else {
            initAreaBarChart(areaBarChart, analysisData.years, mShowAllAges ? analysisData.area : analysisData.area_10y);
        }
    }

    /**
     * Pairs years with values by index, so yAxis must be at least as long as years. Zero values
     * get no point: years [2018, 2019, 2020] with [5, 0, 7] give points at 2018 and 2020 only,
     * joined by one line.
     */
    private LineDataSet prepareIntDataset(ArrayList<Integer> years, ArrayList<Integer> yAxis, int color) {
        int len = years.size();
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            if (yAxis.get(i) != 0) {
                entries.add(new Entry(years.get(i), yAxis.get(i)));
            }
        }
        LineDataSet dataSet = new LineDataSet(entries, null);
        dataSet.setColor(color);
        dataSet.setLineWidth(1);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(2);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(color);
        dataSet.setFillAlpha(40);
        dataSet.setValueTextSize(10);
        // Point labels show the value cut to an integer.
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value);
            }
        });
        return dataSet;
    }

    /**
     * Same index pairing and zero skipping as prepareIntDataset, for Float series.
     */
    private LineDataSet prepareFloatDataset(ArrayList<Integer> years, ArrayList<Float> yAxis, int color) {
        int len = years.size();
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            if (yAxis.get(i) != 0) {
                entries.add(new Entry(years.get(i), yAxis.get(i)));
            }
        }
        LineDataSet dataSet = new LineDataSet(entries, null);
        dataSet.setColor(color);
        dataSet.setLineWidth(1);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(2);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(color);
        dataSet.setFillAlpha(40);
        dataSet.setDrawValues(true);
        dataSet.setValueTextSize(10);
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Labels show the full float text, so 35.6f prints as "35.6".
                return String.valueOf(value);
            }
        });
        return dataSet;
    }

    /**
     * Looks up its own chart in the view, unlike the other three chart methods, which receive
     * theirs.
     */
    private void initTxBarChart(View view, ArrayList<Integer> years, ArrayList<Integer> tx) {
        LineChart barChart = view.findViewById(R.id.tx_bar_chart);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // A null series still reaches setData, as a LineData with no datasets.
        if (null != tx) {
            dataSets.add(prepareIntDataset(years, tx, mColorAccent));
        }
        LineData data = new LineData(dataSets);

        // Touch is off entirely here; the other charts only turn off highlighting.
        barChart.setTouchEnabled(false);
        barChart.getLegend().setEnabled(false);
        barChart.getDescription().setEnabled(false);

        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setScaleEnabled(false);

        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getXAxis().setDrawGridLines(false);

        barChart.setData(data);

        barChart.getAxisLeft().setLabelCount(3);
        barChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Axis labels drop the fraction and add the unit suffix.
                return (int) value + "筆";
            }
        });

        XAxis xAxis = barChart.getXAxis();
        // At most five year labels, so three years give three.
        xAxis.setLabelCount(Math.min(5, years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // years must be non-empty and ascending, because its first and last entries set the range;
        // 0.083333336f is 1/12 as a float, so 2012 to 2021 spans 2011.9167 to 2021.0833.
        xAxis.setAxisMinimum(years.get(0) - 0.083333336f);
        xAxis.setAxisMaximum(years.get(years.size() - 1) + 0.083333336f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int) value + "年";
            }
        });
        // Labels are spaced at least two years apart.
        xAxis.setGranularity(2);

        // Redraws after setData and the axis changes so all of them show together.
        barChart.invalidate();
    }

    /**
     * Same layout as the count chart, but fed a Float series and labelled per 坪.
     */
    private void initUnitPriceBarChart(LineChart barChart, ArrayList<Integer> years, ArrayList<Float> upAxis) {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        if (null != upAxis) {
            dataSets.add(prepareFloatDataset(years, upAxis, mColorAccent));
        }
        LineData data = new LineData(dataSets);

        // Highlighting is off, but touch stays enabled.
        barChart.setHighlightPerDragEnabled(false);
        barChart.setHighlightPerTapEnabled(false);
        barChart.getDescription().setEnabled(false);

        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setScaleEnabled(false);

        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getXAxis().setDrawGridLines(false);

        barChart.setData(data);
        barChart.getLegend().setEnabled(false);
        barChart.getAxisLeft().setLabelCount(3);
        barChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int) value + "萬/坪";
            }
        });

        XAxis xAxis = barChart.getXAxis();
        xAxis.setLabelCount(Math.min(5, years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(years.get(0) - 0.083333336f);
        xAxis.setAxisMaximum(years.get(years.size() - 1) + 0.083333336f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int) value + "年";
            }
        });
        xAxis.setGranularity(2);

        barChart.invalidate();
    }

    /**
     * An Integer series with 萬 labels; otherwise set up like the unit price chart.
     */
    private void initTotalPriceBarChart(LineChart barChart, ArrayList<Integer> years, ArrayList<Integer> tpAxis) {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        if (null != tpAxis) {
            dataSets.add(prepareIntDataset(years, tpAxis, mColorAccent));
        }
        LineData data = new LineData(dataSets);

        barChart.getLegend().setEnabled(false);
        barChart.setHighlightPerDragEnabled(false);
        barChart.setHighlightPerTapEnabled(false);
        barChart.getDescription().setEnabled(false);

        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setScaleEnabled(false);

        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getXAxis().setDrawGridLines(false);

        barChart.setData(data);

        barChart.getAxisLeft().setLabelCount(3);
        barChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int) value + "萬";
            }
        });

        XAxis xAxis = barChart.getXAxis();
        xAxis.setLabelCount(Math.min(5, years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(years.get(0) - 0.083333336f);
        xAxis.setAxisMaximum(years.get(years.size() - 1) + 0.083333336f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int) value + "年";
            }
        });
        xAxis.setGranularity(2);

        barChart.invalidate();
    }

    /**
     * A Float series with 坪 labels; otherwise set up like the unit price chart.
     */
    private void initAreaBarChart(LineChart barChart, ArrayList<Integer> years, ArrayList<Float> areaAxis) {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        if (null != areaAxis) {
            dataSets.add(prepareFloatDataset(years, areaAxis, mColorAccent));
        }
        LineData data = new LineData(dataSets);

        barChart.getLegend().setEnabled(false);
        barChart.setHighlightPerDragEnabled(false);
        barChart.setHighlightPerTapEnabled(false);
        barChart.getDescription().setEnabled(false);

        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.setScaleEnabled(false);

        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getXAxis().setDrawGridLines(false);

        barChart.setData(data);

        barChart.getAxisLeft().setLabelCount(3);
        barChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int) value + "坪";
            }
        });

        XAxis xAxis = barChart.getXAxis();
        xAxis.setLabelCount(Math.min(5, years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Same padded year range as the other three charts.
        xAxis.setAxisMinimum(years.get(0) - 0.083333336f);
        xAxis.setAxisMaximum(years.get(years.size() - 1) + 0.083333336f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int) value + "年";
            }
        });
        xAxis.setGranularity(2);

        barChart.invalidate();
    }
}

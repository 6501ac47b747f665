/*
 * Turns the transactions in an EventBus payload into per-year charts. Filled line charts show
 * yearly counts, unit prices, total prices, areas and rooms, and scatter plots show each
 * transaction's unit price, total price and area against its date. A sticky TxPayload is stored in
 * mTxPayload. analysis then groups the transactions that are not skipped by the three-digit year
 * of their date, producing parallel lists sorted by year. update hands those lists to one method
 * per chart. An AnalysisOptions event switches mMedianOrAvg between median and average series and
 * redraws from the stored payload. Drawing needs both a payload and an inflated view, so whichever
 * of onCreateView or an event comes second does it.
 */
package com.bririlia.realprice.tx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.common.utils.UiUtils;
import com.bririlia.realprice.region.AnalysisOptions;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TxAnalysisFragment extends Fragment {

    /**
     * Creates the fragment with no arguments; everything it shows arrives later through the sticky
     * TxPayload event once it registers in onStart.
     */
    static TxAnalysisFragment getInstance() {
        return new TxAnalysisFragment();
    }

    /**
     * Line and fill color for every line chart. It is assigned in onCreateView before that
     * method's own update call, and both event handlers draw only when getView() is non-null, so
     * it is set whenever update runs.
     */
    private int mColorAccent;

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart but unregistering only in onDestroy keeps the fragment subscribed
        // while its view is torn down. Because the subscription is sticky, the first registration
        // delivers the last posted TxPayload at once, after onCreateView has already inflated the
        // view. The isRegistered check matters because onStart runs again after each stop, and
        // EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration kept across stop and start, so events stop arriving only
        // when the fragment itself is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Last payload received, null until the first sticky event. analysis and all three scatter
     * methods read its txGroup.txs and parkingSlotUnitPrices directly, so it must be set before
     * any update call.
     */
    private TxPayload mTxPayload;

    /**
     * Sticky, so a payload posted before this fragment registered is still delivered on
     * registration. MAIN mode runs this on the UI thread, where the chart views may be changed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TxPayload txPayload) {
        mTxPayload = txPayload;
        // Without a view, as on the back stack, onCreateView draws the payload later.
        if (mTxPayload != null && getView() != null) {
            update(getView(), analysis(mTxPayload.txGroup.txs));
        }
    }

    /**
     * When true, update passes the per-year median lists to the line charts; when false, it passes
     * the averages. The scatter charts ignore it. It starts on median until an AnalysisOptions
     * event arrives.
     */
    private boolean mMedianOrAvg = true;

    /**
     * With no threadMode, EventBus's default POSTING mode runs this on the poster's thread. It is
     * not sticky, so options posted before registration are not received and the default remains.
     * It recomputes the analysis from the stored payload rather than waiting for a new one.
     */
    @Subscribe
    public void onEventMainThread(AnalysisOptions options) {
        mMedianOrAvg = options.medianOrAvg;

        if (mTxPayload != null && getView() != null) {
            update(getView(), analysis(mTxPayload.txGroup.txs));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This runs again whenever the view is recreated while the fragment stays registered. No
        // sticky redelivery happens in that case, so the stored payload must be drawn below.
        View view = inflater.inflate(R.layout.fragment_tx_analysis, container, false);

        // Must come before the update call below, since every line chart reads this color.
        mColorAccent = ContextCompat.getColor(view.getContext(), R.color.colorAccent);

        // update charts if event is posted.
        if (mTxPayload != null) {
            update(view, analysis(mTxPayload.txGroup.txs));
        }

        return view;
    }

    /**
     * Builds per-year statistics in two stages. A single pass over the transactions fills a year
     * set and, for each measure, a running sum/count array and a list of raw values keyed by year.
     * Then each output list is filled in ascending year order, so index i of numTxs, unitPrices,
     * tp, area, rooms and their median lists always refers to years.get(i), which every line chart
     * relies on. mTxPayload must be non-null. Empty input, or input where every transaction is
     * skipped, yields empty lists.
     */
    private TxAnalysis analysis(ArrayList<Transaction> txs) {

        TxAnalysis txAnalysis = new TxAnalysis();

        HashSet<Integer> yearHashSet = new HashSet<>();
        HashMap<Integer, Integer> numTxsByYearMap = new HashMap<>();
        HashMap<Integer, Float[]> unitPriceByYearMap = new HashMap<>();
        HashMap<Integer, ArrayList<Float>> unitPriceListByYearMap = new HashMap<>();
        HashMap<Integer, Integer[]> tpByYearMap = new HashMap<>();
        HashMap<Integer, ArrayList<Integer>> tpListByYearMap = new HashMap<>();
        HashMap<Integer, Float[]> areaByYearMap = new HashMap<>();
        HashMap<Integer, ArrayList<Float>> areaListByYearMap = new HashMap<>();
        HashMap<Integer, Float[]> roomsByYearMap = new HashMap<>();
        HashMap<Integer, ArrayList<Float>> roomsListByYearMap = new HashMap<>();

        for (Transaction tx : txs) {
            // Transactions flagged by shouldSkipFromChart are left out of every count, sum and
            // median; the three scatter methods apply the same check, so all charts cover the same
            // transactions.
            if (tx.shouldSkipFromChart()) {
                continue;
            }

            // The first three characters of the padded date are the year. The scatter charts add
            // 1911 to the same three digits to get a Calendar year.
            int year = Integer.parseInt(tx.getSafeTransactionDate().substring(0, 3));
            yearHashSet.add(year);

            // num of txs
            if (numTxsByYearMap.get(year) == null) {
                numTxsByYearMap.put(year, 0);
            }
            // The put above guarantees the key exists, so the increment never unboxes a null.
            numTxsByYearMap.put(year, numTxsByYearMap.get(year) + 1);

            // unit prices
            float unitPrice = (float) tx.getUnitPriceDouble(mTxPayload.parkingSlotUnitPrices);
            float area = (float) Transaction.getAreaDouble(tx.ba - tx.pa);
            float price =  unitPrice * area;
            if (unitPriceByYearMap.get(year) == null) {
                unitPriceByYearMap.put(year, new Float[]{0.0f, 0.0f});
            }
            // The Float[] stays in the map, so writing its elements updates the stored sums: index
            // 0 accumulates weighted prices and index 1 accumulates areas.
            Float[] sums = unitPriceByYearMap.get(year);
            sums[0] += price;
            sums[1] += area;

            if (unitPriceListByYearMap.get(year) == null) {
                unitPriceListByYearMap.put(year, new ArrayList<Float>());
            }
            // Raw, unweighted unit prices per transaction, used only for the median.
            unitPriceListByYearMap.get(year).add(unitPrice);

            // total prices
            if (tpByYearMap.get(year) == null) {
                tpByYearMap.put(year, new Integer[]{0, 0});
            }
            // Index 0 sums prices in units of 10000, where integer division drops the remainder
            // (12,345,678 becomes 1234); index 1 counts transactions.
            Integer[] tpSums = tpByYearMap.get(year);
            tpSums[0] += (int)(tx.p / 10000L);
            tpSums[1] += 1;

            if (tpListByYearMap.get(year) == null) {
                tpListByYearMap.put(year, new ArrayList<Integer>());
            }
            tpListByYearMap.get(year).add((int)(tx.p / 10000L));

            // areas
            if (areaByYearMap.get(year) == null) {
                areaByYearMap.put(year, new Float[]{0.0f, 0.0f});
            }
            Float[] areaSums = areaByYearMap.get(year);
            // The average sums raw tx.ba values and converts only the final mean, while the median
            // list converts each value first; both conversions go through
            // Transaction.getAreaDouble.
            areaSums[0] += (float) tx.ba;
            areaSums[1] += 1f;

            if (areaListByYearMap.get(year) == null) {
                areaListByYearMap.put(year, new ArrayList<Float>());
            }
            areaListByYearMap.get(year).add((float) Transaction.getAreaDouble(tx.ba));

            // rooms
            if (roomsByYearMap.get(year) == null) {
                roomsByYearMap.put(year, new Float[]{0.0f, 0.0f});
            }
            Float[] roomsSums = roomsByYearMap.get(year);
            // Room counts are summed as floats so the mean can keep one decimal; the median list
            // holds the whole counts as floats.
            roomsSums[0] += tx.nr;
            roomsSums[1] += 1f;

            if (roomsListByYearMap.get(year) == null) {
                roomsListByYearMap.put(year, new ArrayList<Float>());
            }
            roomsListByYearMap.get(year).add((float) tx.nr);
        }

        // Sorting the years fixes the order that every output list below follows.
        txAnalysis.years = new ArrayList<>(yearHashSet);
        Collections.sort(txAnalysis.years);


        // num txs
        txAnalysis.numTxs = new ArrayList<>();

        for (int year : txAnalysis.years) {
            // Every year in the sorted list came from a transaction that also filled each map, so
            // this and the later lookups always find an entry.
            int numTxs = numTxsByYearMap.get(year);
            txAnalysis.numTxs.add(numTxs);
        }

        // unit prices

        txAnalysis.unitPrices = new ArrayList<>();
        txAnalysis.unitPricesMedium = new ArrayList<>();
        for (int year : txAnalysis.years) {
            Float[] counts = unitPriceByYearMap.get(year);
            // Divides summed price by summed area, then rounds to one decimal by scaling by 10,
            // rounding and dividing back: 52.46 becomes 524.6, then 525, then 52.5.
            float unitPrice = (float) (Math.round(counts[0]/counts[1] * 10.0) / 10.0);
            txAnalysis.unitPrices.add(unitPrice);

            Collections.sort(unitPriceListByYearMap.get(year));
            // size / 2 picks the upper of the two middle values for an even count: sorted [10, 20,
            // 30, 40] gives index 2, value 30, while [10, 20, 30] gives index 1, value 20. Each
            // list holds at least one value, so the index is in range. Values are rounded to one
            // decimal like the average.
            int middleIndex = unitPriceListByYearMap.get(year).size() / 2;
            float unitPriceMedium = (float) (Math.round(unitPriceListByYearMap.get(year).get(middleIndex) * 10.0) / 10.0);
            txAnalysis.unitPricesMedium.add(unitPriceMedium);
        }

        // total prices
        txAnalysis.tp = new ArrayList<>();
        txAnalysis.tpMedium = new ArrayList<>();
        for (int year : txAnalysis.years) {
            Integer[] counts = tpByYearMap.get(year);
            // The cast makes this float division before rounding to the nearest whole unit: 2503
            // over 2 transactions gives 1251.5, which rounds to 1252.
            int tp = Math.round((float)counts[0]/counts[1]);
            txAnalysis.tp.add(tp);

            // Same upper-middle median rule, over whole prices in units of 10000, with no rounding
            // needed.
            Collections.sort(tpListByYearMap.get(year));
            int middleIndex = tpListByYearMap.get(year).size() / 2;
            int tpMedium = tpListByYearMap.get(year).get(middleIndex);
            txAnalysis.tpMedium.add(tpMedium);
        }

        // areas
        txAnalysis.area = new ArrayList<>();
        txAnalysis.areaMedium = new ArrayList<>();
        for (int year : txAnalysis.years) {
            Float[] counts = areaByYearMap.get(year);
            // The mean of raw areas is rounded to one decimal before getAreaDouble, so the stored
            // value is the converted rounded mean rather than a mean of converted values.
            double averageArea = Math.round(counts[0]/counts[1] * 10.0) / 10.0;
            txAnalysis.area.add((float) Transaction.getAreaDouble(averageArea));

            Collections.sort(areaListByYearMap.get(year));
            int middleIndex = areaListByYearMap.get(year).size() / 2;
            // Same upper-middle rule as the unit prices, over the converted per-transaction areas.
            float areaMedium = areaListByYearMap.get(year).get(middleIndex);
            txAnalysis.areaMedium.add(areaMedium);
        }

        // rooms
        txAnalysis.rooms = new ArrayList<>();
        txAnalysis.roomsMedium = new ArrayList<>();
        for (int year : txAnalysis.years) {
            Float[] counts = roomsByYearMap.get(year);
            // Mean rooms rounded to one decimal: 2, 3 and 3 give 2.666…, stored as 2.7, while the
            // median of the same values is 3.
            float averageRooms = (float) (Math.round(counts[0]/counts[1] * 10.0) / 10.0);
            txAnalysis.rooms.add(averageRooms);

            Collections.sort(roomsListByYearMap.get(year));
            int middleIndex = roomsListByYearMap.get(year).size() / 2;
            float roomsMedium = roomsListByYearMap.get(year).get(middleIndex);
            txAnalysis.roomsMedium.add(roomsMedium);
        }

        return txAnalysis;
    }

    /**
     * Redraws every chart from one analysis. The line charts receive whichever series mMedianOrAvg
     * selects, while the scatter charts re-read mTxPayload themselves. Each chart method reads the
     * first and last year for its axis bounds, so the analysis must hold at least one year when
     * this runs.
     */
    private void update(@NonNull View view, TxAnalysis txAnalysis) {

        if (txAnalysis == null) {
            return;
        }

        // draw tx bar chart
        initTxBarChart(view, txAnalysis);

        // draw unit price bar chart
        initUnitPriceBarChart(view, txAnalysis.years, mMedianOrAvg? txAnalysis.unitPricesMedium : txAnalysis.unitPrices);

        // draw unit price scatter chart
        initUnitPriceScatterChart(view, txAnalysis.years);


        // draw total price bar chart
        initTotalPriceBarChart(view, txAnalysis.years, mMedianOrAvg? txAnalysis.tpMedium: txAnalysis.tp);

        // draw total price scatter chart
        initTotalPriceScatterChart(view, txAnalysis.years);


        // draw areas bar chart
        LineChart areaBarChart = view.findViewById(R.id.area_bar_chart);
        initAreaBarChart(areaBarChart, txAnalysis.years, mMedianOrAvg? txAnalysis.areaMedium: txAnalysis.area, "坪");

        // draw rooms bar chart
        LineChart roomsBarChart = view.findViewById(R.id.rooms_bar_chart);
        initAreaBarChart(roomsBarChart, txAnalysis.years, mMedianOrAvg? txAnalysis.roomsMedium: txAnalysis.rooms, "房");

        // draw area scatter chart
        initAreaScatterChart(view, txAnalysis.years);
    }

    /**
     * Plots the transaction count per year as a filled line. Unlike the other line charts, it
     * turns off touch entirely rather than only tap and drag highlighting.
     */
    private void initTxBarChart(@NonNull View view, @NonNull TxAnalysis txAnalysis) {
        LineChart lineChart = view.findViewById(R.id.tx_bar_chart);

        ArrayList<Entry> values = new ArrayList<>();

        int size = txAnalysis.years.size();
        for (int i = 0; i < size; i++) {
            // x is the three-digit year itself and y the count, read from the parallel years and
            // numTxs lists.
            values.add(new Entry(txAnalysis.years.get(i), txAnalysis.numTxs.get(i)));
        }

        LineDataSet lineDataSet = new LineDataSet(values, null);
        lineDataSet.setColor(mColorAccent);
        lineDataSet.setLineWidth(1.0f);
        lineDataSet.setCircleColor(mColorAccent);
        lineDataSet.setCircleRadius(2.0f);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillColor(mColorAccent);
        lineDataSet.setFillAlpha(40);
        lineDataSet.setValueTextSize(10);
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Counts are whole numbers, so the int cast only drops the trailing .0 from the
                // point labels.
                return String.valueOf((int)value);
            }
        });

        LineData data = new LineData(lineDataSet);

        lineChart.setTouchEnabled(false);
        lineChart.getLegend().setEnabled(false);
        lineChart.getDescription().setEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setDrawGridLines(false);
        // A granularity of 2 keeps x labels at least two years apart, and the label count set
        // below is capped at five or at the number of years, whichever is smaller.
        lineChart.getXAxis().setGranularity(2);
        lineChart.setData(data);


        // setup left axis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setLabelCount(3);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "筆";
            }
        });

        // setup x axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setLabelCount(Math.min(5, txAnalysis.years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Padding of 1/12 on each side keeps the first and last points off the chart edges: years
        // 105 to 110 give an axis from about 104.92 to 110.08.
        xAxis.setAxisMinimum(txAnalysis.years.get(0) - 1.0f/12.0f);
        xAxis.setAxisMaximum(txAnalysis.years.get(txAnalysis.years.size() - 1) + 1.0f/12.0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "年";
            }
        });

        lineChart.invalidate();
    }

    /**
     * Same line chart setup as the count chart, applied to up_bar_chart with the year-aligned unit
     * price series chosen by update.
     */
    private void initUnitPriceBarChart(@NonNull View view, @NonNull ArrayList<Integer> years, @NonNull ArrayList<Float> unitPrices) {

        LineChart lineChart = view.findViewById(R.id.up_bar_chart);

        ArrayList<Entry> values = new ArrayList<>();

        int size = years.size();
        for (int i = 0; i < size; i++) {
            int year = years.get(i);
            values.add(new Entry(year, unitPrices.get(i)));
        }

        LineDataSet lineDataSet = new LineDataSet(values, null);
        lineDataSet.setColor(mColorAccent);
        lineDataSet.setLineWidth(1.0f);
        lineDataSet.setCircleColor(mColorAccent);
        lineDataSet.setCircleRadius(2.0f);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillColor(mColorAccent);
        lineDataSet.setFillAlpha(40);
        lineDataSet.setValueTextSize(10);
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // String.valueOf keeps the one decimal produced by analysis, so points read like
                // 52.5, while the left axis below truncates to whole numbers.
                return String.valueOf(value);
            }
        });

        LineData data = new LineData(lineDataSet);

        // Only highlighting is turned off here; scaling, pinch and double-tap zoom are disabled
        // separately below.
        lineChart.setHighlightPerDragEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);

        lineChart.getDescription().setEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setGranularity(2);
        lineChart.setData(data);
        lineChart.getLegend().setEnabled(false);

        // setup left axis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setLabelCount(3);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "萬/坪";
            }
        });

        // setup x axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setLabelCount(Math.min(5, years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(years.get(0) - 1.0f/12.0f);
        xAxis.setAxisMaximum(years.get(years.size() - 1) + 1.0f/12.0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "年";
            }
        });

        lineChart.invalidate();
    }

    /**
     * Plots each charted transaction's own unit price against its date. Transactions for which
     * isLatest() is true go into a second set drawn as larger triangles in the highlight color.
     * The years argument only sets the x range.
     */
    private void initUnitPriceScatterChart(@NonNull View view, @NonNull ArrayList<Integer> years) {

        ScatterChart scatterChart = view.findViewById(R.id.up_scatter_chart);

        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> latestValues = new ArrayList<>();

        // One Calendar is reused for every date and for the axis bounds. Only year, month and day
        // are set, so the time of day from getInstance() carries into every x value.
        Calendar calendar = Calendar.getInstance();
        for (Transaction tx : mTxPayload.txGroup.txs) {
            if (tx.shouldSkipFromChart()) {
                continue;
            }

            String transactionDate = tx.getSafeTransactionDate();
            // Expects a date of at least seven digits: the year in the first three, the month in
            // the next two and the day in the two after. For 1080315 this yields year 108, month 3
            // and day 15.
            int year = Integer.parseInt(transactionDate.substring(0, 3));
            int month = Integer.parseInt(transactionDate.substring(3, 5));
            int day = Integer.parseInt(transactionDate.substring(5, 7));

            // Calendar.MONTH is zero-based, hence month - 1; the example becomes 15 March 2019.
            calendar.set(Calendar.YEAR, year + 1911);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            if (tx.isLatest()) {
                // x is the timestamp in seconds (milliseconds divided by 1000); y is this
                // transaction's unweighted unit price, unlike the area-weighted yearly mean.
                latestValues.add(new Entry(
                        calendar.getTimeInMillis() / 1000,
                        (float) tx.getUnitPriceDouble(mTxPayload.parkingSlotUnitPrices)
                ));
            } else {
                values.add(new Entry(
                        calendar.getTimeInMillis() / 1000,
                        (float) tx.getUnitPriceDouble(mTxPayload.parkingSlotUnitPrices)
                ));
            }
        }

        // Entries are sorted ascending by x because MPAndroidChart data sets look up entries by
        // their x value.
        Collections.sort(values, (e1, e2) -> Float.compare(e1.getX(), e2.getX()));

        ScatterDataSet scatterDataSet = new ScatterDataSet(values, null);
        scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        scatterDataSet.setScatterShapeSize(UiUtils.dpToPx(view.getContext(), 4.0f));
        scatterDataSet.setColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        scatterDataSet.setDrawValues(false);
        scatterDataSet.setHighlightEnabled(false);

        Collections.sort(latestValues, (e1, e2) -> Float.compare(e1.getX(), e2.getX()));

        ScatterDataSet latestScatterDataSet = new ScatterDataSet(latestValues, null);
        latestScatterDataSet.setScatterShape(ScatterChart.ScatterShape.TRIANGLE);
        latestScatterDataSet.setScatterShapeSize(UiUtils.dpToPx(view.getContext(), 8.0f));
        latestScatterDataSet.setColor(ContextCompat.getColor(view.getContext(), R.color.colorHighlight));
        latestScatterDataSet.setDrawValues(false);
        latestScatterDataSet.setHighlightEnabled(false);


        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();

        dataSets.add(scatterDataSet);
        // The latest set is added second, so its triangles are drawn over the regular circles.
        dataSets.add(latestScatterDataSet);

        scatterChart.setData(new ScatterData(dataSets));

        scatterChart.getDescription().setEnabled(false);
        scatterChart.getLegend().setEnabled(false);
        scatterChart.getAxisRight().setEnabled(false);
        scatterChart.setDoubleTapToZoomEnabled(false);
        scatterChart.setPinchZoom(false);
        scatterChart.setScaleEnabled(false);
        scatterChart.setDrawGridBackground(false);

        // setup left axis
        YAxis leftAxis = scatterChart.getAxisLeft();
        leftAxis.setLabelCount(3);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "萬/坪";
            }
        });

        // setup x axis
        XAxis xAxis = scatterChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        // The x range runs from 1 December of the year before the first year to 31 January of the
        // year after the last. Years 105 to 108 give 1 December 2015 to 31 January 2020, a month
        // of margin on each side. With labels off, these bounds only set spacing.
        calendar.set(Calendar.YEAR, years.get(0) + 1911 - 1);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        xAxis.setAxisMinimum(calendar.getTimeInMillis() / 1000);
        calendar.set(Calendar.YEAR, years.get(years.size() - 1) + 1911 + 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        xAxis.setAxisMaximum(calendar.getTimeInMillis() / 1000);


        scatterChart.invalidate();
    }

    /**
     * Plots total price per year in units of 10000 from tp or tpMedium; the int value formatter
     * suits these integer series.
     */
    private void initTotalPriceBarChart(@NonNull View view, @NonNull ArrayList<Integer> years, @NonNull ArrayList<Integer> totalPrices) {
        LineChart lineChart = view.findViewById(R.id.tp_bar_chart);

        ArrayList<Entry> values = new ArrayList<>();

        int size = years.size();
        for (int i = 0; i < size; i++) {
            values.add(new Entry(years.get(i), totalPrices.get(i)));
        }

        LineDataSet lineDataSet = new LineDataSet(values, null);
        lineDataSet.setColor(mColorAccent);
        lineDataSet.setLineWidth(1.0f);
        lineDataSet.setCircleColor(mColorAccent);
        lineDataSet.setCircleRadius(2.0f);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillColor(mColorAccent);
        lineDataSet.setFillAlpha(40);
        lineDataSet.setValueTextSize(10);
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int)value);
            }
        });

        LineData data = new LineData(lineDataSet);

        lineChart.getLegend().setEnabled(false);
        lineChart.setHighlightPerDragEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);

        lineChart.getDescription().setEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setGranularity(2);
        lineChart.setData(data);


        // setup left axis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setLabelCount(3);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "萬";
            }
        });

        // setup x axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setLabelCount(Math.min(5, years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(years.get(0) - 1.0f/12.0f);
        xAxis.setAxisMaximum(years.get(years.size() - 1) + 1.0f/12.0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "年";
            }
        });

        lineChart.invalidate();
    }

    /**
     * Same structure as the unit price scatter. y is each transaction's price in units of 10000,
     * truncated by integer division, which matches the scale of the total price line chart.
     */
    private void initTotalPriceScatterChart(@NonNull View view, @NonNull ArrayList<Integer> years) {

        ScatterChart scatterChart = view.findViewById(R.id.tp_scatter_chart);

        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> latestValues = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        for (Transaction tx : mTxPayload.txGroup.txs) {
            if (tx.shouldSkipFromChart()) {
                continue;
            }

            String transactionDate = tx.getSafeTransactionDate();
            int year = Integer.parseInt(transactionDate.substring(0, 3));
            int month = Integer.parseInt(transactionDate.substring(3, 5));
            int day = Integer.parseInt(transactionDate.substring(5, 7));

            calendar.set(Calendar.YEAR, year + 1911);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // Transactions for which isLatest() is true are kept apart so they can be drawn as
            // highlighted triangles.
            if (tx.isLatest()) {
                latestValues.add(new Entry(
                        calendar.getTimeInMillis() / 1000,
                        (int)(tx.p / 10000L)
                ));
            } else {
                values.add(new Entry(
                        calendar.getTimeInMillis() / 1000,
                        (int)(tx.p / 10000L)
                ));
            }
        }

        Collections.sort(values, (e1, e2) -> Float.compare(e1.getX(), e2.getX()));

        ScatterDataSet scatterDataSet = new ScatterDataSet(values, null);
        scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        scatterDataSet.setScatterShapeSize(UiUtils.dpToPx(view.getContext(), 4.0f));
        scatterDataSet.setColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        scatterDataSet.setDrawValues(false);
        scatterDataSet.setHighlightEnabled(false);

        Collections.sort(latestValues, (e1, e2) -> Float.compare(e1.getX(), e2.getX()));

        ScatterDataSet latestScatterDataSet = new ScatterDataSet(latestValues, null);
        latestScatterDataSet.setScatterShape(ScatterChart.ScatterShape.TRIANGLE);
        latestScatterDataSet.setScatterShapeSize(UiUtils.dpToPx(view.getContext(), 8.0f));
        latestScatterDataSet.setColor(ContextCompat.getColor(view.getContext(), R.color.colorHighlight));
        latestScatterDataSet.setDrawValues(false);
        latestScatterDataSet.setHighlightEnabled(false);


        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();

        dataSets.add(scatterDataSet);
        dataSets.add(latestScatterDataSet);

        scatterChart.setData(new ScatterData(dataSets));

        scatterChart.getDescription().setEnabled(false);
        scatterChart.getLegend().setEnabled(false);
        scatterChart.getAxisRight().setEnabled(false);
        scatterChart.setDoubleTapToZoomEnabled(false);
        scatterChart.setPinchZoom(false);
        scatterChart.setScaleEnabled(false);
        scatterChart.setDrawGridBackground(false);

        // setup left axis
        YAxis leftAxis = scatterChart.getAxisLeft();
        leftAxis.setLabelCount(3);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "萬";
            }
        });

        // setup x axis
        XAxis xAxis = scatterChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        // Same one-month margin around the first and last years as the unit price scatter.
        calendar.set(Calendar.YEAR, years.get(0) + 1911 - 1);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        xAxis.setAxisMinimum(calendar.getTimeInMillis() / 1000);
        calendar.set(Calendar.YEAR, years.get(years.size() - 1) + 1911 + 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        xAxis.setAxisMaximum(calendar.getTimeInMillis() / 1000);


        scatterChart.invalidate();
    }

    /**
     * Takes the chart as a parameter, so update can draw both the area and rooms series with it;
     * unit labels the left axis.
     */
    private void initAreaBarChart(@NonNull LineChart lineChart, @NonNull ArrayList<Integer> years, @NonNull ArrayList<Float> areas, String unit) {
        ArrayList<Entry> values = new ArrayList<>();

        int size = years.size();
        for (int i = 0; i < size; i++) {
            values.add(new Entry(years.get(i), areas.get(i)));
        }

        LineDataSet lineDataSet = new LineDataSet(values, null);
        lineDataSet.setColor(mColorAccent);
        lineDataSet.setLineWidth(1.0f);
        lineDataSet.setCircleColor(mColorAccent);
        lineDataSet.setCircleRadius(2.0f);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillColor(mColorAccent);
        lineDataSet.setFillAlpha(40);
        lineDataSet.setValueTextSize(10);
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // String.valueOf keeps the decimal, so median rooms show as 3.0 and an average as
                // 2.7.
                return String.valueOf(value);
            }
        });

        LineData data = new LineData(lineDataSet);

        lineChart.getLegend().setEnabled(false);
        lineChart.setHighlightPerDragEnabled(false);
        lineChart.setHighlightPerTapEnabled(false);

        lineChart.getDescription().setEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setScaleEnabled(false);
        lineChart.getAxisLeft().setDrawGridLines(false);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setGranularity(2);
        lineChart.setData(data);


        // setup left axis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setLabelCount(3);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The anonymous formatter captures unit, so each chart gets its own suffix; the
                // cast truncates axis labels to whole numbers.
                return (int)value + unit;
            }
        });

        // setup x axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setLabelCount(Math.min(5, years.size()));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(years.get(0) - 1.0f/12.0f);
        xAxis.setAxisMaximum(years.get(years.size() - 1) + 1.0f/12.0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "年";
            }
        });

        lineChart.invalidate();
    }

    /**
     * Plots each transaction's getBuildingAreaDoubleExcludeParkingSlot value against its date.
     * This per-transaction figure differs from the area line chart, which works from tx.ba through
     * getAreaDouble.
     */
    private void initAreaScatterChart(@NonNull View view, @NonNull ArrayList<Integer> years) {

        ScatterChart scatterChart = view.findViewById(R.id.area_scatter_chart);

        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> latestValues = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        for (Transaction tx : mTxPayload.txGroup.txs) {
            if (tx.shouldSkipFromChart()) {
                continue;
            }

            String transactionDate = tx.getSafeTransactionDate();
            int year = Integer.parseInt(transactionDate.substring(0, 3));
            int month = Integer.parseInt(transactionDate.substring(3, 5));
            int day = Integer.parseInt(transactionDate.substring(5, 7));

            calendar.set(Calendar.YEAR, year + 1911);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // Transactions for which isLatest() is true go to the triangle set, all others to the
            // circle set.
            if (tx.isLatest()) {
                latestValues.add(new Entry(
                        calendar.getTimeInMillis() / 1000,
                        (float) tx.getBuildingAreaDoubleExcludeParkingSlot()
                ));
            } else {
                values.add(new Entry(
                        calendar.getTimeInMillis() / 1000,
                        (float) tx.getBuildingAreaDoubleExcludeParkingSlot()
                ));
            }
        }

        Collections.sort(values, (e1, e2) -> Float.compare(e1.getX(), e2.getX()));

        ScatterDataSet scatterDataSet = new ScatterDataSet(values, null);
        scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        scatterDataSet.setScatterShapeSize(UiUtils.dpToPx(view.getContext(), 4.0f));
        scatterDataSet.setColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        scatterDataSet.setDrawValues(false);
        scatterDataSet.setHighlightEnabled(false);

        Collections.sort(latestValues, (e1, e2) -> Float.compare(e1.getX(), e2.getX()));

        ScatterDataSet latestScatterDataSet = new ScatterDataSet(latestValues, null);
        latestScatterDataSet.setScatterShape(ScatterChart.ScatterShape.TRIANGLE);
        latestScatterDataSet.setScatterShapeSize(UiUtils.dpToPx(view.getContext(), 8.0f));
        latestScatterDataSet.setColor(ContextCompat.getColor(view.getContext(), R.color.colorHighlight));
        latestScatterDataSet.setDrawValues(false);
        latestScatterDataSet.setHighlightEnabled(false);


        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();

        dataSets.add(scatterDataSet);
        dataSets.add(latestScatterDataSet);

        scatterChart.setData(new ScatterData(dataSets));

        scatterChart.getDescription().setEnabled(false);
        scatterChart.getLegend().setEnabled(false);
        scatterChart.getAxisRight().setEnabled(false);
        scatterChart.setDoubleTapToZoomEnabled(false);
        scatterChart.setPinchZoom(false);
        scatterChart.setScaleEnabled(false);
        scatterChart.setDrawGridBackground(false);

        // setup left axis
        YAxis leftAxis = scatterChart.getAxisLeft();
        leftAxis.setLabelCount(3);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (int)value + "坪";
            }
        });

        // setup x axis
        XAxis xAxis = scatterChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        // Same one-month margin x range as the other two scatter charts.
        calendar.set(Calendar.YEAR, years.get(0) + 1911 - 1);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        xAxis.setAxisMinimum(calendar.getTimeInMillis() / 1000);
        calendar.set(Calendar.YEAR, years.get(years.size() - 1) + 1911 + 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        xAxis.setAxisMaximum(calendar.getTimeInMillis() / 1000);


        // invalidate redraws the chart with the new data and axis settings; the other chart
        // methods end the same way.
        scatterChart.invalidate();
    }
}

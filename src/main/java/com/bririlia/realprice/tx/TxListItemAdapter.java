/*
 * Turns the flattened row list into three kinds of rows, chosen by each item's runtime type: a
 * group header with a scatter chart and an analysis button, a year divider, and a transaction row.
 * Headers plot each charted transaction's unit price against its date, with the three-digit year
 * turned into a calendar year by adding 1911. Latest transactions are drawn as a separate, larger
 * series. The shared TxPayload supplies parking-slot unit prices for prices and same-address lists
 * for the detail screen. Click handlers pass data on as Intent extras or a sticky event.
 */
package com.bririlia.realprice.tx;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.common.utils.UiUtils;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class TxListItemAdapter extends RecyclerView.Adapter<TxHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int TX_GROUP_HEADER = 0;
    private static final int TX              = 1;
    private static final int YEAR_DIVIDER    = 2;

    private final ArrayList<Transaction> mTxs;
    private final TxPayload mTxPayload;
    private final String mFilterDesc;

    TxListItemAdapter(ArrayList<Transaction> txs, TxPayload txPayload, String filterDesc) {
        mTxs = txs;
        mTxPayload = txPayload;
        mFilterDesc = filterDesc;
    }

    /**
     * TxGroup is tested first, so a group row is always a header even though groups are also
     * Transactions; anything that is neither a group nor a divider is a plain transaction row.
     */
    @Override
    public int getItemViewType(int position) {
        Transaction item = mTxs.get(position);
        if (item instanceof Transaction.TxGroup) {
            return TX_GROUP_HEADER;
        } else if (item instanceof Transaction.YearDivider) {
            return YEAR_DIVIDER;
        } else {
            return TX;
        }
    }

    @Override
    public TxHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TX_GROUP_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tx_group_header, parent, false);
            return new TxGroupHeaderHolder(view);
        } else if (viewType == YEAR_DIVIDER) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tx_year_divider, parent, false);
            return new YearDividerHolder(view);
        } else { // TX
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_tx, parent, false);
            return new TxItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(TxHolder txHolder, int position) {

        Transaction item = mTxs.get(position);
        final int viewType = getItemViewType(position);

        if (viewType == TX_GROUP_HEADER) {

            TxGroupHeaderHolder txGroupHeaderHolder = (TxGroupHeaderHolder) txHolder;

            // The chart data is the group's own transaction list, the same list whose rows follow
            // this header.
            final ArrayList<Transaction> txsPlusLatest = item.txs;

            txGroupHeaderHolder.btnAnalysis.setVisibility(View.VISIBLE);
            txGroupHeaderHolder.btnAnalysis.setOnClickListener(v -> {
                // The payload reaches the analysis screen as a sticky event for it to pick up once
                // it registers, not through the Intent; only the filter text goes into the Intent.
                EventBus.getDefault().postSticky(mTxPayload);

                Intent intent = new Intent(v.getContext(), TxAnalysisActivity.class);
                if (!TextUtils.isEmpty(mFilterDesc)) {
                    intent.putExtra("filter_desc", mFilterDesc);
                }
                v.getContext().startActivity(intent);
            });

            ArrayList<Entry> entriesNormal = new ArrayList<>();
            ArrayList<Entry> entriesLatest = new ArrayList<>();

            Calendar cal = Calendar.getInstance();

            // Example: date 1130315 parses to year 113, month 3 and day 15, which becomes
            // 2024-03-15 on the calendar; Calendar months are zero-based, hence m - 1.
            for (Transaction tx : txsPlusLatest) {

                if (tx.shouldSkipFromChart()) {
                    continue;
                }

                String safeTransactionDate = tx.getSafeTransactionDate();

                int y = Integer.parseInt(safeTransactionDate.substring(0, 3));
                int m = Integer.parseInt(safeTransactionDate.substring(3, 5));
                int d = Integer.parseInt(safeTransactionDate.substring(5, 7));
                cal.set(Calendar.YEAR, y + 1911);
                cal.set(Calendar.MONTH, m - 1);
                cal.set(Calendar.DATE, d);

                if (tx.isLatest()) {
                    // X is in epoch seconds, matching the x-axis formatter, which multiplies by
                    // 1000 before reading the date back.
                    entriesLatest.add(new Entry(cal.getTimeInMillis() / 1000, (float) tx.getUnitPriceDouble(mTxPayload.parkingSlotUnitPrices)));
                } else {
                    entriesNormal.add(new Entry(cal.getTimeInMillis() / 1000, (float) tx.getUnitPriceDouble(mTxPayload.parkingSlotUnitPrices)));
                }
            }

            // Each series is sorted by x so its first and last entries hold its earliest and
            // latest dates, which the axis range below relies on.
            Collections.sort(entriesNormal, (o1, o2) -> Float.compare(o1.getX(), o2.getX()));

            // Normal transactions are small accent-coloured circles; the latest ones are larger
            // highlight-coloured triangles drawn on the same axes.
            ScatterDataSet dataSetNormal = new ScatterDataSet(entriesNormal, null);
            dataSetNormal.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
            dataSetNormal.setScatterShapeSize(UiUtils.dpToPx(txGroupHeaderHolder.upChart.getContext(), 4f));
            dataSetNormal.setColor(ContextCompat.getColor(txGroupHeaderHolder.upChart.getContext(), R.color.colorAccent));
            dataSetNormal.setDrawValues(false);

            Collections.sort(entriesLatest, (o1, o2) -> Float.compare(o1.getX(), o2.getX()));

            ScatterDataSet dataSetLatest = new ScatterDataSet(entriesLatest, null);
            dataSetLatest.setScatterShape(ScatterChart.ScatterShape.TRIANGLE);
            dataSetLatest.setScatterShapeSize(UiUtils.dpToPx(txGroupHeaderHolder.upChart.getContext(), 8f));
            dataSetLatest.setColor(ContextCompat.getColor(txGroupHeaderHolder.upChart.getContext(), R.color.colorHighlight));
            dataSetLatest.setDrawValues(false);

            ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSetNormal);
            dataSets.add(dataSetLatest);

            ScatterData data = new ScatterData(dataSets);
            txGroupHeaderHolder.upChart.setData(data);
            txGroupHeaderHolder.upChart.setTouchEnabled(false);
            txGroupHeaderHolder.upChart.getDescription().setEnabled(false);
            txGroupHeaderHolder.upChart.getLegend().setEnabled(false);
            txGroupHeaderHolder.upChart.getAxisRight().setEnabled(false);
            txGroupHeaderHolder.upChart.setDrawGridBackground(false);

            // setup y axis (left)
            txGroupHeaderHolder.upChart.getAxisLeft().setLabelCount(3);
            txGroupHeaderHolder.upChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    // Labels show the value cut to an integer with a unit suffix, so 42.7 is shown
                    // as 42.
                    return (int) value + "萬/坪";
                }
            });

            // setup x axis (bottom)
            XAxis xAxis = txGroupHeaderHolder.upChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelCount(4);

            // pad the x range by 30 days (in seconds) on each side
            float xMin;
            float xMax;
            if (!entriesNormal.isEmpty()) {
                xMin = entriesNormal.get(0).getX();
                xMax = entriesNormal.get(entriesNormal.size() - 1).getX();
                if (!entriesLatest.isEmpty()) {
                    xMin = Math.min(xMin, entriesLatest.get(0).getX());
                    xMax = Math.max(xMax, entriesLatest.get(entriesLatest.size() - 1).getX());
                }
                // 2592000 seconds is 30 days. Example: an earliest x of 1700000000 and a latest x
                // of 1710000000 give an axis from 1697408000 to 1712592000. When both series are
                // empty, neither bound is set.
                xAxis.setAxisMinimum(xMin - 2592000f);
                xAxis.setAxisMaximum(xMax + 2592000f);
            } else if (!entriesLatest.isEmpty()) {
                xMin = entriesLatest.get(0).getX();
                xMax = entriesLatest.get(entriesLatest.size() - 1).getX();
                xAxis.setAxisMinimum(xMin - 2592000f);
                xAxis.setAxisMaximum(xMax + 2592000f);
            }

            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis((long) value * 1000);
                    // Reverses the date parsing above: a point in March 2024 is labelled with year
                    // 113 and month 3, since Calendar months count from zero.
                    return cal.get(Calendar.YEAR) - 1911 + "年" + (cal.get(Calendar.MONTH) + 1) + "月";
                }
            });

            // Redraws with the new data, since a recycled header may still show a previous group's
            // plot.
            txGroupHeaderHolder.upChart.invalidate();

        } else if (viewType == YEAR_DIVIDER) {
            YearDividerHolder yearDividerHolder = (YearDividerHolder) txHolder;
            // Shows the three-digit year of the transaction this divider was created from.
            yearDividerHolder.year.setText(item.getSafeTransactionDate().substring(0, 3) + "年");
        } else if (viewType == TX) {

            TxItemHolder txItemHolder = (TxItemHolder) txHolder;
            final Transaction tx = item;

            txItemHolder.transactionDate.setText(tx.getTransactionMonth());

            // Each of these visibilities is set on every bind, because holders are recycled and
            // may still carry another row's state.
            txItemHolder.labels.setVisibility(tx.isLatest() || tx.isPresale() ? View.VISIBLE : View.GONE);
            txItemHolder.latest.setVisibility(tx.isLatest() ? View.VISIBLE : View.GONE);
            txItemHolder.presale.setVisibility(tx.isPresale() ? View.VISIBLE : View.GONE);

            txItemHolder.price.setText(tx.getPrice(false));
            // Land rows use the land area and a unit price without parking adjustment, and hide
            // the floor block through its grandparent container; the other branch makes that
            // container visible again.
            if (tx.isLand()) {
                txItemHolder.unitPrice.setText(tx.getUnitPrice(null, true));
                txItemHolder.buildingArea.setText(Transaction.getArea(tx.la, false));
                txItemHolder.buildingRooms.setVisibility(View.GONE);

                ((View) txItemHolder.floors.getParent().getParent()).setVisibility(View.GONE);
            } else {
                txItemHolder.unitPrice.setText(tx.getUnitPrice(mTxPayload.parkingSlotUnitPrices, true));
                txItemHolder.buildingArea.setText(Transaction.getArea(tx.ba, false));
                txItemHolder.buildingRooms.setText(tx.getBuildingRooms());

                ((View) txItemHolder.floors.getParent().getParent()).setVisibility(View.VISIBLE);
                txItemHolder.floors.setText(tx.getFloors(false, false));
                txItemHolder.hasParkingSlot.setVisibility(
                    tx.getParkingType().equals("無") ? View.GONE : View.VISIBLE);
            }

            Transaction prev = tx.getPrevTransaction();
            if (prev != null) {
                // Rounded percent change against the previous transaction; the cast makes the
                // division floating-point. Example: 1100 against 1000 gives +10% in red, and 900
                // against 1000 gives -10% in gray. No change shows +0% in red.
                int diff = (int) Math.round(((double) tx.p / prev.p - 1) * 100);
                txItemHolder.priceDiff.setText((diff >= 0 ? "+" : "") + diff + "%");
                if (diff >= 0) {
                    txItemHolder.priceDiff.setTextColor(Color.RED);
                } else {
                    txItemHolder.priceDiff.setTextColor(Color.GRAY);
                }
            } else {
                // Clears text left over from a recycled row.
                txItemHolder.priceDiff.setText("");
            }

            txItemHolder.itemView.setOnClickListener(v -> {

                // only pass along same-address transactions when there is more than one
                ArrayList<Transaction> txs = mTxPayload.txsSameAddr.get(tx.addr);
                if (txs == null || txs.size() <= 1) {
                    txs = null;
                }

                // Extras are Gson JSON strings that the detail screen parses back; the
                // parking-slot prices are sent whether or not a same-address list is.
                Intent intent = new Intent(v.getContext(), TxActivity.class);
                intent.putExtra("tx", new Gson().toJson(tx));
                if (txs != null) {
                    intent.putExtra("txs_same_addr", new Gson().toJson(txs));
                }
                intent.putExtra("parking_slot_unit_prices", new Gson().toJson(mTxPayload.parkingSlotUnitPrices));
                v.getContext().startActivity(intent);
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows.
        return mTxs == null ? 0 : mTxs.size();
    }
}

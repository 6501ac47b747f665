/*
 * Robolectric tests of the yearly analysis charts. One test clicks through from a project list to
 * TxAnalysisActivity. The others build a TxPayload by hand and deliver it through the default
 * EventBus: sticky for the activity, plain for a fragment. Charts are read by points, which prints
 * each entry of the first data set as year:value. Clicking opt1 or opt2 switches the same charts
 * between medians and averages.
 */
package com.bririlia.realprice.tx;

import static com.bririlia.realprice.TestSupport.visibleText;
import static com.bririlia.realprice.tx.TxListActivityTest.PROJECT_101;
import static com.bririlia.realprice.tx.TxListActivityTest.click;
import static com.bririlia.realprice.tx.TxListActivityTest.listIntent;
import static com.bririlia.realprice.tx.TxListActivityTest.open;
import static com.bririlia.realprice.tx.TxListActivityTest.page;
import static com.bririlia.realprice.tx.TxListActivityTest.startFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.region.AnalysisOptions;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TxAnalysisActivityTest {

    /** "x:y x:y ..." of a chart's first data set. */
    private static String points(Activity a, int chartId) {
        // Delegates to the view overload with the decor view, so any chart in the window can be
        // found by id.
        return points(a.getWindow().getDecorView(), chartId);
    }

    private static String points(View v, int chartId) {
        // Only data set 0 is read. The x value is cut to an int year while y keeps its float form,
        // giving pairs such as 113:66.1.
        IDataSet<? extends Entry> set = ((BarLineChartBase<?>) v.findViewById(chartId)).getData().getDataSets().get(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            sb.append(i == 0 ? "" : " ").append((int) e.getX()).append(':').append(e.getY());
        }
        return sb.toString();
    }

    @Test
    public void groupHeaderOpensYearlyChartsWithAMedianAverageSwitch() throws Exception {
        // This test starts its own backend and stops it in finally, because the class has no
        // setUp.
        BackendServer server = TestSupport.startBackend();
        try {
            TxListActivity list = open(listIntent(PROJECT_101));
            // Child 0 of the group container is the first group. Row 0 of its filtered list has
            // the analysis button, whose intent carries the filter description.
            Intent intent = click(((ViewGroup) page(list, 0).findViewById(R.id.tx_group_container)).getChildAt(0));
            TxListFilteredActivity filtered = startFrom(TxListFilteredActivity.class, intent);
            RecyclerView rows = filtered.findViewById(R.id.list);
            intent = click(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_analysis));
            assertEquals("住宅大樓/華廈", intent.getStringExtra("filter_desc"));

            TxAnalysisActivity a = startFrom(TxAnalysisActivity.class, intent);
            assertEquals("安和苑\n安和建設\n", visibleText(a.findViewById(R.id.project)));
            assertEquals("住宅大樓/華廈", ((TextView) a.findViewById(R.id.filter_description)).getText().toString());
            // The five sales of this group fall in five different years, one sale in each.
            assertEquals("104:1.0 106:1.0 109:1.0 111:1.0 114:1.0", points(a, R.id.tx_bar_chart));
        } finally {
            server.stop();
        }
    }

    /**
     * Only date, type, floor, price, building area and rooms are set. All other fields keep
     * Transaction's defaults.
     */
    private static Transaction sale(String td, String bt, String fl, long p, double ba, int rooms) {
        Transaction tx = new Transaction();
        tx.td = td;
        tx.bt = bt;
        tx.fl = fl;
        tx.p = p;
        tx.ba = ba;
        tx.nr = rooms;
        return tx;
    }

    @Test
    public void statisticsPerYearAreCountsAreaWeightedAveragesAndMedians() {
        TxPayload payload = new TxPayload();
        payload.parkingSlotUnitPrices = new HashMap<>();
        payload.txGroup = new Transaction.TxGroup(new ArrayList<>(Arrays.asList(
                // a six-character date is year 99, as is its padded form
                sale("990105", "公寓(5樓含以下無電梯)", "三層", 5_000_000, 100, 2),
                sale("0990620", "公寓(5樓含以下無電梯)", "四層", 7_000_000, 100, 2),
                sale("1130101", "公寓(5樓含以下無電梯)", "二層", 10_000_000, 100, 1),
                sale("1130201", "公寓(5樓含以下無電梯)", "三層", 20_000_000, 100, 2),
                sale("1130301", "公寓(5樓含以下無電梯)", "五層", 60_000_000, 200, 6),
                // storefronts and first floors are left out
                sale("1130401", "店面(店鋪)", "二層", 90_000_000, 100, 0),
                sale("1130501", "公寓(5樓含以下無電梯)", "一層", 90_000_000, 100, 3))));
        // Posted sticky before the activity starts, so the payload is still delivered when the
        // activity subscribes during creation.
        EventBus.getDefault().postSticky(payload);
        TxAnalysisActivity a = startFrom(TxAnalysisActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TxAnalysisActivity.class));

        // Year 99 keeps its two apartments and year 113 keeps three, once the storefront and the
        // first-floor sale are dropped.
        assertEquals("99:2.0 113:3.0", points(a, R.id.tx_bar_chart));
        // medians take the upper middle: unit prices 33.06, 66.12, 99.17 萬/坪 give 66.1
        assertEquals("99:23.1 113:66.1", points(a, R.id.up_bar_chart));
        // Total prices in 萬 follow the same upper-middle rule: 500 and 700 give 700, and 1000,
        // 2000 and 6000 give 2000.
        assertEquals("99:700.0 113:2000.0", points(a, R.id.tp_bar_chart));
        // Each 100 m² building area is 30.25坪, which is the median in both years.
        assertEquals("99:30.25 113:30.25", points(a, R.id.area_bar_chart));
        // Rooms 2 and 2 give 2, and rooms 1, 2 and 6 give 2.
        assertEquals("99:2.0 113:2.0", points(a, R.id.rooms_bar_chart));

        a.findViewById(R.id.opt2).performClick();
        // averages: unit price weighted by area, (1000 + 2000 + 6000)萬 / 121坪 = 74.4
        assertEquals("99:19.8 113:74.4", points(a, R.id.up_bar_chart));
        // Averages of total price are (500 + 700) / 2 = 600 and (1000 + 2000 + 6000) / 3 = 3000.
        // Year 99's weighted unit price is 1200萬 / 60.5坪 = 19.8.
        assertEquals("99:600.0 113:3000.0", points(a, R.id.tp_bar_chart));
        assertEquals("99:30.25 113:40.32", points(a, R.id.area_bar_chart));
        // Average rooms for year 113 are (1 + 2 + 6) / 3 = 3.
        assertEquals("99:2.0 113:3.0", points(a, R.id.rooms_bar_chart));
        BarLineChartBase<?> rooms = a.findViewById(R.id.rooms_bar_chart);
        // The rooms chart's left axis labels a count with 房, so 3 reads 3房.
        assertEquals("3房", rooms.getAxisLeft().getValueFormatter().getAxisLabel(3f, rooms.getAxisLeft()));
        a.findViewById(R.id.opt1).performClick();
        // Switching back to opt1 restores the median values.
        assertEquals("99:23.1 113:66.1", points(a, R.id.up_bar_chart));
    }

    @Test
    public void aPageOnTheBackStackTakesPayloadAndOptionsWithoutItsView() {
        // The fragment is added, then replaced with a back-stack entry, so it stays alive while
        // its view is destroyed.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        TxAnalysisFragment fragment = TxAnalysisFragment.getInstance();
        FragmentManager fm = host.get().getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, fragment).commitNow();
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();

        TxPayload payload = new TxPayload();
        payload.parkingSlotUnitPrices = new HashMap<>();
        payload.txGroup = new Transaction.TxGroup(new ArrayList<>(Arrays.asList(
                sale("1120105", "公寓(5樓含以下無電梯)", "三層", 5_000_000, 100, 2),
                sale("1130105", "公寓(5樓含以下無電梯)", "三層", 7_000_000, 100, 3))));
        // Both events are posted while the fragment has no view. The empty EventBus log shows
        // neither post reported a missing subscriber or a failing handler.
        EventBus.getDefault().post(payload);
        EventBus.getDefault().post(new AnalysisOptions());
        assertTrue(ShadowLog.getLogsForTag("EventBus").isEmpty());
        // Popping the back stack recreates the fragment's view, which has to draw from the payload
        // and options it kept.
        fm.popBackStackImmediate();
        // drawn once the page is back, with the averages chosen meanwhile
        View page = fragment.getView();
        // Each year has a single sale, so the rooms chart shows 2 for year 112 and 3 for year 113.
        assertEquals("112:2.0 113:3.0", points(page, R.id.rooms_bar_chart));
        // Tearing the host down ends the fragment's lifecycle with the test.
        host.pause().stop().destroy();
    }
}

/*
 * Tests RegionAnalysisActivity, which takes the corners of a map area, fetches analysis data from
 * the local test backend and shows one RegionAnalysisFragment page per building type in a
 * ViewPager. Helpers find pages by their pager tag, flatten a LineChart's entries to text, and
 * build the expected text from AnalysisData series, so charts are checked against each page's own
 * arguments. The two option switches, age range and counting method, must redraw every page. A
 * fragment without a view must keep options posted on EventBus and draw them once its view
 * returns. Every controller is torn down after each test so destroyed fragments leave EventBus.
 */
package com.bririlia.realprice.region;

import static com.bririlia.realprice.TestSupport.visibleText;
import static com.bririlia.realprice.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.AnalysisData;
import com.bririlia.realprice.backend.BackendServer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RegionAnalysisActivityTest {
    private BackendServer mServer;
    /**
     * Each activity built here is recorded so that tearDown can destroy it.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // Destroyed fragments leave the app-wide EventBus.
        for (ActivityController<?> controller : mControllers) {
            // Pause, stop and destroy follow the lifecycle order, letting fragments unregister
            // before the next test posts events.
            controller.pause().stop().destroy();
        }
        // The failure test stops the server itself and sets this to null.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * The corners are the south-west and north-east latitude and longitude, sent as four separate
     * double extras.
     */
    private RegionAnalysisActivity start(double swLat, double swLng, double neLat, double neLng) {
        // The extras MainActivity's region summary card sends (request code 8).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegionAnalysisActivity.class);
        intent.putExtra("swlat", swLat);
        intent.putExtra("swlng", swLng);
        intent.putExtra("nelat", neLat);
        intent.putExtra("nelng", neLng);
        ActivityController<RegionAnalysisActivity> controller =
                Robolectric.buildActivity(RegionAnalysisActivity.class, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private static RegionAnalysisFragment page(RegionAnalysisActivity activity, int position) {
        // Looks the page up by the tag form android:switcher:pager-id:position, which is the tag
        // FragmentPagerAdapter gives its pages, so a page that is not on screen can still be found
        // once it exists.
        return (RegionAnalysisFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The plotted points of a chart, "year:value" separated by spaces. */
    private static String points(View page, int chartId) {
        LineChart chart = page.findViewById(chartId);
        StringBuilder sb = new StringBuilder();
        for (ILineDataSet set : chart.getData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // X holds the year and is cast to int, while Y prints as a float, so a value of 2
                // reads 2.0.
                sb.append((int) e.getX()).append(':').append(e.getY()).append(' ');
            }
        }
        return sb.toString();
    }

    /** The points a series should plot: its years with a non-zero value. */
    private static String expected(AnalysisData data, List<? extends Number> series) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.years.size(); i++) {
            // Zero values are left out. For years [112, 113] and a series [1, 2] the result is
            // "112:1.0 113:2.0 ".
            if (series.get(i).floatValue() != 0) {
                sb.append(data.years.get(i)).append(':').append(series.get(i).floatValue()).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * allAges picks the full series over the _10y ones, and median picks the _m series over the
     * plain ones. The transaction count chart depends only on the age range.
     */
    private static void assertCharts(RegionAnalysisFragment fragment, boolean allAges, boolean median) {
        AnalysisData d = (AnalysisData) fragment.getArguments().getSerializable("analysisData");
        View v = fragment.getView();
        assertEquals(expected(d, allAges ? d.tx : d.tx_10y), points(v, R.id.tx_bar_chart));
        assertEquals(expected(d, median ? (allAges ? d.up_m : d.up_m_10y) : (allAges ? d.up : d.up_10y)),
                points(v, R.id.up_bar_chart));
        assertEquals(expected(d, median ? (allAges ? d.tp_m : d.tp_m_10y) : (allAges ? d.tp : d.tp_10y)),
                points(v, R.id.tp_bar_chart));
        assertEquals(expected(d, median ? (allAges ? d.area_m : d.area_m_10y) : (allAges ? d.area : d.area_10y)),
                points(v, R.id.area_bar_chart));
    }

    @Test
    public void regionShowsTabsByCountWithChartsThatFollowBothSwitches() {
        RegionAnalysisActivity activity = start(25.026, 121.543, 25.036, 121.560);
        ViewPager pager = activity.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null && page(activity, 0) != null);

        // The backend answers the types in order of first sale (公寓 first); tabs go by count.
        assertEquals("住宅大樓 (22)\n公寓 (7)\n華廈 (7)\n套房 (2)\n店面 (1)\n透天厝 (1)\n",
                visibleText(activity.findViewById(R.id.tabs)));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        waitUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);

        RegionAnalysisFragment first = page(activity, 0);
        RegionAnalysisFragment second = page(activity, 1);
        // The all-ages count text is kept to prove that the 10-year switch changes the chart.
        String allAgesCount = points(first.getView(), R.id.tx_bar_chart);
        assertEquals("104:1.0 105:1.0 106:2.0 107:1.0 108:1.0 109:2.0 110:2.0 111:1.0 112:1.0 113:2.0 114:8.0 ",
                allAgesCount);
        assertCharts(first, true, true);
        // The median unit-price text is kept to prove that switching to average changes the chart.
        String medianUp = points(first.getView(), R.id.up_bar_chart);

        // 10 years: every page, also the one not shown, redraws.
        activity.findViewById(R.id.switch_age_range).findViewById(R.id.opt2).performClick();
        assertCharts(first, false, true);
        // The second page is checked as well, although it is not the one shown.
        assertCharts(second, false, true);
        assertNotEquals(allAgesCount, points(first.getView(), R.id.tx_bar_chart));

        // Average, then back to all ages.
        activity.findViewById(R.id.switch_counting_method).findViewById(R.id.opt2).performClick();
        assertCharts(first, false, false);
        activity.findViewById(R.id.switch_age_range).findViewById(R.id.opt1).performClick();
        assertCharts(first, true, false);
        assertCharts(second, true, false);
        assertNotEquals(medianUp, points(first.getView(), R.id.up_bar_chart));

        // Back returns to the map.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back ends the activity with RESULT_CANCELED, so the caller gets no result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPageOnTheBackStackTakesOptionsWithoutItsView() {
        // A bare FragmentActivity hosts the fragment on its own, without the activity's pager or
        // network request.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        mControllers.add(host);
        AnalysisData data = new AnalysisData();
        data.years = new ArrayList<>(Arrays.asList(112, 113));
        data.tx = new ArrayList<>(Arrays.asList(3, 4));
        data.tx_10y = new ArrayList<>(Arrays.asList(1, 2));
        RegionAnalysisFragment fragment = RegionAnalysisFragment.getInstance(data);
        FragmentManager fm = host.get().getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Replacing the fragment with a back-stack entry destroys its view but keeps the fragment,
        // which is the state under test.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        assertNull(fragment.getView());

        // 10 years, handed to the page while it has no view: kept, and drawn when it has one again
        EventBus.getDefault().post(new AnalysisOptions());
        // An empty EventBus log shows the post reached a subscriber without an error being logged.
        assertTrue(ShadowLog.getLogsForTag("EventBus").isEmpty());
        fm.popBackStackImmediate();
        // Popping the back stack recreates the view, which plots the tx_10y values 1 and 2 and not
        // tx's 3 and 4.
        assertEquals("112:1.0 113:2.0 ", points(fragment.getView(), R.id.tx_bar_chart));
    }

    @Test
    public void emptyAnswerAndFailureShowTheEmptyView() {
        // An area with no sales in the test data gets an empty answer, which shows the empty view
        // with no adapter.
        RegionAnalysisActivity noSales = start(24.0, 120.0, 24.01, 120.01);
        waitUntil(() -> noSales.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertNull(((ViewPager) noSales.findViewById(R.id.pager)).getAdapter());

        // With the backend stopped the request fails, and the activity shows the same empty view
        // without an adapter.
        mServer.stop();
        mServer = null;
        RegionAnalysisActivity failed = start(25.026, 121.543, 25.036, 121.560);
        waitUntil(() -> failed.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertNull(((ViewPager) failed.findViewById(R.id.pager)).getAdapter());
    }
}

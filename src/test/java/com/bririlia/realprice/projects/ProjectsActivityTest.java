/*
 * Exercises ProjectsActivity's three tabs (nearby, interested and match report) under Robolectric
 * against the local test backend. Setup sets the country filter and push token and fixes the
 * static map centre. It then loads projects, the match report and highlights, and waits until the
 * highlight callback has fired and both version strings are saved, so every test opens the
 * activity with its data ready. Tests read rows as text, tap rows and their map and delete
 * buttons, and check started intents, result intents, logged analytics events and requests
 * recorded by the backend. One test swaps ProjectManager's static report by reflection and
 * restores it in a finally block.
 */
package com.bririlia.realprice.projects;

import static com.bririlia.realprice.TestSupport.rows;
import static com.bririlia.realprice.TestSupport.visibleText;
import static com.bririlia.realprice.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.MainActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.ProjectMatchReport;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {

    private BackendServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        mApp = RuntimeEnvironment.getApplication();
        SettingUtils.setFilterRule(mApp, "country", "台北市");
        SettingUtils.setFcmToken(mApp, "token-1");
        // The map centre: at 安和苑.
        MainActivity.sMapLatLng = new LatLng(25.0319, 121.546);
        // As MainActivity does at start: project data, match report and highlights from the backend.
        ProjectManager.loadProjects(mApp);
        // Passes null as the second argument, so completion is detected by the polling below
        // rather than reported back.
        ProjectManager.updateProjectMatchReportIfNeeded(mApp, null);
        AtomicBoolean highlight = new AtomicBoolean();
        // The highlight query reports only through this callback, so the flag is its sole signal;
        // onError leaves the flag unset.
        ProjectManager.queryProjectHighlight("台北市", new ProjectManager.QueryProjectHighlightCallback() {
            @Override
            public void onResult() {
                highlight.set(true);
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
        // All three loads finish in the background and every test depends on them, so setup blocks
        // until the highlight flag and both saved versions are set.
        waitUntil(() -> highlight.get() && !SettingUtils.getProjectVersion(mApp).isEmpty()
                && !SettingUtils.getProjectMatchReportVersion(mApp).isEmpty());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Creates, starts and resumes the activity with the given intent, then calls waitUntil on a
     * condition that is already true before returning it.
     */
    private Activity start(Intent intent) {
        Activity activity = Robolectric.buildActivity(ProjectsActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return activity;
    }

    /**
     * Every project made here sits at the same point, so distance never decides their order. The
     * newbie flag is set on the project the interested-tab test treats as having no sales.
     */
    private static ProjectData.Project project(String id, String name, boolean newbie) {
        ProjectData.Project p = new ProjectData.Project();
        p.id = id;
        p.name = name;
        p.lat = 25.04;
        p.lng = 121.55;
        p.newbie = newbie;
        return p;
    }

    @Test
    public void nearbyTabListsSearchesAndReturnsARowsLocation() {
        Activity activity = start(new Intent(mApp, ProjectsActivity.class));
        // The country set in setup is supported, so the not-supported notice stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.projects_not_supported).getVisibility());
        RecyclerView list = activity.findViewById(R.id.nearby_project_list);
        // Nearest first; presale and new-transaction labels, company, distance.
        assertEquals(Arrays.asList("安和苑|安和建設|0公尺|地圖", "信義晨曦|預售|新交易|晨曦建設|1.2公里|地圖",
                "吳興晴苑|新交易|晴苑開發|1.3公里|地圖"), rows(list));

        // The keyword field is the first child of the box_keyword container, not the container
        // itself.
        EditText keyword = (EditText) ((ViewGroup) activity.findViewById(R.id.box_keyword)).getChildAt(0);
        // Setting the text filters the list straight away, with no submit, leaving only the one
        // matching row.
        keyword.setText("晴苑");
        assertEquals(Arrays.asList("吳興晴苑|新交易|晴苑開發|1.3公里|地圖"), rows(list));

        // A tap opens the project's transactions.
        list.getChildAt(0).performClick();
        Intent tx = shadowOf(activity).getNextStartedActivity();
        assertEquals(TxListActivity.class.getName(), tx.getComponent().getClassName());
        // The project travels as JSON in the project extra, and its latitude travels separately as
        // lat.
        assertEquals("102", new Gson().fromJson(tx.getStringExtra("project"), ProjectData.Project.class).id);
        assertEquals(25.0302, tx.getDoubleExtra("lat", 0), 1e-9);

        // The map button hands the location back.
        list.getChildAt(0).findViewById(R.id.btn_map).performClick();
        // The map button starts no activity. It finishes this one with RESULT_OK and the row's lat
        // and lng, so the caller can move its map there.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(25.0302, shadowOf(activity).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(121.5588, shadowOf(activity).getResultIntent().getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void otherCountriesAndNoCountryGetTheNotSupportedNotice() {
        // A country outside the supported set shows the notice and leaves the nearby list empty.
        SettingUtils.setFilterRule(mApp, "country", "基隆市");
        Activity activity = start(new Intent(mApp, ProjectsActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.projects_not_supported).getVisibility());
        assertEquals(0, rows(activity.findViewById(R.id.nearby_project_list)).size());

        // A fresh install opened from a push has no country yet.
        SettingUtils.setFilterRule(mApp, "country", null);
        // A null country gets the same notice instead of a list.
        activity = start(new Intent(mApp, ProjectsActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.projects_not_supported).getVisibility());
    }

    @Test
    public void interestedTabOpensRecordsAndDeletesProjects() {
        // No map centre: no distance, stored order (latest first).
        MainActivity.sMapLatLng = null;
        // 104 is added first and 101 last, so the stored order, latest first, puts 101 ahead of
        // 104.
        ProjectManager.addInterestedProject(mApp, project("104", "新案", true));
        ProjectManager.addInterestedProject(mApp, project("101", "安和苑", false));
        Activity activity = start(new Intent(mApp, ProjectsActivity.class));
        activity.findViewById(R.id.btn_interested_projects).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.nearby_projects).getVisibility());
        RecyclerView list = activity.findViewById(R.id.interested_projects);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Arrays.asList("安和苑|地圖|刪除", "新案|地圖|刪除"), rows(list));

        // Clears the log so that only the events of the next tap are checked.
        ShadowLog.clear();
        list.getChildAt(0).performClick();
        assertEquals(TxListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The tap logs the interested-tab event and not the nearby one, so the two tabs are told
        // apart in analytics.
        assertTrue(loggedEvents().contains("on_tap_interested_project"));
        assertFalse(loggedEvents().contains("on_tap_nearby_project"));

        // A new project without sales: a notice, and it moves to the front of the interested list.
        list.getChildAt(1).performClick();
        waitUntil(() -> visibleText(activity.getWindow().getDecorView()).contains("【新案】還沒有實價交易記錄"));
        // A project without sales starts no activity; the notice shown above takes its place.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("104", ProjectManager.getInterestedProjects(mApp).get(0).id);

        // The list is built again with it in front; the other row is deleted.
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        // Past the removal animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Index 1 now holds 101, because 104 moved to the front, so deleting that row leaves only
        // 104.
        assertEquals(Arrays.asList("新案|地圖|刪除"), rows(list));
        // The deletion also reaches the stored list, which keeps one project.
        assertEquals(1, ProjectManager.getInterestedProjects(mApp).size());
        // The remaining interests go to the backend in the background as users/update with
        // interested set to [104], hence the wait.
        waitUntil(() -> mServer.getRecorded().stream().anyMatch(r -> r.path.equals("users/update")
                && r.params.get("interested").equals("[104]")));
    }

    @Test
    public void matchReportTabShowsTheDownloadedReport() throws Exception {
        // The downloaded report marks the match report tab unread until that tab is opened.
        assertTrue(SettingUtils.getUnreadIndicator(mApp, "unread_ind_projects:match_report"));
        // The tab extra selects the match report tab at start instead of the nearby tab.
        Intent intent = new Intent(mApp, ProjectsActivity.class).putExtra("tab", "match-report");
        Activity activity = start(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.match_report).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nearby_projects).getVisibility());
        assertFalse(SettingUtils.getUnreadIndicator(mApp, "unread_ind_projects:match_report"));
        RecyclerView list = activity.findViewById(R.id.match_report_list);
        // With the sample report, 103 counts 2 and 102 counts 1, and rows are ordered largest
        // count first.
        assertEquals(Arrays.asList("信義晨曦|預售|本期揭露 2 筆交易|地圖", "吳興晴苑|本期揭露 1 筆交易|地圖"), rows(list));

        list.getChildAt(1).performClick();
        Intent tx = shadowOf(activity).getNextStartedActivity();
        assertEquals(TxListActivity.class.getName(), tx.getComponent().getClassName());
        assertEquals("吳興晴苑", new Gson().fromJson(tx.getStringExtra("project"), ProjectData.Project.class).name);

        list.getChildAt(0).findViewById(R.id.btn_map).performClick();
        assertEquals(25.0345, shadowOf(activity).getResultIntent().getDoubleExtra("lat", 0), 1e-9);

        // Entries of one project (none in the sample data) are merged before sorting by count,
        // and coming back counts the same again; an entry of no project gets an empty row.
        Field report = ProjectManager.class.getDeclaredField("sMatchReport");
        report.setAccessible(true);
        // Gson reads the single-quoted JSON here. 101 appears twice with n of 2, which sums to 4
        // and puts it ahead of 103 with 3. 999 matches no project and should yield a row showing
        // only the map label.
        ProjectMatchReport matchReport = new Gson().fromJson("{'report': {'台北市': [{'id': '101', 'p': '安和苑', 'lat': 25.0319, 'n': 2},"
                + "{'id': '103', 'p': '信義晨曦', 'lat': 25.0345, 'n': 3}, {'id': '999', 'p': '舊案', 'lat': 25.05, 'n': 1},"
                + "{'id': '101', 'p': '安和苑', 'lat': 25.0319, 'n': 2}]}}", ProjectMatchReport.class);
        report.set(null, matchReport);
        List<String> expected = Arrays.asList("安和苑|本期揭露 4 筆交易|地圖", "信義晨曦|預售|本期揭露 3 筆交易|地圖", "地圖");
        try {
            assertEquals(expected, rows(start(intent).findViewById(R.id.match_report_list)));
            // A second start checks that reopening does not add the merged counts a second time.
            Activity again = start(intent);
            list = again.findViewById(R.id.match_report_list);
            assertEquals(expected, rows(list));

            // A row recycled for that entry, here and in the fragment's list, keeps nothing of
            // its project.
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
            // Binding the empty entry onto a holder that showed a project must clear that
            // project's text and click targets.
            list.getAdapter().bindViewHolder(holder, 2);
            // Builds a separate MatchReportAdapter from the same report with 3 as its last
            // argument, and binds one holder to entry 0 and then entry 2, the same recycling path.
            MatchReportAdapter adapter = new MatchReportAdapter(again, matchReport.getReport(mApp), 3);
            MatchReportAdapter.MatchReportViewHolder fragmentHolder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(fragmentHolder, 0);
            adapter.onBindViewHolder(fragmentHolder, 2);
            // Both rows must show only the map label and ignore taps on the row and on its map
            // button: no activity starts and the activity does not finish.
            for (View row : Arrays.asList(holder.itemView, fragmentHolder.itemView)) {
                assertEquals("地圖", visibleText(row).trim());
                row.performClick();
                row.findViewById(R.id.btn_map).performClick();
            }
            assertEquals(null, shadowOf(again).getNextStartedActivity());
            assertFalse(again.isFinishing());
        } finally {
            report.set(null, null);
        }
    }

    /**
     * Collects event names from the FirebaseAnalytics log tag by removing the logEvent prefix from
     * each message.
     */
    private static List<String> loggedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg.replace("logEvent ", ""));
        }
        return events;
    }
}

/*
 * Drives PersonalizedMatchReportActivity under Robolectric with the JSON array of projects that a
 * push hands it, against the local test backend that is started before each test and stopped after
 * it. Each test builds the activity with that extra, reads the rows of its match report list
 * through TestSupport.rows, and checks clicks through the intents the activity starts. One test
 * covers how duplicate ids are merged, the row order, a tap on a project, a pause and resume, and
 * the button to the projects screen. The other covers an empty extra.
 */
package com.bririlia.realprice.projects;

import static com.bririlia.realprice.TestSupport.rows;
import static com.bririlia.realprice.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.tx.TxListActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonalizedMatchReportActivityTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Puts the projects JSON under the extra key the activity reads and runs the activity through
     * setup. It returns the controller so a test can later drive pause and resume.
     */
    private static ActivityController<PersonalizedMatchReportActivity> start(String projects) {
        // As MainActivity starts it for a push of type 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalizedMatchReportActivity.class)
                .putExtra("notification_personalized_match_report", projects);
        ActivityController<PersonalizedMatchReportActivity> controller =
                Robolectric.buildActivity(PersonalizedMatchReportActivity.class, intent).setup();
        waitUntil(() -> true);
        return controller;
    }

    @Test
    public void showsTheMergedReportAndOpensProjects() {
        // Project 102 appears twice, with n of 1 and 3, so it should fold into one row of 4. That
        // row comes before 103, which has 2, so rows go by summed count and not by input order.
        ActivityController<PersonalizedMatchReportActivity> controller = start("["
                + "{\"id\": \"103\", \"name\": \"信義晨曦\", \"lat\": 25.0345, \"lng\": 121.5574, \"presale\": true, \"n\": 2},"
                + "{\"id\": \"102\", \"name\": \"吳興晴苑\", \"lat\": 25.0302, \"lng\": 121.5588, \"n\": 1},"
                + "{\"id\": \"102\", \"name\": \"吳興晴苑\", \"lat\": 25.0302, \"lng\": 121.5588, \"n\": 3}]");
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.match_report_list);
        List<String> expected = Arrays.asList("吳興晴苑|本期揭露 4 筆交易", "信義晨曦|本期揭露 2 筆交易");
        assertEquals(expected, rows(list));

        list.getChildAt(0).performClick();
        Intent tx = shadowOf(activity).getNextStartedActivity();
        assertEquals(TxListActivity.class.getName(), tx.getComponent().getClassName());
        // The tapped row hands over the merged project as JSON, so its n is the summed 4 rather
        // than either input entry's count.
        ProjectData.Project project = new Gson().fromJson(tx.getStringExtra("project"), ProjectData.Project.class);
        assertEquals("102", project.id);
        assertEquals(4, project.n);
        assertEquals(25.0302, tx.getDoubleExtra("lat", 0), 1e-9);

        // Back from the transactions: the same counts.
        controller.pause().resume();
        assertEquals(expected, rows(list));

        // This button opens the projects screen with the tab extra set to match-report, the value
        // ProjectsActivityTest also uses to open that tab.
        activity.findViewById(R.id.btn_match_report).performClick();
        Intent projects = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), projects.getComponent().getClassName());
        assertEquals("match-report", projects.getStringExtra("tab"));
    }

    @Test
    public void anEmptyExtraShowsNothing() {
        // An empty string holds no project list, so the activity leaves the list without an
        // adapter and shows no rows.
        Activity activity = start("").get();
        RecyclerView list = activity.findViewById(R.id.match_report_list);
        assertNull(list.getAdapter());
        assertEquals(0, rows(list).size());
    }
}

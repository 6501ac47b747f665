package com.bririlia.realprice.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import com.bririlia.realprice.FilterActivity;
import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.projects.ProjectManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void eachChangeSendsCountryRulesInterestedProjectsAndNotificationState() {
        Application app = RuntimeEnvironment.getApplication();
        SettingUtils.setFcmToken(app, "token-user-1");
        // The country as the map's first-run dialog saves it.
        SettingUtils.setFilterRule(app, "country", "台北市");
        FilterActivity.FilterSettings settings = new FilterActivity.FilterSettings();
        settings.country = "台北市";
        SettingUtils.setFilterSettings(app, new Gson().toJson(settings));

        // A filter applied on the filter screen.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        filter.findViewById(R.id.btn_apply).performClick();
        TestSupport.waitUntil(() -> updates().size() == 1);
        BackendServer.Recorded first = updates().get(0);
        assertEquals("token-user-1", first.params.get("token"));
        assertEquals("台北市", first.params.get("region"));
        assertEquals(SettingUtils.getFilterRules(app), first.params.get("filter_rules"));
        assertEquals("[]", first.params.get("interested"));
        assertEquals("1", first.params.get("notify"));

        // A project becomes interesting after the user turned notifications off.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ProjectData.Project project = new ProjectData.Project();
        project.id = "2";
        ProjectManager.addInterestedProject(app, project);
        TestSupport.waitUntil(() -> updates().size() == 2);
        BackendServer.Recorded second = updates().get(1);
        assertEquals("[2]", second.params.get("interested"));
        assertEquals("0", second.params.get("notify"));
    }

    private List<BackendServer.Recorded> updates() {
        List<BackendServer.Recorded> updates = new ArrayList<>();
        for (BackendServer.Recorded r : mServer.getRecorded()) {
            if (r.path.equals("users/update")) {
                updates.add(r);
            }
        }
        return updates;
    }
}

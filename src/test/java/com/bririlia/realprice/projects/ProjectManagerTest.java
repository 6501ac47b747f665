package com.bririlia.realprice.projects;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bririlia.realprice.api.ProjectData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    private static ProjectData.Project project(String id) {
        ProjectData.Project p = new ProjectData.Project();
        p.id = id;
        p.name = "建案" + id;
        return p;
    }

    @Test
    public void interestedProjectsAreCappedAndTheLatestMovesToTheFront() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 101; i++) {
            ProjectManager.addInterestedProject(app, project(String.valueOf(i)));
        }
        ArrayList<ProjectData.Project> projects = ProjectManager.getInterestedProjects(app);
        assertEquals(100, projects.size());
        assertEquals("101", projects.get(0).id);
        assertEquals("2", projects.get(99).id);

        // Adding one already there moves it to the front, once.
        ProjectManager.addInterestedProject(app, project("50"));
        projects = ProjectManager.getInterestedProjects(app);
        assertEquals(100, projects.size());
        assertEquals("50", projects.get(0).id);
        assertEquals("101", projects.get(1).id);
        assertEquals(1, projects.stream().filter(p -> p.id.equals("50")).count());
    }
}

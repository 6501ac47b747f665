/*
 * Checks two ProjectManager behaviours against the Robolectric application: the stored list of
 * interested projects and the download of data zips. The first test fills the list past its limit
 * and then re-adds an id that is already stored. The second serves zips that lack the expected
 * JSON from a throwaway local HTTP server. It then checks that both saved version strings stay
 * empty, so a later update downloads again.
 */
package com.bririlia.realprice.projects;

import static com.bririlia.realprice.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.utils.SettingUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {

    /**
     * Builds a bare project with only an id and a name, which is enough because the interested
     * list is compared by id.
     */
    private static ProjectData.Project project(String id) {
        ProjectData.Project p = new ProjectData.Project();
        p.id = id;
        p.name = "建案" + id;
        return p;
    }

    @Test
    public void interestedProjectsAreCappedAndTheLatestMovesToTheFront() {
        Application app = RuntimeEnvironment.getApplication();
        // There are 101 additions, ids 1 to 101. The list keeps 100 with the newest first, so id
        // 1, the oldest, is dropped and id 2 ends at index 99.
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
        // Counting the entries with id 50 shows the re-add removed the old entry instead of
        // inserting a duplicate.
        assertEquals(1, projects.stream().filter(p -> p.id.equals("50")).count());
    }

    @Test
    public void aZipWithoutItsJsonLeavesTheVersionToDownloadAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A backend whose zips hold another file than the JSON.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip holds a single empty readme.txt entry and no JSON.
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("readme.txt"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in version get a JSON body with version 2, and every other path gets the
        // zip bytes.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("version")
                    ? "{\"version\": \"2\"}".getBytes(StandardCharsets.UTF_8) : zip.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the backend base URL system property at the server's random port, so both update
        // calls reach this server.
        System.setProperty("backend.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ProjectManager.updateProjectsIfNeeded(app);
            ProjectManager.updateProjectMatchReportIfNeeded(app, null);
            // Waits until both zip files are in the files directory. Neither zip held its JSON, so
            // no version may have been saved and both stay as the empty string.
            waitUntil(() -> new File(app.getFilesDir(), "projects.zip").exists()
                    && new File(app.getFilesDir(), "project-match-report.zip").exists());
            assertEquals("", SettingUtils.getProjectVersion(app));
            assertEquals("", SettingUtils.getProjectMatchReportVersion(app));
        } finally {
            server.stop(0);
        }
    }
}

package com.bririlia.realprice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.ProjectData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoriteUtilsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The lists outlive each test.
        FavoriteUtils.getAll().clear();
        while (FavoriteUtils.getDirectories().size() > 1) {
            FavoriteUtils.deleteDir(mApp, 1);
        }
    }

    private static FavoriteUtils.Favorite favorite(String directory, String projectId, String... addresses) {
        FavoriteUtils.Favorite favorite = new FavoriteUtils.Favorite();
        favorite.addresses = addresses;
        favorite.directory = directory;
        if (projectId != null) {
            favorite.project = new ProjectData.Project();
            favorite.project.id = projectId;
        }
        return favorite;
    }

    @Test
    public void directoriesAreCreatedCheckedDeletedAndKept() {
        assertEquals(0, FavoriteUtils.createDir(mApp, "看屋"));
        assertEquals(0, FavoriteUtils.createDir(mApp, "投資"));
        assertEquals(FavoriteUtils.DIR_CREATE_NEW_FAILURE_EMPTY, FavoriteUtils.createDir(mApp, ""));
        assertEquals(FavoriteUtils.DIR_CREATE_NEW_FAILURE_DUPLICATE, FavoriteUtils.createDir(mApp, "看屋"));
        assertEquals(FavoriteUtils.DIR_CREATE_NEW_FAILURE_ILLEGAL, FavoriteUtils.createDir(mApp, "預設的目錄"));
        assertEquals(FavoriteUtils.DIR_CREATE_NEW_FAILURE_ILLEGAL, FavoriteUtils.createDir(mApp, "新增一個目錄"));
        assertEquals(Arrays.asList("預設的目錄", "看屋", "投資"), FavoriteUtils.getDirectories());
        assertEquals(Arrays.asList("預設的目錄", "新增一個目錄", "看屋", "投資"), FavoriteUtils.getDirectoryOptions());

        FavoriteUtils.add(mApp, favorite(null, null, "a"));
        FavoriteUtils.add(mApp, favorite("看屋", null, "b"));
        FavoriteUtils.add(mApp, favorite("投資", null, "c"));
        assertEquals(1, FavoriteUtils.getAll(0).size());
        assertEquals("c", FavoriteUtils.getAll(2).get(0).addresses[0]);

        // The default directory stays; a deleted one's favourites move to it.
        FavoriteUtils.deleteDir(mApp, 0);
        FavoriteUtils.deleteDir(mApp, 1);
        assertEquals(Arrays.asList("預設的目錄", "投資"), FavoriteUtils.getDirectories());
        assertEquals(2, FavoriteUtils.getAll(0).size());
        assertEquals(1, FavoriteUtils.getAll(1).size());

        // Both lists are saved and load back.
        FavoriteUtils.getAll().clear();
        FavoriteUtils.load(mApp);
        TestSupport.waitUntil(() -> FavoriteUtils.getAll().size() == 3);
        assertEquals(Arrays.asList("預設的目錄", "投資"), FavoriteUtils.getDirectories());
    }

    @Test
    public void deleteRemovesTheFavouriteHoldingTheAddressOrProject() {
        FavoriteUtils.add(mApp, favorite(null, null, "a1", "a2"));
        FavoriteUtils.add(mApp, favorite(null, "101", "p"));
        FavoriteUtils.add(mApp, favorite(null, null, "b"));

        FavoriteUtils.delete(mApp, "a2");
        assertFalse(FavoriteUtils.isFavorite("a1"));

        ProjectData.Project project = new ProjectData.Project();
        project.id = "101";
        assertTrue(FavoriteUtils.isFavorite(project));
        FavoriteUtils.delete(mApp, project);
        assertFalse(FavoriteUtils.isFavorite(project));
        assertTrue(FavoriteUtils.isFavorite("b"));
        assertEquals(1, FavoriteUtils.getAll().size());
    }
}

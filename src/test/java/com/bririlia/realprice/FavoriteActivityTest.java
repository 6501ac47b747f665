/*
 * Checks FavoriteActivity in one long test whose steps depend on the state left by earlier ones.
 * Three favourites are spread over the default directory and one named 看屋, then saved and loaded
 * again. The directory spinner filters the rows, and a row tap starts TxListActivity and passes
 * its clear_tiles result back. Delete buttons remove favourites, deleting a directory folds its
 * rows into the default one, and the map button returns coordinates. FavoriteUtils keeps its lists
 * statically, so the test clears them first and ends with them empty.
 */
package com.bririlia.realprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.FavoriteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Every favourite gets the same country and coordinates, so the map result below is the same
     * whichever row is first. A project id adds a project named 安和苑, and that row then shows the
     * project name instead of the address. A null directory leaves the favourite in the default
     * list.
     */
    private static FavoriteUtils.Favorite favorite(String address, String projectId, String directory) {
        FavoriteUtils.Favorite favorite = new FavoriteUtils.Favorite();
        favorite.addresses = new String[]{address};
        favorite.country = "台北市";
        favorite.lat = 25.03;
        favorite.lng = 121.55;
        favorite.directory = directory;
        if (projectId != null) {
            favorite.project = new ProjectData.Project();
            favorite.project.id = projectId;
            favorite.project.name = "安和苑";
        }
        return favorite;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out yet, so the
        // test idles the main looper after each change before asking for a row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Runs the main-looper tasks still pending, such as list updates after a spinner selection or
     * a delete.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesListPerDirectoryDeleteAndHandOnResults() {
        // FavoriteUtils' lists outlive each test.
        FavoriteUtils.getAll().clear();
        // The loop always removes index 1 and stops when one directory is left, so directory 0,
        // the default, is kept and every directory the user made is removed.
        while (FavoriteUtils.getDirectories().size() > 1) {
            FavoriteUtils.deleteDir(mApp, 1);
        }
        FavoriteUtils.createDir(mApp, "看屋");
        FavoriteUtils.add(mApp, favorite("台北市大安區通化街100號", null, null));
        FavoriteUtils.add(mApp, favorite("台北市大安區信安街10號", "101", "看屋"));
        FavoriteUtils.add(mApp, favorite("台北市大安區臥龍街50號", null, "看屋"));
        // Saved, and read back as MainActivity does at start.
        FavoriteUtils.getAll().clear();
        FavoriteUtils.load(mApp);
        TestSupport.waitUntil(() -> FavoriteUtils.getAll().size() == 3);

        // MainActivity starts it with REQUEST_CODE_GOTO_LAT_LNG.
        Activity activity = Robolectric.buildActivity(FavoriteActivity.class,
                new Intent(mApp, FavoriteActivity.class)).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.list);
        View empty = activity.findViewById(R.id.empty);
        View deleteDirectory = activity.findViewById(R.id.btn_delete_directory);
        Spinner directories = activity.findViewById(R.id.directories);
        // Two directories: the default one and 看屋. With the default selected, only the favourite
        // with no directory is listed, and the delete-directory button stays hidden.
        assertEquals(2, directories.getCount());
        assertEquals("台北市大安區通化街100號\n地圖\n刪除\n", TestSupport.visibleText(list));
        assertEquals(View.GONE, deleteDirectory.getVisibility());

        // Position 1 is 看屋. Its two favourites appear in the order they were added, the project
        // row first under the project's name.
        directories.setSelection(1);
        idle();
        assertEquals("安和苑\n地圖\n刪除\n台北市大安區臥龍街50號\n地圖\n刪除\n",
                TestSupport.visibleText(list));
        assertEquals(View.VISIBLE, deleteDirectory.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());

        // A row tap opens the transaction list; its clear_tiles result is handed on.
        row(activity, 0).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(TxListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The project travels as a serialized string, so only its quoted id is looked for in it.
        assertTrue(started.intent.getStringExtra("project").contains("\"101\""));
        assertEquals("台北市", started.intent.getStringExtra("country"));
        // The result from the transaction list comes back with request code 16. Its clear_tiles
        // flag must reappear in FavoriteActivity's own result intent.
        shadow.receiveResult(started.intent, 16, new Intent().putExtra("clear_tiles", true));
        assertTrue(shadow.getResultIntent().getBooleanExtra("clear_tiles", false));

        // Deleting a favourite; deleting the directory moves the rest to the default one.
        row(activity, 1).findViewById(R.id.btn_delete).performClick();
        idle();
        assertFalse(FavoriteUtils.isFavorite("台北市大安區臥龍街50號"));
        assertEquals(1, list.getAdapter().getItemCount());
        // Confirming the dialog deletes 看屋 and moves its remaining project favourite into the
        // default directory. That leaves 1 directory with 2 rows, and the button hides again.
        deleteDirectory.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, directories.getCount());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, deleteDirectory.getVisibility());

        // The map button returns the favourite's coordinates, with clear_tiles.
        row(activity, 0).findViewById(R.id.btn_map).performClick();
        // The button sets RESULT_OK with the favourite's lat and lng, 25.03 and 121.55, compared
        // within 1e-9, and keeps the clear_tiles flag set earlier.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(25.03, shadow.getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(121.55, shadow.getResultIntent().getDoubleExtra("lng", 0), 1e-9);
        assertTrue(shadow.getResultIntent().getBooleanExtra("clear_tiles", false));

        // Deleting the last rows shows the empty view.
        row(activity, 1).findViewById(R.id.btn_delete).performClick();
        idle();
        row(activity, 0).findViewById(R.id.btn_delete).performClick();
        idle();
        // With no rows left the empty view shows, and FavoriteUtils holds no favourites, so no
        // state carries into other tests.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(FavoriteUtils.getAll().isEmpty());
    }
}

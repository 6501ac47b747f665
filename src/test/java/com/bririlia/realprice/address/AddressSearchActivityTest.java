/*
 * Drives the address search screen against a local backend server. Setup saves a 台北市 filter, loads
 * project data and marks one address visited. The test then searches, filters by district and
 * checks the rows and their colors. It reopens the screen to see the last search restored, and
 * follows a row tap and a map button out. Each test starts its own server and stops it afterward.
 */
package com.bririlia.realprice.address;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.SettingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AddressSearchActivityTest {

    private BackendServer mServer;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        HashMap<String, String> rules = new HashMap<>();
        rules.put("country", "台北市");
        // The saved filter rule preselects 台北市 in the country spinner, as the test's first
        // assertion checks.
        SettingUtils.setFilterRules(mApp, rules);
        // Project names come from the project data the map loads.
        ProjectManager.loadProjects(mApp);
        // getVersion stays -1 until the asynchronous load ends, so searches only run once project
        // names are ready.
        TestSupport.waitUntil(() -> ProjectManager.getVersion() != -1);
        // Clearing first, then marking one address, leaves exactly that address visited, so its
        // row can be told apart by color.
        VisitedAddressManager.clear(mApp);
        Address visited = new Address();
        visited.addr = "台北市信義區吳興街200號";
        VisitedAddressManager.setVisited(mApp, visited);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Runs the activity through its whole start lifecycle, then drains the main looper so work
     * posted during creation has run.
     */
    private static Activity start() {
        // MainActivity starts it with REQUEST_CODE_GOTO_LAT_LNG.
        Activity activity = Robolectric.buildActivity(AddressSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddressSearchActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Draining the main looper applies whatever the click posted; server answers may still come
     * later, hence the waits in the test.
     */
    private static void search(Activity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.edittext_keyword)).setText(keyword);
        activity.findViewById(R.id.btn_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void searchListsFilteredResultsRestoresThemAndHandsOnResults() {
        Activity activity = start();
        Spinner country = activity.findViewById(R.id.country_filter);
        assertEquals("台北市", country.getSelectedItem());

        TextView hint = activity.findViewById(R.id.hint);
        // This keyword gets no results, only the hint asking for a longer keyword.
        search(activity, "台北市信安");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("請輸入長一點的關鍵字", hint.getText().toString());

        // "00號" matches addresses in both villages; 信義區 keeps its four.
        Spinner village = activity.findViewById(R.id.village_filter);
        village.setSelection(5);
        assertEquals("信義區", village.getSelectedItem());
        search(activity, "00號");
        RecyclerView list = activity.findViewById(R.id.list);
        // Results arrive from the server off the main thread, so the wait repeats until the
        // adapter has rows. The extra idle lets the rows bind and lay out.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());
        String text = TestSupport.visibleText(list);
        // Rows without a project show no name line, because visibleText skips empty TextViews;
        // each row ends with its 地圖 button label.
        assertEquals("信義區吳興街200號\n地圖\n信義區和平東路三段400號\n地圖\n"
                + "信義區吳興街300號\n吳興晴苑\n地圖\n信義區莊敬路100號\n信義晨曦\n地圖\n", text);
        // Row 0 is the address marked visited in setUp and is drawn blue; an unvisited row stays
        // black.
        assertEquals(Color.BLUE, ((TextView) row(activity, 0).findViewById(R.id.address)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) row(activity, 1).findViewById(R.id.address)).getCurrentTextColor());

        // The next visit restores the last search.
        activity.finish();
        // A new activity without saved instance state still shows the four results, keyword and
        // district, so the last search is kept outside the activity.
        activity = start();
        RecyclerView restored = activity.findViewById(R.id.list);
        assertEquals(4, restored.getAdapter().getItemCount());
        assertEquals("00號", ((EditText) activity.findViewById(R.id.edittext_keyword)).getText().toString());
        assertEquals("信義區", ((Spinner) activity.findViewById(R.id.village_filter)).getSelectedItem());

        // A row tap opens the transaction list; its clear_tiles result is handed on.
        row(activity, 1).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(TxListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"台北市信義區和平東路三段400號"},
                started.intent.getStringArrayExtra("addr_list"));
        assertEquals("台北市", started.intent.getStringExtra("country"));
        // Returning clear_tiles true makes this screen set its own result carrying the flag,
        // passing it to the screen that opened it.
        shadow.receiveResult(started.intent, 16, new Intent().putExtra("clear_tiles", true));
        assertTrue(shadow.getResultIntent().getBooleanExtra("clear_tiles", false));

        // The map button returns the address's coordinates, still with clear_tiles.
        row(activity, 2).findViewById(R.id.btn_map).performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(25.0302, shadow.getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(121.5588, shadow.getResultIntent().getDoubleExtra("lng", 0), 1e-9);
        assertTrue(shadow.getResultIntent().getBooleanExtra("clear_tiles", false));
        assertTrue(activity.isFinishing());
    }
}

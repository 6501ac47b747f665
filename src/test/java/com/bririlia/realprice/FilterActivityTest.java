/*
 * Checks that FilterActivity restores saved filter choices into its spinners and turns new choices
 * into stored rules. The saved choices go in as JSON, the land type's locking of area and age is
 * checked, then country, village, type, area, age and noted are changed and applied. Applying must
 * write both the compact rule string and the JSON settings, finish with RESULT_OK, and send the
 * rules and region to the backend as users/update. The backend starts fresh for each test, so its
 * recorded requests begin empty.
 */
package com.bririlia.realprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private BackendServer mServer;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        // Rules start empty, so only the apply step writes them, and a token is already stored
        // when the activity runs.
        SettingUtils.setFilterRules(mApp, new HashMap<>());
        SettingUtils.setFcmToken(mApp, "token-1");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static Object selected(Activity activity, int id) {
        // Returns the adapter's item object, which the tests compare with strings through equals.
        return ((Spinner) activity.findViewById(id)).getSelectedItem();
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Idling lets the selection listener run from the main looper, so dependent spinners such
        // as the village list update before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterRestoresSettingsListsVillagesDisablesLandAndAppliesRules() {
        FilterActivity.FilterSettings saved = new FilterActivity.FilterSettings();
        saved.country = "屏東縣";
        saved.village = "鹽埔鄉";
        saved.yearRange = "近3年";
        saved.price = "低於500萬";
        saved.buildingType = "土地";
        saved.buildingArea = "20~30坪";
        // The activity reads its starting choices from this JSON, the same form it writes back
        // when rules are applied.
        SettingUtils.setFilterSettings(mApp, new Gson().toJson(saved));

        // MainActivity starts it with REQUEST_CODE_FILTER.
        Activity activity = Robolectric.buildActivity(FilterActivity.class,
                new Intent(mApp, FilterActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("屏東縣", selected(activity, R.id.country_filter));
        assertEquals("鹽埔鄉", selected(activity, R.id.village_filter));
        assertEquals("近3年", selected(activity, R.id.year_range_filter));
        assertEquals("低於500萬", selected(activity, R.id.price_filter));
        assertEquals("土地", selected(activity, R.id.building_type_filter));
        // Land: area and age are reset and disabled.
        Spinner area = activity.findViewById(R.id.building_area_filter);
        Spinner age = activity.findViewById(R.id.building_current_age_filter);
        // Choosing 土地 resets the area to position 0 and disables both area and age, even though
        // 20~30坪 was saved.
        assertEquals(0, area.getSelectedItemPosition());
        assertFalse(area.isEnabled());
        assertFalse(age.isEnabled());

        // Another country lists its own villages.
        select(activity, R.id.country_filter, 1);
        Spinner village = activity.findViewById(R.id.village_filter);
        assertEquals(13, village.getCount());
        assertEquals("中山區", village.getItemAtPosition(1));

        select(activity, R.id.village_filter, 3);
        // Village 3 ends up as 大安區, and building type 1 as 住宅大樓/華廈. Leaving land re-enables area
        // and age.
        select(activity, R.id.building_type_filter, 1);
        assertTrue(area.isEnabled());
        assertTrue(age.isEnabled());
        select(activity, R.id.building_area_filter, 2);
        select(activity, R.id.building_current_age_filter, 4);
        select(activity, R.id.noted_transaction_filter, 1);

        activity.findViewById(R.id.btn_apply).performClick();

        // Worked mapping: 低於500萬 becomes price=0,5000000, 20~30坪 becomes building_area=20,30, and
        // 大於30年 becomes construction_date=[30,]. The type 住宅大樓/華廈 loses its slash in the rule.
        // Rules are joined with semicolons in this order.
        String rules = "country=台北市;village=大安區;year_range=近3年;price=0,5000000;"
                + "building_type=住宅大樓華廈;building_area=20,30;construction_date=[30,];noted=false";
        assertEquals(rules, SettingUtils.getFilterRules(mApp));
        FilterActivity.FilterSettings settings = new Gson().fromJson(
                SettingUtils.getFilterSettings(mApp), FilterActivity.FilterSettings.class);
        assertEquals("大安區", settings.village);
        assertEquals("住宅大樓/華廈", settings.buildingType);
        assertEquals("大於30年", settings.buildingCurrentAge);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // The update request is sent asynchronously after the activity finishes, so the test waits
        // for it. It must be the first recorded request.
        TestSupport.waitUntil(() -> !mServer.getRecorded().isEmpty());
        BackendServer.Recorded update = mServer.getRecorded().get(0);
        assertEquals("users/update", update.path);
        assertEquals(rules, update.params.get("filter_rules"));
        assertEquals("台北市", update.params.get("region"));
    }
}

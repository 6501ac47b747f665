package com.bririlia.realprice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SettingUtilsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void filterRulesAreWrittenInKeyOrderReadAndExcluded() {
        HashMap<String, String> map = new HashMap<>();
        map.put("noted", "false");
        map.put("price", "0,5000000");
        map.put("village", "大安區");
        map.put("country", "台北市");
        SettingUtils.setFilterRules(mApp, map);
        assertEquals("country=台北市;village=大安區;price=0,5000000;noted=false",
                SettingUtils.getFilterRules(mApp));
        assertEquals("台北市", SettingUtils.getCountryRule(mApp));
        assertEquals("大安區", SettingUtils.getFilterRule(mApp, "village"));
        assertNull(SettingUtils.getFilterRule(mApp, "year_range"));

        // One rule replaced and one removed (the map's country switch); the cached reads follow.
        SettingUtils.setFilterRule(mApp, "country", "新北市");
        SettingUtils.setFilterRule(mApp, "village", null);
        assertEquals("country=新北市;price=0,5000000;noted=false", SettingUtils.getFilterRules(mApp));
        assertEquals("新北市", SettingUtils.getCountryRule(mApp));
        assertNull(SettingUtils.getFilterRule(mApp, "village"));

        // A rules string of its own (a favourite's saved rules).
        assertEquals("高雄市", SettingUtils.getFilterRule(mApp, "country", "village=左營區;country=高雄市"));

        // Excluding a key (the map's address load) drops only that rule.
        SettingUtils.setFilterRule(mApp, "village", "信義區");
        String rules = SettingUtils.getFilterRules(mApp);
        assertEquals("country=新北市;price=0,5000000;noted=false",
                SettingUtils.getFilterRulesExcludeKey(mApp, rules, "village"));
        assertEquals(rules, SettingUtils.getFilterRulesExcludeKey(mApp, rules, "year_range"));
    }
}

package com.bririlia.realprice.utils;

import static org.junit.Assert.assertEquals;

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
        // The cases no screen test takes. A rules string of its own (a favourite saved before
        // favourites kept their country).
        assertEquals("高雄市", SettingUtils.getFilterRule(mApp, "country", "village=左營區;country=高雄市"));

        // Excluding a key that is set (the map's address load leaves out the village) drops only
        // that rule.
        HashMap<String, String> map = new HashMap<>();
        map.put("noted", "false");
        map.put("village", "大安區");
        map.put("country", "台北市");
        map.put("price", "");
        SettingUtils.setFilterRules(mApp, map);
        assertEquals("country=台北市;price=;noted=false",
                SettingUtils.getFilterRulesExcludeKey(mApp, SettingUtils.getFilterRules(mApp), "village"));
        // An empty value reads as empty, and a value may hold '='.
        assertEquals("", SettingUtils.getFilterRule(mApp, "price"));
        assertEquals("a=b", SettingUtils.getFilterRule(mApp, "price", "price=a=b"));
    }
}

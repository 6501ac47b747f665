/*
 * Stores app settings as separate preference entries through PrefUtils: launch time, push token,
 * registration flag, project versions, unread-indicator flags, a Gson-serialized GeneralSettings
 * object and a filter-rule string. The filter rules are kept as one string of key=value pairs
 * joined by semicolons, always rebuilt in FILTER_RULES_KEY_ORDER order, and read back by splitting
 * that string. Single-rule reads go through a static per-key cache that the private string writer
 * clears, so every rule write path must end in that writer for cached reads to see the change.
 */
package com.bririlia.realprice.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bririlia.realprice.utils.PrefUtils;
import com.google.gson.Gson;

import java.util.HashMap;

public class SettingUtils {
    private static final String PREF_REGISTERED = "registered";
    private static final String PREF_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String PREF_FCM_TOKEN = "fcm_token";
    private static final String PREF_FILTER_RULES = "filter_rules";
    private static final String PREF_FILTER_SETTINGS = "filter_settings";
    private static final String PREF_GENERAL_SETTINGS = "general_settings";
    private static final String PREF_PROJECT_VERSION = "project_version";
    private static final String PREF_PROJECT_MATCH_REPORT_VERSION = "project_match_report_version";

    public static final String FILTER_RULE_KEY_COUNTRY = "country";
    public static final String FILTER_RULE_KEY_VILLAGE = "village";
    public static final String FILTER_RULE_KEY_YEAR_RANGE = "year_range";
    public static final String FILTER_RULE_KEY_PRICE = "price";
    public static final String FILTER_RULE_KEY_BUILDING_TYPE = "building_type";
    public static final String FILTER_RULE_KEY_BUILDING_AREA = "building_area";
    public static final String FILTER_RULE_KEY_CONSTRUCTION_DATE = "construction_date";
    public static final String FILTER_RULE_KEY_NOTED = "noted";
    /**
     * Fixes the order in which rules are written; a key missing from this array is never stored by
     * either public setter.
     */
    private static final String[] FILTER_RULES_KEY_ORDER = new String[]{
            FILTER_RULE_KEY_COUNTRY,
            FILTER_RULE_KEY_VILLAGE,
            FILTER_RULE_KEY_YEAR_RANGE,
            FILTER_RULE_KEY_PRICE,
            FILTER_RULE_KEY_BUILDING_TYPE,
            FILTER_RULE_KEY_BUILDING_AREA,
            FILTER_RULE_KEY_CONSTRUCTION_DATE,
            FILTER_RULE_KEY_NOTED,
    };
    /**
     * Maps a rule key to its last parsed value, including null for keys that were absent, so a
     * missing rule is not reparsed on every lookup; it is emptied on each stored write.
     */
    private static final HashMap<String, String> sCachedFilterRules = new HashMap<>();

    private static final String DEFAULT_FILTER_RULES = "";

    /**
     * Action of the broadcast sent after every indicator change; it carries no extras, so
     * receivers must read the flags back with getUnreadIndicator.
     */
    public static final String INTENT_UNREAD_INDICATOR_CHANGED = "unread_ind_changed";
    public static final String KEY_UNREAD_IND_ADDRESS_SEARCH = "unread_ind_address_search";
    public static final String KEY_UNREAD_IND_FILTER = "unread_ind_filter";
    public static final String KEY_UNREAD_IND_ADDRESS_PICKER = "unread_ind_address_picker";
    public static final String KEY_UNREAD_IND_REGION_ANALYSIS = "unread_ind_region_analysis";
    public static final String KEY_UNREAD_IND_PROJECTS = "unread_ind_projects";
    /**
     * Expands to unread_ind_projects:match_report, a flag separate from the projects one.
     */
    public static final String KEY_UNREAD_IND_PROJECTS_MATCH_REPORT = KEY_UNREAD_IND_PROJECTS + ":match_report";

    public static long getFirstLaunchTime(Context context) {
        // Returns 0 until setFirstLaunchTime has run.
        return PrefUtils.getLong(context, null, PREF_FIRST_LAUNCH_TIME, 0);
    }

    public static void setFirstLaunchTime(Context context) {
        PrefUtils.setLong(context, null, PREF_FIRST_LAUNCH_TIME, System.currentTimeMillis());
    }

    public static String getFcmToken(Context context) {
        return PrefUtils.getString(context, null, PREF_FCM_TOKEN, null);
    }

    public static void setFcmToken(Context context, String token) {
        PrefUtils.setString(context, null, PREF_FCM_TOKEN, token);
    }

    public static boolean isRegistered(Context context) {
        return PrefUtils.getBoolean(context, null, PREF_REGISTERED, false);
    }

    public static void setRegistered(Context context) {
        PrefUtils.setBoolean(context, null, PREF_REGISTERED, true);
    }

    public static String getAppVersion(Context context) {
        try {
            // Uses the integer versionCode, not the version name, so a versionCode of 42 gives
            // Android-v42; the fallback keeps the same prefix.
            return "Android-v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Android-vXX";
        }
    }

    /**
     * Every rule write ends here; clearing the cache afterwards is what makes getFilterRule
     * reparse the new string instead of returning old values.
     */
    private static void setFilterRules(Context context, String filterRules) {
        PrefUtils.setString(context, null, PREF_FILTER_RULES, filterRules);
        sCachedFilterRules.clear();
    }

    /**
     * Replaces the whole rule set with the map's entries taken in key order, ignoring keys outside
     * FILTER_RULES_KEY_ORDER. For example a map with price=100-200 and country=A is stored as
     * country=A;price=100-200, because country comes first in the order.
     */
    public static void setFilterRules(Context context, HashMap<String, String> map) {
        StringBuilder filterRules = new StringBuilder();
        for (String key : FILTER_RULES_KEY_ORDER) {
            if (map.containsKey(key)) {
                filterRules.append(key).append("=")
                        .append(map.get(key)).append(";");
            }
        }
        // Drops the semicolon left after the last pair; an empty map stores an empty string.
        if (filterRules.length() > 0) {
            filterRules.deleteCharAt(filterRules.length() - 1);
        }
        setFilterRules(context, filterRules.toString());
    }

    /**
     * Rebuilds the rule string with one key changed and every other rule kept from getFilterRule,
     * again in key order. An empty or null value removes the key; a key not in the order array
     * changes no rule, though the string is still rewritten.
     */
    public static void setFilterRule(Context context, String key, String value) {
        StringBuilder filterRules = new StringBuilder();
        for (String keyString : FILTER_RULES_KEY_ORDER) {
            if (key.equals(keyString)) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                filterRules.append(key + "=" + value + ";");
            } else {
                // Reads through the cache, so untouched rules keep their current values; with
                // country=A;price=1 stored, setting price to 5 yields country=A;price=5.
                String rule = getFilterRule(context, keyString);
                if (TextUtils.isEmpty(rule)) {
                    continue;
                }
                filterRules.append(keyString + "=" + rule + ";");
            }
        }
        if (filterRules.length() > 0) {
            filterRules.deleteCharAt(filterRules.length() - 1);
        }
        setFilterRules(context, filterRules.toString());
    }

    public static String getFilterRules(Context context) {
        return PrefUtils.getString(context, null, PREF_FILTER_RULES, DEFAULT_FILTER_RULES);
    }

    /**
     * Works on the given string, not the stored one, and returns it unchanged when the key has no
     * entry. Otherwise every segment starting with key= is dropped, so excluding price from
     * country=A;price=1;noted=x gives country=A;noted=x.
     */
    public static String getFilterRulesExcludeKey(Context context, String filterRules, String key) {
        if (getFilterRule(context, key, filterRules) == null) {
            return filterRules;
        }
        StringBuilder temporaryFilters = new StringBuilder();
        String[] rules = filterRules.split(";");
        for (String rule : rules) {
            if (!rule.startsWith(key + "=")) {
                temporaryFilters.append(rule).append(";");
            }
        }
        if (temporaryFilters.length() > 0) {
            temporaryFilters.deleteCharAt(temporaryFilters.length() - 1);
        }
        return temporaryFilters.toString();
    }

    public static String getFilterRule(Context context, String key) {
        String rule;
        // Tests containsKey rather than null, since null is cached for absent keys.
        if (sCachedFilterRules.containsKey(key)) {
            rule = sCachedFilterRules.get(key);
        } else {
            rule = getFilterRule(context, key, null);
            sCachedFilterRules.put(key, rule);
        }
        return rule;
    }

    public static String getCountryRule(Context context) {
        return getFilterRule(context, FILTER_RULE_KEY_COUNTRY);
    }

    /**
     * A null rules argument means the stored string is parsed; only then is the context used.
     * Returns the text after the first segment that begins with key=, or null when none does, as
     * with an empty rules string.
     */
    public static String getFilterRule(Context context, String key, String rules) {
        String[] settings = (rules == null ? getFilterRules(context) : rules).split(";");
        for (String s : settings) {
            if (s.startsWith(key + "=")) {
                return s.substring(key.length() + 1);
            }
        }
        return null;
    }

    public static String getFilterSettings(Context context) {
        return PrefUtils.getString(context, null, PREF_FILTER_SETTINGS, null);
    }

    public static void setFilterSettings(Context context, String filterSettings) {
        PrefUtils.setString(context, null, PREF_FILTER_SETTINGS, filterSettings);
    }

    /**
     * Holds the last settings read or written; getGeneralSettings replaces it on each call.
     */
    private static GeneralSettings sGeneralSettings;

    public static class GeneralSettings {
    }

    public static GeneralSettings getGeneralSettings(Context context) {
        String settings = PrefUtils.getString(context, null, PREF_GENERAL_SETTINGS, null);
        if (settings != null) {
            // Each call parses the stored JSON afresh rather than returning the held instance;
            // with nothing stored, a new default instance is returned but not saved.
            sGeneralSettings = new Gson().fromJson(settings, GeneralSettings.class);
        } else {
            sGeneralSettings = new GeneralSettings();
        }
        return sGeneralSettings;
    }

    public static void updateGeneralSettings(Context context, GeneralSettings settings) {
        sGeneralSettings = settings;
        // Serialized with Gson so getGeneralSettings can parse it back into the same class.
        PrefUtils.setString(context, null, PREF_GENERAL_SETTINGS, new Gson().toJson(settings));
    }

    public static String getProjectVersion(Context context) {
        return PrefUtils.getString(context, null, PREF_PROJECT_VERSION, "");
    }

    public static void setProjectVersion(Context context, String version) {
        PrefUtils.setString(context, null, PREF_PROJECT_VERSION, version);
    }

    public static String getProjectMatchReportVersion(Context context) {
        return PrefUtils.getString(context, null, PREF_PROJECT_MATCH_REPORT_VERSION, "");
    }

    public static void setProjectMatchReportVersion(Context context, String version) {
        PrefUtils.setString(context, null, PREF_PROJECT_MATCH_REPORT_VERSION, version);
    }

    /**
     * Sets four indicators, each sending its own broadcast; the two project flags are left unset.
     */
    public static void initUnreadIndicatorsForFirstLaunch(Context context) {
        setUnreadIndicator(context, KEY_UNREAD_IND_ADDRESS_SEARCH);
        setUnreadIndicator(context, KEY_UNREAD_IND_FILTER);
        setUnreadIndicator(context, KEY_UNREAD_IND_ADDRESS_PICKER);
        setUnreadIndicator(context, KEY_UNREAD_IND_REGION_ANALYSIS);
    }

    public static void setUnreadIndicator(Context context, String key) {
        PrefUtils.setBoolean(context, null, key, true);
        // The broadcast follows the write so receivers that read the flag see the new value.
        context.sendBroadcast(new Intent(INTENT_UNREAD_INDICATOR_CHANGED));
    }

    public static void unsetUnreadIndicator(Context context, String key) {
        PrefUtils.setBoolean(context, null, key, false);
        context.sendBroadcast(new Intent(INTENT_UNREAD_INDICATOR_CHANGED));
    }

    public static boolean getUnreadIndicator(Context context, String key) {
        // False for any key never set.
        return PrefUtils.getBoolean(context, null, key, false);
    }

}

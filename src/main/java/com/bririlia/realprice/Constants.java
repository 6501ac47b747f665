/*
 * Holds app-wide compile-time constants: the backend base URL, map zoom levels, remote config key
 * names and an OkHttp debug switch.
 */
package com.bririlia.realprice;

@SuppressWarnings("WeakerAccess")
public class Constants {
    public static final String BACKEND_BASE_URL = "https://www.backend.example/listing/api/";

    /**
     * The zoom values are ordered MIN 13 < REGION_CIRCLE threshold 14 < DEFAULT 15 < STICK_PROJECT
     * 16 < MAX 17, so the default and the other two levels lie inside the min–max range.
     */
    public static final float DEFAULT_MAP_ZOOM_LEVEL = 15.f;
    public static final float REGION_CIRCLE_ZOOM_THRESHOLD = 14.f;
    public static final float STICK_PROJECT_ZOOM_LEVEL = 16.f;
    public static final float MIN_MAP_ZOOM_LEVEL = 13.f;
    public static final float MAX_MAP_ZOOM_LEVEL = 17.f;

    /***** RemoteConfig Keys *****/
    public static final String REMOTE_CONFIG_LATEST_APP_VERSION = "latest_app_version";
    public static final String REMOTE_CONFIG_FORCE_UPGRADE_APP_VERSION = "force_upgrade_app_version";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_ENABLED = "questionnaire_enabled";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_TITLE = "questionnaire_title";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_SUBTITLE = "questionnaire_subtitle";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_URL = "questionnaire_url";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_UNIQUE_ID = "questionnaire_unique_id";
    public static final String REMOTE_CONFIG_ENABLE_HOUSE_ADS = "enable_house_ads";
    public static final String REMOTE_CONFIG_ENABLE_TX_LIST_BANNER = "enable_tx_list_banner";

    /**
     * Because it is a static final boolean, code guarded by it compiles against a constant
     * condition, and false keeps that OkHttp debugging path off.
     */
    public static final boolean DEBUG_OKHTTP = false;
}

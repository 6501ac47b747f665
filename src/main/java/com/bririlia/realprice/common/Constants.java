/*
 * Collects app-wide constants: a debug flag for the HTTP client, the backend base URL, a banner
 * rotation duration, remote configuration key names, and map zoom levels.
 */
package com.bririlia.realprice.common;

public class Constants {

    public static final boolean DEBUG_OKHTTP = false;
    public static final String BACKEND_BASE_URL = "https://www.backend.example/api/";
    public static final long BANNER_ROTATE_DURATION = 5000;
    /**
     * These strings are key names, so each must match the key defined in the remote configuration
     * exactly.
     */
    public static final String REMOTE_CONFIG_LATEST_APP_VERSION = "latest_app_version";
    public static final String  REMOTE_CONFIG_FORCE_UPGRADE_APP_VERSION = "force_upgrade_app_version";
    public static final String REMOTE_CONFIG_ENABLE_INTERSTITIAL_ADS = "enable_interstitial_ads";
    public static final String REMOTE_CONFIG_ENABLE_CUSTOM_AD_PLACEMENTS = "enable_custom_ad_placements";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_UNIQUE_ID = "questionnaire_unique_id";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_ENABLED = "questionnaire_enabled";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_TITLE = "questionnaire_title";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_SUBTITLE = "questionnaire_subtitle";
    public static final String REMOTE_CONFIG_QUESTIONNAIRE_URL = "questionnaire_url";
    /**
     * Zoom values are floats; the default (15), stick (16) and region-circle (14) levels all lie
     * within the minimum of 13 and the maximum of 17.
     */
    public static final float REGION_CIRCLE_ZOOM_THRESHOLD = 14;
    public static final float MIN_MAP_ZOOM_LEVEL = 13;
    public static final float MAX_MAP_ZOOM_LEVEL = 17;
    public static final float DEFAULT_MAP_ZOOM_LEVEL = 15;
    public static final float STICK_PROJECT_ZOOM_LEVEL = 16;
}

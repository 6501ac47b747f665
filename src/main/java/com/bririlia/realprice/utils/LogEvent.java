/*
 * Thin wrappers that log one fixed Firebase Analytics event each, with no parameters. Most
 * screen-view methods also log a shared on_possible_impression event, which gives one count across
 * those screens; tap, search, favorite, push, update, theme, ad and launch events log only their
 * own name. Event names are plain strings, so renaming one starts a separate series in analytics.
 */
package com.bririlia.realprice.utils;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class LogEvent
{
    /**
     * Logs with null parameters, so each event carries only its name.
     */
    private static void log(Context context, String name)
    {
        FirebaseAnalytics.getInstance(context).logEvent(name, null);
    }
    /**
     * Always logged after, never instead of, a screen event.
     */
    private static void onPossibleImpression(Context context)
    {
        log(context, "on_possible_impression");
    }

    /**
     * This and the following screen views add the possible-impression event on top of their own.
     */
    public static void onViewMap(Context context)
    {
        log(context, "on_view_map");
        onPossibleImpression(context);
    }

    public static void onViewTransactionList(Context context)
    {
        log(context, "on_view_tx_list");
        onPossibleImpression(context);
    }

    public static void onViewTransactionListFiltered(Context context)
    {
        log(context, "on_view_tx_list_filtered");
        onPossibleImpression(context);
    }

    public static void onViewTransaction(Context context)
    {
        log(context, "on_view_tx");
        onPossibleImpression(context);
    }

    public static void onViewProjects(Context context)
    {
        log(context, "on_view_projects");
        onPossibleImpression(context);
    }

    public static void onViewMatchReport(Context context)
    {
        log(context, "on_view_match_report");
        onPossibleImpression(context);
    }

    public static void onViewInterestedProjects(Context context)
    {
        log(context, "on_view_interested_projects");
        onPossibleImpression(context);
    }

    public static void onViewPersonalizedMatchReport(Context context)
    {
        log(context, "on_view_personalized_match_report");
        onPossibleImpression(context);
    }

    /**
     * Tap events add no possible-impression event.
     */
    public static void onTapNearbyProject(Context context)
    {
        log(context, "on_tap_nearby_project");
    }

    public static void onTapInterestedProject(Context context)
    {
        log(context, "on_tap_interested_project");
    }

    public static void onTapMatchReport(Context context)
    {
        log(context, "on_tap_match_report");
    }

    public static void onTapPersonalizedMatchReport(Context context)
    {
        log(context, "on_tap_personalized_match_report");
    }

    /**
     * Unlike onViewRegionAnalysis below, the region summary does not add a possible-impression
     * event.
     */
    public static void onViewRegionSummary(Context context)
    {
        log(context, "on_view_region_summary");
    }

    public static void onViewRegionAnalysis(Context context)
    {
        log(context, "on_view_region_analysis");
        onPossibleImpression(context);
    }

    public static void onViewTxAnalysis(Context context)
    {
        log(context, "on_view_tx_analysis");
        onPossibleImpression(context);
    }

    public static void onViewAddressSearch(Context context)
    {
        log(context, "on_view_address_search");
        onPossibleImpression(context);
    }

    /**
     * Logs the tap on a search result; the search itself is logged by onAddressSearch.
     */
    public static void onTapAddressOnSearch(Context context)
    {
        log(context, "on_tap_address_on_search");
    }

    /**
     * The event name search_address does not follow the on_ prefix used by most other names.
     */
    public static void onAddressSearch(Context context)
    {
        log(context, "search_address");
    }

    public static void onViewFilter(Context context)
    {
        log(context, "on_view_filter");
        onPossibleImpression(context);
    }

    /**
     * Only onViewFilter adds a possible-impression event; applying a filter does not.
     */
    public static void filter(Context context)
    {
        log(context, "filter");
    }

    public static void addFavorite(Context context)
    {
        log(context, "add_favorite");
    }

    /**
     * The event name is shortened to del_favorite.
     */
    public static void deleteFavorite(Context context)
    {
        log(context, "del_favorite");
    }

    /**
     * FavoriteUtils.createDir calls this after a successful create, and deleteDir calls
     * deleteFavoriteDirectory below.
     */
    public static void addFavoriteDirectory(Context context)
    {
        log(context, "add_favorite_directory");
    }

    public static void deleteFavoriteDirectory(Context context)
    {
        log(context, "del_favorite_directory");
    }

    public static void onPushNotificationReceived(Context context)
    {
        log(context, "push_notification_received");
    }

    /**
     * NotificationUtils.show logs this before it checks the payload type, so it can count pushes
     * that produce no notification.
     */
    public static void onPushNotificationShown(Context context)
    {
        log(context, "push_notification_shown");
    }

    public static void onPushNotificationClicked(Context context)
    {
        log(context, "push_notification_clicked");
    }

    /**
     * noticeUpdate and forceUpdate below log separate events.
     */
    public static void noticeUpdate(Context context)
    {
        log(context, "notice_update");
    }

    public static void forceUpdate(Context context)
    {
        log(context, "force_update");
    }

    /**
     * Each theme choice has its own event rather than one event with a parameter.
     */
    public static void onPickThemeLight(Context context)
    {
        log(context, "on_pick_theme_light");
    }

    public static void onPickThemeDark(Context context)
    {
        log(context, "on_pick_theme_dark");
    }

    public static void onOptInPushNotifications(Context context)
    {
        log(context, "on_opt_in_push_notifications");
    }

    public static void onOpenQuestionnaire(Context context)
    {
        log(context, "on_open_questionnaire");
    }

    /**
     * Ad placement impressions and clicks are logged apart from on_possible_impression.
     */
    public static void onAdPlacementImpression(Context context)
    {
        log(context, "on_ad_placement_impression");
    }

    public static void onAdPlacementClick(Context context)
    {
        log(context, "on_ad_placement_click");
    }

    /**
     * A bare launch event with no impression.
     */
    public static void onLaunch(Context context)
    {
        log(context, "on_launch");
    }

    public static void onOpenStreetView(Context context)
    {
        log(context, "on_open_street_view");
    }
}

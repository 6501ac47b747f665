package com.bririlia.realprice.utils.houseads;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Banner IDs start with "b_" and native IDs with "na_"; HouseAdManager's ALL_BANNER and ALL_NATIVE
 * match by these prefixes.
 */
public class Placements {

    private Placements() {
    }

    public static final String B_MAP = "b_map";
    public static final String B_TX_ANALYSIS = "b_tx_analysis";
    public static final String B_REGION_ANALYSIS = "b_region_analysis";
    public static final String B_ADDRESS_SEARCH = "b_address_search";
    public static final String B_PROJECTS = "b_projects";
    public static final String B_PERSONALIZED_MATCH_REPORT = "b_personalized_match_report";
    public static final String B_SETTING = "b_setting";

    public static final String NA_TX_LIST_1 = "na_tx_list_1";
    public static final String NA_TX_LIST_2 = "na_tx_list_2";
    public static final String NA_TX_LIST_FILTERED = "na_tx_list_filtered";
    public static final String NA_TX_1 = "na_tx_1";
    public static final String NA_TX_2 = "na_tx_2";
    public static final String NA_RENTAL_TX = "na_rental_tx";
    public static final String NA_RENTAL_TX_LIST = "na_rental_tx_list";

    // All valid banner placement IDs.
    private static final Set<String> BANNERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(B_MAP, B_TX_ANALYSIS, B_REGION_ANALYSIS, B_ADDRESS_SEARCH, B_PROJECTS, B_PERSONALIZED_MATCH_REPORT, B_SETTING))
    );

    /**
     * Resolve a banner placement by its short key (the part after "b_"), e.g.
     * "map" -> "b_map". Returns null if the key does not map to a known banner.
     */
    public static String banner(String key) {
        // A null key gives "b_null", which is not in BANNERS, so the result is null.
        String placement = "b_" + key;
        return BANNERS.contains(placement) ? placement : null;
    }
}

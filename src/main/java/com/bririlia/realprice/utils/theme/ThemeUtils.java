package com.bririlia.realprice.utils.theme;

import android.content.Context;

import com.bririlia.realprice.R;
import com.bririlia.realprice.utils.PrefUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Theme 0 is light and any other value (1) is dark, as MainActivity's picker reads it. The chosen
 * theme is kept in the "default" prefs file and in a static field, so tile threads can read
 * colours without a Context.
 */
public class ThemeUtils {
    public static final int THEME_LIGHT = 0;

    private static final String PREF_THEME = "theme";

    private static final Map<String, Integer> LIGHT_COLORS = colors(
            "tile_project_dot_color", 0xFF1E88E5,
            "tile_presale_project_dot_color", 0xFF43A047,
            "tile_project_highlight_color", 0xFF00BFA5,
            "tile_project_dot_shadow_color", 0x80000000,
            "tile_project_label_color", 0xFF212121,
            "tile_project_label_shadow_color", 0xFFFFFFFF,
            "tile_address_dot_color", 0xFFE53935,
            "tile_visited_address_dot_color", 0xFF8E24AA,
            "tile_favorite_dot_color", 0xFFFFB300,
            "tile_transport_station_border_color", 0xFFFFFFFF,
            "tile_transport_station_label_color", 0xFF424242,
            "tile_transport_station_label_shadow_color", 0xFFFFFFFF,
            "selected_entry_color", 0xFFEC008C
    );

    private static final Map<String, Integer> DARK_COLORS = colors(
            "tile_project_dot_color", 0xFF64B5F6,
            "tile_presale_project_dot_color", 0xFF81C784,
            "tile_project_highlight_color", 0xFF64FFDA,
            "tile_project_dot_shadow_color", 0x80000000,
            "tile_project_label_color", 0xFFEEEEEE,
            "tile_project_label_shadow_color", 0xFF000000,
            "tile_address_dot_color", 0xFFEF5350,
            "tile_visited_address_dot_color", 0xFFBA68C8,
            "tile_favorite_dot_color", 0xFFFFD54F,
            "tile_transport_station_border_color", 0xFF000000,
            "tile_transport_station_label_color", 0xFFE0E0E0,
            "tile_transport_station_label_shadow_color", 0xFF000000,
            "selected_entry_color", 0xFFFF6EC7
    );

    private static volatile int sTheme = THEME_LIGHT;

    private static Map<String, Integer> colors(Object... keyValues) {
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], (Integer) keyValues[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    public static int getTheme(Context context, int defaultTheme) {
        return PrefUtils.getInt(context, null, PREF_THEME, defaultTheme);
    }

    /**
     * Switches the in-memory theme only; call it before views that read theme colours inflate.
     */
    public static void initTheme(int theme) {
        sTheme = theme;
    }

    /**
     * Saves the theme and switches to it at once.
     */
    public static void setTheme(Context context, int theme) {
        PrefUtils.setInt(context, null, PREF_THEME, theme);
        initTheme(theme);
    }

    /**
     * Raw resource id of the Google Maps style JSON for the current theme.
     */
    public static int getMapStyles() {
        return sTheme == THEME_LIGHT ? R.raw.map_style_light : R.raw.map_style_dark;
    }

    /**
     * ARGB colour for a key of the current theme's table.
     */
    public static int getColor(String key) {
        return (sTheme == THEME_LIGHT ? LIGHT_COLORS : DARK_COLORS).get(key);
    }

    /**
     * Both map styles hide the base map's transit lines, so the tiles draw the MRT lines in either
     * theme.
     */
    public static boolean drawMRTLines() {
        return true;
    }
}

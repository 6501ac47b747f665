/*
 * Static helpers that read and write single typed values in a named private SharedPreferences
 * file, opening the file on each call. A null file name falls back to one shared file named
 * "default". Every setter commits with apply, which updates memory at once and writes to disk in
 * the background.
 */
package com.bririlia.realprice.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static SharedPreferences getSharedPreferences(Context context, String filename) {
        return context.getSharedPreferences(filename != null ? filename : "default", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String filename, String key, int def) {
        return getSharedPreferences(context, filename).getInt(key, def);
    }

    public static void setInt(Context context, String filename, String key, int value) {
        getSharedPreferences(context, filename).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String filename, String key, long def) {
        return getSharedPreferences(context, filename).getLong(key, def);
    }

    public static void setLong(Context context, String filename, String key, long value) {
        getSharedPreferences(context, filename).edit().putLong(key, value).apply();
    }

    public static double getDouble(Context context, String filename, String key, double def) {
        SharedPreferences prefs = getSharedPreferences(context, filename);
        // The contains check is needed because a missing key would otherwise turn the fallback 0
        // into 0.0 instead of returning def.
        if (!prefs.contains(key)) {
            return def;
        }

        // A double is stored as its raw 64-bit pattern in a long slot, so 1.5 is kept as
        // 0x3FF8000000000000 and no precision is lost as it would be with putFloat.
        long l = prefs.getLong(key, 0);
        return Double.longBitsToDouble(l);
    }

    public static void setDouble(Context context, String filename, String key, double value) {
        // Raw bits keep NaN payloads too; reading the same key with getLong returns the bit
        // pattern, not the number.
        getSharedPreferences(context, filename).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static float getFloat(Context context, String filename, String key, float def) {
        return getSharedPreferences(context, filename).getFloat(key, def);
    }

    public static void setFloat(Context context, String filename, String key, float value) {
        getSharedPreferences(context, filename).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String filename, String key, boolean def) {
        return getSharedPreferences(context, filename).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String filename, String key, boolean value) {
        getSharedPreferences(context, filename).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String filename, String key, String def) {
        return getSharedPreferences(context, filename).getString(key, def);
    }

    public static void setString(Context context, String filename, String key, String value) {
        getSharedPreferences(context, filename).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String filename, String key) {
        getSharedPreferences(context, filename).edit().remove(key).apply();
    }

    public static void clear(Context context, String filename) {
        getSharedPreferences(context, filename).edit().clear().apply();
    }
}

/*
 * Thin static wrappers over SharedPreferences. Each call resolves a private preferences file by
 * tag, then reads one key with a caller default or writes one key. Writes use apply, so they
 * return before the change reaches disk, while later reads in the same process already see the new
 * value.
 */
package com.bririlia.realprice.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static SharedPreferences getSharedPreferences(Context context, String tag) {
        // A null tag maps every untagged caller onto one shared file named "default".
        if (tag == null) {
            tag = "default";
        }
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String tag, String name, int defaultValue) {
        // defaultValue comes back when the key is absent; a key stored with another type makes the
        // typed getter throw ClassCastException.
        return getSharedPreferences(context, tag).getInt(name, defaultValue);
    }

    public static void setInt(Context context, String tag, String name, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(context, tag).edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public static long getLong(Context context, String tag, String name, long defaultValue) {
        return getSharedPreferences(context, tag).getLong(name, defaultValue);
    }

    public static void setLong(Context context, String tag, String name, long value) {
        SharedPreferences.Editor editor = getSharedPreferences(context, tag).edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String tag, String name, boolean defaultValue) {
        return getSharedPreferences(context, tag).getBoolean(name, defaultValue);
    }

    public static void setBoolean(Context context, String tag, String name, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context, tag).edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public static String getString(Context context, String tag, String name, String defaultValue) {
        return getSharedPreferences(context, tag).getString(name, defaultValue);
    }

    public static void setString(Context context, String tag, String name, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context, tag).edit();
        editor.putString(name, value);
        editor.apply();
    }

    public static void remove(Context context, String tag, String name) {
        // remove and clear also commit with apply; clear empties every key in that tag's file, not
        // just keys written through this class.
        getSharedPreferences(context, tag).edit().remove(name).apply();
    }

    public static void clear(Context context, String tag) {
        getSharedPreferences(context, tag).edit().clear().apply();
    }

}

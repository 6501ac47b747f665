/*
 * Debug logging does nothing, while errors go to Logcat under one fixed tag with the caller's tag
 * in brackets.
 */
package com.bririlia.realprice.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "RealPrice";

    private static final boolean DEBUG = false;

    public static void d(String tag, Object... args) {
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(TAG, "[" + tag + "] " + msg, tr);
    }
}

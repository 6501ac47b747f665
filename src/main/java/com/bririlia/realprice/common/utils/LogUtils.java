/*
 * Sends all logs under one fixed tag, with the caller's tag in brackets; while DEBUG is false, d
 * prints nothing and e always logs.
 */
package com.bririlia.realprice.common.utils;

public class LogUtils {

    private static final String TAG = "RealPrice";

    private static final boolean DEBUG = false;

    public static void d(String tag, Object ...args) {
        if (DEBUG) {
            StringBuilder logs = new StringBuilder();
            for (Object arg : args) {
                // Arguments are joined back to back with no separator.
                logs.append(arg);
            }
            android.util.Log.d(TAG, "[" + tag + "] " + logs);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(TAG, "[" + tag + "] " + msg, t);
    }

}

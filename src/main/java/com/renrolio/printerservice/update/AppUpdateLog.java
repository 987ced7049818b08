/*
 * Wraps android.util.Log under one fixed tag. Debug output is gated by a static flag that starts
 * on and is changed through setDebug, while info and error output always logs.
 */
package com.renrolio.printerservice.update;

import android.util.Log;

/**
 * 升级库日志工具类
 */
public class AppUpdateLog {

    private static final String TAG = "AppUpdate";
    private static boolean debug = true;

    public static void d(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    /**
     * The given tag becomes a bracketed prefix on the message, not the Log tag.
     */
    public static void d(String tag, String msg) {
        if (debug) Log.d(TAG, "[" + tag + "] " + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }
}

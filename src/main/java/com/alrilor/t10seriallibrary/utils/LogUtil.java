/*
 * Routes each level, d, i, w and e, to the Log method of the same level, with the tag unchanged
 * and the message passed through String.valueOf first.
 */
package com.alrilor.t10seriallibrary.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. A null message, such as a null e.getMessage(), is logged as
 * "null" instead of making Log throw.
 */
public final class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

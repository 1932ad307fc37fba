/*
 * Thin static wrappers that pass tag and message straight to Log at debug, info or error level.
 */
package com.midera.tqlpencomm.util;

import android.util.Log;

/**
 * The SDK's log, on android.util.Log.
 */
public class BLELogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

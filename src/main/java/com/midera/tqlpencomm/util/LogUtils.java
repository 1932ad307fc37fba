package com.midera.tqlpencomm.util;

import android.util.Log;

/**
 * A log without a tag of the caller's.
 */
public class LogUtils {

    /**
     * Every message goes under this one tag, whichever class logs it.
     */
    private static final String TAG = "LogUtils";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}

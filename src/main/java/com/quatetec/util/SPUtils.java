/*
 * Stores and reads boolean flags by key in the private preferences file share_data, which both
 * calls open through preferences(Context).
 */
package com.quatetec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, in one SharedPreferences file.
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Value, like defaultValue in get, must be a Boolean or the cast throws ClassCastException;
     * apply saves in the background.
     */
    public static void put(Context context, String key, Object value) {
        preferences(context).edit().putBoolean(key, (Boolean) value).apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return preferences(context).getBoolean(key, (Boolean) defaultValue);
    }
}

/*
 * Each call opens the named private preferences file through the LitePal-held context and reads or
 * writes one typed value. The overload is chosen by the type of the default or the value, so a
 * long default needs the L suffix to reach getLong.
 */
package com.appbox.baseutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SharedPreferences file of the given name: get() reads with a default, put() stores.
 */
public class SPUtils {

    /**
     * Opened anew on every call; the platform returns the same SharedPreferences object for a
     * given file name, so repeated calls share one state.
     */
    private static SharedPreferences prefs(String file) {
        return ContextUtils.getContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean get(String file, String key, boolean defValue) {
        return prefs(file).getBoolean(key, defValue);
    }

    public static int get(String file, String key, int defValue) {
        return prefs(file).getInt(key, defValue);
    }

    public static long get(String file, String key, long defValue) {
        return prefs(file).getLong(key, defValue);
    }

    public static String get(String file, String key, String defValue) {
        return prefs(file).getString(key, defValue);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so a get() right after
     * sees the new value.
     */
    public static void put(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static void put(String file, String key, int value) {
        prefs(file).edit().putInt(key, value).apply();
    }

    public static void put(String file, String key, long value) {
        prefs(file).edit().putLong(key, value).apply();
    }

    public static void put(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }
}

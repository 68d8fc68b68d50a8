package com.appbox.baseutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SharedPreferences file of the given name: a() reads with a default, b() stores.
 */
public class f_2 {

    private static SharedPreferences prefs(String file) {
        return c_2.a().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean a(String file, String key, boolean defValue) {
        return prefs(file).getBoolean(key, defValue);
    }

    public static int a(String file, String key, int defValue) {
        return prefs(file).getInt(key, defValue);
    }

    public static long a(String file, String key, long defValue) {
        return prefs(file).getLong(key, defValue);
    }

    public static String a(String file, String key, String defValue) {
        return prefs(file).getString(key, defValue);
    }

    public static void b(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static void b(String file, String key, int value) {
        prefs(file).edit().putInt(key, value).apply();
    }

    public static void b(String file, String key, long value) {
        prefs(file).edit().putLong(key, value).apply();
    }

    public static void b(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }
}

package com.appbox.baseutils;

import android.util.Log;

/**
 * Debug log.
 */
public class d_2 {

    private static final String TAG = "AppBox";

    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void a(String msg) {
        Log.d(TAG, msg);
    }
}

/*
 * Thin wrapper over Log.d; the one-argument form logs under the fixed AppBox tag.
 */
package com.appbox.baseutils;

import android.util.Log;

/**
 * Debug log.
 */
public class LogUtils {

    private static final String TAG = "AppBox";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}

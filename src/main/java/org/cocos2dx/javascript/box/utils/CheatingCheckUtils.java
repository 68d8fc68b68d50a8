/*
 * reportUserStatus runs both checks at the time of the call and sends their results as the strings
 * true or false. Each check matches build properties against known markers, and the root check
 * also looks for an su binary at fixed paths.
 */
package org.cocos2dx.javascript.box.utils;

import android.os.Build;

import org.cocos2dx.javascript.box.boxtracker.MultiProcessBoxTracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports signs that the device is an emulator or rooted, as the user_status event.
 */
public class CheatingCheckUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static void reportUserStatus() {
        Map<String, String> params = new HashMap<>();
        params.put("is_emulator", String.valueOf(isEmulator()));
        params.put("is_root", String.valueOf(isRoot()));
        MultiProcessBoxTracker.onEvent("user_status", params);
    }

    private static boolean isEmulator() {
        return contains(Build.FINGERPRINT, "generic") || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for") || contains(Build.HARDWARE, "goldfish")
                || contains(Build.HARDWARE, "ranchu") || contains(Build.PRODUCT, "sdk");
    }

    private static boolean isRoot() {
        // A test-keys build tag alone counts as root, before any file is checked.
        if (contains(Build.TAGS, "test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe substring test: a null property counts as no match.
     */
    private static boolean contains(String value, String sign) {
        return value != null && value.contains(sign);
    }
}

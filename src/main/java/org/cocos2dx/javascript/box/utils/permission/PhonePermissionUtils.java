/*
 * Reads whether the app's notifications are enabled, and reports a permission refusal as one
 * "permission_denied" event through the multi-process tracker.
 */
package org.cocos2dx.javascript.box.utils.permission;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import org.cocos2dx.javascript.box.boxtracker.MultiProcessBoxTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Notification and permission checks, with the tracked report of a refusal.
 */
public class PhonePermissionUtils {

    public static boolean checkNotifySetting(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as disabled, so the caller gets false instead of a
        // NullPointerException.
        return manager != null && manager.areNotificationsEnabled();
    }

    public static void reportPermissionDenied(boolean neverAsk, String[] permissions) {
        Map<String, String> params = new HashMap<>();
        params.put("never_ask", String.valueOf(neverAsk));
        // Permissions are joined with commas, so {A, B} is sent as "A,B".
        params.put("permissions", TextUtils.join(",", permissions));
        MultiProcessBoxTracker.onEvent("permission_denied", params);
    }
}

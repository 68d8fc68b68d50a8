/*
 * Registered by the application, the singleton records the most recently resumed activity and
 * clears it on pause only if it is still the same one. The two permission methods each send a
 * phone_status_permission event with granted set to true or false.
 */
package org.cocos2dx.javascript.box.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.cocos2dx.javascript.box.boxtracker.MultiProcessBoxTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the resumed activity through the application's lifecycle callbacks, and tracks the
 * answer to the phone-state permission.
 */
public class ActivityManagerUtils implements Application.ActivityLifecycleCallbacks {

    private static final ActivityManagerUtils INSTANCE = new ActivityManagerUtils();
    private Activity currentActivity;

    public static ActivityManagerUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Null while no activity is resumed, for example between a pause and the next resume.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void grantedPhoneStatus() {
        trackPhoneStatus(true);
    }

    public void deniedPhoneStatus() {
        trackPhoneStatus(false);
    }

    private void trackPhoneStatus(boolean granted) {
        Map<String, String> params = new HashMap<>();
        params.put("granted", String.valueOf(granted));
        MultiProcessBoxTracker.onEvent("phone_status_permission", params);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set on resume rather than on create, so the field points at the activity in front.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check stops a late pause of an older activity from clearing a newer one
        // that has already resumed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

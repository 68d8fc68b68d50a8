package org.cocos2dx.javascript.box.boxtracker;

import com.lannevel.stat.boxtracker.core.BoxTracker;

import java.util.Map;

/**
 * The app's tracking entry: events and page visits go to BoxTracker.
 */
public class MultiProcessBoxTracker {

    public static void onEvent(String eventName, Map<String, String> params) {
        BoxTracker.onEvent(eventName, params);
    }

    /** Puts page_id into the caller's map, then tracks the page_resume event. */
    public static void onPageResume(String pageId, Map<String, String> params) {
        // params must be non-null and mutable. page_id stays in the caller's map, but BoxTracker
        // copies it, so later changes don't reach the event.
        params.put("page_id", pageId);
        BoxTracker.onEvent("page_resume", params);
    }

    /** Puts page_id into the caller's map, then tracks the page_pause event. */
    public static void onPagePause(String pageId, Map<String, String> params) {
        params.put("page_id", pageId);
        BoxTracker.onEvent("page_pause", params);
    }
}

package com.lannevel.adx.sdk.tracker;

import com.lannevel.stat.boxtracker.core.BoxTracker;

import java.util.HashMap;

/**
 * Core events of the ad SDK, tracked like any other event.
 */
public class ReportHandler {

    /**
     * Passes straight to BoxTracker, so core events share its queue and upload.
     */
    public static void onCoreEvent(String eventName, HashMap<String, String> params) {
        BoxTracker.onEvent(eventName, params);
    }
}

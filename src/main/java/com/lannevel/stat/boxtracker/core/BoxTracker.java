/*
 * Each event is stored as a JSON object that holds its name, a copy of its params and a timestamp,
 * in a static list guarded by synchronizing on the list itself. upload() drains the list under the
 * lock and posts the whole batch from a background thread, so onEvent can keep adding while a send
 * is in progress.
 */
package com.lannevel.stat.boxtracker.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appbox.retrofithttp.HttpClient;

import org.cocos2dx.javascript.box.ThreadPriorityFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues tracked events, logging each, and uploads the queue to the backend on upload(). A failed
 * upload puts its events back at the head of the queue for the next one.
 */
public class BoxTracker {

    public static final String TAG = "BoxTracker";
    public static final String UPLOAD_PATH = "tracker";
    private static final List<JSONObject> queue = new ArrayList<>();

    public static void onEvent(String eventName, Map<String, String> params) {
        JSONObject event = new JSONObject();
        event.put("event_name", eventName);
        // Copying the map keeps later changes by the caller out of the queued event; null params
        // become an empty map.
        event.put("params", params == null ? new HashMap<String, String>() : new HashMap<>(params));
        event.put("time", System.currentTimeMillis());
        Log.d(TAG, eventName + " " + JSON.toJSONString(event.get("params")));
        synchronized (queue) {
            queue.add(event);
        }
    }

    public static void upload() {
        final List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // Copying and then clearing inside the lock gives concurrent upload() calls disjoint
            // batches.
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        ThreadPriorityFactory.newThread("box_tracker_upload", new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.request(UPLOAD_PATH, JSON.toJSONString(batch));
                } catch (IOException e) {
                    Log.w(TAG, "upload failed, " + batch.size() + " events kept", e);
                    synchronized (queue) {
                        // Reinserting at index 0 keeps the failed events ahead of any queued
                        // since, so time order is kept.
                        queue.addAll(0, batch);
                    }
                }
            }
        }).start();
    }
}

/*
 * initSensor must run before registerListener, which does nothing when the device has no
 * gyroscope. Each sensor callback appends a copy of its values array. unRegisterListener stops
 * delivery, optionally sends the count and the samples as JSON, and always empties the list, so
 * the next registration starts fresh.
 */
package org.cocos2dx.javascript.box.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.alibaba.fastjson.JSON;

import org.cocos2dx.javascript.box.boxtracker.MultiProcessBoxTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects gyroscope samples while registered; unregistering can report them as the gyroscope
 * event.
 */
public class SensorBdEventUtil implements SensorEventListener {

    private static final SensorBdEventUtil INSTANCE = new SensorBdEventUtil();
    private SensorManager sensorManager;
    private Sensor gyroscope;
    private final List<float[]> samples = new ArrayList<>();

    public static SensorBdEventUtil instance() {
        return INSTANCE;
    }

    public void initSensor(Context context) {
        // The application context is used, so the singleton does not hold on to an activity.
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    public void registerListener() {
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterListener(boolean report) {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // With report false, or with no samples collected, nothing is sent, but the samples are
        // still discarded.
        if (report && !samples.isEmpty()) {
            Map<String, String> params = new HashMap<>();
            params.put("count", String.valueOf(samples.size()));
            params.put("samples", JSON.toJSONString(samples));
            MultiProcessBoxTracker.onEvent("gyroscope", params);
        }
        samples.clear();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copied because the framework may reuse the SensorEvent and its values array for the next
        // reading.
        samples.add(event.values.clone());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

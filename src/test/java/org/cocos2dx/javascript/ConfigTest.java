/*
 * Tests how the fetched remote config switches the SDKs and shapes the permission request. Each
 * test serves a config.json, launches the activity and calls initSdk(), then waits until either a
 * "get_config_success" or a "get_config_error" event is logged. It then checks which SDK tags
 * logged an init line and which permissions were last requested. It also checks the
 * SharedPreferences values written along the way. config() sets every flag to the same value. A
 * bad body or a missing backend takes the error path, which starts the default SDKs and asks
 * without location.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alibaba.fastjson.JSONObject;
import com.appbox.baseutils.SPUtils;

import org.cocos2dx.javascript.box.utils.SensorBdEventUtil;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

/** The remote config switches the SDKs; without it the error path starts them. */
public class ConfigTest extends AppTestBase {

    /**
     * Index order matters: the assertions pick entries by position, for example ALL[1] to ALL[3]
     * for the location and storage permissions.
     */
    private static final String[] ALL = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The request made without location: phone state and storage.
     */
    private static final String[] SHORT = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<AppActivity> startWithConfig(String config) throws Exception {
        startBackend();
        serve("config.json", config);
        ActivityController<AppActivity> controller = launch();
        controller.get().initSdk();
        // Either event ends the wait, so each test then checks which one arrived.
        waitFor(() -> !events("get_config_success").isEmpty() || !events("get_config_error").isEmpty());
        return controller;
    }

    private static String config(boolean on, long delay) {
        // For example, config(true, 30) yields
        // {"location_flag":true,…,"ck_flag":true,"per_dialog_delay":30}.
        return "{\"location_flag\":" + on + ",\"sm_flag\":" + on + ",\"td_flag\":" + on + ",\"tly_flag\":" + on
                + ",\"hs_flag\":" + on + ",\"ck_flag\":" + on + ",\"per_dialog_delay\":" + delay + "}";
    }

    private String[] requested(ActivityController<AppActivity> controller) {
        // The permissions in the activity's most recent requestPermissions call, as recorded by
        // Robolectric.
        return shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void configFlagsStartTheirSdksThenAskForPermissions() throws Exception {
        // Phone state is already granted, so it is left out of the request: with location on, what
        // remains is ALL[1], ALL[2] and ALL[3].
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<AppActivity> controller = startWithConfig(config(true, 30));

        JSONObject success = events("get_config_success").get(0);
        assertEquals("true", success.getString("location_flag"));
        assertEquals("true", success.getString("sm_flag"));
        assertEquals("true", success.getString("td_flag"));
        assertEquals(List.of("init watermelon_sm_key"), logs("ShuZiLM"));
        assertEquals(List.of("init production"), logs("FMAgent"));
        assertEquals(List.of("init official"), logs("TTSafeSDK"));
        assertArrayEquals(new String[]{ALL[1], ALL[2], ALL[3]}, requested(controller));
        assertEquals(AppActivity.BASIC_PERMISSION_REQUEST_CODE, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        // Showing the permission request stores a positive last-shown time under this key.
        assertTrue(SPUtils.get("file_user_data", "permission_dialog_show_last_time", 0L) > 0);
    }

    @Test
    public void configFlagsOffStartNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<AppActivity> controller = startWithConfig(config(false, 0));

        assertTrue(logs("ShuZiLM").isEmpty());
        assertTrue(logs("FMAgent").isEmpty());
        assertTrue(logs("TTSafeSDK").isEmpty());
        assertFalse(AppActivity.isSMInit);
        // With location off and phone state granted, only the storage permission is still asked
        // for.
        assertArrayEquals(new String[]{SHORT[1]}, requested(controller));
    }

    @Test
    public void tongDunWaitsForThePhonePermissionOrAnEarlierMark() throws Exception {
        // Phone state is not granted here and no earlier mark exists, so FMAgent logs nothing even
        // with its flag on.
        startWithConfig(config(true, 0));
        assertTrue(logs("FMAgent").isEmpty());
        assertEquals(0, SPUtils.get("file_user_data", "key_init_td", 0));

        // The stored mark stands in for an earlier permission result, and it is enough on the next
        // launch to start FMAgent.
        SPUtils.put("file_user_data", "key_init_td", 1);
        launch();
        // Each relaunch is awaited by the running count of success events: 2 here, then 3.
        waitFor(() -> events("get_config_success").size() == 2);
        assertEquals(List.of("init production"), logs("FMAgent"));
        launch();
        waitFor(() -> events("get_config_success").size() == 3);
        // The third launch adds no second init line, so the count stays at one.
        assertEquals(1, logs("FMAgent").size());
    }

    @Test
    public void tongDunOffStillMarksTheKeyOnAPermissionResult() throws Exception {
        ActivityController<AppActivity> controller = startWithConfig(config(false, 0));
        assertEquals(0, SPUtils.get("file_user_data", "key_init_td", 0));
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Delivers a denial for both SHORT permissions on the basic request code, as the system
        // would after the dialog.
        controller.get().onRequestPermissionsResult(AppActivity.BASIC_PERMISSION_REQUEST_CODE, SHORT, denied);

        // The mark is written even with every flag off, while FMAgent still does not start.
        assertEquals(1, SPUtils.get("file_user_data", "key_init_td", 0));
        assertTrue(logs("FMAgent").isEmpty());
    }

    @Test
    public void gyroscopeListensWhileResumedAndReportsOnPause() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Added before launch so the activity finds a gyroscope when it registers its listener.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowSensors.addSensor(gyroscope);
        ActivityController<AppActivity> controller = startWithConfig(config(true, 0));
        assertTrue(shadowSensors.hasListener(SensorBdEventUtil.instance()));

        // One sample of (1, 2, 3) is buffered and then sent as a nested array in the "gyroscope"
        // event when the activity pauses.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{1f, 2f, 3f}).build());
        controller.pause();
        assertFalse(shadowSensors.hasListener(SensorBdEventUtil.instance()));
        assertEquals("[[1.0,2.0,3.0]]", events("gyroscope").get(0).getString("samples"));
        controller.resume();
        assertTrue(shadowSensors.hasListener(SensorBdEventUtil.instance()));
    }

    @Test
    public void configErrorStartsTheDefaultsAndAsksWithoutLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A body that is not JSON makes the fetch fail, so an error event with an "error" key is
        // tracked and the default SDKs start.
        ActivityController<AppActivity> controller = startWithConfig("not json");

        assertTrue(events("get_config_error").get(0).containsKey("error"));
        assertTrue(AppActivity.isSMInit);
        assertEquals(List.of("init production"), logs("FMAgent"));
        assertEquals(List.of("init official"), logs("TTSafeSDK"));
        assertArrayEquals(new String[]{SHORT[1]}, requested(controller));
    }

    @Test
    public void backendDownTakesTheErrorPath() throws Exception {
        // No backend is started, so the fetch fails. With phone state not granted, both SHORT
        // permissions are requested.
        ActivityController<AppActivity> controller = launch();
        controller.get().initSdk();
        waitFor(() -> !events("get_config_error").isEmpty());

        assertArrayEquals(SHORT, requested(controller));
    }
}

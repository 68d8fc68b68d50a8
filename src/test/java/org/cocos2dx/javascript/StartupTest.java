/*
 * Tests AppActivity.initSdk, the update check in APKUpdateUtils and the upload of events tracked
 * by MultiProcessBoxTracker. The stub SDKs log each call, and logs(tag) reads those lines back.
 * startBackend and serve stand up the BackendServer stub, which serves update.json and appends
 * every posted body to a file in the data folder. Work done on background threads is awaited by
 * thread name with waitForThread before the checks.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.appbox.baseutils.SPUtils;
import com.lannevel.union.sdk.UnionFeedAd;
import com.qlsp.watermelon.R;

import org.cocos2dx.javascript.ad.AdManager;
import org.cocos2dx.javascript.box.boxtracker.MultiProcessBoxTracker;
import org.cocos2dx.javascript.box.utils.APKUpdateUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** initSdk, the update check and the upload of tracked events. */
public class StartupTest extends AppTestBase {

    /**
     * version_code 2 is taken as newer than the installed app, while version_code 1 offers
     * nothing. The url is relative and gets joined to the backend_url setting.
     */
    private static final String NEWER = "{\"version_code\":2,\"version_name\":\"1.1\",\"content\":\"new\",\"url\":\"watermelon-1.1.apk\"}";

    /**
     * Asks AdManager for a native ad and keeps only what onAdShow delivers during this call. The
     * stub ad network answers loads through a main-looper post, so a fresh load can't call back in
     * time. A non-null result therefore means an ad had already been loaded.
     */
    private static UnionFeedAd preloadedFeedAd() {
        List<UnionFeedAd> shown = new ArrayList<>();
        AdManager.getInstance().showNativeAd(new AdManager.OnImgAdListener() {
            @Override
            public void onAdShow(UnionFeedAd unionFeedAd) {
                shown.add(unionFeedAd);
            }

            @Override
            public void onError() {
            }
        });
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void initSdkStartsEverySdkOnce() throws Exception {
        startBackend();
        serve("update.json", NEWER);
        AppActivity activity = launch().get();
        activity.initSdk();
        idle();

        assertEquals(1, events("start_init_sdk").size());
        // On the first initSdk the config request has type 0. A recreated activity sends type 1
        // instead.
        assertEquals("0", events("request_config").get(0).getString("type"));
        assertTrue(AppActivity.isAdInit);
        assertEquals(List.of("init watermelon_td_key official", "setVerboseLogDisable"), logs("TalkingDataSDK"));
        assertNotNull(preloadedFeedAd());
        assertEquals(1, events("user_status").size());
        assertTrue(logs("test_start").contains("initX5shell--------------end"));
        // Bugly and Meiqia do not start on the first enter: the Bugly start line is absent and no
        // Meiqia onSuccess was logged.
        assertFalse(logs("test_start").contains("appboxapplication initBugLy--------------start"));
        assertTrue(logs("onSuccess").isEmpty());

        activity.initSdk();
        // The second call is still recorded as a try, but a guard keeps the SDKs from starting
        // twice.
        assertEquals(2, events("try_start_init_sdk").size());
        assertEquals(1, events("start_init_sdk").size());

        // Advances the main looper's clock 5 s so the delayed update check runs. Because
        // update.json is NEWER, a dialog must then appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void initSdkStartsBuglyAndMeiqiaAfterTheFirstEnter() {
        ActivityController<AppActivity> first = launch();
        first.get().initSdk();
        first.pause().stop().destroy();
        assertTrue(logs("onSuccess").isEmpty());

        // isAdInit is static and survives from the first launch, so it is reset for the second
        // initSdk to run in full.
        AppActivity.isAdInit = false;
        launch().get().initSdk();

        assertEquals("com.qlsp.watermelon", BaseApplication.processName);
        assertTrue(logs("test_start").contains("appboxapplication initBugLy--------------end"));
        // The Meiqia stub reports success with a new client id, logged after a full-width colon.
        assertTrue(logs("onSuccess").get(0).startsWith("clientId："));
    }

    @Test
    public void initSdkReplaysTheCachedEventsThenClearsThem() throws Exception {
        // The cache is a JSON array. The params of cached_a is itself a JSON string, hence the
        // nested escaping. cached_b has no params, so its event arrives empty.
        SPUtils.put("file_user_data", "key_tracker_cache",
                "[{\"event_name\":\"cached_a\",\"params\":\"{\\\"k\\\":\\\"v\\\"}\"},{\"event_name\":\"cached_b\"}]");
        launch().get().initSdk();

        waitFor(() -> !events("cached_b").isEmpty());
        assertEquals("v", events("cached_a").get(0).getString("k"));
        assertTrue(events("cached_b").get(0).isEmpty());
        waitForThread("tracker_cache");
        // The default "x" tells a missing key apart from the empty string that the replay leaves
        // behind.
        assertEquals("", SPUtils.get("file_user_data", "key_tracker_cache", "x"));
    }

    @Test
    public void updateCheckWaitsForNotifications() throws Exception {
        startBackend();
        serve("update.json", NEWER);
        // With notifications disabled, no update dialog appears even after the 5 s delay and the
        // finished check.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        launch().get().initSdk();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForThread("apk_update");
        idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void recreatedRootActivityRequestsTheConfigAgain() {
        // Simulates an activity recreated after the SDKs were already set up. Launching alone,
        // without initSdk, requests the config with type 1 and preloads a feed ad.
        AppActivity.isAdInit = true;
        AdManager.getInstance().init();
        launch();
        idle();

        assertEquals("1", events("request_config").get(0).getString("type"));
        assertEquals(1, events("user_status").size());
        assertNotNull(preloadedFeedAd());
    }

    @Test
    public void newerVersionIsOfferedAndDownloadedWithItsNotification() throws Exception {
        startBackend();
        serve("update.json", NEWER);
        AppActivity activity = launch().get();
        APKUpdateUtils.instance().checkUpdate(activity, "official");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirming the dialog hands exactly one request to DownloadManager, with a notification
        // that stays after completion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertEquals(app.getString(R.string.backend_url) + "watermelon-1.1.apk", shadowOf(request).getUri().toString());
    }

    @Test
    public void sameVersionOrNoBackendOffersNothing() throws Exception {
        AppActivity activity = launch().get();
        APKUpdateUtils.instance().checkUpdate(activity, "official");
        // With no backend running, the first check fails. Waiting for its thread keeps it from
        // overlapping the check made after the backend starts.
        waitForThread("apk_update");

        startBackend();
        serve("update.json", "{\"version_code\":1,\"url\":\"watermelon-1.0.apk\"}");
        APKUpdateUtils.instance().checkUpdate(activity, "official");
        waitForThread("apk_update");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void trackedEventsReachTheBackendOnPauseAndWaitWhileItIsDown() throws Exception {
        ActivityController<AppActivity> controller = launch();
        // This event is tracked while the backend is down, so the upload on pause fails. The event
        // must survive that failure, because it is found in the file after the second upload.
        MultiProcessBoxTracker.onEvent("before_backend", null);
        controller.pause();
        waitForThread("box_tracker_upload");

        startBackend();
        controller.resume();
        MultiProcessBoxTracker.onEvent("with_backend", null);
        controller.pause();
        waitForThread("box_tracker_upload");
        // BackendServer appends each POST body as one line to the file named by the request path,
        // so "tracker" holds everything posted there.
        String uploaded = new String(Files.readAllBytes(new File(data, "tracker").toPath()));
        assertTrue(uploaded.contains("\"event_name\":\"before_backend\""));
        assertTrue(uploaded.contains("\"event_name\":\"with_backend\""));
    }
}

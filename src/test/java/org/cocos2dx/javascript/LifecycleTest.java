/*
 * Robolectric tests that drive AppActivity through its lifecycle with an ActivityController and
 * check three kinds of effect: JavaScript calls handed to the game (scripts()), tracked events
 * with their JSON params (events(name)) and log lines from the stub SDKs (logs(tag)). Each test
 * launches the activity first. Most tests call idle() before asserting, because the script calls
 * and events are checked only after the queued main-looper work has run.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.appbox.baseutils.SPUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.Calendar;
import java.util.List;

/** Lifecycle, broadcasts, notification clicks, restart from outside, notch. */
public class LifecycleTest extends AppTestBase {

    @Test
    public void pauseReportsToTheGameAndTracksThePageDuration() {
        ActivityController<AppActivity> controller = launch();
        // Moving startTime back 3500 ms makes the page look as if it has been open at least 3.5 s.
        // The window 3500..4500 allows up to a second of real time passing inside the test.
        controller.get().startTime -= 3500;
        controller.pause();
        idle();

        assertTrue(scripts().contains("window.callAndroid.onAppPause()"));
        JSONObject pagePause = events("page_pause").get(0);
        long duration = pagePause.getLongValue("duration");
        assertTrue(duration >= 3500 && duration < 4500);
        assertEquals("AppActivity", pagePause.getString("page_id"));
        JSONObject leave = events("b_leave_page").get(0);
        // b_leave_page must carry exactly the duration reported by page_pause, so both events are
        // expected to come from one measurement.
        assertEquals(duration, leave.getLongValue("duration"));
        assertEquals("AppActivity", leave.getString("page_id"));
    }

    @Test
    public void talkingDataPagesStartOnlyAfterTheFirstEnter() {
        ActivityController<AppActivity> controller = launch();
        // The first pause after launch logs nothing to TalkingData. Page tracking starts only once
        // the activity has been resumed again after a stop and restart.
        controller.pause();
        assertTrue(logs("TalkingDataSDK").isEmpty());

        controller.stop().restart().resume();
        controller.pause();
        // The exact list also proves that the second pause logged one begin and one end, with no
        // duplicates.
        assertEquals(List.of("onPageBegin AppActivity", "onPageEnd AppActivity"), logs("TalkingDataSDK"));
    }

    @Test
    public void stopRestartDestroyAndBackReachTheGame() {
        ActivityController<AppActivity> controller = launch();
        controller.pause().stop();
        idle();
        assertTrue(scripts().contains("window.callAndroid.onAppStop()"));
        controller.restart();
        idle();
        assertTrue(scripts().contains("window.callAndroid.onAppRestart()"));
        controller.get().onBackPressed();
        idle();
        assertTrue(scripts().contains("window.callAndroid.onBackPressed()"));
        // pause and stop come before destroy to keep the Android lifecycle order the controller
        // replays.
        controller.pause().stop().destroy();
        idle();
        assertTrue(scripts().contains("window.callAndroid.onAppDestory()"));
    }

    @Test
    public void wechatCodeReachesTheGameEscaped() {
        launch();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // The Java literal is a'b\c. The game must receive it escaped for a single-quoted JS
        // string, with ' as \' and \ as \\, giving 'a\'b\\c'.
        broadcasts.sendBroadcast(new Intent("wx_login").putExtra("code", "a'b\\c"));
        // An empty code produces no script call, which the count of 1 below checks.
        broadcasts.sendBroadcast(new Intent("wx_login").putExtra("code", ""));
        broadcasts.sendBroadcast(new Intent("splash_ad_close"));
        idle();

        List<String> scripts = scripts();
        assertTrue(scripts.contains("window.callAndroid.onGetWechatCode('a\\'b\\\\c');"));
        assertEquals(1, scripts.stream().filter(s -> s.contains("onGetWechatCode")).count());
        assertTrue(scripts.contains("window.callAndroid.onSplashAdFinish()"));
    }

    @Test
    @SuppressWarnings("removal")
    public void logoutEndsTheProcess() {
        AppActivity activity = launch().get();
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission check but turns System.exit into a
        // SecurityException carrying the status. The test then survives the exit and can read its
        // status, 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("logout"));
            idle();
            // Reached only if the logout broadcast did not try to exit.
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back so that later tests can exit normally.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationClicksAreCountedPerDay() {
        ActivityController<AppActivity> controller = launch();
        // An extra action of start_home counts as a notification click. Within one day each click
        // raises the count, and the event carries the count as a string.
        Intent click = new Intent().putExtra("action", "start_home");
        controller.newIntent(click);
        controller.newIntent(click);
        assertTrue(AppActivity.isNotificationClick);
        assertEquals("1", events("u_click_notification").get(0).getString("count"));
        assertEquals("2", events("u_click_notification").get(1).getString("count"));

        // Storing a different day of the year makes the next click start a new day's count. That
        // day is yesterday, or day 2 when today is day 1, so the stored day still differs from
        // today.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SPUtils.put("file_user_data", "key_last_update_date", today == 1 ? 2 : today - 1);
        controller.newIntent(click);
        assertEquals("1", events("u_click_notification").get(2).getString("count"));
        assertEquals(2, SPUtils.get("file_user_data", "key_notification_count", 0));
        // Any other action sends no click event, so the total stays at 3.
        controller.newIntent(new Intent().putExtra("action", "other"));
        assertEquals(3, events("u_click_notification").size());
    }

    @Test
    public void startMainActivityOpensTheGameInANewTask() {
        AppActivity.startMainActivity(app, "x");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("x", started.getStringExtra("action"));
        // The flags must equal NEW_TASK exactly, with no other flag added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void attachReadsNotchAndStatusBarHeight() {
        // The static fields are seeded with values that launching must overwrite: the height from
        // the system status_bar_height dimension, and the notch flag with false on this emulated
        // device.
        AppActivity.statusBarHeight = 52;
        AppActivity.hasNotchInScreen = true;
        AppActivity activity = launch().get();

        Resources system = activity.getResources();
        int expected = system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"));
        // Checks that the resource exists, so the comparison below can't pass as 0 == 0.
        assertTrue(expected > 0);
        assertEquals(expected, AppActivity.statusBarHeight);
        assertFalse(AppActivity.hasNotchInScreen);
    }
}

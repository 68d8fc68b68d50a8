/*
 * Tests the back key and the touch trace through AppActivity's dispatch methods. A first back
 * press shows a toast and records its time in lastClickBackTime. A second press within 1.5 s
 * tracks "u_back_pressed", sends the engine onBackPressed and starts the home screen. When
 * JavaScriptHelper.isShowGdtDialog is 1, a back press goes to the GDT install dialog first, which
 * appears only if an app is pending. Touches are tracked only when the config's ck_flag is set;
 * each down–moves–up gesture becomes one "u_on_touch" event.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONObject;
import com.qq.e.comm.managers.GDTAdSdk;

import org.cocos2dx.javascript.box.utils.ConfigHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The back key, with or without the GDT install dialog, and the touch trace. */
public class InputTest extends AppTestBase {

    private static void pressBack(AppActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the work the key handling posted before the assertions check it.
        idle();
    }

    private static void assertWentHome(AppActivity activity) {
        // Takes the next intent the activity started, which must be the home-screen intent.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void secondBackPressWithinOneAndAHalfSecondsGoesHome() {
        AppActivity activity = launch().get();
        pressBack(activity);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertTrue(events("u_back_pressed").isEmpty());

        pressBack(activity);
        assertEquals(1, events("u_back_pressed").size());
        assertTrue(scripts().contains("window.callAndroid.onBackPressed()"));
        assertWentHome(activity);
    }

    @Test
    public void backPressAfterOneAndAHalfSecondsIsAFirstPressAgain() {
        AppActivity activity = launch().get();
        pressBack(activity);
        // Moving the recorded time back 1600 ms puts the second press past the 1.5 s window, so it
        // shows the toast again and does not exit.
        activity.lastClickBackTime -= 1600;
        pressBack(activity);

        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(events("u_back_pressed").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gdtDialogWithNothingPendingFallsBackToTheToast() {
        // Set before launch so the activity sees the dialog switch from its first back press.
        JavaScriptHelper.isShowGdtDialog = 1;
        AppActivity activity = launch().get();
        pressBack(activity);

        assertEquals(1, events("install_app_dialog_gdt_show").size());
        // With no pending app, the show event is still tracked but no dialog is built, and the
        // press falls back to the toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gdtDialogInstallStaysAndAnyOtherButtonLeaves() {
        JavaScriptHelper.isShowGdtDialog = 1;
        // A pending app is what makes the dialog actually appear.
        GDTAdSdk.getGDTAdManger().addPendingApp("downloaded.apk");
        AppActivity activity = launch().get();

        pressBack(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button is tracked as buttonType "1" and keeps the user in the game, with no
        // toast shown.
        assertEquals("1", events("gdt_on_button_click").get(0).getString("buttonType"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());

        pressBack(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button is tracked as "2" and leaves for the home screen, as does any button
        // other than the positive one.
        assertEquals("2", events("gdt_on_button_click").get(1).getString("buttonType"));
        assertWentHome(activity);
    }

    private static void touch(AppActivity activity, int action, float x, float y) {
        // The arguments are downTime, eventTime, action, x, y and metaState; both times are 0
        // because only the coordinates are checked.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void gesture(AppActivity activity) {
        touch(activity, MotionEvent.ACTION_DOWN, 10, 20);
        touch(activity, MotionEvent.ACTION_MOVE, 15, 25);
        touch(activity, MotionEvent.ACTION_MOVE, 18, 30);
        touch(activity, MotionEvent.ACTION_UP, 20, 40);
    }

    @Test
    public void touchTraceIsTrackedWhenTheConfigAsksForIt() {
        AppActivity activity = launch().get();
        gesture(activity);
        assertTrue(events("u_on_touch").isEmpty());

        // The entity exists, but ck_flag defaults to false, so the gesture is still ignored.
        ConfigHelper.configEntity = new ConfigHelper.ConfigEntity();
        gesture(activity);
        assertTrue(events("u_on_touch").isEmpty());

        ConfigHelper.configEntity.ck_flag = true;
        gesture(activity);
        // A second gesture with no moves, used to show that the move lists start empty for each
        // new trace.
        touch(activity, MotionEvent.ACTION_DOWN, 1, 2);
        touch(activity, MotionEvent.ACTION_UP, 3, 4);

        JSONObject trace = events("u_on_touch").get(0);
        // Coordinates are recorded without fractions ("10", not "10.0"), with moves collected in
        // order into amx and amy.
        assertEquals("10", trace.getString("adx"));
        assertEquals("20", trace.getString("ady"));
        assertEquals("[15,18]", trace.getString("amx"));
        assertEquals("[25,30]", trace.getString("amy"));
        assertEquals("20", trace.getString("aux"));
        assertEquals("40", trace.getString("auy"));
        assertTrue(trace.getLongValue("timestamp") > 0);
        JSONObject next = events("u_on_touch").get(1);
        // Empty move arrays in the second trace show the lists are cleared after each ACTION_UP.
        assertEquals("[]", next.getString("amx"));
        assertEquals("1", next.getString("adx"));
    }
}

/*
 * Tests AppActivity.requestBasicPermission and the routing of onRequestPermissionsResult.
 * ShadowActivity records which permissions were requested, and SPUtils in "file_user_data" holds
 * the stored state. In the calls below, a first argument of true asks for location as well (ALL),
 * false asks only for SHORT. The second argument is the minimum interval between dialogs, in
 * seconds.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.appbox.baseutils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.net.CookieHandler;

/** When the permissions are asked, which ones, and where each answer goes. */
public class PermissionTest extends AppTestBase {

    /**
     * Order matters: assertArrayEquals compares position by position, and the denial report joins
     * ALL with commas in this order.
     */
    private static final String[] ALL = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] SHORT = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /**
     * Counts exact matches of the call that tells the game a permission round is over.
     */
    private static long authorityFinished() {
        return scripts().stream().filter("window.callAndroid.onGetAuthorityFinish()"::equals).count();
    }

    @Test
    public void requestShowsAtMostOncePerInterval() {
        AppActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.requestBasicPermission(true, 30);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertArrayEquals(ALL, first.requestedPermissions);

        activity.requestBasicPermission(true, 30);
        // A second call inside the 30 s interval requests nothing new, so the last request is
        // still the very same object.
        assertSame(first, shadow.getLastRequestedPermission());

        // The stored time is in milliseconds. Moving it 31 000 ms back puts the last dialog 31 s
        // ago, beyond the 30 s interval, so the next call asks again.
        long asked = SPUtils.get("file_user_data", "permission_dialog_show_last_time", 0L);
        SPUtils.put("file_user_data", "permission_dialog_show_last_time", asked - 31_000);
        activity.requestBasicPermission(false, 30);
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertArrayEquals(SHORT, shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deniedLocationIsNeverAskedAgain() {
        SPUtils.put("file_user_data", "denied_location", true);
        AppActivity activity = launch().get();
        // With location once denied, even a request that includes location asks only for the SHORT
        // pair. An interval of 0 means the time check does not block this first dialog.
        activity.requestBasicPermission(true, 0);

        assertArrayEquals(SHORT, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedStartsCookiesAndTongDunAndFinishesOnlyTheFirstTime() {
        // Both permissions are granted before launch, matching the GRANTED answer given below.
        shadowOf(app).grantPermissions(SHORT);
        AppActivity activity = launch().get();
        activity.requestBasicPermission(false, 0);
        idle();
        activity.onRequestPermissionsResult(AppActivity.BASIC_PERMISSION_REQUEST_CODE, SHORT, GRANTED);
        idle();

        assertNotNull(CookieHandler.getDefault());
        // key_init_td becoming 1 marks TongDun as started. is_first_enter_pre turning false is
        // what makes the granted path report the finish only the first time.
        assertEquals(1, SPUtils.get("file_user_data", "key_init_td", 0));
        assertFalse(SPUtils.get("file_user_data", "is_first_enter_pre", true));
        assertEquals(1, authorityFinished());
    }

    @Test
    public void deniedAndNeverAskReportAndFinishEveryTime() {
        AppActivity activity = launch().get();
        // While a rationale may still be shown, a denial is reported with never_ask false. Turning
        // it off for one permission makes the second denial never_ask true.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SHORT[0], true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SHORT[1], true);
        activity.onRequestPermissionsResult(AppActivity.BASIC_PERMISSION_REQUEST_CODE, SHORT, DENIED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SHORT[1], false);
        activity.onRequestPermissionsResult(AppActivity.BASIC_PERMISSION_REQUEST_CODE, SHORT, DENIED);
        idle();

        assertEquals("false", events("permission_denied").get(0).getString("never_ask"));
        assertEquals("true", events("permission_denied").get(1).getString("never_ask"));
        // The report lists all four permissions of ALL, even though only the two in SHORT were
        // answered.
        assertEquals(String.join(",", ALL), events("permission_denied").get(1).getString("permissions"));
        // Unlike the granted path, every denial reports the finish, so two rounds give 2.
        assertEquals(2, authorityFinished());
    }

    @Test
    public void phoneStatusResultsAreNotRoutedThroughTheBasicHandlers() {
        AppActivity activity = launch().get();
        // Results under the phone-status request code produce neither the denial event, nor a
        // phone_status_permission event, nor a finish call.
        activity.onRequestPermissionsResult(AppActivity.PHONESTATUS_PERMISSION_REQUEST_CODE, SHORT, DENIED);
        idle();

        assertTrue(events("permission_denied").isEmpty());
        assertTrue(events("phone_status_permission").isEmpty());
        assertEquals(0, authorityFinished());
    }
}

/*
 * A builder from with(activity) sets a request code and the permissions; request() asks only for
 * those not yet granted, or reports success at once. The activity must forward its
 * onRequestPermissionsResult to the static method, which sorts the answer into granted,
 * never-ask-again or denied. It then reflectively calls a public method of the activity whose
 * matching annotation value equals the request code.
 */
package org.cocos2dx.javascript.box.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.cocos2dx.javascript.box.utils.permission.annotation.OnMPermissionDenied;
import org.cocos2dx.javascript.box.utils.permission.annotation.OnMPermissionGranted;
import org.cocos2dx.javascript.box.utils.permission.annotation.OnMPermissionNeverAskAgain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests whose answers go to the activity's methods annotated with the
 * request code: @OnMPermissionGranted, @OnMPermissionDenied, @OnMPermissionNeverAskAgain.
 */
public class MPermission {

    private final Activity activity;
    private int requestCode;
    /**
     * Empty by default, so calling request() without permissions() goes straight to the granted
     * method.
     */
    private String[] permissions = new String[0];

    private MPermission(Activity activity) {
        this.activity = activity;
    }

    public static MPermission with(Activity activity) {
        return new MPermission(activity);
    }

    public MPermission addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Calls the granted method at once when nothing is missing, else asks for what is. */
    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Filtering means the system dialog lists only the missing permissions; asking for two
            // with one already held requests just the other.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            invoke(activity, OnMPermissionGranted.class, requestCode);
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * All granted: the granted method. A denied permission whose rationale is no longer shown was
     * refused for good: the never-ask-again method. Otherwise the denied method.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Worked case: one result denied and one granted, with no rationale shown for the denied
        // one, sets both denied and neverAsk, so never-ask-again wins over denied.
        boolean denied = false;
        boolean neverAsk = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                // The rationale check runs only for denied entries; a granted entry never sets
                // neverAsk.
                if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    neverAsk = true;
                }
            }
        }
        if (!denied) {
            invoke(activity, OnMPermissionGranted.class, requestCode);
        } else if (neverAsk) {
            invoke(activity, OnMPermissionNeverAskAgain.class, requestCode);
        } else {
            invoke(activity, OnMPermissionDenied.class, requestCode);
        }
    }

    private static void invoke(Activity activity, Class<? extends Annotation> type, int requestCode) {
        // getMethods covers public methods only, inherited ones included, so annotated handlers
        // must be public; if none matches, nothing is called.
        for (Method method : activity.getClass().getMethods()) {
            Annotation annotation = method.getAnnotation(type);
            if (annotation == null) {
                continue;
            }
            try {
                // Reads the annotation's value() by reflection, so one routine serves all three
                // annotation types; only the first match found is called.
                if ((int) type.getMethod("value").invoke(annotation) == requestCode) {
                    method.invoke(activity);
                    return;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

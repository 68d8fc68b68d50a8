/*
 * Each method calls one vendor's check through reflection or a system feature name, so the code
 * compiles without vendor libraries. Any exception, including a class missing on another maker's
 * device, yields false.
 */
package org.cocos2dx.javascript.box.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Each vendor's public notch check for devices below Android 9; false when it fails.
 */
public class Utils {

    public static boolean hasNotchHw(Context context) {
        try {
            Class<?> util = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            // invoke is given the Class object as its receiver; for a static method the receiver
            // is ignored.
            return (Boolean) util.getMethod("hasNotchInScreen").invoke(util);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasNotchXiaoMi(Context context) {
        try {
            Class<?> properties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method getInt = properties.getMethod("getInt", String.class, int.class);
            // Reads the ro.miui.notch property with a default of 0; only exactly 1 counts as a
            // notch.
            return (Integer) getInt.invoke(properties, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasNotchOPPO(Context context) {
        try {
            // Whether the feature is present decides the result; no reflection is needed here.
            return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasNotchVIVO(Context context) {
        try {
            Class<?> feature = context.getClassLoader().loadClass("android.util.FtFeature");
            return (Boolean) feature.getMethod("isFeatureSupport", int.class).invoke(feature, 0x20);
        } catch (Exception e) {
            return false;
        }
    }
}

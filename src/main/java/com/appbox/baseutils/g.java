package com.appbox.baseutils;

import android.text.TextUtils;

/**
 * String checks: a() is empty, b() is not.
 */
public class g {

    public static boolean a(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean b(String s) {
        return !TextUtils.isEmpty(s);
    }
}

/*
 * Delegates to TextUtils.isEmpty, so null and the empty string both count as empty.
 */
package com.appbox.baseutils;

import android.text.TextUtils;

/**
 * String checks: isEmpty() and isNotEmpty().
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }
}

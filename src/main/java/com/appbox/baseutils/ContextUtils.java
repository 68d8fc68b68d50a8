/*
 * Hands out the context that LitePalApplication holds, so helpers need none passed in.
 */
package com.appbox.baseutils;

import android.content.Context;

import org.litepal.LitePalApplication;

/**
 * The application context.
 */
public class ContextUtils {

    public static Context getContext() {
        return LitePalApplication.getContext();
    }
}

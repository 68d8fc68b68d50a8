package com.appbox.baseutils;

import android.content.Context;

import org.litepal.LitePalApplication;

/**
 * The application context.
 */
public class c_2 {

    public static Context a() {
        return LitePalApplication.getContext();
    }
}

package com.appbox.baseutils;

import android.provider.Settings;

/**
 * Process-wide values of the app: b() is the channel, g() the device id.
 */
public class GlobalConfig {

    private static final GlobalConfig INSTANCE = new GlobalConfig();

    public static GlobalConfig z() {
        return INSTANCE;
    }

    public String b() {
        return a_2.b(c_2.a());
    }

    public String g() {
        return Settings.Secure.getString(c_2.a().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

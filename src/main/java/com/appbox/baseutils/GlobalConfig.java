package com.appbox.baseutils;

import android.provider.Settings;

/**
 * Process-wide values of the app: the channel and the device id.
 */
public class GlobalConfig {

    private static final GlobalConfig INSTANCE = new GlobalConfig();

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public String getChannel() {
        // Read from the manifest on every call. It is the empty string when no channel is set.
        return ChannelUtils.getChannel(ContextUtils.getContext());
    }

    public String getDeviceId() {
        // ANDROID_ID is read again on each call and is not cached here.
        return Settings.Secure.getString(ContextUtils.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

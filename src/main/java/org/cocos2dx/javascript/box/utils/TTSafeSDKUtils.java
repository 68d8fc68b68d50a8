/*
 * A static flag, set before the call, lets only the first initSafeSDK reach TTSafeSDK.init; later
 * calls are ignored even when they pass another channel.
 */
package org.cocos2dx.javascript.box.utils;

import android.content.Context;

import com.ttsafe.sdk.TTSafeSDK;

/**
 * Starts the security SDK, once per process.
 */
public class TTSafeSDKUtils {

    private static boolean isInit;

    public static void initSafeSDK(Context context, String channel) {
        if (isInit) {
            return;
        }
        isInit = true;
        TTSafeSDK.init(context.getApplicationContext(), channel);
    }
}

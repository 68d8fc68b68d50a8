package org.cocos2dx.javascript.box.utils;

import com.appbox.baseutils.f_2;

/**
 * Play time while the game is in front, added up in preferences under play_time (ms).
 */
public class YSDKUtils {

    public static boolean isInit;
    private static final YSDKUtils INSTANCE = new YSDKUtils();
    private long startTime;

    public static YSDKUtils instance() {
        return INSTANCE;
    }

    public void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public void stopTimer() {
        if (startTime == 0) {
            return;
        }
        long played = f_2.a("file_user_data", "play_time", 0L);
        f_2.b("file_user_data", "play_time", played + System.currentTimeMillis() - startTime);
        startTime = 0;
    }
}

package org.cocos2dx.javascript.box.utils;

import com.appbox.baseutils.SPUtils;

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
        // A second start before a stop restarts the span and drops the earlier time.
        startTime = System.currentTimeMillis();
    }

    public void stopTimer() {
        // 0 means no timer is running, so a stop without a start, or a second stop, adds nothing.
        if (startTime == 0) {
            return;
        }
        long played = SPUtils.get("file_user_data", "play_time", 0L);
        SPUtils.put("file_user_data", "play_time", played + System.currentTimeMillis() - startTime);
        startTime = 0;
    }
}

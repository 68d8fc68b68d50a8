/*
 * Holds three fixed SDK keys and returns them through static getters; nothing is read from
 * resources or the network, so changing a key means changing these constants.
 */
package org.cocos2dx.javascript.box.utils;

/**
 * This package's keys for the SDKs it starts.
 */
public class PackageDataUtils {

    private static final String TALKING_DATA_KEY = "watermelon_td_key";
    private static final String BUGLY_APP_ID = "watermelon_bugly_id";
    private static final String SM_KEY = "watermelon_sm_key";

    public static String getTalkingDataKey() {
        return TALKING_DATA_KEY;
    }

    public static String getBuglyAppID() {
        return BUGLY_APP_ID;
    }

    public static String getSMKEY() {
        return SM_KEY;
    }
}

// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), which no registry serves:
// it logs each call with what was passed in.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TalkingDataSDK {

    private static final String TAG = "TalkingDataSDK";

    public static void init(Context context, String appKey, String channel, String custom) {
        Log.i(TAG, "init " + appKey + " " + channel);
    }

    public static void setVerboseLogDisable() {
        Log.i(TAG, "setVerboseLogDisable");
    }

    public static void onPageBegin(Context context, String pageName) {
        Log.i(TAG, "onPageBegin " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.i(TAG, "onPageEnd " + pageName);
    }
}

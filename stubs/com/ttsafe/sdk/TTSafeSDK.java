// Stand-in for the security SDK that TTSafeSDKUtils starts, which no registry serves: it logs
// the start with its channel.
package com.ttsafe.sdk;

import android.content.Context;
import android.util.Log;

public class TTSafeSDK {

    public static void init(Context context, String channel) {
        Log.i("TTSafeSDK", "init " + channel);
    }
}

// Stand-in for the Meiqia customer-service SDK's set-up, which no registry serves: a non-empty
// app key gets a new client id, an empty one a failure.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.meiqia.core.callback.OnInitCallback;

import java.util.UUID;

public class MQConfig {

    public static void init(Context context, String appKey, OnInitCallback callback) {
        if (TextUtils.isEmpty(appKey)) {
            callback.onFailure(-1, "empty app key");
        } else {
            callback.onSuccess(UUID.randomUUID().toString());
        }
    }
}

/*
 * getConfigEntity blocks on HttpClient in a new background thread, parses the body into
 * ConfigEntity by field name, and posts the outcome to the main looper. The static configEntity is
 * set on the main thread just before onSuccess, so it stays null until the first fetch succeeds
 * and keeps its old value after a failure.
 */
package org.cocos2dx.javascript.box.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.appbox.retrofithttp.HttpClient;

import org.cocos2dx.javascript.box.ThreadPriorityFactory;

/**
 * Fetches the remote config, which switches the app's SDKs on and off. The last one fetched is
 * kept in configEntity.
 */
public class ConfigHelper {

    public static final String CONFIG_PATH = "config.json";
    public static ConfigEntity configEntity;

    public interface ConfigCallback {
        void onError(Exception exception);

        void onSuccess(ConfigEntity config);
    }

    /**
     * Field names match the JSON keys for fastjson; a missing key leaves its field false or 0.
     */
    public static class ConfigEntity {
        public boolean location_flag;
        public boolean sm_flag;
        public boolean td_flag;
        public boolean tly_flag;
        public boolean hs_flag;
        public boolean ck_flag;
        /** Seconds between two permission requests. */
        public long per_dialog_delay;
    }

    /** Requests the config off the main thread and answers on it. */
    public static void getConfigEntity(Context context, final ConfigCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        ThreadPriorityFactory.newThread("config", new Runnable() {
            @Override
            public void run() {
                try {
                    final ConfigEntity config = JSON.parseObject(HttpClient.request(CONFIG_PATH, null), ConfigEntity.class);
                    // A null parse result is turned into an exception, so it reaches onError
                    // rather than onSuccess.
                    if (config == null) {
                        throw new IllegalStateException("empty config");
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            configEntity = config;
                            callback.onSuccess(config);
                        }
                    });
                } catch (final Exception e) {
                    // Every failure, from network to parsing, is also delivered on the main
                    // thread.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }
}

/*
 * checkUpdate fetches the update JSON for the channel on a background thread and compares its
 * version_code with the installed versionCode. Only when the server's value is larger does it post
 * to the main looper to show the dialog. The dialog's confirm button resolves the url field
 * against the backend address and hands it to the system DownloadManager; the other button does
 * nothing. Any failure during the check is logged and dropped, so the caller never hears of it.
 */
package org.cocos2dx.javascript.box.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appbox.baseutils.LogUtils;
import com.appbox.retrofithttp.HttpClient;

import org.cocos2dx.javascript.box.ThreadPriorityFactory;

/**
 * Checks the backend for a newer APK. When its version_code is above the installed one, a dialog
 * offers it; confirming downloads it with DownloadManager, its notification shown.
 */
public class APKUpdateUtils {

    public static final String UPDATE_PATH = "update.json";
    private static final APKUpdateUtils INSTANCE = new APKUpdateUtils();

    public static APKUpdateUtils instance() {
        return INSTANCE;
    }

    /**
     * Runs off the main thread because HttpClient.request blocks; the Handler is bound to the main
     * looper, so the dialog is shown there whatever thread calls this.
     */
    public void checkUpdate(final Activity activity, final String channel) {
        final Handler main = new Handler(Looper.getMainLooper());
        ThreadPriorityFactory.newThread("apk_update", new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject info = JSON.parseObject(HttpClient.request(UPDATE_PATH + "?channel=" + channel, null));
                    // versionCode is widened to long to match getLongValue. For example, a server
                    // value of 12 against an installed 11 shows the dialog, while 11, or a missing
                    // field read as 0, does not.
                    long installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (info != null && info.getLongValue("version_code") > installed) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(activity, info);
                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtils.d("APKUpdateUtils", "update check failed: " + e);
                }
            }
        }).start();
    }

    private void showDialog(final Activity activity, final JSONObject info) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + info.getString("version_name"))
                .setMessage(info.getString("content"))
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // url() lets the JSON give either a path on the backend or a full address.
                        download(activity, HttpClient.url(info.getString("url")));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    private void download(Context context, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getPackageName() + ".apk");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}

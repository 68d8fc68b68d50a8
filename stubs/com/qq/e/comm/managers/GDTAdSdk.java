// Stand-in for the GDT ad SDK's manager (com.qq.e.comm.managers), which no registry serves. It
// keeps the apps that were downloaded but not installed; only a test's or run's own call adds
// one. With one pending, the dialog shows over the engine's activity.
package com.qq.e.comm.managers;

import android.app.AlertDialog;

import com.qq.e.ads.dfa.GDTAppDialogClickListener;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.List;

public class GDTAdSdk {

    public static final int BUTTON_INSTALL = 1;
    public static final int BUTTON_LEAVE = 2;

    private static final GDTAdSdk MANAGER = new GDTAdSdk();
    private final List<String> pendingApps = new ArrayList<>();

    public static GDTAdSdk getGDTAdManger() {
        return MANAGER;
    }

    public void addPendingApp(String appName) {
        pendingApps.add(appName);
    }

    /** Returns 0 when no app is pending, otherwise the number of pending apps after showing the dialog. */
    public int showOpenOrInstallAppDialog(final GDTAppDialogClickListener listener) {
        if (pendingApps.isEmpty()) {
            return 0;
        }
        new AlertDialog.Builder(Cocos2dxActivity.getContext())
                .setMessage(pendingApps.get(0))
                .setPositiveButton("安装", (dialog, which) -> listener.onButtonClick(BUTTON_INSTALL))
                .setNegativeButton("退出", (dialog, which) -> listener.onButtonClick(BUTTON_LEAVE))
                .show();
        return pendingApps.size();
    }
}

package org.cocos2dx.javascript;

import org.cocos2dx.javascript.box.utils.ActivityManagerUtils;
import org.litepal.LitePalApplication;

/**
 * The app's Application: keeps the process name and follows which activity is resumed.
 */
public class BaseApplication extends LitePalApplication {

    public static String processName;

    @Override
    public void onCreate() {
        super.onCreate();
        processName = getProcessName();
        // Registered in onCreate, so every activity resumed after start-up is followed.
        registerActivityLifecycleCallbacks(ActivityManagerUtils.getInstance());
    }
}

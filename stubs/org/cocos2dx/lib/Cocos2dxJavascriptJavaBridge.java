// Stand-in for the Cocos engine's JavaScript bridge (org.cocos2dx.lib): there is no JS engine
// here, so each script is logged under this class's name, which is how runs and tests see it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}

package org.cocos2dx.javascript;

import android.content.Context;

import org.cocos2dx.javascript.ad.AdManager;

/**
 * What the game's script reaches besides AppActivity: the activity it runs in, whether the back
 * key asks the GDT install dialog first (isShowGdtDialog == 1), and the feed-ad preload.
 */
public class JavaScriptHelper {

    private static final JavaScriptHelper INSTANCE = new JavaScriptHelper();
    /**
     * 1 makes the back key ask the GDT install dialog first. Any other value skips it.
     */
    public static int isShowGdtDialog = 0;
    private Context context;

    public static JavaScriptHelper getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Static, for the script's calls. The ad lands in AdManager's single preload slot, whatever
     * adId it was loaded for.
     */
    public static void preLoadImgAd(String adId) {
        AdManager.getInstance().preloadNativeAd(adId);
    }
}

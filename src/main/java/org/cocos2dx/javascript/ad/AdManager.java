/*
 * Each show or preload call goes to UnionAdNetwork with a fixed slot id and turns the SDK's
 * listener into the game's simpler one, which takes the first ad of a load and drops the error
 * details. preloadNativeAd stores its result in a single field that showNativeAd(listener) takes
 * and clears, so a preloaded ad is handed out at most once, and a second preload before use
 * replaces the first.
 */
package org.cocos2dx.javascript.ad;

import com.lannevel.union.sdk.UnionAdNetwork;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionFeedAd;

import org.litepal.LitePalApplication;

import java.util.List;

/**
 * The game's banner and feed ads, loaded through the union ad SDK. A feed ad preloaded for a slot
 * is handed out before a new one is loaded.
 */
public class AdManager {

    /**
     * Slot ids sent to the SDK; getAdIdImg exposes the feed slot to callers.
     */
    private static final String AD_ID_BANNER = "1001";
    private static final String AD_ID_IMG = "1002";
    private static final AdManager INSTANCE = new AdManager();
    private UnionFeedAd preloadedFeedAd;

    public interface OnBannerAdListener {
        void onAdShow(UnionBannerAd unionBannerAd);

        void onError();
    }

    public interface OnImgAdListener {
        void onAdShow(UnionFeedAd unionFeedAd);

        void onError();
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public static String getAdIdImg() {
        return AD_ID_IMG;
    }

    public void init() {
        UnionAdNetwork.init(LitePalApplication.getContext());
    }

    public void showBannerViewAd(int containerWidth, int renderWidth, final OnBannerAdListener listener) {
        UnionAdNetwork.loadBannerAd(AD_ID_BANNER, renderWidth, new UnionBannerAd.UnionBannerAdListener() {
            @Override
            public void onError(int code, String message) {
                listener.onError();
            }

            @Override
            public void onLoad(List<UnionBannerAd> ads) {
                listener.onAdShow(ads.get(0));
            }
        });
    }

    public void showNativeAd(int containerWidth, int renderWidth, OnImgAdListener listener) {
        loadFeedAd(AD_ID_IMG, renderWidth, listener);
    }

    public void showNativeAd(OnImgAdListener listener) {
        // A preloaded ad is used first, and the field is cleared before the listener runs, so a
        // call made from inside the listener cannot get the same ad again.
        if (preloadedFeedAd != null) {
            UnionFeedAd ad = preloadedFeedAd;
            preloadedFeedAd = null;
            listener.onAdShow(ad);
        } else {
            // Width 0 is passed when none is given, as preloadNativeAd also does.
            loadFeedAd(AD_ID_IMG, 0, listener);
        }
    }

    /** Loads a feed ad for the slot and keeps it for the next showNativeAd(listener). */
    public void preloadNativeAd(String adId) {
        // Errors are dropped and leave any earlier preloaded ad in place. The ad is stored
        // whatever slot id was passed, and showNativeAd(listener) hands it out for the feed slot.
        loadFeedAd(adId, 0, new OnImgAdListener() {
            @Override
            public void onAdShow(UnionFeedAd unionFeedAd) {
                preloadedFeedAd = unionFeedAd;
            }

            @Override
            public void onError() {
            }
        });
    }

    private void loadFeedAd(String adId, int width, final OnImgAdListener listener) {
        UnionAdNetwork.loadFeedAd(adId, width, new UnionFeedAd.UnionFeedAdListener() {
            @Override
            public void onError(int code, String message) {
                listener.onError();
            }

            @Override
            public void onLoad(List<UnionFeedAd> ads) {
                listener.onAdShow(ads.get(0));
            }
        });
    }
}

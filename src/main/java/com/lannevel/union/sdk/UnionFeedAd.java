package com.lannevel.union.sdk;

import android.view.View;

import java.util.List;

/**
 * A loaded feed (native express) ad of the union ad SDK.
 */
public interface UnionFeedAd {

    View getView();

    void render();

    void setDislikeCallback(DislikeCallback callback);

    /**
     * Same as the banner's callback, plus onRefuse.
     */
    interface DislikeCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();

        void onRefuse();
    }

    interface UnionFeedAdListener {
        void onError(int code, String message);

        /**
         * AdManager takes only ads.get(0), for both shown and preloaded ads.
         */
        void onLoad(List<UnionFeedAd> ads);
    }
}

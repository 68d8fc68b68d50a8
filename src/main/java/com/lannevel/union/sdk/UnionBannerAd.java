/*
 * Interface only: a banner supplies a view and a render() step, reports its dislike menu through
 * DislikeCallback, and a load answers UnionBannerAdListener with an error code or a list of ads.
 */
package com.lannevel.union.sdk;

import android.view.View;

import java.util.List;

/**
 * A loaded banner ad of the union ad SDK.
 */
public interface UnionBannerAd {

    View getView();

    void render();

    void setDislikeCallback(DislikeCallback callback);

    interface DislikeCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }

    interface UnionBannerAdListener {
        void onError(int code, String message);

        void onLoad(List<UnionBannerAd> ads);
    }
}

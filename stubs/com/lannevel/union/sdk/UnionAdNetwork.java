// Stand-in for the ad networks behind the union ad SDK, which no registry serves (the SDK's own
// manager is left out of the build). Once initialised with a context it answers each banner or
// feed request on the main looper: an error for an empty slot id or before init, else one ad
// whose view is a plain placeholder.
package com.lannevel.union.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;

public class UnionAdNetwork {

    private static final int BANNER_HEIGHT_DP = 60;
    private static final int FEED_HEIGHT_DP = 200;
    private static Context context;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void loadBannerAd(final String slotId, final int width, final UnionBannerAd.UnionBannerAdListener listener) {
        handler.post(() -> {
            String error = check(slotId);
            if (error != null) {
                listener.onError(-1, error);
            } else {
                listener.onLoad(Collections.<UnionBannerAd>singletonList(
                        new PlaceholderAd(width, BANNER_HEIGHT_DP, Color.rgb(230, 120, 0))));
            }
        });
    }

    public static void loadFeedAd(final String slotId, final int width, final UnionFeedAd.UnionFeedAdListener listener) {
        handler.post(() -> {
            String error = check(slotId);
            if (error != null) {
                listener.onError(-1, error);
            } else {
                listener.onLoad(Collections.<UnionFeedAd>singletonList(
                        new PlaceholderAd(width, FEED_HEIGHT_DP, Color.rgb(30, 110, 200))));
            }
        });
    }

    private static String check(String slotId) {
        if (context == null) {
            return "ad sdk not initialised";
        }
        return TextUtils.isEmpty(slotId) ? "empty slot id" : null;
    }

    /** A solid block with the word 广告 and a 关闭 button that is the ad's dislike. */
    private static class PlaceholderAd implements UnionBannerAd, UnionFeedAd {

        private final FrameLayout view;
        private final int colour;
        private Runnable dislike;

        PlaceholderAd(int width, int heightDp, int colour) {
            this.colour = colour;
            int height = (int) (heightDp * context.getResources().getDisplayMetrics().density);
            view = new FrameLayout(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void render() {
            view.removeAllViews();
            view.setBackgroundColor(colour);
            TextView word = new TextView(context);
            word.setText("广告");
            word.setTextColor(Color.WHITE);
            word.setTextSize(24);
            view.addView(word, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            Button close = new Button(context);
            close.setText("关闭");
            close.setOnClickListener(v -> {
                if (dislike != null) {
                    dislike.run();
                }
            });
            view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        @Override
        public void setDislikeCallback(UnionBannerAd.DislikeCallback callback) {
            dislike = () -> callback.onSelected(0, "关闭", false);
        }

        @Override
        public void setDislikeCallback(UnionFeedAd.DislikeCallback callback) {
            dislike = () -> callback.onSelected(0, "关闭", false);
        }
    }
}

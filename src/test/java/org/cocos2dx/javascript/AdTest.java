/*
 * Robolectric tests that drive AppActivity's static banner and feed ad calls, then inspect the two
 * ad containers. Each test first launches the activity through started(), optionally running
 * initSdk(). It checks the layout params set from the margins right away, and checks the tracked
 * load event as soon as the call returns. It then advances the main looper with arrive() so the ad
 * view and the show or error event appear. Closing, hiding and removing are checked through child
 * count, background colour and visibility. Process state and the events() log reader come from
 * AppTestBase.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qlsp.watermelon.R;

import org.cocos2dx.javascript.ad.AdManager;
import org.junit.Test;

import java.time.Duration;

/** The game's banner and feed ads in their containers over the GL view. */
public class AdTest extends AppTestBase {

    /**
     * Set by started(); banner() and feed() read from it, so every test must call started() or
     * launch first.
     */
    private AppActivity activity;

    /**
     * With initSdk true, the game's SDK start-up runs and the main looper is drained. With false,
     * the ad SDK stays uninitialised, which the error tests rely on.
     */
    private AppActivity started(boolean initSdk) {
        activity = launch().get();
        if (initSdk) {
            activity.initSdk();
            idle();
        }
        return activity;
    }

    private RelativeLayout banner() {
        return activity.findViewById(R.id.express_container_banner);
    }

    private RelativeLayout feed() {
        return activity.findViewById(R.id.express_container_img);
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other drawable makes the cast throw.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Lets the ad arrive and the window lay it out. */
    private static void arrive() {
        // Advances Robolectric's simulated main-looper clock by 50 ms instead of sleeping. This
        // runs the posted delivery and layout callbacks that fall due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void close(ViewGroup container) {
        // The ad view is taken to be the container's first child, and only its direct children are
        // searched for the button.
        ViewGroup ad = (ViewGroup) container.getChildAt(0);
        for (int i = 0; i < ad.getChildCount(); i++) {
            // Clicks every direct Button whose text is 关闭; if none matches, nothing is clicked.
            if (ad.getChildAt(i) instanceof Button && "关闭".contentEquals(((Button) ad.getChildAt(i)).getText())) {
                ad.getChildAt(i).performClick();
            }
        }
    }

    private static void assertShowsPlaceholder(ViewGroup container) {
        // A placeholder means exactly one ad view, laid out with non-zero size, whose first child
        // is a TextView reading 广告, over a white container.
        assertEquals(1, container.getChildCount());
        ViewGroup ad = (ViewGroup) container.getChildAt(0);
        assertTrue(ad.getWidth() > 0 && ad.getHeight() > 0);
        assertEquals("广告", ((TextView) ad.getChildAt(0)).getText().toString());
        assertEquals(Color.WHITE, background(container));
    }

    @Test
    public void bannerIsPlacedLoadedAndShown() {
        started(true);
        // The first four arguments become the left, top, right and bottom margins, in that order,
        // as the four assertions below show.
        AppActivity.showBannerAd(10, 20, 30, 40, 300, 200);
        // The load event is tracked before arrive(), while the show event "b_ad_banner" only
        // appears once the looper has run.
        assertEquals(1, events("b_ad_banner_load").size());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(30, params.rightMargin);
        assertEquals(40, params.bottomMargin);
        arrive();

        assertShowsPlaceholder(banner());
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(1, events("b_ad_banner").size());
    }

    @Test
    public void bannerRemovedBeforeItArrivesIsDropped() {
        started(true);
        AppActivity.showBannerAd(0, 0, 0, 0, 300, 200);
        // Removing before the looper delivers the ad means the late ad is discarded, leaving the
        // container empty, transparent and gone.
        AppActivity.removeBannerAd();
        arrive();

        assertEquals(0, banner().getChildCount());
        assertEquals(Color.TRANSPARENT, background(banner()));
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void hiddenBannerKeepsItsViewsUntilTheNextOne() {
        started(true);
        AppActivity.showBannerAd(0, 0, 0, 0, 300, 200);
        arrive();
        // Kept so the identity check below can tell a fresh ad from the reused one.
        View first = banner().getChildAt(0);
        AppActivity.hideBannerAd();
        assertEquals(View.GONE, banner().getVisibility());
        // Hiding only sets GONE; the old ad view stays as the single child.
        assertEquals(1, banner().getChildCount());

        AppActivity.showBannerAd(0, 0, 0, 0, 300, 200);
        arrive();
        assertEquals(View.VISIBLE, banner().getVisibility());
        // Proves the second show replaced the hidden view instead of reusing it.
        assertNotSame(first, banner().getChildAt(0));
    }

    @Test
    public void bannerCloseButtonEmptiesAndHidesIt() {
        started(true);
        AppActivity.showBannerAd(0, 0, 0, 0, 300, 200);
        arrive();
        close(banner());

        assertEquals(0, banner().getChildCount());
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void bannerWithoutTheAdSdkIsAnError() {
        // Without initSdk() the ad SDK is never started, so the banner request ends in
        // "b_ad_banner_error" and nothing is added.
        started(false);
        AppActivity.showBannerAd(0, 0, 0, 0, 300, 200);
        arrive();

        assertEquals(1, events("b_ad_banner_error").size());
        assertEquals(0, banner().getChildCount());
    }

    @Test
    public void feedAdIsCentredLoadedShownAndClosed() {
        started(true);
        // Zero side margins make the container horizontally centred, with width 300 and top margin
        // 100.
        AppActivity.showAdImg(0, 100, 0, 0, 300, 280);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feed().getLayoutParams();
        assertEquals(View.VISIBLE, feed().getVisibility());
        assertEquals(300, params.width);
        assertEquals(100, params.topMargin);
        // RelativeLayout stores a set verb as non-zero in getRules(), so this checks that
        // CENTER_HORIZONTAL was added.
        assertTrue(params.getRules()[RelativeLayout.CENTER_HORIZONTAL] != 0);
        assertEquals(1, events("b_ad_feed_load").size());
        arrive();

        assertShowsPlaceholder(feed());
        assertEquals(1, events("b_ad_feed").size());
        close(feed());
        assertEquals(View.INVISIBLE, feed().getVisibility());
    }

    @Test
    public void feedAdWithSideMarginsIsNotCentred() {
        started(true);
        // Non-zero side margins (10 and 20) are applied as margins instead, and the centring rule
        // stays 0.
        AppActivity.showAdImg(10, 100, 20, 0, 300, 280);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feed().getLayoutParams();

        assertEquals(10, params.leftMargin);
        assertEquals(20, params.rightMargin);
        assertEquals(0, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
    }

    @Test
    public void dismissedFeedAdIsReloadedAtItsLastTop() {
        started(true);
        // showAdImg2 takes only a top. The assertions pin the side margins at 50 each and the top
        // at 120.
        AppActivity.showAdImg2(120);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) feed().getLayoutParams();
        assertEquals(50, params.leftMargin);
        assertEquals(120, params.topMargin);
        assertEquals(50, params.rightMargin);
        arrive();
        assertShowsPlaceholder(feed());

        close(feed());
        // Closing the feed ad clears its views and sets INVISIBLE, not GONE, unlike the banner.
        assertEquals(0, feed().getChildCount());
        assertEquals(View.INVISIBLE, feed().getVisibility());
        assertEquals(Color.TRANSPARENT, background(feed()));

        // The no-argument call after a dismissal triggers a second load, reusing the top of 120
        // from the last showAdImg2 call.
        AppActivity.showAdImg();
        assertEquals(2, events("b_ad_feed_load").size());
        assertEquals(120, ((RelativeLayout.LayoutParams) feed().getLayoutParams()).topMargin);
        arrive();
        assertShowsPlaceholder(feed());
    }

    @Test
    public void showAdImgBeforeAnyDismissalOnlyShowsTheContainer() {
        started(false);
        // AdManager is started directly rather than through initSdk().
        AdManager.getInstance().init();
        AppActivity.showAdImg2(80);
        AppActivity.hideAdImg();
        assertEquals(View.GONE, feed().getVisibility());
        // With no earlier dismissal, this only makes the container visible again: there is no new
        // load event and no child view.
        AppActivity.showAdImg();
        arrive();

        assertEquals(View.VISIBLE, feed().getVisibility());
        assertEquals(0, feed().getChildCount());
        assertEquals(1, events("b_ad_feed_load").size());
    }

    @Test
    public void removedFeedAdIsCleared() {
        started(true);
        AppActivity.showAdImg(0, 0, 0, 0, 300, 280);
        arrive();
        // Removal clears synchronously, with no looper run afterwards.
        AppActivity.removeAdImg();

        assertEquals(0, feed().getChildCount());
        assertEquals(Color.TRANSPARENT, background(feed()));
    }

    @Test
    public void feedErrorIsTrackedAndClearsTheContainer() {
        started(false);
        // Without the ad SDK, the feed request fails; the error is tracked and the background is
        // reset to transparent.
        AppActivity.showAdImg(0, 0, 0, 0, 300, 280);
        arrive();

        assertEquals(1, events("b_ad_feed_error").size());
        assertEquals(Color.TRANSPARENT, background(feed()));
    }

    @Test
    public void preloadedFeedAdIsShownFirst() {
        started(false);
        AdManager.getInstance().init();
        // Stores a preloaded feed ad in AdManager (the field AppTestBase clears), so the later
        // show can add it without waiting on arrive().
        JavaScriptHelper.preLoadImgAd(AdManager.getAdIdImg());
        arrive();
        AppActivity.showAdImg2(0);

        assertEquals(1, feed().getChildCount());
    }
}

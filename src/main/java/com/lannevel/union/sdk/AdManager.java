/*
 * Routes ad requests for a numeric slot id to per-source helper classes and keeps per-slot ad
 * caches in static maps shared by every caller. Feed, banner, draw and interaction requests take
 * ads from those caches where they can, and start a refill when a cache runs low. Reward and
 * full-screen video use a layered config list: preLoadWfVideoAd copies layers into wfMap, worker
 * threads each take the head layer and request it, and successful loads are added to
 * cacheRewardVideoAd or cacheFullVideoAd and sorted. After each round a retry or a separate
 * bidding-slot round may follow. loadUnionVideoAd later serves the best cached ad through
 * isWfCanShow, comparing it by cpm with the bidding cache.
 */
package com.lannevel.union.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.model.AdSetting;
import com.lannevel.adx.sdk.model.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.backup.BackupListener;
import com.lannevel.union.sdk.backup.FeedAdBackup;
import com.lannevel.union.sdk.backup.FullScreenVideoAdBackup;
import com.lannevel.union.sdk.backup.InteractionAdBackup;
import com.lannevel.union.sdk.backup.RewardVideoAdBackup;
import com.lannevel.union.sdk.backup.WaterFullScreenVideoAdBackup;
import com.lannevel.union.sdk.backup.WaterfullFeedAdBackup;
import com.lannevel.union.sdk.backup.WaterfullRewardVideoAdBackup;
import com.lannevel.union.sdk.helper.GDTHelper;
import com.lannevel.union.sdk.helper.KSHelper;
import com.lannevel.union.sdk.helper.LiquidHelper;
import com.lannevel.union.sdk.helper.SSPHelper;
import com.lannevel.union.sdk.helper.SigmobHelper;
import com.lannevel.union.sdk.helper.TTHelper;
import com.lannevel.union.sdk.helper.YomobHelper;
import com.lannevel.union.sdk.model.UnionSplashAdImpl;
import com.lannevel.union.sdk.tracker.UnionAdTracker;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.FullComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdManager implements UnionAdManager {

    /**
     * Per-slot feed ad lists. loadFeedAd takes from the head, preloadFeedWf fills an empty list,
     * and isFeedWfCanShow hands over the whole list and then deletes the key. The map is
     * concurrent, but each list is a plain ArrayList that load callbacks append to.
     */
    private static Map<Long, List<UnionFeedAd>> cacheFeedAd = new ConcurrentHashMap<>();
    private static Map<Long, List<UnionInteractionAd>> cacheUnionInteractionAd = new ConcurrentHashMap<>();
    private static Map<Long, List<UnionBannerAd>> cacheBannerAd = new ConcurrentHashMap<>();
    private static Map<Long, List<UnionDrawVideoAd>> cacheDrawVideoAd = new ConcurrentHashMap<>();
    /**
     * Per-slot reward video caches, also keyed by the bidding slot id. Every append to an existing
     * list is followed by a sort with ComparatorSort, so index 0 is the ad that isWfCanShow shows
     * and whose wfSort and cpm getWfOffset and getBiddingOffset read.
     */
    public static Map<Long, List<UnionRewardVideoAd>> cacheRewardVideoAd = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionFullScreenVideoAd>> cacheFullVideoAd = new ConcurrentHashMap<>();
    /**
     * Per-slot queue of layers still to request in the current round. Each round clears it and
     * refills it, and fetchWfRewardVideoAd worker tasks pop its head while holding the lock on
     * this AdManager.
     */
    public static volatile Map<Long, Vector<AdSetting.Data.As.Wf.So>> wfMap = new ConcurrentHashMap<>();
    /**
     * Set to true for a slot just before a waterfall, retry or bidding round starts, and back to
     * false in the listeners of that round.
     */
    public static Map<Long, Boolean> isCaching = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper, so preload, bidding, retry and splash-layer runnables all run on
     * the main thread after their delays.
     */
    private  Handler mHandler = new Handler(Looper.getMainLooper());

    private Map<Long, List<AdTypeInfo>> cacheRewardSource = new HashMap<>();
    /**
     * Allows at most one bidding round per preLoadWfVideoAd call. preLoadWfVideoAd resets it, and
     * the first loadbiddingWfVideoAd that passes its checks sets it.
     */
    private boolean hasBidding = false;

    /**
     * Holder idiom: instance is created when get() first touches Holder, and JVM class
     * initialization guarantees this happens once, without explicit locking.
     */
    private static class Holder {
        private static AdManager instance = new AdManager();
    }

    public static AdManager get() {
        return Holder.instance;
    }

    @Override
    public void loadFeedAdAsync(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener listener) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "信息流广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "信息流广告请求配置为空");
            }
            return;
        }
        /*获取瀑布流信息流配置*/
        List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                .getWfSoList(slot.getSlotId());
        boolean isWf = false;
        if (wfSoList != null && wfSoList.size() != 0
                && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
            isWf = true;
        }
        BLogger.e("UAD_LOG", "命中信息流瀑布流isWf："+isWf);

        if (isWf) {
            // The false argument is the isWf flag that isFeedWfCanShow requires to be false before
            // it serves from cache.
            boolean canShow = isFeedWfCanShow(slot, listener, false);
            BLogger.e("UAD_LOG", "使用瀑布流缓存加载信息流canShow： "+canShow);
            if (canShow) {
                return;
            }
        }

        // Records "1" even when a waterfall slot falls through to a live request because its cache
        // was empty.
        slot.setWf_switch(isWf ? "1" : "0");

        FeedAdBackup unionFeedAdListener = new FeedAdBackup(slot, listener);

        String source = AdTool.getAdTool().getAdxManager().chooseAdSource(slot.getSlotId());
        slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), source));

        fetchFeedAd(slot, source, listener, unionFeedAdListener, false);
    }

    @Override
    public UnionFeedAd loadFeedAd(final UnionAdSlot slot) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "信息流广告请求配置为空 ");
            return null;
        }
        // Creating the empty list first ensures the following containsKey check finds the key, and
        // gives the refill listener a list to append to.
        if (!cacheFeedAd.containsKey(slot.getSlotId())) {
            cacheFeedAd.put(slot.getSlotId(), new ArrayList<UnionFeedAd>());
        }
        UnionFeedAd result = null;
        if (cacheFeedAd.containsKey(slot.getSlotId())) {
            final List<UnionFeedAd> ads = cacheFeedAd.get(slot.getSlotId());
            if (ads != null && ads.size() > 0) {
                result = ads.remove(0);
                BLogger.d("UAD_LOG", "广告位 " + slot.getSlotId()
                        + " 缓存剩余 " + ads.size());
            }
            // 缓存的流广告少于2条时，拉取缓存
            if (ads.size() < 2) {
               // Captures the list object itself. Loaded ads are appended to that instance even if
               // the map entry is later replaced or removed.
               UnionFeedAd.UnionFeedAdListener listener = new UnionFeedAd.UnionFeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.e("UAD_LOG", "缓存信息流广告失败 " + code + " : " + message);
                    }

                    @Override
                    public void onLoad(List<UnionFeedAd> ad) {
                        if (ads != null) {
                            ads.addAll(ad);
                            BLogger.e("UAD_LOG", "缓存信息流广告成功 size = " + ads.size());
                        }
                    }
                };

               FeedAdBackup unionFeedAdListener = new FeedAdBackup(slot, listener);

                String source = AdTool.getAdTool().getAdxManager().chooseAdSource(slot.getSlotId());
                slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), source));

                fetchFeedAd(slot, source, listener, unionFeedAdListener, false);
            }
        }

        return result;
    }

    /**
     * 预加载瀑布流信息流
     *
     * @param slot
     */
    @Override
    public void preloadFeedWf(final UnionAdSlot slot) {
        // Only waterfall slots are preloaded, and only when their feed cache is empty. The head
        // layer is requested directly, with WaterfullFeedAdBackup holding the layer list. Results
        // are appended to cacheFeedAd for a later loadFeedAdAsync.
        if (slot == null) {
            BLogger.e("UAD_LOG", "信息流瀑布流缓存slot为空");
            return;
        }

        BLogger.d("UAD_LOG", "开始预加载信息流瀑布流");
        /*获取信息流瀑布流配置*/
        List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                .getWfSoList(slot.getSlotId());
        boolean isWf = false;
        if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
            isWf = true;
        }
        if (!isWf) {
            return;
        }

        // Works on a copy so that removing the requested layer below leaves the list returned by
        // getWfSoList unchanged.
        List<AdSetting.Data.As.Wf.So> wfList = new ArrayList<>();
        for (int i = 0; i < wfSoList.size(); i++) {
            wfList.add(wfSoList.get(i));
        }
        BLogger.d("UAD_LOG", "信息流wfList.size=" + wfList.size());

        if (!cacheFeedAd.containsKey(slot.getSlotId())) {
            cacheFeedAd.put(slot.getSlotId(), new ArrayList<UnionFeedAd>());
        }

        if (cacheFeedAd.containsKey(slot.getSlotId())) {
            final List<UnionFeedAd> ads = cacheFeedAd.get(slot.getSlotId());
            if (ads != null && ads.size() > 0) {
                BLogger.d("UAD_LOG", "已存在信息流瀑布流缓存");
                return;
            }

            UnionFeedAd.UnionFeedAdListener listener = new UnionFeedAd.UnionFeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    BLogger.e("UAD_LOG", "缓存信息流广告失败 " + code + " : " + message);
                }

                @Override
                public void onLoad(List<UnionFeedAd> ad) {
                    if (ads != null) {
                        ads.addAll(ad);
                        BLogger.d("UAD_LOG", "缓存瀑布流信息流广告成功 size = " + ads.size());
                    }
                }
            };

            // The backup gets the same wfList object from which the head layer is removed two
            // steps later.
            WaterfullFeedAdBackup unionFeedAdListener = new WaterfullFeedAdBackup(slot, wfList, listener, true);
            AdTypeInfo adTypeInfo = getWfAdTypeInfo(wfList);

            if (null == adTypeInfo) {
                return;
            }
            // The head layer is requested directly here through adTypeInfo, so it is dropped from
            // the list of remaining layers.
            wfList.remove(0);

            // isWf is always true at this point, because non-waterfall slots returned earlier, so
            // this always records "1".
            slot.setWf_switch(isWf ? "1" : "0");
            String source = adTypeInfo.getSource();
            String unitId = adTypeInfo.getUnitId();
            slot.setCpm(adTypeInfo.getCpm());
            // The cpm, wf sort and valid time of the chosen layer are copied into the slot, so the
            // helper and tracker see the values of the layer actually requested.
            slot.setWf_sort("" + adTypeInfo.getWf_sort());
            slot.setValid_time(adTypeInfo.getValid_time());
            slot.setUnitId(unitId);
            fetchFeedAd(slot, source, listener, unionFeedAdListener, true);
        }
    }

    /**
     * Dispatches a feed request by source string, and a liquid-only slot ignores the source
     * altogether. "gdt" uses slot type 1 for the non-express path and anything else for express. A
     * null or unrecognised source goes to TTHelper. isPreload is forwarded only to the gdt express
     * and TTHelper calls.
     */
    private void fetchFeedAd(final UnionAdSlot slot, String source,
                             final UnionFeedAd.UnionFeedAdListener listener,
                             BackupListener unionFeedAdListener, boolean isPreload) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "信息流广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "信息流广告请求配置为空");
            }
            return;
        }

        if (slot.isUseLiquidOnly()) {
            // No backup listener is passed, so a failure in liquid-only mode gets no fallback
            // source.
            LiquidHelper.fetchFeedAd(slot, listener, null);
            return;
        }

        BLogger.d("UAD_LOG", "choose source=" + source);

        // Tracking is recorded before any helper call, using the source as chosen.
        UnionAdTracker.slot(slot, source);

        if ("adx".equalsIgnoreCase(source)) {
            // An ad count of 0 is treated as unset and replaced with the count configured for the
            // slot.
            if (slot.getAdCount() == 0) {
                slot.setAdCount(AdTool.getAdTool().getAdxManager().getFetchCount(slot.getSlotId()));
            }
            LiquidHelper.fetchFeedAd(slot, listener, unionFeedAdListener);
        } else if ("gdt".equalsIgnoreCase(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            if (slot.getSlotType() == 1) {
                GDTHelper.fetchFeedAd(slot, listener, unionFeedAdListener, "");
            } else {
                // 模板渲染
                GDTHelper.fetchExpressFeedAd(slot, listener, unionFeedAdListener, "", isPreload);
            }
        }else if ("ssp".equalsIgnoreCase(source)) {
            SSPHelper.fetchFeedAd(slot, listener, unionFeedAdListener, "");
        } else {
            TTHelper.fetchFeedAd(slot, listener, unionFeedAdListener, "", isPreload);
        }
    }

    /**
     * 从缓存获取Banner广告，缓存不足时补充缓存
     */
    @Override
    public UnionBannerAd loadBannerAd(final UnionAdSlot slot) {
        // Same cache pattern as loadFeedAd with a refill threshold of 2, but without any waterfall
        // path. It returns null on an empty cache while a refill starts in the background.
        if (slot == null) {
            BLogger.e("UAD_LOG", "banner广告请求配置为空 ");
            return null;
        }
        if (!cacheBannerAd.containsKey(slot.getSlotId())) {
            cacheBannerAd.put(slot.getSlotId(), new ArrayList<UnionBannerAd>());
        }
        UnionBannerAd result = null;
        if (cacheBannerAd.containsKey(slot.getSlotId())) {
            final List<UnionBannerAd> ads = cacheBannerAd.get(slot.getSlotId());
            if (ads != null && ads.size() > 0) {
                result = ads.remove(0);
                BLogger.d("UAD_LOG", "广告位 " + slot.getSlotId()
                        + " 缓存剩余 " + ads.size());
            }
            if (ads.size() < 2) {
                fetchBannerAd(slot, new UnionBannerAd.UnionBannerAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.e("UAD_LOG", "缓存banner广告失败 " + code + " : " + message);
                    }

                    @Override
                    public void onLoad(List<UnionBannerAd> ad) {
                        if (ads != null) {
                            ads.addAll(ad);
                            BLogger.e("UAD_LOG", "缓存banner广告成功 size = " + ads.size());
                        }
                    }
                });
            }
        }

        return result;
    }

    /**
     * Supports only the "tt" and "gdt" sources. For each, it sets the app id and the unit id
     * configured for that source. Any other source, including null, reaches the listener as an
     * error with code -1.
     */
    public void fetchBannerAd(final UnionAdSlot slot, final UnionBannerAd.UnionBannerAdListener listener) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "Banner广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "Banner广告请求配置为空");
            }
            return;
        }
        String source = AdTool.getAdTool().getAdxManager().chooseAdSource(slot.getSlotId());
        BLogger.d("UAD_LOG", "choose source=" + source);

        UnionAdTracker.slot(slot, source);

        if ("tt".equalsIgnoreCase(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));

            TTHelper.fetchExpressBannerAd(slot, listener, "");
        } else if ("gdt".equalsIgnoreCase(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            GDTHelper.fetchExpressBannerAd(slot, listener, null, "");
        } else if (null != listener) {
            listener.onError(-1, "Banner广告不支持广告源 " + source);
        }
    }

    /**
     * 异步加载Draw视频广告
     */
    @Override
    public void loadDrawVideoAdAsync(final UnionAdSlot slot, final UnionDrawVideoAd.UnionDrawVideoAdListener listener) {
        // Passes no cache list, so loaded ads go straight to the caller's listener.
        fetchDrawVideoAd(slot, null, listener);
    }

    @Override
    public void loadDrawVideoAd(final UnionAdSlot slot, UnionDrawVideoAd.UnionDrawVideoAdListener listener) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "视频流广告请求配置为空 ");
            if (listener != null) {
                listener.onError(-1, "视频流广告请求配置为空 ");
            }
            return;
        }
        if (!cacheDrawVideoAd.containsKey(slot.getSlotId())) {
            cacheDrawVideoAd.put(slot.getSlotId(), new ArrayList<UnionDrawVideoAd>());
        }
        List<UnionDrawVideoAd> result = new ArrayList<>();
        if (cacheDrawVideoAd.containsKey(slot.getSlotId())) {
            final List<UnionDrawVideoAd> ads = cacheDrawVideoAd.get(slot.getSlotId());
            if (ads != null && ads.size() > 0 && listener != null) {
                // count is min(cache size, adCount). Each step takes index 0, so ads leave in
                // cache order.
                int count = ads.size() > slot.getAdCount() ? slot.getAdCount() : ads.size();
                for (int i = 0; i < count; i++) {
                    result.add(ads.remove(0));
                }
                listener.onLoad(result);
                BLogger.d("UAD_LOG", "广告位 " + slot.getSlotId()
                        + " 缓存剩余 " + result.size());
            }
            if (ads.size() < slot.getAdCount()) {
                fetchDrawVideoAd(slot, ads, listener);
            }
            // An empty cache with nothing handed out reports an error, even though a refill may
            // just have been started.
            if (result.isEmpty() && ads.size() == 0 && listener != null) {
                listener.onError(-1, "当前小视频广告缓存队列为空");
            }
        } else {
            if (listener != null) {
                listener.onError(-1, "视频流广告请求配置为空 ");
            }
        }
    }

    /**
     * A liquid-only slot, or the "adx" source, goes through LiquidHelper. Any other source goes
     * straight to TTHelper with the unit id configured for "tt". The anonymous backup below acts
     * only on onBackup, where it falls back to TTHelper; its other callbacks do nothing and
     * isCallError reports false.
     */
    private void fetchDrawVideoAd(final UnionAdSlot slot, final List<UnionDrawVideoAd> ads,
                                  final UnionDrawVideoAd.UnionDrawVideoAdListener listener) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "视频流广告请求配置为空");
            if (null != listener) {
                listener.onError(-1, "视频流广告请求配置为空");
            }
            return;
        }

        // 仅使用 Liquid 广告源
        if (slot.isUseLiquidOnly()) {
            LiquidHelper.fetchDrawVideoAd(slot, ads, listener, null);
            return;
        }
        String source = AdTool.getAdTool().getAdxManager().chooseAdSource(slot.getSlotId());
        UnionAdTracker.slot(slot, source);

        if ("adx".equalsIgnoreCase(source)) {
            LiquidHelper.fetchDrawVideoAd(slot, ads, listener, new BackupListener() {
                @Override
                public void onBackup(String from, String to) {
                    BLogger.d("UAD_LOG", "Draw视频流广告位 " + slot.getSlotId() + " 用 " + from +
                            " 补余");
                    // Mutates the caller's slot: it switches to the "tt" unit id and forces the
                    // count to 1 for the fallback request.
                    slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
                    slot.setAdCount(1);
                    TTHelper.fetchDrawVideoAd(slot, ads, listener, to);
                }

                @Override
                public void await() {

                }

                @Override
                public void onAdxBackup(String from) {

                }

                @Override
                public void onBackupList(String toSdkSource) {

                }

                @Override
                public void setAdxBackupSdkList(List<String> sdkList, UnionRewardVideoAd unionRewardVideoAd) {

                }

                @Override
                public boolean isCallError() {
                    return false;
                }
            });
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            TTHelper.fetchDrawVideoAd(slot, ads, listener, "");
        }
    }

    @Override
    public void loadInteractionExpressAdAsync(final UnionAdSlot slot,
                                              final UnionInteractionAd.UnionInteractionAdListener listener) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "插屏广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "插屏广告请求配置为空");
            }
            return;
        }
        List<UnionInteractionAd> unionInteractionAds = cacheUnionInteractionAd.get(slot.getSlotId());
        if (unionInteractionAds != null && unionInteractionAds.size() > 0) {
            BLogger.d("UAD_LOG", "广告位 " + slot.getSlotId()
                    + " 缓存剩余 " + unionInteractionAds.size());
            if (null != listener) {
                listener.onLoad(unionInteractionAds);
                cacheUnionInteractionAd.remove(slot.getSlotId());
                return;
            }
        }

        InteractionAdBackup unionInteractionAdListener = new InteractionAdBackup(slot, listener);

        String source = AdTool.getAdTool().getAdxManager().chooseAdSource(slot.getSlotId());
        slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), source));
        fetchInteractionExpressAd(slot, source, listener, unionInteractionAdListener, false);

    }

    /**
     * 预加载插屏广告
     *
     * @param slot
     */
    @Override
    public void preloadInteractionExpressAd(final UnionAdSlot slot) {
        // Fills an empty interaction cache using the source and unit id from chooseAdTypeInfo (via
        // getCacheSource), not chooseAdSource. A null result ends the preload without a request.
        if (slot == null) {
            BLogger.e("UAD_LOG", "插屏广告请求配置为空 ");
            return;
        }
        BLogger.d("UAD_LOG", "开始预加载插屏广告");
        if (!cacheUnionInteractionAd.containsKey(slot.getSlotId())) {
            cacheUnionInteractionAd.put(slot.getSlotId(), new ArrayList<UnionInteractionAd>());
        }
        if (cacheUnionInteractionAd.containsKey(slot.getSlotId())) {
            final List<UnionInteractionAd> unionInteractionAds = cacheUnionInteractionAd.get(slot.getSlotId());
            if (unionInteractionAds != null && unionInteractionAds.size() > 0) {
                BLogger.d("UAD_LOG", "已存在插屏广告缓存");
                return;
            }

            UnionInteractionAd.UnionInteractionAdListener listener =
                    new UnionInteractionAd.UnionInteractionAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            BLogger.e("UAD_LOG", "缓存插屏广告失败 " + code + " : " + message);
                        }

                        @Override
                        public void onLoad(List<UnionInteractionAd> ad) {
                            if (unionInteractionAds != null) {
                                unionInteractionAds.addAll(ad);
                                BLogger.d("UAD_LOG", "缓存插屏广告广告成功 size = " + unionInteractionAds.size());
                            }
                        }
                    };
            InteractionAdBackup unionInteractionAdListener = new InteractionAdBackup(slot, listener);

            AdTypeInfo adTypeInfo = getCacheSource(slot.getSlotId());

            if (null == adTypeInfo) {
                return;
            }

            String source = adTypeInfo.getSource();
            slot.setUnitId(adTypeInfo.getUnitId());
            fetchInteractionExpressAd(slot, source, listener, unionInteractionAdListener, true);
        }
    }

    /**
     * Only "gdt" gets its own path, the unified interstitial call with the gdt app id. Every other
     * source goes to TTHelper.
     */
    private void fetchInteractionExpressAd(final UnionAdSlot slot, String source,
                                           final UnionInteractionAd.UnionInteractionAdListener listener,
                                           BackupListener unionInteractionAdListener, boolean isPreload) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "插屏广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "插屏广告请求配置为空");
            }
            return;
        }
        BLogger.d("UAD_LOG", "choose source="
                + source + " unitId=" + slot.getUnitId());

        UnionAdTracker.slot(slot, source);

        if ("gdt".equalsIgnoreCase(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            GDTHelper.fetchUnifiedInterstitialAD(slot, listener, unionInteractionAdListener, "",isPreload);
        } else {
            TTHelper.fetchInteractionExpressAd(slot, listener, unionInteractionAdListener, "", isPreload);
        }
    }

    /**
     * Copies cpm, wf sort and valid time from the layer or config into the slot and stamps the
     * start time, then dispatches by source. "adx" and "ctest" leave the slot's unit id unchanged
     * and pass the source to LiquidHelper. "gdt" uses slot type 0 for the non-express path. "ymb",
     * "mvt" and "upy" share YomobHelper with isPreload forced to false. Any other source goes to
     * TTHelper.
     */
    private void fetchRewardVideoAd(final UnionAdSlot slot, AdTypeInfo adTypeInfo,
                              final UnionRewardVideoAd.UnionRewardVideoAdListener listener,
                              BackupListener unionRewardVideoAdListener, boolean isPreload) {
        String source = adTypeInfo.getSource();
        String unitId = adTypeInfo.getUnitId();
        slot.setCpm(adTypeInfo.getCpm());
        // The integer wf_sort is stored as a string, for example 3 becomes "3". getWfOffset and
        // reLoadWfVideoAd parse this form back later.
        slot.setWf_sort("" + adTypeInfo.getWf_sort());
        slot.setValid_time(adTypeInfo.getValid_time());
        slot.setStartFetchTime(System.currentTimeMillis());

        if ("adx".equalsIgnoreCase(source) ||
                "ctest".equalsIgnoreCase(source)) {
            LiquidHelper.fetchRewardAd(slot, source, listener, unionRewardVideoAdListener, "",isPreload);
        } else if ("gdt".equalsIgnoreCase(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(unitId);
            if (slot.getSlotType() == 0) {
                GDTHelper.fetchRewardAd(slot, listener, unionRewardVideoAdListener, "",isPreload);
            } else {
                GDTHelper.fetchExpressRewardAd(slot, listener, unionRewardVideoAdListener, "",isPreload);
            }
        } else if ("ssp".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            SSPHelper.fetchRewardVideoAd(slot,listener, unionRewardVideoAdListener, "");
        } else if ("ks".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            KSHelper.fetchRewardAd(slot, listener, unionRewardVideoAdListener, "", isPreload);
        } else if ("ymb".equalsIgnoreCase(source)
                || "mvt".equalsIgnoreCase(source)
                || "upy".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            YomobHelper.fetchRewardAd(slot, source, listener, unionRewardVideoAdListener, "", false);
        } else if ("smb".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            SigmobHelper.fetchRewardAd(slot, listener, unionRewardVideoAdListener, "", isPreload);
        } else {
            slot.setUnitId(unitId);
            TTHelper.fetchRewardAd(slot, listener, unionRewardVideoAdListener, "",isPreload);
        }
    }

    /**
     * Like fetchRewardVideoAd but marks the slot as full-screen with is_fs "1". There is no "adx"
     * or "ssp" branch, so those sources, like any source without a branch here, reach TTHelper.
     */
    private void fetchFullScreenVideoAd(final UnionAdSlot slot, AdTypeInfo adTypeInfo,
                                        final UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener,
                                        BackupListener unionRewardVideoAdListener, boolean isPreload) {

        String source = adTypeInfo.getSource();
        String unitId = adTypeInfo.getUnitId();
        slot.setCpm(adTypeInfo.getCpm());
        slot.setWf_sort("" + adTypeInfo.getWf_sort());
        slot.setValid_time(adTypeInfo.getValid_time());
        slot.setIs_fs("1");

        slot.setStartFetchTime(System.currentTimeMillis());

        if ("gdt".equalsIgnoreCase(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(unitId);
            if (slot.getSlotType() == 0) {
                // 原生渲染
                GDTHelper.fetchFullScreenAd(slot, listener, unionRewardVideoAdListener, "",isPreload);
            } else {
                // 模板渲染
                GDTHelper.fetchExpressInterstitialAd(slot, listener, unionRewardVideoAdListener, "",isPreload);
            }
        } else if("ks".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            KSHelper.fetchFullScreenAd(slot, listener, unionRewardVideoAdListener, "",isPreload);
        }else if ("ymb".equalsIgnoreCase(source)
                || "mvt".equalsIgnoreCase(source)
                || "upy".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            YomobHelper.fetchFullScreenAd(slot, source, listener,
                    unionRewardVideoAdListener, "",isPreload);
        } else if ("smb".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            SigmobHelper.fetchFullScreenAd(slot, listener,
                    unionRewardVideoAdListener, "", isPreload);
        } else {
            slot.setUnitId(unitId);
            TTHelper.fetchFullScreenAd(slot, listener, unionRewardVideoAdListener, "", isPreload);
        }
    }

    /**
     * 瀑布流广告位预加载
     */
    public void preLoadWfVideoAd(long delayShowTime, final List<Long> slotIdBuff) {
        // Negative delays are clamped to 0, and hasBidding is cleared so that this pass can start
        // one bidding round.
        if (delayShowTime < 0){
            delayShowTime = 0;
        }

        hasBidding = false;

        // The whole pass runs later on the main thread. It exits at once if the global waterfall
        // switch is off, and uses the configured slot list when the caller passes none.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isWaterfull = AdTool.getAdTool().getAdxManager().isWaterfullEnable();
                BLogger.d("UAD_LOG", "isWaterfullEnable 瀑布流开关："+isWaterfull);
                if (!isWaterfull){
                    return;
                }
                List<Long> sidBuff = null;
                if (slotIdBuff == null || slotIdBuff.size() == 0){
                    sidBuff = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
                } else {
                    sidBuff = slotIdBuff;
                }

                if (sidBuff != null && sidBuff.size() != 0){
                    BLogger.d("UAD_LOG", "sidBuff 需要缓存的大小："+sidBuff.size());
                    for (int i = 0; i < sidBuff.size(); i++) {
                        // Each slot gets a fresh one-ad slot whose type comes from the waterfall
                        // config.
                        final UnionAdSlot adSlot = new UnionAdSlot
                                .Builder()
                                .setSlotId(sidBuff.get(i))
                                .setSlotType(AdTool.getAdTool().getAdxManager().getWfSlotType(sidBuff.get(i)))
                                .setAdCount(1)
                                .build();
                        boolean continueReq = isContinueReq(adSlot);

                        BLogger.d("UAD_LOG", "是否继续缓存："+continueReq);

                        // A slot whose cache already exceeds wfReqCount triggers the bidding
                        // check. The return, rather than continue, ends the whole pass, so slots
                        // later in sidBuff are not processed this time.
                        if (!continueReq){
                            loadbiddingWfVideoAd(sidBuff.get(i), false);
                            return;
                        }

                        /*获取瀑布流配置*/
                        List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                                .getWfSoList(adSlot.getSlotId());
                        boolean isWf = false;
                        if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
                            isWf = true;
                        }

                        if (!isWf) {
                            continue;
                        }

                        /*wfMap每次先清空*/
                        if (wfMap.containsKey(adSlot.getSlotId())) {
                            wfMap.get(adSlot.getSlotId()).clear();
                        } else {
                            wfMap.put(adSlot.getSlotId(), new Vector<AdSetting.Data.As.Wf.So>());
                        }

                        // getWfOffset is -1 unless the cache already holds at least wfReqCount
                        // ads; then it is the head ad's layer position. Example: offset 2 with 5
                        // layers queues layers 0 to 2. With offset 6 and 5 layers, the first test
                        // fails but j < 5 still admits j = 0..4, so all 5 layers are queued.
                        int wfOffset = getWfOffset(adSlot.getSlotId());
                        BLogger.d("UAD_LOG", "wfOffset= " + wfOffset);
                        if (wfOffset >= 0) {
                            for (int j = 0; j < wfOffset + 1; j++) {
                                if (wfOffset + 1 <= wfSoList.size() || j < wfSoList.size()) {
                                    wfMap.get(adSlot.getSlotId()).add(wfSoList.get(j));
                                }
                            }
                        } else {
                            // With no full cache to beat, every configured layer is queued for
                            // this round.
                            for (int j = 0; j < wfSoList.size(); j++) {
                                wfMap.get(adSlot.getSlotId()).add(wfSoList.get(j));
                            }
                        }

                        BLogger.d("UAD_LOG", "slotId=" + adSlot.getSlotId() + " 瀑布流缓存size= " + wfMap.get(adSlot.getSlotId()).size());

                        isCaching.put(adSlot.getSlotId(), true);

                        // isBuff true marks these as cache-filling requests. Both listeners are
                        // passed, and each layer's video type decides which one is used.
                        fetchWfRewardVideoAd(adSlot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                // A failure retries with sort "-1", which re-queues the whole list
                                // if the cache is empty, and then checks whether a bidding round
                                // should start.
                                BLogger.e("UAD_LOG", adSlot.getSlotId() + ":缓存激励视频失败: " + message);
                                isCaching.put(adSlot.getSlotId(), false);
                                reLoadWfVideoAd(adSlot.getSlotId(), "-1");
                                loadbiddingWfVideoAd(adSlot.getSlotId(),true);
                            }

                            @Override
                            public void onLoad(UnionRewardVideoAd ad) {
                                try {
                                    isCaching.put(adSlot.getSlotId(), false);
                                    BLogger.e("UAD_LOG", Thread.currentThread().getName() + " slotId=" + adSlot.getSlotId()
                                            + " 缓存激励视频成功 cpm=" + ad.getCpm() + " wfSort=" + ad.getWfSort()
                                            + " unitId=" + ad.getAdInfo().getUnitId());

                                    // Appending and then sorting keeps the preferred ad at index
                                    // 0. A new list holds one ad and needs no sort.
                                    if (cacheRewardVideoAd.containsKey(adSlot.getSlotId())) {
                                        cacheRewardVideoAd.get(adSlot.getSlotId()).add(ad);
                                        Collections.sort(cacheRewardVideoAd.get(adSlot.getSlotId()), new ComparatorSort());
                                    } else {
                                        List<UnionRewardVideoAd> rewardVideoAds = new ArrayList<>();
                                        rewardVideoAds.add(ad);
                                        cacheRewardVideoAd.put(adSlot.getSlotId(), rewardVideoAds);
                                    }
                                    // Passes the loaded ad's layer position, so any retry requests
                                    // only layers down to that position, none below it.
                                    reLoadWfVideoAd(adSlot.getSlotId(), ad.getWfSort());
                                    loadbiddingWfVideoAd(adSlot.getSlotId(),true);

                                    UnionAdTracker.reportCacheNum(ad.getAdInfo(), cacheRewardVideoAd.get(adSlot.getSlotId()).size());
                                    BLogger.d("UAD_LOG", "瀑布流激励视频缓存广告位 " + adSlot.getSlotId()
                                            + " 缓存大小 " + cacheRewardVideoAd.get(adSlot.getSlotId()).size());
                                } catch (Exception e) {
                                    BLogger.e("UAD_LOG", "激励视频缓存异常: " + e.getMessage());
                                }
                            }
                        }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                BLogger.e("UAD_LOG", "缓存全屏视频失败: " + message);
                                isCaching.put(adSlot.getSlotId(), false);
                                reLoadWfVideoAd(adSlot.getSlotId(), "-1");
                                loadbiddingWfVideoAd(adSlot.getSlotId(),true);
                            }

                            @Override
                            public void onLoad(UnionFullScreenVideoAd ad) {
                                try {
                                    BLogger.e("UAD_LOG", "缓存全屏视频成功 cpm=" + ad.getCpm());
                                    isCaching.put(adSlot.getSlotId(), false);

                                    if (cacheFullVideoAd.containsKey(adSlot.getSlotId())) {
                                        cacheFullVideoAd.get(adSlot.getSlotId()).add(ad);
                                        Collections.sort(cacheFullVideoAd.get(adSlot.getSlotId()),new FullComparatorSort());
                                    } else {
                                        List<UnionFullScreenVideoAd> fullVideoAds = new ArrayList<>();
                                        fullVideoAds.add(ad);
                                        cacheFullVideoAd.put(adSlot.getSlotId(), fullVideoAds);
                                    }
                                    BLogger.d("UAD_LOG", "瀑布流全屏视频缓存广告位 " + adSlot.getSlotId()
                                            + " 缓存大小 " + cacheFullVideoAd.get(adSlot.getSlotId()).size());
                                    BLogger.d("UAD_LOG", "wfSoList.size= " + wfSoList.size());
                                    reLoadWfVideoAd(adSlot.getSlotId(), ad.getWfSort());
                                    loadbiddingWfVideoAd(adSlot.getSlotId(),true);

                                    UnionAdTracker.reportCacheNum(ad.getAdInfo(), cacheFullVideoAd.get(adSlot.getSlotId()).size());
                                } catch (Exception e) {
                                    BLogger.e("UAD_LOG", "全屏视频缓存异常: " + e.getMessage());
                                }
                            }
                        }, true);
                    }
                }
            }
        }, delayShowTime);
    }

    /**
     * 瀑布流加载视频广告
     *
     * @param slot
     * @param listener
     */
    @Override
    public void loadUnionVideoAd(final UnionAdSlot slot,
                                 final UnionRewardVideoAd.UnionRewardVideoAdListener listener,
                                 final UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullListener) {
        // Serves from cache first when the global waterfall switch is on and the slot has
        // waterfall layers. Otherwise it makes one live request from chooseAdTypeInfo. The
        // config's video type "fs" selects the full-screen path and listener; any other value
        // selects the reward path. Both listeners receive the error when the slot is null.
        if (slot == null) {
            BLogger.e("UAD_LOG", "视频广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "视频广告请求配置为空");
            }
            if (null != fullListener) {
                fullListener.onError(-1, "视频广告请求配置为空");
            }
            return;
        }

        boolean isWaterfull = AdTool.getAdTool().getAdxManager().isWaterfullEnable();
        BLogger.d("UAD_LOG", "isWaterfullEnable 瀑布流开关："+isWaterfull);

        /* 使用瀑布流对视频广告进行优化 */
        boolean isWf = false;

        // With the global switch off, isWf stays false even for a slot that has layers, and
        // wf_switch is recorded as "0".
        if (isWaterfull) {
            /*获取瀑布流配置*/
            List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                    .getWfSoList(slot.getSlotId());
            if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
                isWf = true;
            }

            if (isWf) {
                /*命中瀑布流并且直接拿缓存进行展示*/
                if (isWfCanShow(slot, listener, fullListener, false)) {
                    BLogger.e("UAD_LOG", "使用瀑布流缓存加载成功 ");
                    return;
                }
            }
        }

        // chooseAdTypeInfo returns null for a slot with no configured source.
        AdTypeInfo adTypeInfo = getCacheSource(slot.getSlotId());
        if (null == adTypeInfo) {
            if (null != listener) {
                listener.onError(-1, "视频广告源配置为空");
            }
            if (null != fullListener) {
                fullListener.onError(-1, "视频广告源配置为空");
            }
            return;
        }
        slot.setWf_switch(isWf ? "1" : "0");
        String source = adTypeInfo.getSource();
        String unitId = adTypeInfo.getUnitId();
        slot.setCpm(adTypeInfo.getCpm());
        slot.setWf_sort("" + adTypeInfo.getWf_sort());
        slot.setValid_time(adTypeInfo.getValid_time());
        // Slot type and screen type come from the config, so they override whatever the caller set
        // on the slot.
        slot.setSlotType(adTypeInfo.getSt());
        slot.setScreenType(adTypeInfo.getScreenType());
        slot.setUnitId(unitId);

        if ("fs".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
            slot.setIs_fs("1");
            UnionAdTracker.slot(slot, source);
            BLogger.e("UAD_LOG", "请求全屏视频 ");
            FullScreenVideoAdBackup unionFullScreenVideoAdListener
                    = new FullScreenVideoAdBackup(slot, adTypeInfo.getSource(), fullListener);
            fetchFullScreenVideoAd(slot, adTypeInfo, fullListener, unionFullScreenVideoAdListener, false);
        } else {
            slot.setIs_fs("0");
            UnionAdTracker.slot(slot, source);
            BLogger.e("UAD_LOG", "请求激励视频 ");
            RewardVideoAdBackup unionRewardVideoAdListener
                    = new RewardVideoAdBackup(slot, adTypeInfo.getSource(), listener,null);
            fetchRewardVideoAd(slot, adTypeInfo, listener, unionRewardVideoAdListener, false);
        }
    }

    @Override
    public void loadRewardVideoAd(final UnionAdSlot slot, final UnionRewardVideoAd.UnionRewardVideoAdListener listener) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "激励视频广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "激励视频广告请求配置为空");
            }
            return;
        }

        // 仅使用 Liquid 广告源
        if (slot.isUseLiquidOnly()) {
            LiquidHelper.fetchRewardAd(slot, "adx", listener, null, "", false);
            return;
        }

        AdTypeInfo adTypeInfo = getCacheSource(slot.getSlotId());
        if (null == adTypeInfo) {
            if (null != listener) {
                listener.onError(-1, "激励视频广告源配置为空");
            }
            return;
        }
        slot.setWf_switch("0");
        String source = adTypeInfo.getSource();
        String unitId = adTypeInfo.getUnitId();
        slot.setCpm(adTypeInfo.getCpm());
        slot.setWf_sort("" + adTypeInfo.getWf_sort());
        slot.setValid_time(adTypeInfo.getValid_time());
        slot.setSlotType(adTypeInfo.getSt());
        slot.setScreenType(adTypeInfo.getScreenType());
        slot.setUnitId(unitId);

        UnionAdTracker.slot(slot, source);
        RewardVideoAdBackup unionRewardVideoAdListener
                = new RewardVideoAdBackup(slot, adTypeInfo.getSource(), listener,null);
        fetchRewardVideoAd(slot, adTypeInfo, listener, unionRewardVideoAdListener, false);
    }

    @Override
    public void loadFullScreenVideoAd(final UnionAdSlot slot, final UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "全屏视频广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "全屏视频广告请求配置为空");
            }
            return;
        }
        AdTypeInfo adTypeInfo = getCacheSource(slot.getSlotId());
        if (null == adTypeInfo) {
            if (null != listener) {
                listener.onError(-1, "全屏视频广告源配置为空");
            }
            return;
        }

        FullScreenVideoAdBackup unionFullScreenVideoAdListener
                = new FullScreenVideoAdBackup(slot, adTypeInfo.getSource(), listener);

        slot.setWf_switch("0");
        String source = adTypeInfo.getSource();
        String unitId = adTypeInfo.getUnitId();
        slot.setCpm(adTypeInfo.getCpm());
        slot.setWf_sort("" + adTypeInfo.getWf_sort());
        slot.setValid_time(adTypeInfo.getValid_time());
        slot.setSlotType(adTypeInfo.getSt());
        slot.setScreenType(adTypeInfo.getScreenType());
        slot.setUnitId(unitId);
        slot.setIs_fs("1");
        UnionAdTracker.slot(slot, source);
        fetchFullScreenVideoAd(slot, adTypeInfo, listener, unionFullScreenVideoAdListener, false);
    }

    @Override
    public void loadSplashAd(final UnionAdSlot slot,
                             final UnionSplashAd.UnionSplashAdListener listener,
                             final long timeoutMS) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "开屏广告请求配置为空");
            if (null != listener) {
                listener.onError(-1, "开屏广告请求配置为空");
            }
            return;
        }

        /*获取瀑布流开屏配置*/
        List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                .getWfSoList(slot.getSlotId());
        boolean isWf = false;
        if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
            isWf = true;
        }
        if (isWf) {
            BLogger.d("UAD_LOG", "开屏使用瀑布流策略");
            loadWfSplashAd( slot, listener, timeoutMS, wfSoList);
            return;
        }

        // 仅使用 Liquid 广告源
        if (slot.isUseLiquidOnly()) {
            LiquidHelper.fetchSplashAd(slot, listener, timeoutMS, 1);
            return;
        }

        String source = AdTool.getAdTool().getAdxManager().chooseAdSource(slot.getSlotId());
        UnionAdTracker.slot(slot, source);
        if ("gdt".equalsIgnoreCase(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            GDTHelper.fetchSplashAd(slot, listener, timeoutMS, 1);
        } else {
            // tt 竞速
            UnionSplashAdImpl.initReqRace();
            LiquidHelper.fetchSplashAd(slot, listener, timeoutMS, 2);
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            TTHelper.fetchSplashAd(slot, listener, timeoutMS, 2);
        }
    }

    /**
     * Starts one splash request per layer through the main-thread handler. Each delay is counted
     * from posting time, not from the previous layer. Example: with 4 layers, layers 0 and 1 post
     * at 0 ms and layers 2 and 3 both post at 1000 ms.
     */
    private void loadWfSplashAd(final UnionAdSlot slot,
                                final UnionSplashAd.UnionSplashAdListener listener,
                                final long timeoutMS, final List<AdSetting.Data.As.Wf.So> wfSoList) {
        try{
            slot.setWf_switch("1");
            UnionAdTracker.slot(slot, "");
            UnionSplashAdImpl.initReqRace();
            for (int i = 0; i < wfSoList.size(); i++) {
                int delay = 0;
                if (i > 1) {
                    delay = 1000;
                }
                final int finalI = i;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String source = wfSoList.get(finalI).getId();
                        // Each layer gets its own slot built from the caller's ids, so concurrent
                        // layers do not overwrite each other's unit id or cpm.
                        UnionAdSlot adSlot = new UnionAdSlot();
                        adSlot.setUnitId(slot.getUnitId());
                        adSlot.setAppId(slot.getAppId());
                        adSlot.setSlotId(slot.getSlotId());

                        // If parsing the cpm fails, the layer unit id is already set but the cpm,
                        // switch and sort are not. The request still goes out.
                        try {
                            adSlot.setUnitId(wfSoList.get(finalI).getSi());
                            adSlot.setCpm(Integer.parseInt(wfSoList.get(finalI).getCpm()));
                            adSlot.setWf_switch("1");
                            adSlot.setWf_sort("" + wfSoList.get(finalI).getPos());
                            adSlot.setSlotId(slot.getSlotId());
                        } catch (Exception e) {
                        }

                        // Only "tt" goes to TTHelper; every other layer source goes to GDTHelper.
                        if ("tt".equalsIgnoreCase(source)) {
                            TTHelper.fetchSplashAd(adSlot, listener, timeoutMS, wfSoList.size());
                        } else {
                            GDTHelper.fetchSplashAd(adSlot, listener, timeoutMS, wfSoList.size());
                        }
                    }
                }, delay);
            }
        }catch (Exception e){

        }
    }

    /**
     * 判断是否可直接使用瀑布流缓存的信息流进行展示
     *
     * @return
     */
    private boolean isFeedWfCanShow(UnionAdSlot slot,
                                    UnionFeedAd.UnionFeedAdListener listener,
                                    boolean isWf) {
        // Serves only when the feed cache is non-empty, a listener exists and isWf is false. The
        // head ad's cache time, sort and cpm are copied into the slot and a show is tracked for
        // the head only, yet the whole list is delivered. The key is then deleted, so the next
        // request misses the cache.
        if (hasFeedBuff(slot) && listener != null && !isWf) {
            BLogger.e("UAD_LOG", "读取瀑布流缓存信息流内容 cpm= " + cacheFeedAd.get(slot.getSlotId()).get(0).getCpm()
                    + "cacheTime=" + cacheFeedAd.get(slot.getSlotId()).get(0).getCacheTime()
                    + "wfSort=" + cacheFeedAd.get(slot.getSlotId()).get(0).getWfSort());

            slot.setCache_time(cacheFeedAd.get(slot.getSlotId()).get(0).getCacheTime());
            slot.setWf_switch("1");
            slot.setWf_sort(cacheFeedAd.get(slot.getSlotId()).get(0).getWfSort());
            slot.setCpm(cacheFeedAd.get(slot.getSlotId()).get(0).getCpm());
            slot.setAdCount(1);

            BLogger.d("UAD_LOG", "ad_show_source=" + cacheFeedAd.get(slot.getSlotId()).get(0).source());

            UnionAdTracker.show(cacheFeedAd.get(slot.getSlotId()).get(0).getAdInfo());

            listener.onLoad(cacheFeedAd.get(slot.getSlotId()));

            // 瀑布流展示完成后清空缓存
            cacheFeedAd.remove(slot.getSlotId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否可直接使用瀑布流或竞价缓存的视频广告进行展示
     *
     */
    private boolean isWfCanShow(UnionAdSlot slot,
                                UnionRewardVideoAd.UnionRewardVideoAdListener listener,
                                UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullListener,
                                boolean isWf) {
        // Tries four sources in priority order: the slot's reward cache, its full-screen cache,
        // the bidding slot's reward cache, then the bidding slot's full-screen cache. The has*Buff
        // checks also delete expired ads. Each branch copies the chosen ad's cache time, sort and
        // cpm into the slot, delivers one ad and removes one head. A false result sends the caller
        // to a live request.
        if (hasRewardBuff(slot) && listener != null &&
                !isWf) {
            BLogger.e("UAD_LOG", "读取瀑布流缓存激励视频内容 cpm= " + cacheRewardVideoAd.get(slot.getSlotId()).get(0).getCpm()
                    + "cacheTime=" + cacheRewardVideoAd.get(slot.getSlotId()).get(0).getCacheTime()
                    + "wfSort=" + cacheRewardVideoAd.get(slot.getSlotId()).get(0).getWfSort());

            // May return the bidding slot's head instead of this slot's head, when the bidding ad
            // has the higher cpm.
            UnionRewardVideoAd showAd = getRealShowUnionRewardVideoAd(slot.getSlotId());
            if(null == showAd){
                return false;
            }

            slot.setCache_time(showAd.getCacheTime());
            slot.setWf_switch("1");
            slot.setWf_sort(showAd.getWfSort());
            slot.setCpm(showAd.getCpm());
            slot.setAdCount(1);

            BLogger.d("UAD_LOG", "ad_show_source=" + showAd.source());

            // Shows from "adx" and "ctest" sources are not tracked here; only other sources report
            // a show.
            if (!"adx".equals(showAd.source()) && !"ctest".equals(showAd.source())){
                if (showAd.getAdInfo() != null){
                    showAd.getAdInfo().setIs_force(slot.isIs_force());
                }
                UnionAdTracker.show(showAd.getAdInfo());
            }

            listener.onLoad(showAd);

            for (int i = 0; i < cacheRewardVideoAd.get(slot.getSlotId()).size(); i++) {
                BLogger.e("UAD_LOG", slot.getSlotId()+"->瀑布流列表的 cpm=" +
                        cacheRewardVideoAd.get(slot.getSlotId()).get(i).getCpm() +
                        " cacheTime=" + cacheRewardVideoAd.get(slot.getSlotId()).get(i).getCacheTime());
            }

            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

            if (cacheRewardVideoAd.containsKey(biddingSlotId) && cacheRewardVideoAd.get(biddingSlotId).size()>0){
                for (int i = 0; i < cacheRewardVideoAd.get(biddingSlotId).size(); i++) {
                    BLogger.e("UAD_LOG", "竞价列表排序后列表的 cpm=" +
                            cacheRewardVideoAd.get(biddingSlotId).get(i).getCpm() +
                            " cacheTime=" + cacheRewardVideoAd.get(biddingSlotId).get(i).getCacheTime());
                }
            }

            // 展示后移除已使用的缓存广告
            cacheRewardVideoAd.get(showAd.getAdInfo().getSlotId()).remove(0);

            return true;
        } else if (hasFullBuff(slot) && fullListener != null &&
                !isWf) {
            BLogger.e("UAD_LOG", "读取瀑布流缓存全屏视频内容 cpm= " + cacheFullVideoAd.get(slot.getSlotId()).get(0).getCpm()
                    + "cacheTime=" + cacheFullVideoAd.get(slot.getSlotId()).get(0).getCacheTime()
                    + "wfSort=" + cacheFullVideoAd.get(slot.getSlotId()).get(0).getWfSort());

            UnionFullScreenVideoAd showAd = getRealShowUnionFullScreenVideoAd(slot.getSlotId());
            if(null == showAd){
                return false;
            }
            slot.setCache_time(showAd.getCacheTime());
            slot.setWf_switch("1");
            slot.setWf_sort(showAd.getWfSort());
            slot.setCpm(showAd.getCpm());
            slot.setAdCount(1);

            if (showAd.getAdInfo() != null){
                showAd.getAdInfo().setIs_force(slot.isIs_force());
            }
            UnionAdTracker.show(showAd.getAdInfo());

            fullListener.onLoad(showAd);

            for (int i = 0; i < cacheFullVideoAd.get(slot.getSlotId()).size(); i++) {
                BLogger.e("UAD_LOG", slot.getSlotId()+"->瀑布流列表的 cpm=" +
                        cacheFullVideoAd.get(slot.getSlotId()).get(i).getCpm());
            }

            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

            if (cacheFullVideoAd.containsKey(biddingSlotId) && cacheFullVideoAd.get(biddingSlotId).size()>0){
                for (int i = 0; i < cacheFullVideoAd.get(biddingSlotId).size(); i++) {
                    BLogger.e("UAD_LOG", "竞价列表排序后列表的 cpm=" +
                            cacheFullVideoAd.get(biddingSlotId).get(i).getCpm() +
                            " cacheTime=" + cacheFullVideoAd.get(biddingSlotId).get(i).getCacheTime());
                }
            }

            // 展示后移除已使用的缓存广告
            cacheFullVideoAd.get(showAd.getAdInfo().getSlotId()).remove(0);
            return true;

        } else if (hasBiddingRewardBuff() && listener != null &&
                !isWf && !hasRewardBuff(slot)) {
            // When passed the bidding slot id, the helper compares that head with itself, so it
            // returns the bidding head without the bidding marks.
            UnionRewardVideoAd showAd = getRealShowUnionRewardVideoAd(AdTool.getAdTool()
                    .getAdxManager().getBiddingSlotId());
            if(null == showAd){
                return false;
            }
            slot.setCache_time(showAd.getCacheTime());
            slot.setWf_switch("1");
            slot.setWf_sort(showAd.getWfSort());
            slot.setCpm(showAd.getCpm());
            slot.setAdCount(1);

            BLogger.d("UAD_LOG", "ad_show_source=" + showAd.source());

            if (showAd.getAdInfo() != null){
                showAd.getAdInfo().setIs_force(slot.isIs_force());
            }
            UnionAdTracker.show(showAd.getAdInfo());

            listener.onLoad(showAd);

            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

            for (int i = 0; i < cacheRewardVideoAd.get(biddingSlotId).size(); i++) {
                BLogger.e("UAD_LOG", "竞价列表排序后列表的 cpm=" +
                        cacheRewardVideoAd.get(biddingSlotId).get(i).getCpm() +
                        " cacheTime=" + cacheRewardVideoAd.get(biddingSlotId).get(i).getCacheTime());
            }


            // Always removes the bidding list's head, which is the ad just delivered.
            cacheRewardVideoAd.get(biddingSlotId).remove(0);
            return true;

        } else if (hasBiddingFullBuff() && fullListener != null &&
                !isWf && !hasFullBuff(slot)) {
            UnionFullScreenVideoAd showAd = getRealShowUnionFullScreenVideoAd(AdTool.getAdTool()
                    .getAdxManager().getBiddingSlotId());
            if(null == showAd){
                return false;
            }
            slot.setCache_time(showAd.getCacheTime());
            slot.setWf_switch("1");
            slot.setWf_sort(showAd.getWfSort());
            slot.setCpm(showAd.getCpm());
            slot.setAdCount(1);

            BLogger.d("UAD_LOG", "ad_show_source=" + showAd.source());

            if (showAd.getAdInfo() != null){
                showAd.getAdInfo().setIs_force(slot.isIs_force());
            }
            UnionAdTracker.show(showAd.getAdInfo());

            fullListener.onLoad(showAd);

            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

            for (int i = 0; i < cacheFullVideoAd.get(biddingSlotId).size(); i++) {
                BLogger.e("UAD_LOG", "竞价列表排序后列表的 cpm=" +
                        cacheFullVideoAd.get(biddingSlotId).get(i).getCpm() +
                        " cacheTime=" + cacheFullVideoAd.get(biddingSlotId).get(i).getCacheTime());
            }

            cacheFullVideoAd.get(biddingSlotId).remove(0);
            return true;

        } else {
            return false;
        }
    }

    /**
     * 预加载竞价瀑布流视频广告
     *
     * @param slotId
     * @param isBiddingSlot
     */
    private void loadbiddingWfVideoAd(final long slotId, final boolean isBiddingSlot) {
        // Runs only for slots flagged for bidding, with a valid bidding slot id and an empty
        // bidding cache, and only once per preLoadWfVideoAd pass because of hasBidding.
        if (!isContinueReqBiddingWf(slotId)){
            return;
        }

        if (hasBidding){
            return;
        }

        hasBidding = true;

        final long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

        final UnionAdSlot adSlot = new UnionAdSlot
                .Builder()
                .setSlotId(biddingSlotId)
                .setSlotType(AdTool.getAdTool().getAdxManager().getWfSlotType(biddingSlotId))
                .setAdCount(1)
                .build();
        // isBiddingSlot is false when the call came from a full cache in preLoadWfVideoAd, and
        // true when it follows a waterfall load or failure.
        adSlot.setBiddingSlot(isBiddingSlot);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isWf = false;
                /*获取瀑布流配置*/
                List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                        .getWfSoList(adSlot.getSlotId());
                if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
                    isWf = true;
                }

                if (!isWf) {
                    return;
                }

                // Uses the requesting slot's cache head, not the bidding slot's, to decide how
                // many bidding layers are worth requesting.
                int biddingOffset = getBiddingOffset(slotId, wfSoList);

                BLogger.d("UAD_LOG", "从顶部到第" + biddingOffset + "层进行竞价请求");

                /*wfMap每次先清空*/
                if (wfMap.containsKey(adSlot.getSlotId())) {
                    wfMap.get(adSlot.getSlotId()).clear();
                } else {
                    wfMap.put(adSlot.getSlotId(), new Vector<AdSetting.Data.As.Wf.So>());
                }


                if (biddingOffset < 0){
                    return;
                }

                // Clamps the offset to the last layer. Example: offset 7 with 4 layers becomes 3,
                // so all four layers are queued.
                if (biddingOffset + 1 > wfSoList.size() ){
                    biddingOffset = wfSoList.size() - 1;
                }

                for (int j = 0; j < biddingOffset + 1; j++) {
                    wfMap.get(adSlot.getSlotId()).add(wfSoList.get(j));
                }


                BLogger.d("UAD_LOG", "竞价 slotId=" + adSlot.getSlotId() + " wfList.size= " + wfMap.get(adSlot.getSlotId()).size());

                isCaching.put(adSlot.getSlotId(), true);

                // Results go into the bidding slot's cache only. Unlike the main pass, these
                // listeners start no retry and no further bidding.
                fetchWfRewardVideoAd(adSlot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.e("UAD_LOG", "竞价 缓存激励视频失败: " + message);
                        isCaching.put(adSlot.getSlotId(), false);
                    }

                    @Override
                    public void onLoad(UnionRewardVideoAd ad) {
                        try {
                            isCaching.put(adSlot.getSlotId(), false);
                            BLogger.e("UAD_LOG", Thread.currentThread().getName() + " 竞价 slotId=" + adSlot.getSlotId()
                                    + " 缓存激励视频成功 cpm=" + ad.getCpm() + " wfSort=" + ad.getWfSort()
                                    + " unitId=" + ad.getAdInfo().getUnitId());

                            if (cacheRewardVideoAd.containsKey(adSlot.getSlotId())) {
                                cacheRewardVideoAd.get(adSlot.getSlotId()).add(ad);
                                Collections.sort(cacheRewardVideoAd.get(adSlot.getSlotId()), new ComparatorSort());
                            } else {
                                List<UnionRewardVideoAd> rewardVideoAds = new ArrayList<>();
                                rewardVideoAds.add(ad);
                                cacheRewardVideoAd.put(adSlot.getSlotId(), rewardVideoAds);
                            }
                            BLogger.d("UAD_LOG", "竞价 瀑布流激励视频缓存广告位 " + adSlot.getSlotId()
                                    + " 缓存大小 " + cacheRewardVideoAd.get(adSlot.getSlotId()).size());

                        } catch (Exception e) {
                            BLogger.e("UAD_LOG", "竞价 激励视频缓存异常: " + e.getMessage());
                        }
                    }
                }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.e("UAD_LOG", "竞价 缓存全屏视频失败: " + message);
                    }

                    @Override
                    public void onLoad(UnionFullScreenVideoAd ad) {
                        try {
                            BLogger.e("UAD_LOG", "竞价 缓存全屏视频成功 cpm=" + ad.getCpm());
                            if (cacheFullVideoAd.containsKey(adSlot.getSlotId())) {
                                cacheFullVideoAd.get(adSlot.getSlotId()).add(ad);
                                Collections.sort(cacheFullVideoAd.get(adSlot.getSlotId()),new FullComparatorSort());
                            } else {
                                List<UnionFullScreenVideoAd> fullVideoAds = new ArrayList<>();
                                fullVideoAds.add(ad);
                                cacheFullVideoAd.put(adSlot.getSlotId(), fullVideoAds);
                            }
                            BLogger.d("UAD_LOG", "竞价 瀑布流全屏视频缓存广告位 " + adSlot.getSlotId()
                                    + " 缓存大小 " + cacheFullVideoAd.get(adSlot.getSlotId()).size());
                            BLogger.d("UAD_LOG", "竞价 wfSoList.size= " + wfSoList.size());
                        } catch (Exception e) {
                            BLogger.e("UAD_LOG", "竞价 全屏视频缓存异常: " + e.getMessage());
                        }
                    }
                }, true);
            }
        },0);
    }

    private  void  reLoadWfVideoAd(final long slotId, final String sort ){
        // Only whether the retry delay is positive matters here; a value of 0 or less disables
        // retries. The retry itself is posted with no delay.
        long retryDelayTime = AdTool.getAdTool().getAdxManager().getRetryDelayTime(slotId);

        if (retryDelayTime <= 0){
            return;
        }

        int wfCount = AdTool.getAdTool().getAdxManager().getWfReqCount(slotId);

        // After a successful load (sort other than "-1"), a retry runs only when the cache holds
        // exactly wfReqCount ads. After a failure ("-1"), it runs only when the slot's list exists
        // but is empty. Example: wfReqCount 3 and 3 cached ads after a load qualify; 2 do not.
        boolean continueReq = (cacheRewardVideoAd.size() > 0 &&
                cacheRewardVideoAd.containsKey(slotId) &&
                cacheRewardVideoAd.get(slotId) != null &&
                cacheRewardVideoAd.get(slotId).size() == wfCount && !"-1".equals(sort))
                || (cacheFullVideoAd.size() > 0 &&
                cacheFullVideoAd.containsKey(slotId) &&
                cacheFullVideoAd.get(slotId) != null &&
                cacheFullVideoAd.get(slotId).size() == wfCount && !"-1".equals(sort) );

        boolean continueReq0 = (cacheRewardVideoAd.size() > 0 &&
                cacheRewardVideoAd.containsKey(slotId) &&
                cacheRewardVideoAd.get(slotId) != null &&
                cacheRewardVideoAd.get(slotId).size() == 0 && "-1".equals(sort))
                || (cacheFullVideoAd.size() > 0 &&
                cacheFullVideoAd.containsKey(slotId) &&
                cacheFullVideoAd.get(slotId) != null &&
                cacheFullVideoAd.get(slotId).size() == 0 && "-1".equals(sort) );

        BLogger.d("UAD_LOG", "是否进行重试 -->" + (continueReq || continueReq0));

        if (!(continueReq || continueReq0)){
            return;
        }

        final UnionAdSlot adSlot = new UnionAdSlot
                .Builder()
                .setSlotId(slotId)
                .setSlotType(AdTool.getAdTool().getAdxManager().getWfSlotType(slotId))
                .setAdCount(1)
                .build();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BLogger.d("UAD_LOG", "从顶部到第" + sort + "层重试");

                boolean isWf = false;
                /*获取瀑布流配置*/
                List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                        .getWfSoList(adSlot.getSlotId());
                if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
                    isWf = true;
                }

                if (!isWf) {
                    return;
                }


                /*wfMap每次先清空*/
                if (wfMap.containsKey(adSlot.getSlotId())) {
                    wfMap.get(adSlot.getSlotId()).clear();
                } else {
                    wfMap.put(adSlot.getSlotId(), new Vector<AdSetting.Data.As.Wf.So>());
                }

                // Queues layers 0 to sort. Example: "2" gives 3 layers. "-1" gives 0, which is
                // turned into the full list size. If the list is shorter than endWfSort, the inner
                // check fails on every pass, nothing is queued, and fetchWfRewardVideoAd returns
                // without a request.
                int endWfSort = Integer.parseInt(sort) + 1 ;

                if (endWfSort == 0){
                    endWfSort = wfSoList.size();
                }

                for (int j = 0; j < endWfSort ; j++) {
                    if (endWfSort <=  wfSoList.size()) {
                        wfMap.get(adSlot.getSlotId()).add(wfSoList.get(j));
                    }
                }

                BLogger.d("UAD_LOG", "重试 slotId=" + adSlot.getSlotId() + " wfList.size= " + wfMap.get(adSlot.getSlotId()).size());

                isCaching.put(adSlot.getSlotId(), true);

                // Marks the request as a retry for tracking. These listeners start no further
                // retries, so one retry follows each qualifying load or failure.
                adSlot.setRty_cn(1);

                fetchWfRewardVideoAd(adSlot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.e("UAD_LOG", "重试 缓存激励视频失败: " + message);
                        isCaching.put(adSlot.getSlotId(), false);
                    }

                    @Override
                    public void onLoad(UnionRewardVideoAd ad) {
                        try {
                            isCaching.put(adSlot.getSlotId(), false);
                            BLogger.e("UAD_LOG", Thread.currentThread().getName() + " 重试 slotId=" + adSlot.getSlotId()
                                    + " 缓存激励视频成功 cpm=" + ad.getCpm() + " wfSort=" + ad.getWfSort()
                                    + " unitId=" + ad.getAdInfo().getUnitId());

                            if (cacheRewardVideoAd.containsKey(adSlot.getSlotId())) {
                                cacheRewardVideoAd.get(adSlot.getSlotId()).add(ad);
                                Collections.sort(cacheRewardVideoAd.get(adSlot.getSlotId()), new ComparatorSort());
                            } else {
                                List<UnionRewardVideoAd> rewardVideoAds = new ArrayList<>();
                                rewardVideoAds.add(ad);
                                cacheRewardVideoAd.put(adSlot.getSlotId(), rewardVideoAds);
                            }
                            BLogger.d("UAD_LOG", "重试 瀑布流激励视频缓存广告位 " + adSlot.getSlotId()
                                    + " 缓存大小 " + cacheRewardVideoAd.get(adSlot.getSlotId()).size());
                            UnionAdTracker.reportCacheNum(ad.getAdInfo(), cacheRewardVideoAd.get(adSlot.getSlotId()).size());
                        } catch (Exception e) {
                            BLogger.e("UAD_LOG", "重试 激励视频缓存异常: " + e.getMessage());
                        }
                    }
                }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.e("UAD_LOG", "重试 缓存全屏视频失败: " + message);
                    }

                    @Override
                    public void onLoad(UnionFullScreenVideoAd ad) {
                        try {
                            BLogger.e("UAD_LOG", "重试 缓存全屏视频成功 cpm=" + ad.getCpm());

                            if (cacheFullVideoAd.containsKey(adSlot.getSlotId())) {
                                cacheFullVideoAd.get(adSlot.getSlotId()).add(ad);
                                Collections.sort(cacheFullVideoAd.get(adSlot.getSlotId()),new FullComparatorSort());
                            } else {
                                List<UnionFullScreenVideoAd> fullVideoAds = new ArrayList<>();
                                fullVideoAds.add(ad);
                                cacheFullVideoAd.put(adSlot.getSlotId(), fullVideoAds);
                            }
                            BLogger.d("UAD_LOG", "重试 瀑布流全屏视频缓存广告位 " + adSlot.getSlotId()
                                    + " 缓存大小 " + cacheFullVideoAd.get(adSlot.getSlotId()).size());
                            BLogger.d("UAD_LOG", "重试 wfSoList.size= " + wfSoList.size());
                            UnionAdTracker.reportCacheNum(ad.getAdInfo(), cacheFullVideoAd.get(adSlot.getSlotId()).size());
                        } catch (Exception e) {
                            BLogger.e("UAD_LOG", "重试 全屏视频缓存异常: " + e.getMessage());
                        }
                    }
                }, true);
            }
        }, 0);

    }

    /**
     * 判断瀑布流缓存的广告入队是否需要继续，如果队列已满，不进行入队
     * @param unionAdSlot
     * @return
     */
    private boolean isContinueReq(UnionAdSlot unionAdSlot){
        // Returns false only when either cache for the slot holds more than wfReqCount ads. With
        // wfReqCount 3, a size of 3 still returns true and a size of 4 returns false. The size()
        // <= 0 checks refer to the number of slots in each map, not to list lengths.
        int wfCount = AdTool.getAdTool().getAdxManager().getWfReqCount(unionAdSlot.getSlotId());
        // 判断是否继续填入池子
        return (cacheRewardVideoAd.size() <= 0 ||
                !cacheRewardVideoAd.containsKey(unionAdSlot.getSlotId()) ||
                cacheRewardVideoAd.get(unionAdSlot.getSlotId()) == null ||
                cacheRewardVideoAd.get(unionAdSlot.getSlotId()).size() <= wfCount) &&
                (cacheFullVideoAd.size() <= 0 ||
                        !cacheFullVideoAd.containsKey(unionAdSlot.getSlotId()) ||
                        cacheFullVideoAd.get(unionAdSlot.getSlotId()) == null ||
                        cacheFullVideoAd.get(unionAdSlot.getSlotId()).size() <= wfCount);
    }

    /**
     * 判断是否需要进行竞价瀑布流请求，竞价缓存已存在时不再请求
     * @param slotId
     * @return
     */
    private boolean isContinueReqBiddingWf(long slotId){
        // Bidding is skipped when the slot is not flagged for bidding, when no bidding slot is
        // configured (negative id), or when either bidding cache still holds an ad.
        boolean isWf = AdTool.getAdTool().getAdxManager().wfIsBd(slotId);

        BLogger.d("UAD_LOG", slotId + "是否进行竞价请求 -->" + isWf);

        if (!isWf) {
            return false;
        }

        final long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

        if (biddingSlotId < 0){
            return false;
        }

        if (cacheRewardVideoAd.containsKey(biddingSlotId) && cacheRewardVideoAd.get(biddingSlotId) != null && cacheRewardVideoAd.get(biddingSlotId).size() > 0){
            BLogger.d("UAD_LOG", "竞价瀑布流缓存size>0,不再进行竞价");
            return false;
        }

        if (cacheFullVideoAd.containsKey(biddingSlotId) && cacheFullVideoAd.get(biddingSlotId) != null && cacheFullVideoAd.get(biddingSlotId).size() > 0){
            BLogger.d("UAD_LOG", "竞价瀑布流缓存size>0,不再进行竞价");
            return false;
        }
        return true;
    }

    /**
     * 判断是否存在信息流瀑布流缓存
     *
     * @param slot
     * @return
     */
    private boolean hasFeedBuff(UnionAdSlot slot) {
        // Checks only that the list exists and is non-empty; feed ads are not checked for expiry
        // here.
        boolean has = false;
        if (cacheFeedAd.size() > 0 && cacheFeedAd.containsKey(slot.getSlotId())
                && cacheFeedAd.get(slot.getSlotId()) != null
                && cacheFeedAd.get(slot.getSlotId()).size() > 0) {
            has = true;
        }
        return has;
    }

    /**
     * 判断是否存在有效的激励视频瀑布流缓存，过期的缓存会被移除
     *
     * @param slot
     * @return
     */
    private boolean hasRewardBuff(UnionAdSlot slot) {

        // Checks every entry, and expired ads are reported and removed on the way. The i-- after
        // each removal re-reads the same index. Example: [valid, expired, valid] removes index 1,
        // then the third ad moves to index 1 and is checked next.
        boolean hasBuff = false;
        if (cacheRewardVideoAd.size() > 0
                && cacheRewardVideoAd.containsKey(slot.getSlotId())
                && cacheRewardVideoAd.get(slot.getSlotId()) != null
                && cacheRewardVideoAd.get(slot.getSlotId()).size() > 0) {
            for (int i = 0; i < cacheRewardVideoAd.get(slot.getSlotId()).size(); i++) {
                boolean valid = cacheRewardVideoAd.get(slot.getSlotId()).get(i).isValid();
                if (valid) {
                    hasBuff = true;
                } else {
                    UnionAdTracker.adCacheTimeout(cacheRewardVideoAd.get(slot.getSlotId()).get(i).getAdInfo());
                    cacheRewardVideoAd.get(slot.getSlotId()).remove(i--);
                }
            }
        }
        return hasBuff;
    }

    /**
     * 判断竞价广告位是否存在有效的激励视频缓存，过期的缓存会被移除
     *
     * @return
     */
    private boolean hasBiddingRewardBuff() {
        // Same pruning as hasRewardBuff but on the bidding slot's list, so calling it changes that
        // cache.
        long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
        if (biddingSlotId < 0){
            return false;
        }
        boolean hasBuff = false;
        if (cacheRewardVideoAd.size() > 0
                && cacheRewardVideoAd.containsKey(biddingSlotId)
                && cacheRewardVideoAd.get(biddingSlotId) != null
                && cacheRewardVideoAd.get(biddingSlotId).size() > 0) {
            for (int i = 0; i < cacheRewardVideoAd.get(biddingSlotId).size(); i++) {
                boolean valid = cacheRewardVideoAd.get(biddingSlotId).get(i).isValid();
                if (valid) {
                    hasBuff = true;
                } else {
                    UnionAdTracker.adCacheTimeout(cacheRewardVideoAd.get(biddingSlotId).get(i).getAdInfo());
                    cacheRewardVideoAd.get(biddingSlotId).remove(i--);
                }
            }
        }
        if (hasBuff) {
            BLogger.d("UAD_LOG", "竞价瀑布流存在缓存激励视频");
        }
        return hasBuff;
    }

    /**
     * 判断是否存在有效的全屏视频瀑布流缓存，首个缓存过期时移除整个缓存
     *
     * @param slot
     * @return
     */
    private boolean hasFullBuff(UnionAdSlot slot) {
        // Only the head is checked. If the head has expired, the whole slot entry is deleted,
        // including any later ads that might still be valid.
        boolean hasBuff = false;
        if (cacheFullVideoAd.size() > 0
                && cacheFullVideoAd.containsKey(slot.getSlotId())
                && cacheFullVideoAd.get(slot.getSlotId()) != null
                && cacheFullVideoAd.get(slot.getSlotId()).size() > 0) {
            boolean valid = cacheFullVideoAd.get(slot.getSlotId()).get(0).isValid();
            if (valid) {
                hasBuff = true;
            } else {
                UnionAdTracker.adCacheTimeout(cacheFullVideoAd.get(slot.getSlotId()).get(0).getAdInfo());
                cacheFullVideoAd.remove(slot.getSlotId());
            }
        }
        return hasBuff;
    }

    /**
     * 判断竞价广告位是否存在有效的全屏视频缓存，首个缓存过期时移除整个缓存
     *
     * @return
     */
    private boolean hasBiddingFullBuff() {
        // Same head-only rule as hasFullBuff, applied to the bidding slot; an expired head deletes
        // the entire bidding full-screen list.
        boolean hasBuff = false;
        long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
        if (biddingSlotId < 0){
            return false;
        }
        if (cacheFullVideoAd.size() > 0
                && cacheFullVideoAd.containsKey(biddingSlotId)
                && cacheFullVideoAd.get(biddingSlotId) != null
                && cacheFullVideoAd.get(biddingSlotId).size() > 0) {
            boolean valid = cacheFullVideoAd.get(biddingSlotId).get(0).isValid();
            if (valid) {
                hasBuff = true;
            } else {
                UnionAdTracker.adCacheTimeout(cacheFullVideoAd.get(biddingSlotId).get(0).getAdInfo());
                cacheFullVideoAd.remove(biddingSlotId);
            }
        }
        if (hasBuff) {
            BLogger.d("UAD_LOG", "竞价瀑布流存在缓存全屏视频");
        }
        return hasBuff;
    }

    /**
     * 选择瀑布流缓存中要展示的广告，竞价广告CPM高于瀑布流广告时展示竞价广告
     *
     * @param slotId
     * @return
     */
    private UnionRewardVideoAd getRealShowUnionRewardVideoAd(long slotId){
        // Starts from this slot's head. When the bidding cache has a valid ad and the slot is
        // flagged for bidding, the bidding head wins only with a strictly higher cpm, and a tie
        // keeps the slot's own ad. Example: bidding 300 against own 250 returns the bidding ad,
        // marked as a bidding ad with this origin slot. A missing list throws inside the try, and
        // null is returned.
        UnionRewardVideoAd showAd = null;
        try {
            showAd = cacheRewardVideoAd.get(slotId).get(0);

            boolean wfIsBd = AdTool.getAdTool().getAdxManager().wfIsBd(slotId);

            if (hasBiddingRewardBuff() && wfIsBd){
                UnionRewardVideoAd bdAd = cacheRewardVideoAd.get(AdTool.getAdTool().getAdxManager()
                        .getBiddingSlotId()).get(0);
                if (showAd == null && bdAd != null){
                    if (bdAd.getAdInfo()!= null){
                        bdAd.getAdInfo().setIs_bidding_ad(true);
                        bdAd.getAdInfo().setOrigin_slotId(slotId);
                    }
                    return bdAd;
                }
                if (bdAd != null && bdAd.getCpm() > showAd.getCpm()){
                    BLogger.d("UAD_LOG", "竞价成功，展示竞价广告");
                    if (bdAd.getAdInfo()!= null){
                        bdAd.getAdInfo().setIs_bidding_ad(true);
                        bdAd.getAdInfo().setOrigin_slotId(slotId);
                    }
                    BLogger.d("UAD_LOG", "竞价CPM=" + bdAd.getCpm() +" 非竞价CPM="+showAd.getCpm());

                    return bdAd;
                } else {
                    BLogger.d("UAD_LOG", "竞价失败，展示非竞价广告");
                    if (bdAd != null) {
                        BLogger.d("UAD_LOG", "竞价CPM=" + bdAd.getCpm() +" 非竞价CPM="+showAd.getCpm());
                    }
                    return showAd;
                }
            } else {
                return showAd;
            }
        }catch (Exception e){

        }
        return showAd;
    }

    /**
     * 选择瀑布流缓存中要展示的全屏视频广告，竞价广告CPM高于瀑布流广告时展示竞价广告
     *
     * @param slotId
     * @return
     */
    private UnionFullScreenVideoAd getRealShowUnionFullScreenVideoAd(long slotId){
        // Full-screen counterpart of getRealShowUnionRewardVideoAd: the bidding head must beat
        // this slot's head by cpm, ties keep the slot's ad, and exceptions return whatever head
        // was read so far.
        UnionFullScreenVideoAd showAd = null;
        try {
            showAd = cacheFullVideoAd.get(slotId).get(0);

            boolean wfIsBd = AdTool.getAdTool().getAdxManager().wfIsBd(slotId);

            if (hasBiddingFullBuff() && wfIsBd){
                UnionFullScreenVideoAd bdAd = cacheFullVideoAd.get(AdTool.getAdTool().getAdxManager()
                        .getBiddingSlotId()).get(0);
                if (showAd == null && bdAd != null){
                    if (bdAd.getAdInfo()!= null){
                        bdAd.getAdInfo().setIs_bidding_ad(true);
                        bdAd.getAdInfo().setOrigin_slotId(slotId);
                    }
                    return bdAd;
                }

                if (bdAd != null && bdAd.getCpm() > showAd.getCpm()){
                    BLogger.d("UAD_LOG", "全屏视频竞价成功，展示竞价广告");
                    if (bdAd.getAdInfo()!= null){
                        bdAd.getAdInfo().setIs_bidding_ad(true);
                        bdAd.getAdInfo().setOrigin_slotId(slotId);
                    }

                    return bdAd;
                } else {
                    BLogger.d("UAD_LOG", "全屏视频竞价失败，展示非竞价广告");
                    if (bdAd != null) {
                        BLogger.d("UAD_LOG", "竞价CPM=" + bdAd.getCpm() +" 非竞价CPM="+showAd.getCpm());
                    }
                    return showAd;
                }

            } else {
                return showAd;
            }
        }catch (Exception e){

        }
        return showAd;
    }


    private int getBiddingOffset(long slotId,  List<AdSetting.Data.As.Wf.So> wfSoList ){
        // Returns the index of the first layer whose configured cpm is at or below the cached
        // head's cpm, checking the reward cache before the full-screen one. Example: layers [500,
        // 300, 200, 100] with head cpm 250 gives 2. With no cache, no matching layer, or a parse
        // error it stays 0, so only the top layer is queued.
        int offset = 0;
        try{
            if (cacheRewardVideoAd.size() > 0
                    && cacheRewardVideoAd.containsKey(slotId) &&
                    cacheRewardVideoAd.get(slotId) != null && cacheRewardVideoAd.get(slotId).size() > 0 ){
                for (int i = 0; i < wfSoList.size(); i++) {
                    if (Integer.parseInt(wfSoList.get(i).getCpm()) <= cacheRewardVideoAd.get(slotId).get(0).getCpm()){
                        offset = i;
                        break;
                    }
                }
            } else if (cacheFullVideoAd.size() > 0
                    && cacheFullVideoAd.containsKey(slotId) &&
                    cacheFullVideoAd.get(slotId) != null && cacheFullVideoAd.get(slotId).size() > 0 ){
                for (int i = 0; i < wfSoList.size(); i++) {
                    if (Integer.parseInt(wfSoList.get(i).getCpm()) <= cacheFullVideoAd.get(slotId).get(0).getCpm()){
                        offset = i ;
                        break;
                    }
                }
            }

        }catch (Exception e){

        }

        BLogger.d("UAD_LOG", "biddingOffset -->" + offset);
        return offset;
    }

    /**
     * 缓存已满时获取首个缓存广告所在的瀑布流层级，否则返回-1
     *
     * @param slotId
     * @return
     */
    private int getWfOffset(long slotId) {
        // count is the configured number of parallel waterfall requests. A parse failure of the
        // head's sort string leaves the result at -1. Example: count 3 with 3 cached ads whose
        // head sort is "1" returns 1.
        int count = AdTool.getAdTool().getAdxManager().getWfReqCount(slotId);
        int wfEndSort = -1;
        try {


            if (cacheRewardVideoAd.size() > 0
                    && cacheRewardVideoAd.containsKey(slotId) &&
                    cacheRewardVideoAd.get(slotId) != null && cacheRewardVideoAd.get(slotId).size() >= count){
                String sortStr = cacheRewardVideoAd.get(slotId).get(0).getWfSort();
                wfEndSort = Integer.parseInt(sortStr);
            } else if (cacheFullVideoAd.size() > 0
                    && cacheFullVideoAd.containsKey(slotId) &&
                    cacheFullVideoAd.get(slotId) != null && cacheFullVideoAd.get(slotId).size() >= count){
                String sortStr = cacheFullVideoAd.get(slotId).get(0).getWfSort();
                wfEndSort = Integer.parseInt(sortStr);
            }

        }catch (Exception e){

        }

        BLogger.d("UAD_LOG", "wfEndSort -->" + wfEndSort);
        return wfEndSort;
    }


    /**
     * Runs up to wfReqCount layer requests in parallel on a new fixed pool, and gives each backup
     * a CyclicBarrier with that many parties. A partly filled cache (between 1 and count - 1 ads)
     * or a valid cached ad cuts the run to one request, and a configured count of 0 or less
     * becomes 1. Example: count 3 with 5 queued layers runs 3 tasks that take layers 0, 1 and 2,
     * and layers 3 and 4 stay queued.
     */
    private void fetchWfRewardVideoAd(final UnionAdSlot adSlot,
                                      final UnionRewardVideoAd.UnionRewardVideoAdListener listener,
                                      final UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenVideoAdListener,
                                      final boolean isBuff) {
        int count = AdTool.getAdTool().getAdxManager().getWfReqCount(adSlot.getSlotId());
        // 判断瀑布流是否已存在缓存
        if (((cacheRewardVideoAd.get(adSlot.getSlotId()) != null
                && cacheRewardVideoAd.get(adSlot.getSlotId()).size() < count
                && cacheRewardVideoAd.get(adSlot.getSlotId()).size() > 0)
                || (cacheFullVideoAd.get(adSlot.getSlotId()) != null
                && cacheFullVideoAd.get(adSlot.getSlotId()).size() < count
                && cacheFullVideoAd.get(adSlot.getSlotId()).size() > 0))) {
            count = 1;

            BLogger.d("UAD_LOG", "已经存在缓存，只串行缓存1个");
        }
        if (count <= 0) {
            count = 1;
        }

        // These checks also prune expired ads from the slot's caches before the pool is sized.
        if (hasRewardBuff(adSlot) || hasFullBuff(adSlot)){
            count = 1;
        }
        ExecutorService executorService = Executors.newFixedThreadPool(count);
        final CyclicBarrier cyclicBarrier = new CyclicBarrier(count, new Runnable() {
            int count = 0;
            @Override
            public void run() {
                BLogger.d("UAD_LOG", Thread.currentThread().getName() + adSlot.getSlotId() +" 完成" + count++ +"次任务");
            }
        });

        // 取瀑布流首层配置
        final AdTypeInfo adTypeInfo = getWfAdTypeInfo(wfMap.get(adSlot.getSlotId()));

        if (null == adTypeInfo) {
            return;
        }

        adSlot.setWf_switch("1");
        String source = adTypeInfo.getSource();
        String unitId = adTypeInfo.getUnitId();
        adSlot.setCpm(adTypeInfo.getCpm());
        adSlot.setWf_sort("" + adTypeInfo.getWf_sort());
        adSlot.setValid_time(adTypeInfo.getValid_time());
        adSlot.setUnitId(unitId);
        adSlot.setReq_count(count);

        if ("fs".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
            adSlot.setIs_fs("1");
        } else {
            adSlot.setIs_fs("0");
        }

        UnionAdTracker.slot(adSlot, source);

        for (int i = 0; i < count; i++) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdTypeInfo layerTypeInfo;
                        // Each task needs its own slot copy, because the fetch methods write the
                        // layer's cpm, unit id and sort into the slot they receive.
                        UnionAdSlot slot = adSlot.clone();
                        // Reading the head and removing it must happen together under one lock, so
                        // that no two tasks request the same layer.
                        synchronized (AdManager.this){
                            BLogger.e("UAD_LOG", "synchronized ：" + Thread.currentThread().getName());
                            layerTypeInfo = getWfAdTypeInfo(wfMap.get(slot.getSlotId()));
                            wfMap.get(slot.getSlotId()).remove(0);
                            slot.setWf_switch("1");
                        }

                        // A task that finds no layer left ends without making a request.
                        if (null == layerTypeInfo) {
                            return;
                        }

                        BLogger.e("UAD_LOG", "线程" + Thread.currentThread().getName() + ":" + Thread.currentThread().getName() + "执行第1步。");
                        BLogger.e("UAD_LOG", "请求瀑布流激励视频wfSoList.unitid= " + layerTypeInfo.getUnitId());

                        if ("fs".equalsIgnoreCase(layerTypeInfo.getVideoAdType())){
                            BLogger.e("UAD_LOG", "请求瀑布流全屏视频 ");
                            WaterFullScreenVideoAdBackup waterfullRewardVideoAdBackup
                                    = new WaterFullScreenVideoAdBackup(slot, fullScreenVideoAdListener, isBuff, cyclicBarrier);
                            fetchFullScreenVideoAd(slot, layerTypeInfo, fullScreenVideoAdListener, waterfullRewardVideoAdBackup, isBuff);
                        } else {
                            /* 瀑布流辅助控制类 */
                            WaterfullRewardVideoAdBackup waterfullRewardVideoAdBackup
                                    = new WaterfullRewardVideoAdBackup(slot, listener, isBuff, cyclicBarrier);
                            BLogger.e("UAD_LOG", "请求瀑布流激励视频 ");
                            fetchRewardVideoAd(slot, layerTypeInfo, listener, waterfullRewardVideoAdBackup, isBuff);
                        }
                        BLogger.e("UAD_LOG", "线程" + Thread.currentThread().getName() + ":" + Thread.currentThread().getName() + "执行第2步。");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // shutdown lets the submitted tasks finish and then ends the pool's threads. It does not
        // wait for them.
        executorService.shutdown();
    }

    /**
     * 将瀑布流列表的首层配置转换为广告源信息
     *
     * @param wfSoList
     * @return
     */
    private AdTypeInfo getWfAdTypeInfo(List<AdSetting.Data.As.Wf.So> wfSoList) {
        // Maps only the first layer: si to unit id, id to source, vat to video type, cpm, pos to
        // wf sort, vt to valid time. It does not remove the layer; callers do that themselves.
        if (wfSoList == null || wfSoList.size() == 0) {
            return null;
        }
        final AdTypeInfo adTypeInfo = new AdTypeInfo();
        adTypeInfo.setUnitId(wfSoList.get(0).getSi());
        adTypeInfo.setSource(wfSoList.get(0).getId());
        adTypeInfo.setVideoAdType(wfSoList.get(0).getVat());
        adTypeInfo.setCpm(wfSoList.get(0).getCpm());
        adTypeInfo.setWf_sort(wfSoList.get(0).getPos());
        adTypeInfo.setValid_time(wfSoList.get(0).getVt());

        BLogger.d("UAD_LOG", "choose source=" + adTypeInfo.getSource());

        BLogger.d("UAD_LOG", "choose source cpm=" + adTypeInfo.getCpm());
        return adTypeInfo;
    }

    private AdTypeInfo getCacheSource(long slotId) {
        // Returns the single configured source for the slot, used for live requests and
        // interaction preloads, as opposed to waterfall layers.
        return AdTool.getAdTool().getAdxManager().chooseAdTypeInfo(slotId);
    }
}

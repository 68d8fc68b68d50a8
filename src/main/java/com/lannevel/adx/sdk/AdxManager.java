/*
 * Acts as the single process-wide entry point that answers ad-slot questions and starts ad loads
 * from a cached ad configuration. The configuration is parsed lazily from the JSON string kept in
 * shared preferences under liquid_ad_config and cached in adConfig. setLocalConfig drops that
 * cache and updateConfig rebuilds it. Almost every query asks getConfig first and returns a fixed
 * default when no configuration is available. User details come in through setUserInfo, which
 * copies them into the tracker's global parameters and saves the raw JSON so getUserInfo can
 * restore it later.
 */
package com.lannevel.adx.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lannevel.adx.sdk.ad.AdxHelper;
import com.lannevel.adx.sdk.ad.web.X5WebViewActivity;
import com.lannevel.adx.sdk.base.AdConfig;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.model.AdSetting;
import com.lannevel.adx.sdk.model.AdTypeInfo;
import com.lannevel.adx.sdk.model.UserInfo;
import com.lannevel.adx.sdk.tracker.LiquidAdTracker;
import com.lannevel.adx.sdk.tracker.report.core.AdBoxTracker;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AdxManager implements LiquidAdManager {
    /**
     * Parsed configuration shared by all getters; null means getConfig tries to parse the stored
     * JSON again on its next call.
     */
    private AdConfig adConfig = null;
    /**
     * Timeout from the latest loadSplashAd call; zero switches off the override in the timeout
     * getters.
     */
    private long splashAdRequestTimeout;
    /**
     * Slot of the latest splash request; the override applies to this slot only and stays until
     * the next splash load replaces it.
     */
    private long splashAdSlotId;
    private UserInfo userInfo = null;

    /**
     * Returns the one shared instance; the holder class, and with it the instance, is initialised
     * on the first call, which the JVM does once even across threads.
     */
    public static AdxManager get() {
        return Holder.instance;
    }

    private static class Holder {
        private static AdxManager instance = new AdxManager();
    }

    /**
     * Returns the cached configuration and parses it on first use. Without a context nothing is
     * read, adConfig stays null and the attempt repeats on the next call. The stored value
     * defaults to "{}" when nothing was saved, so a parse is still attempted on an empty JSON
     * object.
     */
    private final AdConfig getConfig() {
        if (null == adConfig) {
            String adConfigJson = null;
            if (AdTool.getAdTool().getContext() != null) {
                Log.d("dAdxManager", "获取配置: 读取缓存配置");
                adConfigJson = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext()).getString("liquid_ad_config", "{}");
            }
            if (!TextUtils.isEmpty(adConfigJson)) {
                Log.d("AdxManager", "获取配置: 线上配置不为null,开始解析");
                adConfig = AdConfig.instance(adConfigJson);
            } else {
                Log.e("AdxManager", "获取配置: 线上配置为null");
            }

        }
        return adConfig;
    }

    @Override
    public String getVersionName() {
        return "2.1.6";
    }

    @Override
    public final void setLocalConfig(String file) {
        // Local overrides work only in debug builds with a non-empty path; otherwise the call does
        // nothing.
        if (AdTool.getAdTool().isDebug() && !TextUtils.isEmpty(file)) {
            // The literal path reset clears the helper's loaded configuration and the cache
            // instead of reading a file.
            if ("reset".equalsIgnoreCase(file)) {
                AdxHelper.loadAdConfig(null);
                adConfig = null;
                return;
            }
            File configFile = new File(file);
            // A missing file is ignored without a log, and the stored configuration stays
            // unchanged.
            if (configFile.exists()) {
                Log.d("AdxManager", "载入本地广告配置文件: " + file);
                StringBuilder configJsonSb = new StringBuilder();
                try {
                    FileInputStream fileInputStream = new FileInputStream(configFile);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
                    String line;
                    // readLine drops line terminators, so the stored JSON is the file's lines
                    // joined with nothing between them.
                    while ((line = bufferedReader.readLine()) != null) {
                        configJsonSb.append(line);
                    }
                    bufferedReader.close();
                    Log.d("AdxManager", "本地广告配置json: " + configJsonSb.toString());
                    // The file content replaces the stored online configuration under the same
                    // key, so it stays until that key is written again.
                    SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext()).putString("liquid_ad_config", configJsonSb.toString());
                    // Clearing the cache makes the next getConfig parse the newly stored JSON.
                    adConfig = null;
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    public boolean isClose() {
        // With no configuration this reports false.
        return getConfig() != null && getConfig().isClose();
    }

    @Override
    public boolean isSlotEnable(long slotId) {
        return getConfig() != null && getConfig().isSlotEnable(slotId);
    }

    @Override
    public final void setUserInfo(Context context, String userInfoJson, String needPreloadByYidJson) {
        // A null context returns before anything is parsed, stored or reported.
        if (context == null) return;
        this.userInfo = UserInfo.fromJson(userInfoJson);
        // Each field is copied into the tracker's shared global parameter map; is_travel is turned
        // into a string by concatenating it with an empty string.
        AdBoxTracker.mGlobalParams.put("user_id", userInfo.getUserId());
        AdBoxTracker.mGlobalParams.put("gender", userInfo.getGender());
        AdBoxTracker.mGlobalParams.put("create_time", userInfo.getCreateTime());
        AdBoxTracker.mGlobalParams.put("yid", userInfo.getYid());
        AdBoxTracker.mGlobalParams.put("is_travel", "" + userInfo.getIsTravel());
        AdBoxTracker.mGlobalParams.put("age", userInfo.getAge());
        LiquidAdTracker.onUserAccountEvent(userInfoJson, needPreloadByYidJson);
        // Saving the raw JSON lets getUserInfo rebuild the user when no copy is held in memory.
        SharedPreferencesHelper.getInstance(context).putString("liquid_ad_user", userInfoJson);
        Log.d("AdxManager", "最终上报的json:" + this.userInfo);
    }

    @Override
    public final void complaint() {
        // Without a configuration there is no complaint URL, so no page is opened.
        if (getConfig() == null) {
            Log.e("AdxManager", "服务端下发配置错误");
            return;
        }
        final Intent intent = new Intent(AdTool.getAdTool().getContext(), X5WebViewActivity.class);
        intent.putExtra("url", getConfig().getComplainUrl());
        intent.putExtra("from", "complaint");
        if (getConfig() != null) {
            intent.putExtra("complainUrl", getConfig().getComplainUrl());
        }
        intent.putExtra("schemeSupport", true);
        intent.putExtra("downloadTag", -1);
        intent.putExtra("packageName", GlobalConfig.getPackName(AdTool.getAdTool().getContext()));
        // The context from AdTool need not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AdTool.getAdTool().getContext().startActivity(intent);
    }

    @Override
    public boolean wfIsBd(long slotId) {
        return getConfig() != null && getConfig().getWfIsBd(slotId);
    }

    @Override
    public int getWfReqCount(long slotId) {
        // Without a configuration the request count defaults to 1.
        if (getConfig() != null)
            return getConfig().getWfReqCount(slotId);
        return 1;
    }

    @Override
    public String getUROIAppId() {
        if (getConfig() != null) {
            return getConfig().getUROIAppId();
        }
        return "";
    }

    @Override
    public UserInfo getUserInfo() {
        // Restores the user on first call from the JSON saved by setUserInfo; when nothing was
        // saved it parses "{}".
        if (userInfo == null) {
            String json = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext()).getString("liquid_ad_user", "{}");
            userInfo = UserInfo.fromJson(json);
        }
        return userInfo;
    }

    /**
     * Unlike getConfig, this re-parses the stored JSON even when a configuration is already
     * cached, so newly saved settings take effect. Without a context, or with an empty stored
     * string, the previous cache is kept.
     */
    public void updateConfig() {
        if (AdTool.getAdTool().getContext() != null) {
            Log.d("AdxManager", "更新线上配置");
            String adConfigJson = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext()).getString("liquid_ad_config", "{}");
            if (!TextUtils.isEmpty(adConfigJson)) {
                Log.d("AdxManager", "获取配置: 线上配置不为null,开始解析");
                adConfig = AdConfig.instance(adConfigJson);
            }
        }
    }

    @Override
    public String getAdUnitId(long slotId, String source) {
        if (getConfig() != null)
            return getConfig().getAdUnitId(slotId, source);
        // A missing configuration is reported to the tracker with code 60004 before an empty unit
        // id is returned.
        LiquidAdTracker.error(slotId, 60004, source + "广告配置数据为空");
        return "";
    }

    @Override
    public String getAdUnitId(long slotId, String source, String supplier) {
        if (getConfig() != null)
            return getConfig().getAdUnitId(slotId, source, supplier);
        LiquidAdTracker.error(slotId, 60004, source + "广告配置数据为空");
        return "";
    }

    @Override
    public List<String> getNotSupportSdkList() {
        if (getConfig() != null)
            return getConfig().getNotSupportSdkList();
        // Callers get null, not an empty list, when no configuration exists.
        return null;
    }

    @Override
    public long getBiddingSlotId() {
        if (getConfig() != null)
            return getConfig().getBiddingSlotId();
        // -1 is returned when no configuration exists, in place of a bidding slot id.
        return -1;
    }

    @Override
    public boolean isLogoEnable() {
        return getConfig() != null && getConfig().isLogoEnable();
    }

    @Override
    public boolean isNeed_close() {
        return getConfig() != null && getConfig().isNeed_close();
    }

    @Override
    public int getRetryDelayTime(long slotId) {
        if (getConfig() != null)
            return getConfig().getRetryDelayTime(slotId);
        return 0;
    }

    @Override
    public List<String> getBackupSdkList(String source) {
        // A new list is built on each call, so callers may change it without touching the
        // configuration's list; without a configuration it holds the two built-in SDK entries for
        // tt and gdt.
        List<String> backupSdk = new ArrayList<>();
        if (getConfig() != null) {
            backupSdk.addAll(getConfig().getBackupSdkList(source));
            return backupSdk;
        } else {
            backupSdk.add("__sdk__tt");
            backupSdk.add("__sdk__gdt");
            return backupSdk;
        }
    }

    @Override
    public List<String> getFullScreenBackupSdkList(String source) {
        // Reads the same configured backup list as getBackupSdkList and uses the same two
        // fallbacks.
        List<String> backupSdk = new ArrayList<>();
        if (getConfig() != null) {
            backupSdk.addAll(getConfig().getBackupSdkList(source));
            return backupSdk;
        } else {
            backupSdk.add("__sdk__tt");
            backupSdk.add("__sdk__gdt");
            return backupSdk;
        }
    }

    @Override
    public boolean isVivoEnable() {
        return getConfig() != null && getConfig().isVivoEnable();
    }

    @Override
    public boolean isUROIEnable() {
        return getConfig() != null && getConfig().isUROIEnable();
    }

    @Override
    public int getWfSlotType(long slotId) {
        if (getConfig() != null)
            return getConfig().getWfSlotType(slotId);
        return 0;

    }

    @Override
    public List<AdSetting.Data.As.Wf.So> getWfSoList(long slotId) {
        if (getConfig() != null) {
            return getConfig().getWfSoList(slotId);
        }
        return null;
    }

    @Override
    public boolean isWaterfullEnable() {
        if (getConfig() != null)
            return getConfig().isWaterfullEnable();
        return false;
    }

    @Override
    public int getSlotPosition(long slotId) {
        if (getConfig() != null) {
            return getConfig().getSlotPosition(slotId);
        }
        return 0;
    }

    @Override
    public long getRewardClosableTime() {
        if (getConfig() != null)
            return getConfig().getRewardClosableTime();
        return 0;
    }

    @Override
    public long getSlotTimeout(long slotId) {
        // a timeout passed with a splash request overrides the configured one for that slot
        if (splashAdRequestTimeout != 0 && slotId == splashAdSlotId) {
            // For example, after loadSplashAd for slot 5 with timeOut 3000, getSlotTimeout(5)
            // returns 3000 while slot 7 still reads its configured value; a later splash load with
            // timeOut 0 switches the override off.
            return splashAdRequestTimeout;
        }
        if (getConfig() != null) {
            return getConfig().getSlotTimeout(slotId);
        } else {
            // Without a configuration a fixed 1000 is returned.
            return 1000;
        }
    }

    @Override
    public long getSlotTimeoutByWf(long slotId) {
        // Applies the same splash override as getSlotTimeout before falling back to the
        // waterfall-specific configured value.
        if (splashAdRequestTimeout != 0 && slotId == splashAdSlotId) {
            return splashAdRequestTimeout;
        }
        if (getConfig() != null) {
            return getConfig().getSlotTimeoutByWf(slotId);
        } else {
            return 1000;
        }
    }

    @Override
    public int getSlotType(long slotId, String source) {
        if (getConfig() != null) {
            return getConfig().getSlotType(slotId, source);
        }
        return 0;
    }

    @Override
    public void setDevMode(boolean isDev) {
        // Writes a static flag on AdxHelper, so the setting is shared by all of that helper's
        // callers.
        AdxHelper.isDev = isDev;
    }

    @Override
    public int getFetchCount(long slotId) {
        if (getConfig() != null) {
            return getConfig().getAdFetchCount(slotId);
        }
        return 1;
    }

    @Override
    public List<Long> getSlotIdBuff() {
        if (getConfig() != null) {
            return getConfig().getSlotIdBuff();
        }
        return null;
    }

    @Override
    public int getPreAdCount(long slotId) {
        if (getConfig() != null) {
            return getConfig().getPreAdCount(slotId);
        }
        // Both getPreAdCount and getPreAdIndex return -1 when no configuration exists.
        return -1;
    }

    @Override
    public int getPreAdIndex(long slotId) {
        if (getConfig() != null) {
            return getConfig().getPreAdIndex(slotId);
        }
        return -1;
    }

    @Override
    public List<Long> getFeedSlots() {
        if (getConfig() != null) {
            return getConfig().getFeedSlots();
        }
        return null;
    }

    @Override
    public String chooseAdSource(long slotId) {
        if (getConfig() != null) {
            return getConfig().chooseAdSource(slotId);
        }
        // Without a configuration the source falls back to tt.
        return "tt";
    }

    @Override
    public AdTypeInfo chooseAdTypeInfo(long slotId) {
        if (getConfig() != null) {
            return getConfig().chooseAdTypeInfo(slotId);
        }
        // The fallback type info names source tt with video ad type rw.
        AdTypeInfo adTypeInfo = new AdTypeInfo();
        adTypeInfo.setSource("tt");
        adTypeInfo.setVideoAdType("rw");
        return adTypeInfo;
    }

    @Override
    public void loadFeedAd(LiquidAdSlot liquidAdSlot, LiquidFeedAd.FeedAdListener feedAdListener) {
        // getConfig() may be null here and is handed to AdxHelper as it is; this class does no
        // null check for feed loads.
        AdxHelper.loadFeedAd(liquidAdSlot, getConfig(), feedAdListener);
    }

    @Override
    public void loadSplashAd(LiquidAdSlot liquidAdSlot, LiquidSplashAd.SplashAdListener splashAdListener, long timeOut) {
        // The timeout is kept with its slot, so getSlotTimeout and getSlotTimeoutByWf return it for
        // the splash slot only.
        splashAdRequestTimeout = timeOut;
        splashAdSlotId = liquidAdSlot.getSlotId();
        // getConfig() parses a config that was never loaded, so a splash request made first
        // still starts its load.
        if (getConfig() != null) {
            // The slot's configured wait time is passed to the helper together with the
            // configuration and listener.
            long waitTime = getConfig().getSlotWaitTime(liquidAdSlot.getSlotId());
            AdxHelper.loadSplashAd(liquidAdSlot, getConfig(), splashAdListener, waitTime);
        }
    }

    @Override
    public void loadRewardVideoAd(LiquidAdSlot liquidAdSlot, LiquidRewardVideoAd.RewardVideoAdListener rewardVideoAdListener, boolean needPreloadByYid) {
        // needPreloadByYid is passed on unchanged, together with a configuration that may be null.
        AdxHelper.loadRewardVideoAd(liquidAdSlot, getConfig(), rewardVideoAdListener, needPreloadByYid);
    }

    @Override
    public void loadDrawVideoAd(LiquidAdSlot liquidAdSlot, LiquidDrawVideoAd.DrawVideoAdListener drawVideoAdListener) {
        AdxHelper.loadDrawVideoAd(liquidAdSlot, getConfig(), drawVideoAdListener);
    }
}

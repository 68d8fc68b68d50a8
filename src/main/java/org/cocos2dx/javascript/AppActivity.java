/*
 * Hosts the Cocos2d-x game surface and relays Android lifecycle events, back-key presses, local
 * broadcasts and permission results into the game's JavaScript, always through
 * Cocos2dxJavascriptJavaBridge.evalString posted to the GL thread. A task-root instance sets up
 * SDKWrapper, an overlay with two ad containers and a local broadcast receiver in onCreate.
 * initSdk runs the one-time SDK setup guarded by isAdInit. Its initControl step fetches a remote
 * config whose flags decide which collectors start, and then requests permissions whose callbacks
 * feed initTD. The static show and hide methods place banner and feed ads into the static
 * containers. Several steps share the "file_user_data" preference key is_first_enter, which is
 * only written false in onStop, and use it to gate page analytics, crash reporting and initMQ.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.shuzilm.core.Main;
import cn.tongdun.android.shell.FMAgent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.appbox.baseutils.ChannelUtils;
import com.appbox.baseutils.ContextUtils;
import com.appbox.baseutils.GlobalConfig;
import com.appbox.baseutils.LogUtils;
import com.appbox.baseutils.SPUtils;
import com.appbox.baseutils.StringUtils;
import com.appbox.retrofithttp.CookieUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.lannevel.adx.sdk.tracker.ReportHandler;
import com.lannevel.stat.boxtracker.core.BoxTracker;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.qlsp.watermelon.R;
import com.qq.e.ads.dfa.GDTAppDialogClickListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.ad.AdManager;
import org.cocos2dx.javascript.box.ThreadPriorityFactory;
import org.cocos2dx.javascript.box.boxtracker.MultiProcessBoxTracker;
import org.cocos2dx.javascript.box.utils.APKUpdateUtils;
import org.cocos2dx.javascript.box.utils.ActivityManagerUtils;
import org.cocos2dx.javascript.box.utils.CheatingCheckUtils;
import org.cocos2dx.javascript.box.utils.ConfigHelper;
import org.cocos2dx.javascript.box.utils.MQUtils;
import org.cocos2dx.javascript.box.utils.PackageDataUtils;
import org.cocos2dx.javascript.box.utils.SensorBdEventUtil;
import org.cocos2dx.javascript.box.utils.TTSafeSDKUtils;
import org.cocos2dx.javascript.box.utils.Utils;
import org.cocos2dx.javascript.box.utils.YSDKUtils;
import org.cocos2dx.javascript.box.utils.permission.MPermission;
import org.cocos2dx.javascript.box.utils.permission.PhonePermissionUtils;
import org.cocos2dx.javascript.box.utils.permission.annotation.OnMPermissionDenied;
import org.cocos2dx.javascript.box.utils.permission.annotation.OnMPermissionGranted;
import org.cocos2dx.javascript.box.utils.permission.annotation.OnMPermissionNeverAskAgain;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.litepal.LitePalApplication;

/**
 * Instances that are not the task root return early from both onCreate and onDestroy. Only the
 * root instance registers the receiver, fills the static ad containers and starts initialization.
 */
public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "AppActivityTag";
    /**
     * Refreshed in onAttachedToWindow, so it keeps its default of false until the window is
     * attached.
     */
    public static boolean hasNotchInScreen;
    /**
     * Default used until onAttachedToWindow replaces it with the system dimension, which can be 0
     * when that resource is not found.
     */
    public static int statusBarHeight = 52;
    /**
     * Results with this code are forwarded by onRequestPermissionsResult to MPermission, which
     * invokes the methods annotated with it.
     */
    public static final int BASIC_PERMISSION_REQUEST_CODE = 110;
    /**
     * onRequestPermissionsResult does not forward this code to MPermission.
     */
    public static final int PHONESTATUS_PERMISSION_REQUEST_CODE = 4113;

    /**
     * Static, so it outlives a recreated activity within the same process. initSdk sets it once
     * its steps succeed, and onCreate checks it to re-run ad preload and config fetch for a new
     * root instance.
     */
    public static boolean isAdInit = false;
    /**
     * Set when an intent with action "start_home" arrives through onNewIntent.
     */
    public static boolean isNotificationClick = false;
    /**
     * Ensures FMAgent.init runs at most once per process, as set inside initTD.
     */
    public static boolean isInit = false;
    /**
     * Set before Main.init is called, so it is true even when that call throws.
     */
    public static boolean isSMInit = false;
    /**
     * Used as the page name for TalkingDataSDK page timing, for the tracker page events and in
     * leavePage's core event.
     */
    public String pageId = "AppActivity";
    /**
     * Mirrors the config's td_flag. A config fetch error forces it to true. initTD reads it to
     * decide whether to start FMAgent.
     */
    private boolean td_flag = false;
    /**
     * Lets onResume skip re-registering the sensor on the first resume only.
     */
    private boolean isFirstInitSensor = true;
    /**
     * The ad containers are static so the static show and hide methods can reach them. They point
     * at the views of the last root instance that ran createView.
     */
    private static RelativeLayout root_view;
    /**
     * Set by removeBannerAd and hideBannerAd and cleared by showBannerAd. The asynchronous ad
     * callback checks it so that a banner arriving after a hide is not attached.
     */
    private static boolean isRemoveBanner = false;
    /**
     * Filled by createView from the overlay layout. showBannerAd, showAdImg and showAdImg2
     * dereference them without a null check, so createView must have run first.
     */
    private static RelativeLayout express_container_img, express_container_banner;
    /**
     * Same role as isRemoveBanner, but for the feed ad container.
     */
    private static boolean isRemoveImgAd = false;
    /**
     * Set when the user picks a dislike option on an ad shown by showAdImg2, which makes the
     * no-argument showAdImg reload an ad at mTop.
     */
    private static boolean isSelected;
    private Cocos2dxGLSurfaceView glSurfaceView;
    private WxBroadcastReceiver wxReceiver;

    /**
     * Requested when the config's location_flag is on. The denial reports send this full list even
     * when the shorter list was the one requested.
     */
    private String[] permissionList = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The same request without the two location permissions.
     */
    private String[] permissionListNew = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Receives the three local broadcast actions registered in onCreate. Every action other than
     * logout is forwarded to the game on the GL thread.
     */
    private class WxBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //判断是否是自定义的广播，需要匹配intent-filter
            if ("wx_login".equals(intent.getAction())) {
                // The login code is read from the "code" extra of the broadcast intent.
                String code = intent.getStringExtra("code");
                // The code is only forwarded when it is not empty. Otherwise the broadcast is
                // ignored.
                if (StringUtils.isNotEmpty(code)) {
                    // The script bridge is called from the GL thread, where the game's JavaScript
                    // runs, and not from the main thread that delivers broadcasts.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d("cccyy", ">>>onReceive     ");
                            System.out.println("WXTest >>>>onReceive  code = ");
                            //转义后再拼进脚本，避免破坏字符串字面量
                            String escapedCode = code == null ? null : code.replace("\\", "\\\\").replace("'", "\\'");
                            Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onGetWechatCode('" + escapedCode + "');");
                        }
                    });
                }

            } else if ("splash_ad_close".equals(intent.getAction())) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("WXTest >>>>splash_ad_close  ");
                        Cocos2dxJavascriptJavaBridge.evalString(" window.callAndroid.onSplashAdFinish()");
                    }
                });

            } else if ("logout".equals(intent.getAction())) {
                // System.exit ends the whole process, so every static flag in this class starts
                // fresh on the next launch.
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * Time of the last lone back press. It starts at 0, so the first press always falls outside
     * the 1500 ms window and only shows the toast.
     */
    long lastClickBackTime = 0;

    /**
     * Set by enterPage and read by leavePage to compute how long the page was visible.
     */
    protected long startTime = 0;

    /**
     * Stays null unless a fetched config has tly_flag set, so onResume and onPause check for null
     * before using it.
     */
    private SensorBdEventUtil sensorInstance;

    /**
     * One gesture's touch report. It is filled across DOWN, MOVE and UP and cleared after each UP.
     */
    private HashMap<String, String> bdMap = new HashMap<>();
    private List<Integer> moveListX = new ArrayList<>();
    private List<Integer> moveListY = new ArrayList<>();

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        LogUtils.d(TAG, ">>>onCreateView");
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGB565，16 位深度缓冲，8 位模板缓冲
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);
        return glSurfaceView;
    }

    /**
     * Looks up the platform dimension "status_bar_height" by name and returns its size in pixels,
     * or 0 when no such resource exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * From API 28 it asks the root window insets for a display cutout. Those insets are only
     * available once the decor view is attached, which is why onAttachedToWindow calls this. Older
     * devices fall back to vendor-specific helpers chosen by manufacturer.
     */
    public boolean hasNotchInScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = this.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                return true;
            }
            return false;
        }

        // The manufacturer is compared case-insensitively. Any vendor not listed, or an empty
        // name, is reported as having no notch.
        String manufacturer = Build.MANUFACTURER;
        if (StringUtils.isEmpty(manufacturer)) {
            return false;
        } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            return Utils.hasNotchHw(this);
        } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return Utils.hasNotchXiaoMi(this);
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            return Utils.hasNotchOPPO(this);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            return Utils.hasNotchVIVO(this);
        } else {
            return false;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The results are stored in static fields so that code without an activity reference can
        // read them.
        hasNotchInScreen = hasNotchInScreen();
        statusBarHeight = getStatusBarHeight();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        //不是任务栈的根实例时不做初始化
        if (!isTaskRoot()) {
            return;
        }
        // The steps below run only for the task-root instance.
        JavaScriptHelper.getInstance().setContext(this);
        SDKWrapper.getInstance().init(this);
        initImmersionBar();
        // Must run after super.onCreate, which creates mFrameLayout and the GL view that
        // createView uses.
        createView();
        // The matching unregisterReceiver call is in onDestroy, behind the same isTaskRoot check.
        wxReceiver = new WxBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wx_login");
        intentFilter.addAction("splash_ad_close");
        intentFilter.addAction("logout");
        //动态注册广播
        LocalBroadcastManager.getInstance(AppActivity.this).registerReceiver(wxReceiver, intentFilter);
        // When an earlier instance already ran initSdk in this process, this root instance repeats
        // the image-ad preload, the status report and the config fetch (type 1). Otherwise initSdk
        // performs these with type 0.
        if (isAdInit) {
            JavaScriptHelper.preLoadImgAd(AdManager.getAdIdImg());
            CheatingCheckUtils.reportUserStatus();
            initControl(1);
        }
    }

    public void initImmersionBar() {
        ImmersionBar.with(this).init();
    }

    /**
     * Adds the inflated overlay to mFrameLayout above the GL view. It also repoints the static
     * containers at this instance's views, so the static ad methods always act on the views of the
     * most recent caller.
     */
    public void createView() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_native_express, null);
        mFrameLayout.addView(view);
        root_view = findViewById(R.id.root_view);
        express_container_img = findViewById(R.id.express_container_img);
        express_container_banner = findViewById(R.id.express_container_banner);
        getGLSurfaceView().getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    protected void onStart() {
        // SDKWrapper is notified before super.onStart here, but after super in onResume and
        // onPause.
        SDKWrapper.getInstance().onStart();
        super.onStart();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onAppStart()");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(TAG, ">>>onResume");
        // SDKWrapper shall be called here
        SDKWrapper.getInstance().onResume();
        // Starts the visible-page timer that leavePage in onPause closes.
        enterPage();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onAppResume()");
            }
        });
        // The timer is started on resume and stopped on pause, but only once YSDKUtils reports
        // that it has been initialized.
        if (YSDKUtils.isInit) {
            YSDKUtils.instance().startTimer();
        }
        // The first resume is skipped, because initControl registers the sensor listener itself
        // when the config arrives. Later resumes re-register what onPause removed.
        if (sensorInstance != null && !isFirstInitSensor) {
            sensorInstance.registerListener();
        }
        if (isFirstInitSensor) {
            isFirstInitSensor = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d(TAG, ">>>onPause");
        // SDKWrapper shall be called here
        SDKWrapper.getInstance().onPause();
        leavePage();
        // Mirrors enterPage's check. Because is_first_enter only becomes false in onStop, the
        // first resume/pause pair skips both page begin and page end. Every later pair calls both,
        // so begin and end stay matched.
        if (!SPUtils.get("file_user_data", "is_first_enter", true)) {
            TalkingDataSDK.onPageEnd(this, pageId);
        }
        // Asks BoxTracker to upload on every pause.
        BoxTracker.upload();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onAppPause()");
            }
        });
        if (YSDKUtils.isInit) {
            YSDKUtils.instance().stopTimer();
        }
        if (sensorInstance != null) {
            // Unregistered on every pause. onResume registers it again from the second resume on.
            sensorInstance.unRegisterListener(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
        // This is the only place here that writes is_first_enter as false. After the first stop,
        // page timing, initBugLy and initMQ stop skipping their work.
        SPUtils.put("file_user_data", "is_first_enter", false);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onAppStop()");
            }
        });
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        LogUtils.d(TAG, "onBackPressed>>>>>>");
        super.onBackPressed();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onBackPressed()");
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-root instance did no registration in onCreate, so it has nothing to tear down
        // here.
        if (!isTaskRoot()) {
            return;
        }
        // SDKWrapper shall be called here
        SDKWrapper.getInstance().onDestroy();
        LocalBroadcastManager.getInstance(AppActivity.this).unregisterReceiver(wxReceiver);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onAppDestory()");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this newest one and not the
        // launch intent.
        setIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
        // startMainActivity puts this "action" extra on its intent.
        String action = intent.getStringExtra("action");
        if ("start_home".equals(action)) {
            isNotificationClick = true;
            // The count defaults to 1, and the stored date defaults to -1, so the very first click
            // always counts as a new day.
            int notification_count = SPUtils.get("file_user_data", "key_notification_count", 1);
            int currentDate = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int notification_Date = SPUtils.get("file_user_data", "key_last_update_date", -1);
            int differDate = currentDate - notification_Date;
            // A day-of-year change resets the count. For example, a stored day of 40 and a current
            // day of 41 reports count=1 and stores 2, and a second click on day 41 then reports 2.
            if (differDate != 0) {
                notification_count = 1;
                SPUtils.put("file_user_data", "key_last_update_date", currentDate);
            }
            Map<String, String> params = new HashMap<>();
            params.put("count", notification_count + "");
            MultiProcessBoxTracker.onEvent("u_click_notification", params);
            // The stored value is the count to report on the next click of the same day.
            SPUtils.put("file_user_data", "key_notification_count", notification_count + 1);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onAppRestart()");
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Performs the one-time process-wide setup. Because isAdInit is only set after several steps,
     * an exception before that point leaves it false, so a later call tries again. Any exception
     * is reported as init_sdk_error with its message instead of propagating.
     */
    public void initSdk() {
        try {
            // Logged on every call, even when initialization has already been done.
            MultiProcessBoxTracker.onEvent("try_start_init_sdk", null);
            if (!isAdInit) {
                MultiProcessBoxTracker.onEvent("start_init_sdk", null);
                AdManager.getInstance().init();
                // 拉取配置，决定各 SDK 的开关
                initControl(0);
                System.out.println("AppActivity>>> initAd ");
                initX5shell();
                // Initialized with the key from PackageDataUtils and the channel from
                // GlobalConfig.
                TalkingDataSDK.init(this, PackageDataUtils.getTalkingDataKey(), GlobalConfig.getInstance().getChannel(), "");
                TalkingDataSDK.setVerboseLogDisable();

                isAdInit = true;
                JavaScriptHelper.preLoadImgAd(AdManager.getAdIdImg());
                //检查更新
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d(TAG, PhonePermissionUtils.checkNotifySetting(getContext()) + "");
                        if (!PhonePermissionUtils.checkNotifySetting(getContext())) {
                            return;
                        }
                        APKUpdateUtils.instance().checkUpdate(AppActivity.this, GlobalConfig.getInstance().getChannel());
                    }
                }, 5000);

                CheatingCheckUtils.reportUserStatus();
                // Crash reports are uploaded only when the current process name equals the main
                // package name.
                initBugLy(TextUtils.equals(BaseApplication.processName, "com.qlsp.watermelon"));

                initMQ();
                setTracker();
            }
        } catch (Exception e) {
            Map<String, String> params = new HashMap<>();
            params.put("exception", e.getMessage());
            MultiProcessBoxTracker.onEvent("init_sdk_error", params);
        }

    }

    /**
     * Skipped while is_first_enter is still true. A failure to read the device ID or the channel
     * only leaves that field unset and does not stop the crash reporter from starting.
     */
    private void initBugLy(boolean isRunMainProcess) {
        if (SPUtils.get("file_user_data", "is_first_enter", true))
            return;
        LogUtils.d("test_start", "appboxapplication initBugLy--------------start");
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        try {
            String deviceid = GlobalConfig.getInstance().getDeviceId();
            LogUtils.d("initBugLy", deviceid);
            strategy.setDeviceID(deviceid);
        } catch (Exception e) {
            LogUtils.d("initBugLy" + " exception");
        }
        try {
            String channelId = ChannelUtils.getChannel(getApplicationContext());
            strategy.setAppChannel(channelId);
        } catch (Exception e) {
        }
        // Adds extra data to each crash report: the component name of the current activity, when
        // there is one, and the X5 WebView crash message. A failure to read the X5 message only
        // leaves that entry out.
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                if (ActivityManagerUtils.getInstance().getCurrentActivity() != null) {
                    map.put("crash_activity", String.valueOf(ActivityManagerUtils.getInstance().getCurrentActivity().getComponentName()));
                }
                try {
                    map.put("x5crashInfo", WebView.getCrashExtraMessage(LitePalApplication.getContext()));
                } catch (Exception e) {

                }
                return map;
            }
        });
        strategy.setUploadProcess(isRunMainProcess);
        CrashReport.initCrashReport(getApplicationContext(), PackageDataUtils.getBuglyAppID(), false, strategy);
        LogUtils.d("test_start", "appboxapplication initBugLy--------------end");
    }

    /**
     * Like initBugLy, this does nothing while is_first_enter is still true. The outcome of
     * MQConfig.init is only logged.
     */
    private void initMQ() {
        if (SPUtils.get("file_user_data", "is_first_enter", true))
            return;

        MQConfig.init(LitePalApplication.getContext(), MQUtils.APPKEY, new OnInitCallback() {
            @Override
            public void onFailure(int code, String message) {
                LogUtils.d("onFailure", "code：" + code + "：：：message：" + message);
            }

            @Override
            public void onSuccess(String result) {
                LogUtils.d("onSuccess", "clientId：" + result);
            }
        });
    }


    /**
     * Starts the X5 WebView environment asynchronously. The callbacks only log whether the X5 core
     * loaded.
     */
    private void initX5shell() {
        LogUtils.d("test_start", "initX5shell--------------start");
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5內核加载失败，会自动切換到系统内核。
                LogUtils.d("X5_WebKit ui process", "X5 WebKit onViewInitFinished" + arg0);
            }

            @Override
            public void onCoreInitFinished() {
                LogUtils.d("X5_WebKit", "X5 WebKit onCoreInitFinished");
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
        LogUtils.d("test_start", "initX5shell--------------end");
    }

    /**
     * Logs the request with its type and fetches the remote config. On success the flags decide
     * what starts. On failure a fixed set starts: initSM, initTD with td_flag forced on, and the
     * safe SDK. Both paths end in requestBasicPermission.
     */
    private void initControl(final int type) {
        LogUtils.d("initControl start");
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(type));
        MultiProcessBoxTracker.onEvent("request_config", params);
        ConfigHelper.getConfigEntity(this, new ConfigHelper.ConfigCallback() {
            @Override
            public void onError(Exception exception) {
                Map<String, String> params = new HashMap<>();
                params.put("error", exception.getMessage());
                MultiProcessBoxTracker.onEvent("get_config_error", params);
                initSM();
                td_flag = true;
                initTD(0);
                TTSafeSDKUtils.initSafeSDK(AppActivity.this, GlobalConfig.getInstance().getChannel());
                // With no config, location is not requested and the delay is 0, so the dialog
                // shows whenever any time has passed since the last one.
                requestBasicPermission(false, 0);
            }

            @Override
            public void onSuccess(ConfigHelper.ConfigEntity config) {
                Map<String, String> params = new HashMap<>();
                params.put("location_flag", config.location_flag + "");
                params.put("sm_flag", config.sm_flag + "");
                params.put("td_flag", config.td_flag + "");
                MultiProcessBoxTracker.onEvent("get_config_success", params);
                //毒刺采集
                if (config.sm_flag) {
                    initSM();
                }
                // Stored before calling initTD, because initTD reads td_flag to decide whether to
                // persist and whether to start.
                td_flag = config.td_flag;
                if (config.td_flag) {
                    initTD(0);
                }
                //陀螺仪
                if (config.tly_flag) {
                    //陀螺仪
                    sensorInstance = SensorBdEventUtil.instance();
                    sensorInstance.initSensor(AppActivity.this);
                    sensorInstance.registerListener();
                }
                //加固
                if (config.hs_flag) {
                    TTSafeSDKUtils.initSafeSDK(AppActivity.this, GlobalConfig.getInstance().getChannel());
                }
                // per_dialog_delay is a number of seconds, which requestBasicPermission converts
                // to milliseconds.
                requestBasicPermission(config.location_flag, config.per_dialog_delay);
            }
        });
    }

    /**
     * Starts Main with the key from PackageDataUtils. Exceptions are printed and swallowed, so a
     * failed start does not break initControl's callback.
     */
    private void initSM() {
        try {
            isSMInit = true;
            MultiProcessBoxTracker.onEvent("initSM", null);
            LogUtils.d("initSM onSuccess");
            Main.init(ContextUtils.getContext(), PackageDataUtils.getSMKEY());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Type 1 comes from the permission callbacks and counts as granted whatever the user chose.
     * Type 0 checks READ_PHONE_STATE. Once key_init_td is stored, later processes start even
     * without the permission. For example, a denial followed by initTD(1) stores 1 and starts
     * FMAgent, and the next process reads the flag and starts it again.
     */
    private void initTD(int type) {
        //同盾采集
        boolean isGrantedPhone = false;
        // Read before the write below, so a value stored in this same call only takes effect on a
        // later call.
        boolean flag = SPUtils.get("file_user_data", "key_init_td", 0) != 0;
        if (type == 1) {
            //权限回调之后直接采集
            isGrantedPhone = true;
        } else {
            //非强制采集，已经同意读取手机状态权限时才采集
            isGrantedPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }

        // Also stored when td_flag is off. A later config that turns td_flag on will then start
        // FMAgent even without the permission.
        if (isGrantedPhone || !td_flag) {
            //记录状态，之后没有权限也可以直接采集
            SPUtils.put("file_user_data", "key_init_td", 1);
        }

        // FMAgent starts only when td_flag is on and isInit is false, which keeps it to at most
        // once per process.
        if ((isGrantedPhone || flag) && !isInit && td_flag) {
            isInit = true;
            LogUtils.d("initTD onSuccess");
            FMAgent.init(this, FMAgent.ENV_PRODUCTION);
        }
    }

    /**
     * Replays, on a background thread, the events cached under key_tracker_cache and then empties
     * the cache. Each entry holds an event_name and a params JSON string. Entries that parse to
     * null are skipped, and params that parse to null are sent as an empty map.
     */
    private void setTracker() {
        //异步补发缓存的埋点事件
        ThreadPriorityFactory.newThread("tracker_cache", new Runnable() {
            @Override
            public void run() {
                String saveString = SPUtils.get("file_user_data", "key_tracker_cache", "");
                if (!TextUtils.isEmpty(saveString)) {

                    JSONArray array = JSON.parseArray(saveString);
                    for (int i = 0; i < array.size(); i++) {
                        // Each element is read as text and parsed again into an object.
                        JSONObject jsonObject = JSON.parseObject(array.getString(i));
                        if (jsonObject != null) {
                            String event_name = jsonObject.getString("event_name");
                            String params_str = jsonObject.getString("params");
                            Map<String, String> params = JSON.parseObject(params_str, Map.class);
                            if (params == null) {
                                params = new HashMap<>();
                            }
                            LogUtils.d("saveString", event_name + "  " + params.toString());
                            MultiProcessBoxTracker.onEvent(event_name, params);
                        }
                    }
                }
                // Clears the cache after the replay, so an event is not sent a second time on the
                // next run.
                SPUtils.put("file_user_data", "key_tracker_cache", "");


            }
        }).start();
    }

    /**
     * Throttles the permission prompt. It returns unless more than per_dialog_delay seconds have
     * passed since the last attempt, and records the new time before asking. For example, with a
     * delay of 3600 and a last prompt 1000 s ago, 1,000,000 ms is not above 3,600,000 ms, so
     * nothing is requested.
     */
    public void requestBasicPermission(boolean flag_location, long per_dialog_delay) {
        MPermission permission;

        long lastDialogShowTime = SPUtils.get("file_user_data", "permission_dialog_show_last_time", 0L);
        long now = System.currentTimeMillis();
        //配置的间隔单位是秒
        boolean isShowDialog = now - lastDialogShowTime > per_dialog_delay * 1000;

        if (isShowDialog) {
            SPUtils.put("file_user_data", "permission_dialog_show_last_time", now);
        } else {
            return;
        }

        // Once denied_location is stored as true, location is never requested again, even when the
        // config asks for it.
        if (!SPUtils.get("file_user_data", "denied_location", false)) {
            LogUtils.d("requestBasicPermission isNeedLocation:" + flag_location);
            if (flag_location) {
                permission = MPermission.with(this)
                        .addRequestCode(BASIC_PERMISSION_REQUEST_CODE)
                        .permissions(permissionList);
            } else {
                //没有开启定位开关
                permission = MPermission.with(this)
                        .addRequestCode(BASIC_PERMISSION_REQUEST_CODE)
                        .permissions(permissionListNew);
            }
        } else {
            LogUtils.d("bobge", "requestBasicPermission 2 ");
            permission = MPermission.with(this)
                    .addRequestCode(BASIC_PERMISSION_REQUEST_CODE)
                    .permissions(permissionListNew);
        }

        // Results come back through onRequestPermissionsResult and MPermission to the methods
        // annotated with BASIC_PERMISSION_REQUEST_CODE.
        permission.request();

    }

    @OnMPermissionGranted(BASIC_PERMISSION_REQUEST_CODE)
    public void grantedBasicPermission() {
        LogUtils.d(TAG, "requestLocationFailed OnMPermissionNeverAskAgain");
        CookieUtils.init();
        initTD(1);
        if (SPUtils.get("file_user_data", "is_first_enter_pre", true)) {
            SPUtils.put("file_user_data", "is_first_enter_pre", false);
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onGetAuthorityFinish()");
                }
            });
        }
    }

    @OnMPermissionDenied(BASIC_PERMISSION_REQUEST_CODE)
    public void deniedBasicPermission() {
        LogUtils.d(TAG, "OnMPermissionDenied");
        PhonePermissionUtils.reportPermissionDenied(false, permissionList);
        CookieUtils.init();
        initTD(1);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onGetAuthorityFinish()");
            }
        });
    }

    @OnMPermissionNeverAskAgain(BASIC_PERMISSION_REQUEST_CODE)
    public void neverAskBasicPermission() {
        LogUtils.d(TAG, "OnMPermissionNeverAskAgain");
        PhonePermissionUtils.reportPermissionDenied(true, permissionList);
        CookieUtils.init();
        initTD(1);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onGetAuthorityFinish()");
            }
        });
    }

    @OnMPermissionGranted(PHONESTATUS_PERMISSION_REQUEST_CODE)
    public void grantedPhoneStatus() {
        LogUtils.d(TAG, "grantedPhoneStatus");
        ActivityManagerUtils.getInstance().grantedPhoneStatus();
        initTD(1);
    }

    @OnMPermissionDenied(PHONESTATUS_PERMISSION_REQUEST_CODE)
    public void deniedPhoneStatus() {
        LogUtils.d(TAG, "deniedPhoneStatus");
        ActivityManagerUtils.getInstance().deniedPhoneStatus();
        PhonePermissionUtils.reportPermissionDenied(false, new String[]{Manifest.permission.READ_PHONE_STATE});
        initTD(1);
    }

    @OnMPermissionNeverAskAgain(PHONESTATUS_PERMISSION_REQUEST_CODE)
    public void neverAskPhoneStatus() {
        LogUtils.d(TAG, "neverAskPhoneStatus");
        ActivityManagerUtils.getInstance().deniedPhoneStatus();
        PhonePermissionUtils.reportPermissionDenied(true, new String[]{Manifest.permission.READ_PHONE_STATE});
        initTD(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.d(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        switch (requestCode) {
            case BASIC_PERMISSION_REQUEST_CODE:
                MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
                break;
            case PHONESTATUS_PERMISSION_REQUEST_CODE:
                //设备权限的回调不需要到这里统一回调
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtils.d(TAG, "dispatchKeyEvent>>>>>>event.getKeyCode() " + event.getKeyCode());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    // When JavaScriptHelper.isShowGdtDialog is 1, the app dialog comes first, and
                    // it falls back to onBack itself when its call returns 0.
                    if (JavaScriptHelper.isShowGdtDialog == 1) {
                        showOpenOrInstallAppDialog();
                    } else {
                        onBack();
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //开关打开时记录触摸轨迹，抬起时上报
        ConfigHelper.ConfigEntity configEntity = ConfigHelper.configEntity;
        if (configEntity != null && configEntity.ck_flag) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    bdMap.put("adx", Integer.toString((int) event.getRawX()));
                    bdMap.put("ady", Integer.toString((int) event.getRawY()));
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveListX.add((int) event.getRawX());
                    moveListY.add((int) event.getRawY());
                    break;
                case MotionEvent.ACTION_UP:
                    // Each list is serialized as JSON array text, for example [120,125,131], and
                    // sent together with the down and up points.
                    bdMap.put("amx", JSON.parseArray(JSON.toJSONString(moveListX)).toString());
                    bdMap.put("amy", JSON.parseArray(JSON.toJSONString(moveListY)).toString());
                    bdMap.put("aux", Integer.toString((int) event.getRawX()));
                    bdMap.put("auy", Integer.toString((int) event.getRawY()));
                    bdMap.put("timestamp", "" + System.currentTimeMillis());
                    MultiProcessBoxTracker.onEvent("u_on_touch", bdMap);
                    // Cleared after sending so that the next gesture starts with empty lists and
                    // an empty map.
                    moveListX.clear();
                    moveListY.clear();
                    bdMap.clear();
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Exit needs two presses within 1500 ms. A press at t=10000 shows the toast and stores that
     * time, and a press at t=11200 (a gap of 1200) goes to the home screen. If the home intent
     * cannot be started, the activity finishes and the process exits.
     */
    public void onBack() {
        if (System.currentTimeMillis() - lastClickBackTime <= 1500) {
            MultiProcessBoxTracker.onEvent("u_back_pressed", null);
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.callAndroid.onBackPressed()");
                }
            });
            try {
                Intent home = new Intent();
                home.addCategory(Intent.CATEGORY_HOME);
                home.setAction(Intent.ACTION_MAIN);
                startActivity(home);
            } catch (Exception e) {
                finish();
                System.exit(0);
            }
        } else {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            lastClickBackTime = System.currentTimeMillis();
        }
    }


    /**
     * Shows the app dialog and logs each button press. A button type other than 1 sends the user
     * to the home screen. When the call returns 0, the normal double-press handling in onBack runs
     * instead.
     */
    public void showOpenOrInstallAppDialog() {
        MultiProcessBoxTracker.onEvent("install_app_dialog_gdt_show", null);
        int result = GDTAdSdk.getGDTAdManger().showOpenOrInstallAppDialog(new GDTAppDialogClickListener() {
            @Override
            public void onButtonClick(int buttonType) {
                Map<String, String> params = new HashMap<>();
                params.put("buttonType", buttonType + "");
                MultiProcessBoxTracker.onEvent("gdt_on_button_click", params);
                if (buttonType != 1) {
                    try {
                        Intent home = new Intent();
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setAction(Intent.ACTION_MAIN);
                        startActivity(home);
                    } catch (Exception e) {
                        finish();
                        System.exit(0);
                    }
                }
            }
        });
        if (result == 0) {
            onBack();
        }

    }

    /**
     * Page begin is skipped on the same first-enter condition that onPause uses for page end, so
     * the two calls stay paired.
     */
    private void enterPage() {
        startTime = System.currentTimeMillis();
        if (!SPUtils.get("file_user_data", "is_first_enter", true)) {
            TalkingDataSDK.onPageBegin(this, pageId);
        }
        LogUtils.d(TAG, "enterPage:" + pageId);
        Map<String, String> params = new HashMap<>();
        MultiProcessBoxTracker.onPageResume(pageId, params);
        LogUtils.d(TAG, params.toString());
    }

    /**
     * The duration is the time since the last enterPage, in milliseconds. It is sent both to the
     * tracker as a page pause and to ReportHandler as b_leave_page.
     */
    private void leavePage() {
        Map<String, String> params = new HashMap<>();
        long duration = System.currentTimeMillis() - startTime;
        LogUtils.d(TAG, "leavePage:" + pageId + "===duration==" + duration);
        params.put("duration", String.valueOf(duration));
        MultiProcessBoxTracker.onPagePause(pageId, params);
        LogUtils.d(TAG, params.toString());
        HashMap<String, String> coreParams = new HashMap<>();
        coreParams.put("duration", String.valueOf(duration));
        coreParams.put("page_id", pageId);
        ReportHandler.onCoreEvent("b_leave_page", coreParams);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this activity. The "action" extra
     * is what onNewIntent reads.
     */
    public static void startMainActivity(Context context, String action) {
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra("action", action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Setting the flag first stops a pending banner callback from attaching its view after this
     * call.
     */
    public static void removeBannerAd() {
        isRemoveBanner = true;
        if (express_container_banner != null) {
            express_container_banner.removeAllViews();
            express_container_banner.setBackgroundResource(R.color.transparent);
            express_container_banner.setVisibility(View.GONE);
        }
    }


    // 按边距放置 banner 容器并加载 banner 广告
    public static void showBannerAd(final int marginLeft, final int marginTop, final int marginRight, final int marginBottom, final int containerWidth, final int renderWidth) {
        System.out.println("cccyy >>>>>>showBannerAd >>> ");
        isRemoveBanner = false;
        MultiProcessBoxTracker.onEvent("b_ad_banner_load", null);
        // Copies the container's current layout params and replaces only the margins. The
        // container must already be set by createView. The try below swallows any exception from
        // the ad request.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(express_container_banner.getLayoutParams());
        margin.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        express_container_banner.setLayoutParams(layoutParams);
        try {
            AdManager.getInstance().showBannerViewAd(containerWidth, renderWidth, new AdManager.OnBannerAdListener() {
                @Override
                public void onAdShow(UnionBannerAd unionBannerAd) {
                    System.out.println("cccyy >>>>>>showBannerAd unionBannerAd1 " + unionBannerAd);
                    // Earlier banner views are cleared when any ad arrives. The new view is
                    // attached only if no remove or hide call came in the meantime, but
                    // b_ad_banner is logged in either case.
                    if (unionBannerAd != null) {
                        express_container_banner.removeAllViews();
                        if (unionBannerAd.getView() != null && !isRemoveBanner) {
                            unionBannerAd.render();
                            unionBannerAd.setDislikeCallback(new UnionBannerAd.DislikeCallback() {
                                @Override
                                public void onShow() {

                                }

                                @Override
                                public void onSelected(int position, String value, boolean enforce) {
                                    express_container_banner.removeAllViews();
                                    express_container_banner.setVisibility(View.GONE);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            express_container_banner.addView(unionBannerAd.getView());
                            express_container_banner.setBackgroundResource(R.color.colorWhite);
                            express_container_banner.setVisibility(View.VISIBLE);
                        }
                        MultiProcessBoxTracker.onEvent("b_ad_banner", null);
                    }
                }

                @Override
                public void onError() {
                    MultiProcessBoxTracker.onEvent("b_ad_banner_error", null);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Unlike removeBannerAd, this hides the banner but keeps the views and background.
     */
    public static void hideBannerAd() {
        isRemoveBanner = true;
        if (express_container_banner != null) {
            express_container_banner.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the flag, then clears the views and background but leaves visibility as it is.
     */
    public static void removeAdImg() {
        isRemoveImgAd = true;
        if (express_container_img != null) {
            express_container_img.removeAllViews();
            express_container_img.setBackgroundResource(R.color.transparent);
        }
    }

    // 按边距放置信息流广告容器并加载广告，左右边距都为 0 时水平居中
    public static void showAdImg(final int marginLeft, final int marginTop, int marginRight, final int marginBottom, final int containerDp, final int desDp) {
        Log.e("AdLiquid", ">>>>>>> showAdImg ");
        isRemoveImgAd = false;
        express_container_img.setVisibility(View.VISIBLE);
        MultiProcessBoxTracker.onEvent("b_ad_feed_load", null);
        // containerDp is used unchanged as the layout width and also passed to showNativeAd. The
        // height wraps its content.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(containerDp, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        if (marginLeft == 0 && marginRight == 0) {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        express_container_img.setLayoutParams(layoutParams);
        AdManager.getInstance().showNativeAd(containerDp, desDp, new AdManager.OnImgAdListener() {
            @Override
            public void onAdShow(UnionFeedAd unionFeedAd) {
                Log.e("AdLiquid", ">>>>>>> unionFeedAd " + unionFeedAd);
                if (unionFeedAd != null) {
                    // As with the banner, old views are cleared on arrival and the new one is
                    // attached only if isRemoveImgAd is still false.
                    express_container_img.removeAllViews();
                    if (unionFeedAd.getView() != null && !isRemoveImgAd) {
                        unionFeedAd.render();
                        unionFeedAd.setDislikeCallback(new UnionFeedAd.DislikeCallback() {
                            @Override
                            public void onShow() {
                            }

                            @Override
                            public void onSelected(int position, String value, boolean enforce) {
                                // INVISIBLE keeps the container's space in the layout, unlike the
                                // GONE used by hideAdImg.
                                express_container_img.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onRefuse() {

                            }
                        });
                        express_container_img.addView(unionFeedAd.getView());
                        express_container_img.setBackgroundResource(R.color.colorWhite);
                    }
                    MultiProcessBoxTracker.onEvent("b_ad_feed", null);
                }
            }

            @Override
            public void onError() {
                MultiProcessBoxTracker.onEvent("b_ad_feed_error", null);
                // removeAdImg also sets isRemoveImgAd, so any later callback from this load cannot
                // attach a view.
                removeAdImg();
            }
        });
    }

    public static void hideAdImg() {
        isRemoveImgAd = true;
        if (express_container_img != null) {
            express_container_img.setVisibility(View.GONE);
        }
    }

    /**
     * Top margin from the last showAdImg2 call, which the no-argument showAdImg reuses to reload
     * at the same position.
     */
    private static int mTop;

    /**
     * After a dislike choice on an ad from showAdImg2, this loads a fresh ad at mTop. Otherwise it
     * only makes the container visible and sets isRemoveImgAd, so a callback still pending does
     * not attach a new view.
     */
    public static void showAdImg() {
        if (isSelected) {
            showAdImg2(mTop);
        } else {
            isRemoveImgAd = true;
            if (express_container_img != null) {
                express_container_img.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Same flow as showAdImg, but full width with fixed side margins of 50 and a caller-chosen
     * top. mTop is stored first so that showAdImg can repeat the load.
     */
    public static void showAdImg2(final int top) {
        mTop = top;
        Log.e("AdLiquid", ">>>>>>> showAdImg ");
        isRemoveImgAd = false;
        express_container_img.setVisibility(View.VISIBLE);
        MultiProcessBoxTracker.onEvent("b_ad_feed_load", null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(50, top, 50, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.RIGHT_OF);
        express_container_img.setLayoutParams(layoutParams);
        AdManager.getInstance().showNativeAd(new AdManager.OnImgAdListener() {
            @Override
            public void onAdShow(UnionFeedAd unionFeedAd) {
                Log.e("AdLiquid", ">>>>>>> unionFeedAd " + unionFeedAd);
                if (unionFeedAd != null) {
                    express_container_img.removeAllViews();
                    if (unionFeedAd.getView() != null && !isRemoveImgAd) {
                        unionFeedAd.render();
                        unionFeedAd.setDislikeCallback(new UnionFeedAd.DislikeCallback() {
                            @Override
                            public void onShow() {
                            }

                            @Override
                            public void onSelected(int position, String value, boolean enforce) {
                                // Marks the dislike before removeAdImg clears the container, so
                                // the next showAdImg call reloads through showAdImg2.
                                isSelected = true;
                                Log.e("AdLiquid", ">>>>>>> onSelected ");
                                express_container_img.setVisibility(View.INVISIBLE);
                                removeAdImg();

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onRefuse() {

                            }
                        });
                        express_container_img.addView(unionFeedAd.getView());
                        express_container_img.setBackgroundResource(R.color.colorWhite);
                    }
                    MultiProcessBoxTracker.onEvent("b_ad_feed", null);
                }
            }

            @Override
            public void onError() {
                MultiProcessBoxTracker.onEvent("b_ad_feed_error", null);
                // Same error handling as in showAdImg: the container is cleared and late callbacks
                // are blocked.
                removeAdImg();
            }
        });
    }

}

/*
 * JUnit base for the Robolectric app tests. Before each test, resetProcess clears the static flags
 * and SDK singletons, through reflection where the fields are private, so one test's state cannot
 * leak into the next within the shared JVM. The helpers read Robolectric's ShadowLog: scripts sent
 * to the engine are logged under the bridge's tag, and tracked events under BoxTracker.TAG as
 * "name json". A local backend serves files from the data folder at the app's backend_url and is
 * stopped after each test. waitFor pumps the main looper so results from background threads get
 * delivered.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appbox.backend.BackendServer;
import com.lannevel.stat.boxtracker.core.BoxTracker;
import com.lannevel.union.sdk.UnionAdNetwork;
import com.qlsp.watermelon.R;
import com.qq.e.comm.managers.GDTAdSdk;

import org.cocos2dx.javascript.ad.AdManager;
import org.cocos2dx.javascript.box.utils.ConfigHelper;
import org.cocos2dx.javascript.box.utils.TTSafeSDKUtils;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts every test from a fresh process state, with the backend replacement at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new empty directory for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    /**
     * Files written here by serve() are what the backend returns. A subclass may repoint it before
     * startBackend(), as AppStart does with stubs/data.
     */
    protected File data;
    /**
     * Null unless startBackend() ran, which is why stopBackend checks it.
     */
    private BackendServer backend;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = folder.newFolder("backend");
        AppActivity.isAdInit = false;
        AppActivity.isInit = false;
        AppActivity.isSMInit = false;
        AppActivity.isNotificationClick = false;
        // These fields are private, so they are reset through setStatic rather than by assignment.
        setStatic(AppActivity.class, "isSelected", false);
        setStatic(AppActivity.class, "isRemoveBanner", false);
        setStatic(AppActivity.class, "isRemoveImgAd", false);
        setStatic(TTSafeSDKUtils.class, "isInit", false);
        JavaScriptHelper.isShowGdtDialog = 0;
        // With no config entity, config-driven behaviour such as touch tracking acts as if nothing
        // has been fetched yet.
        ConfigHelper.configEntity = null;
        // Dropped so cookies set during one test's requests are not sent in the next.
        CookieHandler.setDefault(null);
        setStatic(UnionAdNetwork.class, "context", null);
        // Clears AppActivity's preloaded feed ad on the AdManager singleton, so a preloaded ad
        // from one test cannot show in another.
        Field preloaded = AdManager.class.getDeclaredField("preloadedFeedAd");
        preloaded.setAccessible(true);
        preloaded.set(AdManager.getInstance(), null);
        // Dropping the singleton makes the next getInstance() build one for this test's
        // application.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Cleared because tests add pending apps here, and a leftover entry would make the GDT
        // dialog appear in a later test.
        Field pending = GDTAdSdk.class.getDeclaredField("pendingApps");
        pending.setAccessible(true);
        ((List<?>) pending.get(GDTAdSdk.getGDTAdManger())).clear();
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    protected void startBackend() throws IOException {
        // Serves the data folder at the URL the app itself reads from R.string.backend_url.
        backend = new BackendServer(data, app.getString(R.string.backend_url));
        backend.start();
    }

    protected void serve(String name, String text) throws IOException {
        // The name is resolved relative to data, so serve("config.json", …) answers requests for
        // that file.
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The root activity, started from the manifest's launcher intent. */
    protected ActivityController<AppActivity> launch() {
        // Uses the manifest's launcher intent, so the activity starts as the launcher would start
        // it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(AppActivity.class, launcher).setup();
    }

    protected static void idle() {
        // Runs only tasks due at the current simulated time; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg.trim());
        }
        return scripts;
    }

    /** The params of each tracked event of that name, in order. */
    protected static List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BoxTracker.TAG)) {
            // The trailing space keeps a prefix from matching a longer name: events("b_ad_feed")
            // skips "b_ad_feed_load {…}".
            if (item.msg.startsWith(name + " ")) {
                // Everything after "name " is parsed as the event's JSON params.
                events.add(JSON.parseObject(item.msg.substring(name.length() + 1)));
            }
        }
        return events;
    }

    protected static List<String> logs(String tag) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.msg);
        }
        return logs;
    }

    /** Runs the main looper until the condition holds; background threads answer through it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline measured in real time, since the backend answers on real threads.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met in 10 s");
            }
            // The sleep gives background threads time to post, and idle() then runs what they
            // posted on the main looper.
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits until no thread of that name is alive. */
    protected static void waitForThread(String name) throws InterruptedException {
        // Checks the names of every live thread in the JVM, not only the app's.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name)));
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver means only static fields can be set here.
        field.set(null, value);
    }
}

package com.security.videovault;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.download.ClaDownloadTaskManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.media.VlcPlayer;
import app.media.session.PlaybackController;

import model.SettingItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/**
 * Test side of the running app: the stand-in API server that ServerUrl is pointed at, the app's own
 * registration with it (started by VideoVaultApplication), the main tab screen, and presses on its
 * settings rows. Nothing here supplies app behaviour.
 */
public final class RunningApp {

    public static ApiServer server;

    private RunningApp() {
    }

    /** Call from @BeforeClass: the Application registers with this server when it starts. */
    public static void startServer() throws IOException {
        server = ApiServer.start(0);
        System.setProperty("videovault.api.url", server.getApiUrl());
    }

    public static void stopServer() {
        server.stop();
        System.clearProperty("videovault.api.url");
    }

    /** Nothing plays from an earlier test: the player's process-wide state starts afresh for each test's application. */
    public static void resetPlayer() {
        ReflectionHelpers.setStaticField(PlaybackController.class, "instance", null);
        ReflectionHelpers.setStaticField(VlcPlayer.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(VlcPlayer.class, "libVlc", null);
    }

    public static VideoVaultApplication app() {
        return VideoVaultApplication.getInstance();
    }

    /** Runs the main looper (and its clock) until the condition holds; server replies arrive meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper a tenth of a second on, for the screens' short posted delays. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The app has its session and the server's settings (NEW_USER, then GET_SETTING_INFO). */
    public static void awaitSession() {
        waitUntil(() -> app() != null && app().isAuthorized());
    }

    /** Starts the main tab screen once the app has its session, as SplashActivity would. */
    public static FrameTabActivity startMainScreen() {
        awaitSession();
        bindDownloadService();
        FrameTabActivity main = Robolectric.buildActivity(FrameTabActivity.class).setup().get();
        settle();
        return main;
    }

    /** The system binds FrameTabActivity to the app's own download service. */
    private static void bindDownloadService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, ClaDownloadTaskManager.class);
        ClaDownloadTaskManager service = Robolectric.buildService(ClaDownloadTaskManager.class, intent).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, ClaDownloadTaskManager.class), service.onBind(intent));
    }

    public static Activity currentScreenOfTab(FrameTabActivity main, String tabTag) {
        Activity nav = main.getLocalActivityManager().getActivity(tabTag);
        assertNotNull(tabTag, nav);
        return ((android.app.ActivityGroup) nav).getLocalActivityManager().getCurrentActivity();
    }

    /** Opens the settings tab and presses the row with this id on the settings screen. */
    public static Activity openSettingRow(FrameTabActivity main, int rowId) {
        main.selectTab(3);
        settle();
        pressRow(currentScreenOfTab(main, "SettingNavActivity"), rowId);
        return currentScreenOfTab(main, "SettingNavActivity");
    }

    public static SettingItem row(Activity screen, int rowId) {
        ListView list = screen.findViewById(R.id.lv_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingItem item = (SettingItem) list.getAdapter().getItem(i);
            if (item.getId() == rowId) {
                return item;
            }
        }
        throw new AssertionError("no row " + rowId + " on " + screen);
    }

    public static void pressRow(Activity screen, int rowId) {
        ListView list = screen.findViewById(R.id.lv_setting);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem) list.getAdapter().getItem(i)).getId() == rowId) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.rlyt_setting_item).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + rowId + " on " + screen);
    }

    public static List<WebView> webViews(View root) {
        List<WebView> found = new ArrayList<>();
        if (root instanceof WebView) {
            found.add((WebView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(webViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** The last broadcast with this action that went to the app's own package. */
    public static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && "com.security.videovault".equals(intent.getPackage())) {
                found = intent;
            }
        }
        return found;
    }
}

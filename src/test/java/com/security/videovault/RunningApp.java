package com.security.videovault;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.movie.encryption.DataEncryption;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.download.ClaDownloadTaskManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.data.MediaDatabase;
import app.media.VlcPlayer;
import app.media.session.PlaybackController;
import app.media2.MediaItemStore;

import model.MediaItem;
import model.SettingItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/**
 * Test side of the running app: the stand-in API server that ServerUrl is pointed at, the app's own
 * registration with it (started by VideoVaultApplication), the main tab screen, presses on its
 * settings rows, and what the tests of several tabs share (fresh singletons, the player on clips of
 * the library, requests of another install). Nothing here supplies app behaviour. Test classes
 * extend it for the server around their tests.
 */
public class RunningApp {

    public static ApiServer server;
    private static String apiUrl;

    protected RunningApp() {
    }

    /** Before the class's tests: the Application registers with this server when it starts. */
    @BeforeClass
    public static void startServer() throws IOException {
        server = ApiServer.start(0);
        apiUrl = System.getProperty("videovault.api.url");
        System.setProperty("videovault.api.url", server.getApiUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        if (apiUrl == null) {
            System.clearProperty("videovault.api.url");
        } else {
            System.setProperty("videovault.api.url", apiUrl);
        }
    }

    /** The process-wide singletons start afresh for each test's application, which is returned. */
    public static VideoVaultApplication reset() {
        ReflectionHelpers.setStaticField(MediaDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaItemStore.class, "instance", null);
        resetPlayer();
        return app();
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

    /**
     * The app's background tasks that a test started (favicons, bookmark checks...) post their
     * results within it, not into the start of the next test, for at most five seconds.
     */
    @After
    public void finishBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper a tenth of a second on, for the screens' short posted delays. */
    public static void settle() {
        later(Duration.ofMillis(100));
    }

    /** Runs the main looper (and its clock) this long on. */
    public static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The app has its session and the server's settings (NEW_USER, then GET_SETTING_INFO). */
    public static void awaitSession() {
        waitUntil(() -> app() != null && app().isAuthorized());
    }

    /** Starts the main tab screen once the app has its session, as SplashActivity would. */
    public static FrameTabActivity startMainScreen() {
        return startMainScreenController().get();
    }

    /** The main tab screen started as startMainScreen does, with its controller to pause and resume it. */
    public static ActivityController<FrameTabActivity> startMainScreenController() {
        awaitSession();
        bindDownloadService();
        ActivityController<FrameTabActivity> main = Robolectric.buildActivity(FrameTabActivity.class).setup();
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

    /** The settings row with this id as it is shown, scrolled into view. */
    public static View shownRow(Activity screen, int rowId) {
        ListView list = screen.findViewById(R.id.lv_setting);
        settle();
        for (int position = 0; position < list.getCount(); position++) {
            if (((SettingItem) list.getItemAtPosition(position)).getId() == rowId) {
                list.setSelection(position);
                settle();
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + rowId + " on " + screen);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** All texts under a view, one after another. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return texts.toString();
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

    /** A request of another install of the app (a friend's phone, the user's other device), sent as ApiClient sends it. */
    public static JSONObject otherInstall(JSONObject request) throws Exception {
        byte[] key = "EXTRA1_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
        DataEncryption encryption = new DataEncryption();
        String param = encryption.f1(key, request.put("ver", "1.0").toString().getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getApiUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("param=" + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(encryption.f2(key, connection.getInputStream().readAllBytes()));
    }

    /** The phone is on mobile data, its Wi-Fi off. */
    public static void onlyMobileData() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(mobile);
    }

    /** Clip number n of the library (clip<n>.mp4, this many seconds long), with its content row. */
    public static MediaItem clip(int n, int seconds) {
        MediaItem item = new MediaItem();
        item.setHid("clip" + n);
        item.setTitle("Clip " + n);
        item.setDuration(seconds);
        item.setSubFilePaths(new ArrayList<>(Collections.singletonList(new File(app().getFilesDir(), "clip" + n + ".mp4").getPath())));
        MediaDatabase.getInstance(app()).insertContent(item);
        return item;
    }

    /** The player on these items from index, as PlaylistDetailActivity.playItem hands them over. */
    public static ActivityController<MoviePlayerActivity> startPlayer(ArrayList<MediaItem> items, int index) {
        Intent intent = new Intent(app(), MoviePlayerActivity.class);
        intent.putParcelableArrayListExtra("PlayData", items);
        intent.putExtra("PlayIdx", index);
        intent.putExtra("PlayFrom", "FromPlayList####list1");
        return Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
    }
}

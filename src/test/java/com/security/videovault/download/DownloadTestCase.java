package com.security.videovault.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.navigation.NetworkNavActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.DownloadItem;
import model.DownloadTask;
import app.media2.FileStorage;
import app.media2.PrefsHelper;

/**
 * What the download tests share: the media server, the download service bound as
 * FrameTabActivity.downloadManager (as FrameTabActivity's connection does), the Network tab's
 * navigation stack, and a loop that runs the main looper until the engine is done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestCase {
    protected MediaServer server;
    protected ClaDownloadTaskManager manager;

    @Before
    public void startServerAndService() throws Exception {
        // the database singleton holds the previous test's application and database
        RunningApp.reset();
        server = new MediaServer();
        // free time left, so the URL screen does not send the user to the purchase screen
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "MagicalGate", "validUseTime", 3600);
        manager = Robolectric.buildService(ClaDownloadTaskManager.class).create().get();
        FrameTabActivity.downloadManager = manager;
        manager.initialize();
    }

    @After
    public void stopServer() {
        FrameTabActivity.downloadManager = null;
        server.stop();
    }

    /** Runs the main looper (advancing its clock) until done holds, for at most a minute. */
    protected static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * The main screen, bound to this test's service as its connection would be, on the Network
     * tab (the third).
     */
    protected NetworkNavActivity openNetworkTab() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClaDownloadTaskManager.class), manager.onBind(null));
        FrameTabActivity main = Robolectric.buildActivity(FrameTabActivity.class).setup().get();
        main.tabHost.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        return (NetworkNavActivity) main.getCurrentActivity();
    }

    protected static Activity current(NetworkNavActivity nav) {
        return nav.getLocalActivityManager().getCurrentActivity();
    }

    protected static void pressNavRight(Activity screen) {
        screen.findViewById(R.id.nav_right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Network tab's by-URL path: the URL screen (28677) probes the typed URL, the save screen
     * (28680) takes the offered name, and Save queues the download.
     */
    protected static Activity typeUrlAndSave(NetworkNavActivity nav, String url) throws InterruptedException {
        nav.onNavigationChanged(28677, null, false);
        Activity urlScreen = current(nav);
        ((EditText) urlScreen.findViewById(R.id.et_url)).setText(url);
        pressNavRight(urlScreen);
        waitUntil("the save screen", () -> current(nav) != urlScreen);
        Activity saveScreen = current(nav);
        pressNavRight(saveScreen);
        return saveScreen;
    }

    protected static String downloadDir() {
        return FileStorage.getInstance(RuntimeEnvironment.getApplication()).getDownloadDirectory(false);
    }

    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Random bytes, so a join in the wrong order or a missing piece shows. */
    protected static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new java.util.Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Runs Debian's ffmpeg in dir; the arguments follow "-y -loglevel error". */
    protected static void ffmpeg(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (process.waitFor() != 0) {
            fail("ffmpeg failed: " + command);
        }
    }

    /** The stream kinds ffprobe finds in a file, e.g. "video,audio". */
    protected static String streamsOf(File file) throws Exception {
        return probe(file, "stream=codec_type");
    }

    /** The length in seconds that ffprobe finds in a file. */
    protected static double durationOf(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    private static String probe(File file, String entries) throws Exception {
        Process process = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "csv=p=0", file.getAbsolutePath()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim().replace("\n", ",");
        process.waitFor();
        return out;
    }

    protected static File tempDir() throws Exception {
        return Files.createTempDirectory("media").toFile();
    }

    /** A task as BrowserActivity.startDownload builds it for a video the page offers. */
    protected DownloadTask browserTask(String name, String type, String... urls) {
        DownloadTask task = new DownloadTask();
        task.setFileName(name);
        task.setTitle(name);
        task.setDownloadStatus(0);
        task.setDownloadProgress(0);
        task.setContentType(type);
        task.setWebUrl(server.url("/page.html"));
        task.setContentUrls(new ArrayList<>(Arrays.asList(urls)));
        ArrayList<DownloadItem> items = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            DownloadItem item = new DownloadItem();
            item.setSequence(i + 1);
            item.setStatus(0);
            item.setFileUrl(urls[i]);
            item.setSubSequentInfo(new ArrayList<>());
            item.setHid("");
            item.setExtension("");
            items.add(item);
        }
        task.setHeaders(new ArrayList<>());
        task.setItems(items);
        task.setVault("");
        return task;
    }

    /** The browser's save screen (28681) opened with the task, then Save. */
    protected static void saveFromBrowser(NetworkNavActivity nav, DownloadTask task) {
        Intent data = new Intent();
        data.putExtra("download_info", task);
        nav.onNavigationChanged(28681, data, false);
        pressNavRight(current(nav));
    }

    /** Serves every file of dir under prefix, ranges honoured. */
    protected void serveDir(File dir, String prefix) throws Exception {
        for (File file : dir.listFiles()) {
            String name = file.getName();
            String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".m4a") ? "audio/mp4"
                    : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            server.put(prefix + name, type, Files.readAllBytes(file.toPath()), true);
        }
    }
}

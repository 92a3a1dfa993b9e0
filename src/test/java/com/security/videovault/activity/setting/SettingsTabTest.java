/*
 * Drives the running app through its Settings tab under Robolectric: each test opens the main
 * screen on that tab, taps rows, list entries or switches, then checks both the value stored in
 * the "MagicalGate" preferences and the screen, service or helper that reads it back. openSettings
 * stores the main screen in main, and current, settingsRoot, stack and tabTitle all read through
 * that field, so openSettings (directly or through open) has to run before them. pick, flip and
 * frames advance simulated time so that list screens close and switch slides end before the next
 * assertion. The SdCard shadow is installed for every test.
 */
package com.security.videovault.activity.setting;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.idle;
import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.RunningApp.later;
import static com.security.videovault.RunningApp.pressRow;
import static com.security.videovault.RunningApp.row;
import static com.security.videovault.RunningApp.server;
import static com.security.videovault.RunningApp.shownRow;
import static com.security.videovault.RunningApp.text;
import static com.security.videovault.RunningApp.texts;
import static com.security.videovault.RunningApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.navigation.SettingNavActivity;
import com.security.videovault.activity.network.NetworkTab;
import com.security.videovault.customize.IOSSwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.data.MediaDatabase;
import app.media.VlcPlayer;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;
import model.DownloadItem;
import model.DownloadTask;
import model.MediaItem;
import model.SettingItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Settings tab of the running app: each job from its row on the settings screen,
 * the settings it leaves in "MagicalGate" and where the app reads them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = host.SdCard.class)
public class SettingsTabTest extends RunningApp {

    /**
     * Main screen that openSettings starts; it stays null until then, and every helper that reads
     * the current screen, the settings stack or a tab title dereferences it.
     */
    private FrameTabActivity main;

    @Before
    public void setUp() {
        // Runs before each test so that state left in the shared RunningApp by an earlier test
        // does not carry over; each test then starts its own main screen.
        RunningApp.reset();
    }

    // ---- 1. the settings list ----

    @Test
    public void theListShowsTheFreeUsersRowsFromTheServerAndTheFreeTimeCountsDown() {
        Activity settings = openSettings();

        // The expiry row's title and its red content colour are what a free user sees.
        assertEquals(app().getString(R.string.label_expiration_date), row(settings, 15).getTitle());
        assertEquals(R.color.COLOR_RED, row(settings, 15).getContentColor());
        // row fails with an assertion when an id is missing, so this loop checks that every listed
        // row is present; the order of ids does not matter.
        for (int id : new int[]{1, 3, 4, 5, 6, 7, 8, 9, 13, 11, 10, 14}) {
            row(settings, id);
        }
        // the unused review reward (para13) is on offer, so the review row stays out
        assertFalse(hasRow(settings, 12));
        // Row 4 carries a badge count of 1 for a free user.
        assertEquals(1, row(settings, 4).getBadge());

        // Worked example: 3725 s is stored, and one simulated second later the value is 3724,
        // which splits into 1 h (3600) + 2 min (120) + 4 s, giving the text checked below. The
        // countdown therefore both decrements the preference and rewrites row 15 on each tick.
        PrefsHelper.putInt(app(), "MagicalGate", "validUseTime", 3725);
        later(Duration.ofSeconds(1));
        assertEquals(3724, mg("validUseTime", 0));
        assertEquals("1 h 2 min 4 sec left", row(settings, 15).getContent());
        later(Duration.ofSeconds(60));
        // After 60 more seconds 3724 − 60 = 3664; 3665 is also accepted in case the last tick has
        // not fired when the clock stops. The seconds part is then left − 3660 (1 h + 1 min), so 4
        // or 5.
        int left = mg("validUseTime", 0);
        assertTrue(left + " left", left == 3664 || left == 3665);
        assertEquals("1 h 1 min " + (left - 3660) + " sec left", row(settings, 15).getContent());
    }

    @Test
    public void rulePremiumUsersHaveNoExpiryInvitationOrExtendRows() {
        Activity settings = openSettings();
        assertTrue(hasRow(settings, 15) && hasRow(settings, 3) && hasRow(settings, 4));

        // Buying the licence alone does not change the list: the rows are rebuilt only once the
        // registration-success broadcast is delivered, and idle lets that delivery run.
        app().setLicensePurchased(true);
        app().sendBroadcast(new Intent("com.security.videovault.device.regist.success").setPackage("com.security.videovault"));
        idle();

        assertFalse(hasRow(settings, 15));
        assertFalse(hasRow(settings, 3));
        assertFalse(hasRow(settings, 4));
        // Row 1 is still present, so the list was rebuilt rather than emptied.
        row(settings, 1);
        // no expiry, so the countdown stops
        int left = mg("validUseTime", 0);
        later(Duration.ofSeconds(3));
        assertEquals(left, mg("validUseTime", 0));
    }

    @Test
    public void ruleTheFreeTimeShowsDaysHoursMinutesOrSecondsAndStopsAtZero() {
        Activity settings = openSettings();
        // Three cases of the format. 90001 drops to 90000 after one tick, which is more than a day
        // of 86400 s, so only whole days are shown. 66 drops to 65, which is 1 min 5 sec. 2 runs
        // out within five ticks, and the value is held at 0 instead of going negative, shown as
        // "0sec".
        PrefsHelper.putInt(app(), "MagicalGate", "validUseTime", 90001);
        later(Duration.ofSeconds(1));
        assertEquals("1 days ", row(settings, 15).getContent());
        PrefsHelper.putInt(app(), "MagicalGate", "validUseTime", 66);
        later(Duration.ofSeconds(1));
        assertEquals("1 min 5 sec left", row(settings, 15).getContent());
        PrefsHelper.putInt(app(), "MagicalGate", "validUseTime", 2);
        later(Duration.ofSeconds(5));
        // Reading with a default of -1 proves that the key exists and holds 0, rather than being
        // absent.
        assertEquals(0, mg("validUseTime", -1));
        assertEquals("0sec", row(settings, 15).getContent());
    }

    @Test
    public void aCouponFromTheServerOpensItsPageInTheWebView() throws Exception {
        // Each coupon has title and url maps keyed by language; the settings screen shows the "en"
        // entries as row 100 with a badge of 1.
        JSONArray coupons = new JSONArray().put(new JSONObject()
                .put("title", new JSONObject().put("en", "Spring coupon"))
                .put("url", new JSONObject().put("en", "http://127.0.0.1:9/coupon")));
        server.putSetting("para84", coupons);
        try {
            Activity settings = openSettings();
            SettingItem coupon = row(settings, 100);
            assertEquals("Spring coupon", coupon.getTitle());
            assertEquals(1, coupon.getBadge());

            pressRow(settings, 100);
            Activity page = current();
            // 200 ms of simulated time pass so that the page screen can finish opening and loading
            // before it is checked.
            later(Duration.ofMillis(200));
            assertTrue(page instanceof SettingWebViewActivity);
            assertEquals("Spring coupon", ((TextView) page.findViewById(R.id.nav_title)).getText().toString());
            assertEquals("http://127.0.0.1:9/coupon", loaded(page));
        } finally {
            // The server setting is put back to an empty array even when an assertion fails, so
            // that later tests see no coupon row.
            server.putSetting("para84", new JSONArray());
        }
    }

    // ---- 2. download settings ----

    @Test
    public void concurrentDownloadsOneToTenAreSavedAndTheDownloadServiceUsesThem() {
        // open taps the row on a fresh settings screen and returns whatever screen the settings
        // tab then shows on top.
        Activity download = open(7);
        pressRow(download, 5);
        ListView choices = current().findViewById(R.id.lv_concurrent_download);
        assertEquals(10, choices.getAdapter().getCount());

        // Positions are zero-based and map to counts 1–10, so position 7 stores "8". The value is
        // kept as a string, shown in row 5 and applied to the download manager's maxRunning.
        pick(choices, 7);

        assertEquals("8", PrefsHelper.getString2(app(), "MagicalGate", "ConcurrentDownload", ""));
        assertEquals("8", row(download, 5).getContent());
        assertEquals(8, (int) ReflectionHelpers.getField(FrameTabActivity.downloadManager, "maxRunning"));
        // The choice screen closed itself after the pick, leaving only the settings root and the
        // download screen on the stack.
        assertEquals(2, stack().size());
    }

    @Test
    public void mobileDataOffIsSavedAndPausesTheDownloadsOnAMobileNetwork() {
        // onlyMobileData makes the network helper report a mobile-only connection, which is the
        // case where turning the switch off has to pause the running downloads.
        RunningApp.onlyMobileData();
        assertTrue(NetworkHelper.isOnlyMobileConnected(app()));
        Activity download = open(7);

        flip(download, 6);

        // The read passes true as its default, so a false result can only come from a stored
        // value.
        assertFalse(PrefsHelper.getBoolean2(app(), "MagicalGate", "3GDownload", true));
        assertEquals(1, row(download, 6).getSwitchState());
        assertNotNull(lastBroadcast("com.security.videovault.downloadtask.all.pause"));
    }

    @Test
    public void thumbnailsWhileDownloadingAreSavedAndTheQueueScreenReadsThem() {
        Activity download = open(7);
        flip(download, 7);
        assertFalse(PrefsHelper.getBoolean2(app(), "MagicalGate", "ThumbDisplayOnDownloading", true));

        // A queue screen opened afterwards reads the preference as it starts, and its thumbEnabled
        // field shows the result.
        Activity queue = NetworkTab.open(main, R.id.rlyt_downloading);
        assertFalse((boolean) ReflectionHelpers.getField(queue, "thumbEnabled"));
    }

    @Test
    public void theStorageLocationSwitchesToTheSdCardAndDownloadsGoThere() {
        Activity download = open(7);
        // The storage row offers two locations; position 1 selects the SD card and is stored as
        // DownloadPath 1.
        pressRow(download, 26);
        ListView locations = current().findViewById(R.id.lv_storage_location);
        assertEquals(2, locations.getAdapter().getCount());

        pick(locations, 1);

        assertEquals(1, mg("DownloadPath", 0));
        assertEquals(app().getString(R.string.label_setting_contents_path_sdcard), row(download, 26).getContent());
        // getDownloadDir is worked out again from the stored choice: it now lies on the card,
        // whose path contains "sdcard1", and keeps the /Download/MagicalGate suffix.
        String dir = FileStorage.getInstance(app()).getDownloadDir();
        assertTrue(dir, dir.contains("sdcard1") && dir.endsWith("/Download/MagicalGate"));
    }

    @Test
    public void ruleTheStorageLocationIsRefusedWhileDownloadsArePending() {
        Activity download = open(7);
        // A single paused task in the queue is enough to block the change; idle lets the manager
        // take the task in before the row is pressed.
        ArrayList<DownloadTask> pending = new ArrayList<>();
        pending.add(pausedTask());
        FrameTabActivity.downloadManager.addTasks(pending);
        idle();
        pressRow(download, 26);
        Activity locations = current();

        pick(locations.findViewById(R.id.lv_storage_location), 1);

        // The refusal comes as an alert. DownloadPath keeps its default of 0, and the location
        // list stays open instead of closing.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(texts(alert.getWindow().getDecorView()).contains("The download location can't be changed while there are downloads in the queue."));
        assertEquals(0, mg("DownloadPath", 0));
        assertEquals(locations, current());
    }

    // ---- 3. browser settings ----

    @Test
    public void theHomePageIsSavedAndTheBrowserOpensIt() {
        Activity browserSettings = open(8);
        // The home page row is an inline text field, filled in with the default URL at the start.
        EditText home = shownRow(browserSettings, 8).findViewById(R.id.et_setting_content);
        assertEquals(app().getString(R.string.label_default_url), home.getText().toString());

        home.setText("http://127.0.0.1:9/home");
        // The value is committed on the keyboard's Done action, and idle runs the save.
        home.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("http://127.0.0.1:9/home", PrefsHelper.getString2(app(), "MagicalGate", "DefaultUrl", ""));

        // The browser tab, opened afterwards, loads the stored home page as its first URL.
        Activity browser = NetworkTab.open(main, R.id.rlyt_browser);
        assertEquals("http://127.0.0.1:9/home", shadowOf(NetworkTab.webView(browser)).getLastLoadedUrl());
    }

    @Test
    public void ruleAHomePageThatIsNoUrlFallsBackToTheDefault() {
        Activity browserSettings = open(8);
        EditText home = shownRow(browserSettings, 8).findViewById(R.id.et_setting_content);
        // Text that is not a URL is not kept: both the preference and the field are set back to
        // the default address.
        home.setText("not a url");
        home.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(app().getString(R.string.label_default_url), PrefsHelper.getString2(app(), "MagicalGate", "DefaultUrl", ""));
        assertEquals(app().getString(R.string.label_default_url), home.getText().toString());
    }

    @Test
    public void rememberHistoryOffIsSavedAndTheBrowserRecordsNoHistory() {
        Activity browserSettings = open(8);
        flip(browserSettings, 12);
        assertFalse(PrefsHelper.getBoolean2(app(), "MagicalGate", "RememberHistory", true));

        Activity browser = NetworkTab.open(main, R.id.rlyt_browser);
        // pageLoads plays a finished page load; with history off no visit is written, so the
        // latest history entry stays null.
        NetworkTab.pageLoads(NetworkTab.webView(browser), "http://127.0.0.1:9/private", "Private");
        assertNull(MediaDatabase.getInstance(app()).getLatestHistory());
    }

    @Test
    public void clearingCookiesAndTempFilesAndClearingHistory() throws Exception {
        Activity browserSettings = open(8);
        // Three kinds of browser data are set up first: a cookie, a part file under the download
        // directory's .temp folder, and a history visit.
        CookieManager.getInstance().setCookie("http://127.0.0.1:9/", "id=1");
        File part = new File(FileStorage.getInstance(app()).getDownloadDir(), ".temp/hid1/part0");
        part.getParentFile().mkdirs();
        new FileOutputStream(part).close();
        MediaDatabase.getInstance(app()).recordHistoryVisit("http://127.0.0.1:9/visited", "Visited");
        assertNotNull(MediaDatabase.getInstance(app()).getLatestHistory());

        // Row 9 removes the cookie and the part file but keeps the .temp folder itself, then
        // confirms with an OK toast; row 10 separately clears the visit history.
        pressRow(browserSettings, 9);
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:9/"));
        assertFalse(part.exists());
        assertTrue(new File(FileStorage.getInstance(app()).getDownloadDir(), ".temp").isDirectory());
        assertEquals(app().getString(R.string.label_ok), ShadowToast.getTextOfLatestToast());

        pressRow(browserSettings, 10);
        assertNull(MediaDatabase.getInstance(app()).getLatestHistory());
    }

    @Test
    public void theUserAgentIsOneOfFourFixedOnesOrACustomOne() {
        // a later start of the app: on the first run the WebView's own agent is fixed
        ReflectionHelpers.setField(app(), "firstRun", false);
        Activity browserSettings = open(8);
        pressRow(browserSettings, 11);
        ListView agents = current().findViewById(R.id.lv_user_agent);
        // Five entries: four fixed agents at positions 0–3 and the custom one at position 4.
        assertEquals(5, agents.getAdapter().getCount());

        // Position 3 is the desktop Chrome agent, whose string contains "Macintosh"; userAgentFor
        // reads the stored choice.
        pick(agents, 3);
        assertEquals(3, mg("UserAgent", 0));
        assertEquals(app().getString(R.string.label_setting_user_agent_chrome_pc), row(browserSettings, 11).getContent());
        assertTrue(NetworkHelper.userAgentFor("http://127.0.0.1:9/").contains("Macintosh"));

        pressRow(browserSettings, 11);
        // Picking the custom entry opens the edit screen on top instead of closing the list.
        pick(current().findViewById(R.id.lv_user_agent), 4);
        Activity edit = current();
        assertTrue(edit instanceof SettingUserAgentEditActivity);
        ((EditText) edit.findViewById(R.id.et_useragent)).setText("MyAgent/1.0");
        // The right-hand title button saves the text and sets UserAgent to 4. It then closes both
        // the edit screen and the list, which leaves the settings root and the browser settings on
        // the stack.
        edit.findViewById(R.id.nav_right_button).performClick();
        frames();

        assertEquals(browserSettings, current());
        assertEquals(2, stack().size());
        assertEquals(4, mg("UserAgent", 0));
        assertEquals("MyAgent/1.0", PrefsHelper.getString2(app(), "MagicalGate", "CustomUserAgent", ""));
        assertEquals(app().getString(R.string.label_setting_user_agent_custom), row(browserSettings, 11).getContent());
        assertEquals("MyAgent/1.0", NetworkHelper.userAgentFor("http://127.0.0.1:9/"));
    }

    // ---- 4. player settings ----

    @Test
    public void theFinishTimeBackgroundPlayAndThumbnailSwitchesAreSavedAndThePlayerReadsThem() throws Exception {
        // a video of the Content tab, with its thumbnail
        MediaItem clip = RunningApp.clip(0, 120);
        // The clip's thumbnail is a one-byte file at the app's thumb path, and the database row is
        // updated so that the Content tab shows it.
        File thumb = new File(FileStorage.getInstance(app()).getThumbPath("clip0.jpg", false));
        java.nio.file.Files.write(thumb.toPath(), new byte[]{1});
        clip.setThumbPath(thumb.getPath());
        clip.setParentFolder(FileStorage.getInstance(app()).getDownloadDir());
        clip.setVault("");
        MediaDatabase.getInstance(app()).updateContentFromItem("clip0", clip);
        Activity player = open(9);
        // Before the switches are flipped, the Content tab loads the file thumbnail. Afterwards it
        // loads the unknown-video drawable, whose URI continues after an underscore.
        assertTrue(contentThumb().startsWith("file://" + thumb.getPath()));
        // Switch rows 1, 2 and 8 are flipped in turn; the stored values below show that they
        // started off, on and on.
        flip(player, 1);
        flip(player, 2);
        flip(player, 8);
        assertTrue(contentThumb().startsWith("drawable://" + R.drawable.ic_video_unknown + "_"));

        assertTrue(PrefsHelper.getBoolean2(app(), "MagicalGate", "FinishTimeMemo", false));
        assertFalse(PrefsHelper.getBoolean2(app(), "MagicalGate", "PlayingBackground", true));
        assertFalse(PrefsHelper.getBoolean2(app(), "MagicalGate", "VideoThumbDisplay", true));
        // The flips also send the background-play-finished and the content-refresh broadcasts.
        assertNotNull(lastBroadcast("com.security.videovault.background.play.finished"));
        assertNotNull(lastBroadcast("com.security.videovault.refresh.content.list"));

        // With the finish-time memo on, a stored position of 3000 ms is resumed; the 200 ms of
        // slack covers playback moving on before the check.
        MediaDatabase.getInstance(app()).updatePlaybackTime("clip0", 3000);
        MoviePlayerActivity movie = startPlayer(clip);
        assertTrue(Math.abs(VlcPlayer.getMediaPlayer().getTime() - 3000) <= 200);
        // without background play, Back closes the player
        movie.onBackPressed();
        assertTrue(movie.isFinishing());
    }

    @Test
    public void aSwitchHeldAndLetGoWithoutMovingKeepsItsSetting() {
        Activity player = open(9);
        IOSSwitchButton button = shownRow(player, 2).findViewById(R.id.btn_switch_enable_disable);
        assertTrue(button.isChecked());
        // a finger held on the switch for a second, then lifted where it went down
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        later(Duration.ofSeconds(1));
        assertTrue(button.isChecked());
        assertTrue(PrefsHelper.getBoolean2(app(), "MagicalGate", "PlayingBackground", false));
    }

    @Test
    public void theGesturesAndSkipTimesAreSavedAndThePlayerUsesThem() {
        Activity player = open(9);
        pressRow(player, 3);
        // In the vertical gesture list, position 1 is brightness, stored as UpDown 1; it is read
        // with a default of 2, so 1 can only come from a stored value.
        pick(current().findViewById(R.id.lv_gesture), 1);
        assertEquals(1, mg("UpDown", 2));
        assertEquals(app().getString(R.string.label_setting_gestures_brightness), row(player, 3).getContent());

        pressRow(player, 4);
        // For the horizontal gesture, position 1 is seek, and position 2 is the jump gesture that
        // brings back the skip-time rows.
        pick(current().findViewById(R.id.lv_gesture), 1);
        assertEquals(1, mg("LeftRight", 0));
        assertEquals(app().getString(R.string.label_setting_gestures_seek), row(player, 4).getContent());
        // the skip times are offered only with the jump gesture
        assertFalse(hasRow(player, 5));
        pressRow(player, 4);
        pick(current().findViewById(R.id.lv_gesture), 2);
        assertEquals(2, mg("LeftRight", 0));

        pressRow(player, 5); // Skip forward
        // Five skip times are offered. Position 3 stores "30" and position 0 stores "5", both as
        // strings that the rows show.
        ListView times = current().findViewById(R.id.lv_between_time);
        assertEquals(5, times.getAdapter().getCount());
        pick(times, 3);
        assertEquals("30", PrefsHelper.getString2(app(), "MagicalGate", "BetweenReturnTime", ""));
        pressRow(player, 6); // Skip back
        pick(current().findViewById(R.id.lv_between_time), 0);
        assertEquals("5", PrefsHelper.getString2(app(), "MagicalGate", "BetweenSendTime", ""));
        assertEquals("30", row(player, 5).getContent());
        assertEquals("5", row(player, 6).getContent());

        MoviePlayerActivity movie = startPlayer(RunningApp.clip(0, 120));
        View surface = movie.findViewById(R.id.player_surface);
        // A left-to-right swipe across the middle, starting from 0, jumps forward 30 s to 30000
        // ms; the reverse swipe jumps back 5 s to 25000 ms.
        swipe(surface, 0.2f, 0.5f, 0.8f, 0.5f);
        assertTrue(Math.abs(VlcPlayer.getMediaPlayer().getTime() - 30000) <= 200);
        swipe(surface, 0.8f, 0.5f, 0.2f, 0.5f);
        assertTrue(Math.abs(VlcPlayer.getMediaPlayer().getTime() - 25000) <= 200);
        // An upward swipe at 70% of the width changes brightness because UpDown was set to
        // brightness; the window brightness ends above half.
        swipe(surface, 0.7f, 0.8f, 0.7f, 0.2f);
        assertTrue(movie.getWindow().getAttributes().screenBrightness > 0.5f);
    }

    // ---- 5. colours ----

    @Test
    public void theBarColoursAreSavedTheBarsChangeAndResetRestoresThem() {
        Activity security = open(6);
        // Row 38 opens the colour screen with four entries: navigation background, navigation
        // text, tab bar button and, at position 3, reset.
        pressRow(security, 38);
        Activity colours = current();
        assertTrue(colours instanceof SettingColorActivity);
        ListView list = colours.findViewById(R.id.lv_color);
        assertEquals(4, list.getAdapter().getCount());

        // Each pick opens a colour picker dialog, and swatch taps the view whose background is
        // exactly that colour.
        pick(list, 0);
        swatch(Color.BLACK);
        pick(list, 1);
        swatch(Color.WHITE);
        pick(list, 2);
        swatch(Color.GRAY);

        // Colours are stored as lowercase #aarrggbb strings, so Color.GRAY, 0xFF888888, becomes
        // "#ff888888".
        assertEquals("#ff000000", PrefsHelper.getString2(app(), "MagicalGate", "NavigationBackgroundColor", ""));
        assertEquals("#ffffffff", PrefsHelper.getString2(app(), "MagicalGate", "NavigationForegroundColor", ""));
        assertEquals("#ff888888", PrefsHelper.getString2(app(), "MagicalGate", "TabbarBtnColor", ""));
        // Screens that are already open change at once: the colour screen, the security screen and
        // the settings root all show the new bar colours, and tab 3's title shows the button
        // colour.
        for (Activity screen : new Activity[]{colours, security, settingsRoot()}) {
            assertEquals(Color.BLACK, navBackground(screen));
            assertEquals(Color.WHITE, navTitle(screen).getCurrentTextColor());
        }
        assertEquals(Color.GRAY, tabTitle(3).getCurrentTextColor());
        // a screen opened later takes the colours too
        pressRow(settingsRoot(), 5);
        assertEquals(Color.BLACK, navBackground(current()));

        // Reset writes the resource defaults back as hex strings and repaints the bars with them.
        pick(list, 3);
        int background = app().getColor(R.color.color_navigation_bar_background);
        assertEquals(AppUtils.argbToHex(background), PrefsHelper.getString2(app(), "MagicalGate", "NavigationBackgroundColor", ""));
        assertEquals(background, navBackground(colours));
        assertEquals(app().getColor(R.color.color_navigation_bar_title), navTitle(colours).getCurrentTextColor());
        assertEquals(app().getColor(R.color.color_tab_bar_highlight), tabTitle(3).getCurrentTextColor());
    }

    // ---- 6. web pages ----

    @Test
    public void helpTermsPrivacyAndQaOpenTheirServerSetPagesAndBackGoesBack() throws Exception {
        Activity settings = openSettings();
        // The server setting para35 holds the help page's address; removing "help" leaves the
        // shared prefix, and each page's address is that prefix plus its name.
        String pages = app().getStringSetting("para35", "").replace("help", "");
        int[][] rows = {{13, R.string.label_setting_help}, {10, R.string.label_setting_terms_of_service}, {14, R.string.label_setting_privacy}};
        String[] urls = {"help", "terms", "privacy"};
        // For each of the three pages the test checks the title, then the loaded address, then a
        // real HTTP fetch of that address, which must return 200 and a page with an <h1> heading.
        for (int i = 0; i < rows.length; i++) {
            pressRow(settings, rows[i][0]);
            Activity page = current();
            later(Duration.ofMillis(200));
            assertEquals(app().getString(rows[i][1]), ((TextView) page.findViewById(R.id.nav_title)).getText().toString());
            assertEquals(pages + urls[i], loaded(page));
            HttpURLConnection served = (HttpURLConnection) new URL(loaded(page)).openConnection();
            assertEquals(200, served.getResponseCode());
            assertTrue(new String(served.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));

            // a link on the page, then the title bar's back arrow: back to the page, then out
            WebView web = page.findViewById(R.id.wv_loading);
            // The history is built by hand, first the page and then a followed link, so that one
            // step back is possible.
            shadowOf(web).pushEntryToHistory(pages + urls[i]);
            web.loadUrl(pages + "other");
            shadowOf(web).pushEntryToHistory(pages + "other");
            // While the web view has history, the back arrow steps back once and leaves the screen
            // on the stack. A second press, with nothing left to go back to, closes the page
            // screen, and frames lets its slide finish, leaving only the settings root.
            page.findViewById(R.id.nav_left_button).performClick();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertEquals(pages + urls[i], web.getOriginalUrl());
            assertFalse(web.canGoBack());
            assertEquals(2, stack().size());
            page.findViewById(R.id.nav_left_button).performClick();
            frames();
            assertEquals(1, stack().size());
        }

        // Q&A is posted with the session and shown under its own address
        pressRow(settings, 11);
        // Q&A is not loaded by URL. Its HTML arrives later and is shown with loadDataWithBaseURL,
        // so the test waits for that call, then checks its base URL and content.
        Activity qa = current();
        WebView web = qa.findViewById(R.id.wv_loading);
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals(pages + "qa", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Questions and Answers</h1>"));
    }

    // ---- 7. information ----

    @Test
    public void theInformationScreenShowsCapacityUsageAndVersion() throws Exception {
        // Two files of 3 MiB and 4 MiB are written before the information screen opens, one in the
        // download directory and one at a vault file path.
        File dir = new File(FileStorage.getInstance(app()).getDownloadDir());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "movie.mp4"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        FileStorage storage = FileStorage.getInstance(app());
        File vaultFile = new File(storage.getFilePath("clip.mp4", "gate1"));
        try (FileOutputStream out = new FileOutputStream(vaultFile)) {
            out.write(new byte[4 * 1024 * 1024]);
        }
        Activity info = open(5);

        // Total and usable space are those of the download directory's volume, formatted by the
        // same helper that the screen uses.
        assertEquals(AppUtils.formatFileSize(dir.getTotalSpace()), text(info, R.id.tv_capacity));
        assertEquals(AppUtils.formatFileSize(dir.getUsableSpace()), text(info, R.id.tv_usable_capacity));
        // The app's use is getAppDataSize plus the 7 MiB (3 + 4) of the two files, so the screen
        // counts those files on top of that figure.
        assertEquals(AppUtils.formatFileSize(storage.getAppDataSize() + 7 * 1024 * 1024), text(info, R.id.tv_app_use_capacity));
        assertEquals("1.0 (1)", text(info, R.id.tv_version));
    }

    // ---- 8. invitation ----

    @Test
    public void theInvitationScreenShowsTheIdAndCopiesIt() {
        Activity invitation = open(3);
        // The invitation id is the server setting para29, eight characters long; the rows fill in
        // after a short delay.
        String id = app().getStringSetting("para29", "");
        assertEquals(8, id.length());
        later(Duration.ofMillis(10));
        assertEquals(id, row(invitation, 28).getContent());
        // Row 27 shows "0 / 10" for a user with no invitations.
        assertEquals("0 / 10", row(invitation, 27).getContent());

        // Tapping the id row copies the id to the clipboard and confirms with a toast.
        pressRow(invitation, 28);

        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app().getString(R.string.message_twit_id_copy), ShadowToast.getTextOfLatestToast());
    }

    // ---- the user's steps ----

    /** The main screen, on its settings tab, once the settings screen has its server reply. */
    private Activity openSettings() {
        // startMainScreen returns the tabbed main screen; tab 3 is the settings tab, whose nav
        // activity holds the settings root.
        main = RunningApp.startMainScreen();
        main.selectTab(3);
        idle();
        Activity settings = settingsRoot();
        // Waits until the settings screen's server request has finished (authInProgress is false),
        // so the rows built from the reply are present.
        waitUntil(() -> !(boolean) ReflectionHelpers.getField(settings, "authInProgress"));
        return settings;
    }

    /** A row of the settings screen and the screen it opens. */
    private Activity open(int rowId) {
        pressRow(openSettings(), rowId);
        // 10 ms of simulated time let the opened screen come up before it is returned.
        later(Duration.ofMillis(10));
        return current();
    }

    /** What the Content tab's first row loads into its thumbnail. */
    private String contentThumb() {
        // The first row view is built directly from the adapter, so the URI returned is whatever
        // that row's binding asks ImageLoader to load.
        ListView list = RunningApp.currentScreenOfTab(main, "ContentNavActivity").findViewById(R.id.lv_content);
        View row = list.getAdapter().getView(0, null, list);
        return ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) row.findViewById(R.id.iv_thumb));
    }

    /**
     * The screen now on top of the settings tab's navigation activity.
     */
    private Activity current() {
        return RunningApp.currentScreenOfTab(main, "SettingNavActivity");
    }

    /**
     * The first screen of the settings tab, registered as "SettingActivity0" in the nav activity's
     * local activity manager.
     */
    private Activity settingsRoot() {
        return ((SettingNavActivity) main.getLocalActivityManager().getActivity("SettingNavActivity"))
                .getLocalActivityManager().getActivity("SettingActivity0");
    }

    /**
     * Ids of the screens pushed on the settings tab; its size tells how many screens are open.
     */
    private java.util.Stack<String> stack() {
        return ((SettingNavActivity) main.getLocalActivityManager().getActivity("SettingNavActivity")).tabStack;
    }

    /** Taps the entry of a plain list screen; the screen closes again with its slide. */
    private void pick(ListView list, int position) {
        // The row view is built fresh for the click, and the position doubles as the id. idle runs
        // the click handler, and frames lets the closing slide finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        frames();
    }

    /** Taps a swatch of the colour picker that is showing. */
    private void swatch(int color) {
        // Searches the latest dialog's view tree; a missing swatch fails the assertion instead of
        // causing a null click.
        View found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), color);
        assertNotNull(found);
        found.performClick();
        idle();
    }

    /** A tap on a row's switch: it slides over and then reports the change. */
    private void flip(Activity screen, int rowId) {
        // performClick starts the slide, and the change is reported only once the slide ends, so
        // one second passes before the check that the switch has toggled.
        IOSSwitchButton button = shownRow(screen, rowId).findViewById(R.id.btn_switch_enable_disable);
        boolean before = button.isChecked();
        button.performClick();
        later(Duration.ofSeconds(1));
        assertEquals(!before, button.isChecked());
    }

    /** The main screen is drawn frame by frame, so the tab's slides run to their end. */
    private void frames() {
        // Draws the decor view 15 times at 20 ms steps, 300 ms in all, and each draw lets the
        // running slides take their next frame; the bitmap is only a drawing target sized to the
        // decor.
        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 15; i++) {
            later(Duration.ofMillis(20));
            decor.draw(new Canvas(bitmap));
        }
        idle();
    }

    /** The player, as a playlist starts it, on one clip. */
    private static MoviePlayerActivity startPlayer(MediaItem item) {
        // Wraps the clip in a one-item playlist that starts at index 0; get() returns the started
        // player screen.
        return RunningApp.startPlayer(new ArrayList<>(Collections.singletonList(item)), 0).get();
    }

    /** A finger moved across the view, from and to fractions of its size. */
    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // Only a down event and an up event are sent, 100 ms apart, with no moves in between, so
        // the player judges the gesture from these two points.
        int w = view.getWidth();
        int h = view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
        idle();
    }

    /** A task of the download queue that the user paused. */
    private static DownloadTask pausedTask() {
        // Only the fields the queue needs are filled in; the status 2 set below is what makes this
        // a paused task.
        DownloadTask task = new DownloadTask();
        task.setFileName("paused.mp4");
        task.setTitle("paused.mp4");
        task.setContentType("video/mp4");
        task.setWebUrl("http://127.0.0.1:9/page.html");
        task.setContentUrls(new ArrayList<>(Collections.singletonList("http://127.0.0.1:9/paused.mp4")));
        DownloadItem item = new DownloadItem();
        item.setSequence(1);
        item.setFileUrl("http://127.0.0.1:9/paused.mp4");
        item.setSubSequentInfo(new ArrayList<>());
        item.setHid("");
        item.setExtension("");
        task.setItems(new ArrayList<>(Collections.singletonList(item)));
        task.setHeaders(new ArrayList<>());
        task.setVault("");
        task.setDownloadStatus(2);
        return task;
    }

    // ---- reading the screens ----

    private static boolean hasRow(Activity screen, int rowId) {
        // row reports a missing row with an AssertionError, which becomes false here; other
        // exceptions still propagate.
        try {
            row(screen, rowId);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * Reads an int from the "MagicalGate" preferences, falling back to the given default.
     */
    private static int mg(String key, int defValue) {
        return PrefsHelper.getInt2(app(), "MagicalGate", key, defValue);
    }

    /**
     * The last URL that the page's WebView was asked to load, as recorded by its Robolectric
     * shadow.
     */
    private static String loaded(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.wv_loading)).getLastLoadedUrl();
    }

    /**
     * Depth-first search that returns the first leaf view, in child order, whose background is a
     * ColorDrawable of exactly this colour. View groups are only searched, never matched, and null
     * comes back when nothing matches.
     */
    private static View find(View view, int color) {
        if (!(view instanceof ViewGroup) && view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getColor() == color) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Expects the bar background to be a plain ColorDrawable; any other drawable throws a
     * ClassCastException here.
     */
    private static int navBackground(Activity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.navigation_bar).getBackground()).getColor();
    }

    private static TextView navTitle(Activity screen) {
        return screen.findViewById(R.id.nav_title);
    }

    /**
     * Title of the given tab's button in the main screen's tab widget; tab 3 is the settings tab.
     */
    private TextView tabTitle(int tab) {
        return main.tabWidget.getChildAt(tab).findViewById(R.id.tab_title);
    }
}

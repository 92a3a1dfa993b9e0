/*
 * Robolectric tests that drive MoviePlayerActivity over a three-clip playlist, then check the
 * shared player, the application object and the media database. Each test starts from
 * RunningApp.reset, builds its items in setUp and starts the player at an index through
 * RunningApp.startPlayer. It then moves the main looper clock with idle, so clip ends, timers and
 * broadcasts run in order. The assertions read the one player from VlcPlayer.getMediaPlayer, the
 * play-from string and playing state from the application, and saved positions from MediaDatabase.
 * Positions are compared loosely because starting the screens already moves the clock.
 */
package com.security.videovault.activity.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.playlist.PlaylistActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.player.audio.AudioService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.data.MediaDatabase;
import app.media.VlcPlayer;
import app.media.session.MediaButtonHandler;
import app.media2.PrefsHelper;

import model.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest extends RunningApp {

    /**
     * The application that RunningApp.reset hands back, taken fresh before each test and used to
     * read play state and the database.
     */
    private VideoVaultApplication app;
    /**
     * JUnit makes a new test instance per test method, so this list starts empty each time and
     * setUp fills it with exactly three clips.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();

    @Before
    public void setUp() {
        // The reset comes before the clips are built, so every test begins from the same
        // application state.
        app = RunningApp.reset();
        // three 5-second clips of a playlist, as PlaylistDetailActivity.playItem hands them over
        for (int i = 0; i < 3; i++) {
            // clip(i, 5) gives item i a 5-second length; the idle times below are counted from
            // that, e.g. idle(6) passes the end of a clip started at zero.
            items.add(RunningApp.clip(i, 5));
        }
    }

    private ActivityController<MoviePlayerActivity> startPlayer(int index) {
        // The index picks the item that plays first; index 1 makes "Clip 1" the title and leaves
        // one item after it.
        return RunningApp.startPlayer(items, index);
    }

    private Uri fileOf(int index) {
        // The URI the player should hold for an item: its first sub file path as a file URI,
        // compared against the player's current media.
        return Uri.fromFile(new File(items.get(index).getSubFilePaths().get(0)));
    }

    /** Positions run on the looper clock, which setting up the screens moves on a little. */
    private static void assertNear(long expected, long actual) {
        // Allows 200 ms either way, so an expected 4000 accepts anything from 3800 to 4200.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 200);
    }

    private void idle(int seconds) {
        // Advances the main looper clock by whole seconds and runs every task due in that span;
        // idle(0) only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsThePlaylistItemGoesToTheNextAndSavesItsTimeWhenClosed() {
        ActivityController<MoviePlayerActivity> player = startPlayer(1);

        assertTrue(VlcPlayer.getMediaPlayer().isPlaying());
        assertEquals(fileOf(1), VlcPlayer.getMediaPlayer().getMedia().getUri());
        assertEquals("Clip 1", ((TextView) player.get().findViewById(R.id.player_title)).getText().toString());
        // The play-from string names the list and the index of the item playing, and it follows
        // playback from item to item.
        assertEquals("FromPlayList####list1####1", app.getPlayFrom());

        idle(6); // clip 1 (5 s) ends, clip 2 follows
        assertEquals(fileOf(2), VlcPlayer.getMediaPlayer().getMedia().getUri());
        assertEquals("FromPlayList####list1####2", app.getPlayFrom());

        // Clip 2 began at the 5-second mark of the previous idle, so after 1 + 3 seconds its
        // position is about 4000 ms, which closing must save under clip2.
        idle(3);
        player.get().findViewById(R.id.player_close).performClick();

        assertTrue(player.get().isFinishing());
        assertFalse(VlcPlayer.getMediaPlayer().isPlaying());
        // Closing leaves the playing state at -1, the same value the other screens set before
        // their finished broadcast.
        assertEquals(-1, app.getPlayingState());
        assertNear(4000, MediaDatabase.getInstance(app).getPlaybackTime("clip2"));
    }

    @Test
    public void anItemPlayedToItsNaturalEndIsFollowedByTheNext() throws Exception {
        // clips 0 and 1 as real 5-second files, as long as their rows say: the player stops at their end
        for (int i = 0; i < 2; i++) {
            // Writes a real 5-second test video into each of the first two items' paths, so the
            // media has a true end; the test needs ffmpeg at /usr/bin and fails if it exits
            // non-zero.
            Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "quiet", "-y", "-f", "lavfi", "-i", "testsrc=duration=5:size=64x48:rate=10",
                    items.get(i).getSubFilePaths().get(0)).start();
            assertEquals(0, p.waitFor());
        }
        startPlayer(0);

        // Seven seconds run past the 5-second end of clip 0 with time to spare; the player must be
        // on clip 1 by then, playing, with state 0.
        idle(7);
        assertEquals(fileOf(1), VlcPlayer.getMediaPlayer().getMedia().getUri());
        assertEquals("FromPlayList####list1####1", app.getPlayFrom());
        assertTrue(VlcPlayer.getMediaPlayer().isPlaying());
        assertEquals(0, app.getPlayingState());
    }

    @Test
    public void backgroundPlayFinishedClosesThePlayerAndKeepsItsTime() {
        ActivityController<MoviePlayerActivity> player = startPlayer(0);
        // Two seconds of play, which the close triggered below must keep as about 2000 ms.
        idle(2);

        // as the settings, vault and playlist screens do: the state is cleared, then the broadcast sent
        app.setPlayingState(-1);
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent("com.security.videovault.background.play.finished").setPackage(app.getPackageName()));
        // idle(0) delivers the queued broadcast without moving the clock, so the saved time stays
        // near 2000.
        idle(0);

        assertTrue(player.get().isFinishing());
        assertFalse(VlcPlayer.getMediaPlayer().isPlaying());
        assertNear(2000, MediaDatabase.getInstance(app).getPlaybackTime("clip0"));
    }

    @Test
    public void withFinishTimeMemoAnItemResumesAtItsSavedTime() {
        // With FinishTimeMemo on, the start position comes from the database, so the 3000 ms
        // stored for clip0 is where playback must begin.
        PrefsHelper.putBoolean(app, "MagicalGate", "FinishTimeMemo", true);
        MediaDatabase.getInstance(app).updatePlaybackTime("clip0", 3000);

        startPlayer(0);

        assertNear(3000, VlcPlayer.getMediaPlayer().getTime());
    }

    @Test
    public void withPlayingBackgroundLeavingKeepsAudioServicePlayingAndTheNowPlayingButtonReturns() {
        // With PlayingBackground on, Back moves the task behind other apps instead of finishing
        // the player.
        PrefsHelper.putBoolean(app, "MagicalGate", "PlayingBackground", true);
        ActivityController<MoviePlayerActivity> player = startPlayer(0);

        player.get().onBackPressed();
        // Pause and stop follow as the system would after the task moves back; leaving is what
        // starts AudioService.
        player.pause().stop();

        assertTrue(shadowOf(player.get()).isTaskMovedToBack());
        assertFalse(player.get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds
        // AudioService from the captured intent and runs its start command, which must post a
        // foreground notification.
        AudioService service = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Playback goes on in the background: two more seconds give about 2000 ms.
        idle(2);
        assertTrue(VlcPlayer.getMediaPlayer().isPlaying());
        assertNear(2000, VlcPlayer.getMediaPlayer().getTime());

        // the title bar of an in-tab screen opens the running player, the base of its own task, again
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MoviePlayerActivity.class);
        // The shadow ActivityManager reports a single task whose base is the player, the task the
        // header click looks for.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        FrameTabActivity main = RunningApp.startMainScreen();
        // Tab 1 holds PlaylistNavActivity; its nav_wave_container header is what opens the running
        // player again.
        main.selectTab(1);
        RunningApp.idle();
        PlaylistActivity screen = (PlaylistActivity) RunningApp.currentScreenOfTab(main, "PlaylistNavActivity");
        screen.findViewById(R.id.nav_wave_container).performClick();

        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("FromHeader", back.getStringExtra("PlayFrom"));
        // The intent goes to the existing player, which comes back to the front; that stops
        // AudioService and keeps clip 0 playing.
        player.newIntent(back).restart().resume();

        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(VlcPlayer.getMediaPlayer().isPlaying());
        assertEquals(fileOf(0), VlcPlayer.getMediaPlayer().getMedia().getUri());
    }

    @Test
    public void aCallPausesPlaybackItsEndResumesItAndMediaButtonsPauseSkipAndPlay() {
        startPlayer(0);

        // the phone's state reaches the manifest's PhoneStateReceiver
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // idle(0) lets the phone-state receiver run: ringing pauses playback with state 1, and
        // idle resumes it with state 0.
        idle(0);
        assertFalse(VlcPlayer.getMediaPlayer().isPlaying());
        assertEquals(1, app.getPlayingState());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle(0);
        assertTrue(VlcPlayer.getMediaPlayer().isPlaying());
        assertEquals(0, app.getPlayingState());

        // A handler on the application, given the same intents a media button press brings.
        MediaButtonHandler buttons = new MediaButtonHandler(app);
        buttons.onMediaButtonEvent(mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE));
        idle(0);
        assertFalse(VlcPlayer.getMediaPlayer().isPlaying());

        buttons.onMediaButtonEvent(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
        idle(0);
        assertEquals(fileOf(1), VlcPlayer.getMediaPlayer().getMedia().getUri());

        buttons.onMediaButtonEvent(mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE));
        idle(0);
        // Play does not act at once: it starts AudioService with the remote Play action, and
        // playback resumes only once that service runs the command.
        buttons.onMediaButtonEvent(mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.security.videovault.player.remote.Play", play.getAction());
        Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        assertTrue(VlcPlayer.getMediaPlayer().isPlaying());
    }

    private static Intent mediaKey(int keyCode) {
        // Only a key-down event is sent; no key-up follows it.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }
}

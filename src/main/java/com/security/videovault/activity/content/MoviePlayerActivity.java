/*
 * Turns each incoming intent into a queue on the PlaybackController and starts one item at its
 * saved position. It keeps the app-wide playing state, last-played item and play source in step
 * with every play, pause, skip and close. Buttons, audio-focus callbacks and local broadcasts all
 * lead into the same private play, pause, playNext, playPrevious and closePlayer methods. A
 * once-a-second task on the main looper detects the end of an item and refreshes the seek bar and
 * times. Positions are written to MediaDatabase before the queue or index changes, because the
 * current item is always looked up through the controller's current index.
 */
package com.security.videovault.activity.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.player.audio.AudioFocusHelper;
import com.security.videovault.player.audio.AudioService;

import java.util.ArrayList;

import app.data.MediaDatabase;
import app.media.VlcPlayer;
import app.media.session.MediaButtonHandler;
import app.media.session.MediaQueue;
import app.media.session.PlaybackController;
import app.media2.AppUtils;
import app.media2.MediaItemStore;
import app.media2.PrefsHelper;

import model.MediaItem;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays a queue of content rows (extra "PlayData", else the items in MediaItemStore) from index
 * "PlayIdx" through the shared VLC player. "PlayFrom" says where the queue came from; "FromHeader"
 * only brings the running player back, and "KillPlayer" closes it. The playing state is kept in
 * the app's playing index: -1 nothing, 0 playing, 1 paused.
 * It stays alive while playback goes on in AudioService, so it alone answers the remote-control,
 * phone-call and background.play.finished broadcasts.
 */
public class MoviePlayerActivity extends Activity {

    private VideoVaultApplication app;
    /**
     * The VLC player from VlcPlayer; onCreate builds the controller and the queue from it, so
     * every method here acts on the same player state.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackController controller;
    private MediaQueue queue;
    private MediaSessionCompat mediaSession;
    private AudioFocusHelper audioFocusHelper;
    /**
     * Runs progressTask on the main looper; onDestroy removes it, because the task otherwise
     * reposts itself forever.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Source tag of the current queue; playItem joins it with the index into the app's play
     * source.
     */
    private String playFrom = "";
    /** Set while this screen has a queue playing; the senders of background.play.finished may clear the app's state first. */
    private boolean active = false;
    /** Set when a call or another app's audio paused playback, so that their end resumes it. */
    private boolean interrupted = false;
    /**
     * Touch-down position on the surface, kept until ACTION_UP so the whole gesture can be
     * measured.
     */
    private float downX;
    private float downY;

    private View topBar;
    private View controls;
    private TextView titleText;
    private TextView timeText;
    private TextView lengthText;
    private SeekBar seekBar;
    private ImageButton playPauseButton;

    /**
     * Registered as not exported in onCreate and unregistered in onDestroy; each action maps onto
     * the same methods the on-screen buttons use.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.security.videovault.incoming.call":
                    // Only a call that actually stops playback sets interrupted, so the call's end
                    // does not start playback the user had paused.
                    if (mediaPlayer.isPlaying()) {
                        interrupted = true;
                        pause();
                    }
                    break;
                case "com.security.videovault.call.ended":
                    if (interrupted) {
                        interrupted = false;
                        play();
                    }
                    break;
                case "com.security.videovault.player.remote.Play":
                    play();
                    break;
                case "com.security.videovault.player.remote.Pause":
                    pause();
                    break;
                case "com.security.videovault.player.remote.Forward":
                    playNext();
                    break;
                case "com.security.videovault.player.remote.Backward":
                    playPrevious();
                    break;
                case "com.security.videovault.player.remote.Stop":
                // The end of background playback is handled like Stop: the position is saved, the
                // app state is cleared and the screen finishes.
                case "com.security.videovault.background.play.finished":
                    closePlayer();
                    break;
            }
        }
    };

    /** Once a second: ends the item at its length and shows the position. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The length comes from the item row, not from VLC; at length 0 only the Ended state
            // ends the item.
            long length = getLength();
            // Example: a 90 s item gives 90000 ms, so once VLC reports a time of 90000 or more
            // while playing, the next item starts even before VLC reaches Ended.
            if (active && (mediaPlayer.getPlayerState() == Media.State.Ended
                    || (mediaPlayer.isPlaying() && length > 0 && mediaPlayer.getTime() >= length))) {
                onItemEnded();
            }
            updateProgress();
            // Reposts itself even while the screen is in the background, until onDestroy removes
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_movie_player);

        app = VideoVaultApplication.getInstance();
        mediaPlayer = VlcPlayer.getMediaPlayer();
        controller = PlaybackController.getInstance(mediaPlayer);
        queue = controller.getQueue();

        topBar = findViewById(R.id.player_top_bar);
        controls = findViewById(R.id.player_controls);
        titleText = (TextView) findViewById(R.id.player_title);
        timeText = (TextView) findViewById(R.id.player_time);
        lengthText = (TextView) findViewById(R.id.player_length);
        seekBar = (SeekBar) findViewById(R.id.player_seek);
        playPauseButton = (ImageButton) findViewById(R.id.player_play_pause);

        findViewById(R.id.player_close).setOnClickListener(v -> closePlayer());
        findViewById(R.id.player_previous).setOnClickListener(v -> playPrevious());
        findViewById(R.id.player_next).setOnClickListener(v -> playNext());
        playPauseButton.setOnClickListener(v -> {
            if (mediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        });
        // The listener returns true, so the surface keeps receiving the gesture up to ACTION_UP.
        findViewById(R.id.player_surface).setOnTouchListener((v, event) -> onSurfaceTouch(v, event));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Seek bar units are milliseconds because updateProgress sets the max to the
                    // length in ms; only user drags seek, so the periodic setProgress calls never
                    // feed back into setTime.
                    mediaPlayer.setTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        mediaSession = new MediaSessionCompat(this, "MoviePlayer");
        mediaSession.setCallback(new MediaButtonHandler(this));
        mediaSession.setActive(true);

        audioFocusHelper = new AudioFocusHelper(this);
        audioFocusHelper.setCallback(new AudioFocusHelper.AudioFocusCallback() {
            @Override
            public void resume() {
                // Uses the same interrupted flag as the call broadcasts, so focus regained after a
                // pause caused by the user does not restart playback.
                if (interrupted) {
                    interrupted = false;
                    play();
                }
            }

            @Override
            public void pause() {
                if (mediaPlayer.isPlaying()) {
                    interrupted = true;
                    MoviePlayerActivity.this.pause();
                }
            }

            // Ducking leaves playback as it is.
            @Override
            public void duck() {
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.incoming.call");
        filter.addAction("com.security.videovault.call.ended");
        filter.addAction("com.security.videovault.player.remote.Play");
        filter.addAction("com.security.videovault.player.remote.Pause");
        filter.addAction("com.security.videovault.player.remote.Forward");
        filter.addAction("com.security.videovault.player.remote.Backward");
        filter.addAction("com.security.videovault.player.remote.Stop");
        filter.addAction("com.security.videovault.background.play.finished");
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The intent is handled before progressTask is first posted, so the first tick already
        // sees the new queue.
        handleIntent(getIntent());
        handler.post(progressTask);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest request.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("KillPlayer", false)) {
            closePlayer();
            return;
        }
        String from = intent.getStringExtra("PlayFrom");
        if ("FromHeader".equals(from)) {
            // back to what is playing
            if (!active) {
                // Nothing is playing, so there is no player to return to and the screen closes at
                // once.
                finish();
                return;
            }
            showItem();
            return;
        }
        ArrayList<MediaItem> items = intent.getParcelableArrayListExtra("PlayData");
        if (items == null) {
            items = MediaItemStore.getInstance().getItems();
        }
        // the item playing so far keeps its time before the queue changes
        savePlaybackTime();
        // A missing PlayFrom becomes "", so index 3 is stored as the play source "####3".
        playFrom = from == null ? "" : from;
        queue.setItems(items);
        // The index defaults to 0; if queue.getItem gives null for it, playItem closes the player.
        playItem(intent.getIntExtra("PlayIdx", 0));
    }

    /**
     * With FinishTimeMemo on, the item starts where it was left.
     */
    private void playItem(int index) {
        MediaItem item = queue.getItem(index);
        if (item == null) {
            closePlayer();
            return;
        }
        int startTime = 0;
        if (PrefsHelper.getBoolean2(this, "MagicalGate", "FinishTimeMemo", false)) {
            // Saved position in ms, written by savePlaybackTime or reset to 0 by onItemEnded.
            startTime = MediaDatabase.getInstance(this).getPlaybackTime(item.getHid());
        }
        // Focus is requested before the controller starts the item.
        audioFocusHelper.requestFocus();
        controller.playItem(index, startTime);
        // Set only after the start, so savePlaybackTime, play and pause work from here on.
        active = true;
        app.setLastPlayed(item);
        // Example: with PlayFrom "FromPlayList####12" and index 3, the source becomes
        // "FromPlayList####12####3", which getPlayingPlaylistId reads back as "12".
        app.setPlayFrom(playFrom + "####" + index);
        // The state is read from VLC right after the start call, so it is 1 whenever VLC does not
        // yet report playing.
        setPlayingState(mediaPlayer.isPlaying() ? 0 : 1);
        showItem();
    }

    private void playNext() {
        // On the last item Next does nothing; there is no wrap-around.
        if (controller.getCurrentIndex() + 1 < queue.size()) {
            savePlaybackTime();
            playItem(controller.getCurrentIndex() + 1);
        }
    }

    private void playPrevious() {
        // On the first item Previous rewinds it to 0 instead of moving.
        if (controller.getCurrentIndex() > 0) {
            savePlaybackTime();
            playItem(controller.getCurrentIndex() - 1);
        } else {
            mediaPlayer.setTime(0);
        }
    }

    /** An item played to its end starts from the beginning next time; the last one stops. */
    private void onItemEnded() {
        MediaItem item = queue.getItem(controller.getCurrentIndex());
        // Both the in-memory item and its row are reset, so a later playItem starts at 0 rather
        // than near the end.
        item.setPlaybackTime(0);
        MediaDatabase.getInstance(this).updatePlaybackTime(item.getHid(), 0);
        if (controller.getCurrentIndex() + 1 < queue.size()) {
            playItem(controller.getCurrentIndex() + 1);
        } else {
            // The last item is paused first so the state becomes 1, then rewound and stopped;
            // active stays set, so the queue is still this screen's.
            pause();
            mediaPlayer.setTime(0);
            mediaPlayer.stop();
        }
    }

    private void play() {
        if (!active) {
            return;
        }
        audioFocusHelper.requestFocus();
        mediaPlayer.play();
        setPlayingState(0);
    }

    private void pause() {
        if (!active) {
            return;
        }
        mediaPlayer.pause();
        setPlayingState(1);
    }

    /** Saves the time, stops playback and the background service, and leaves. */
    private void closePlayer() {
        // The position is saved before active is cleared, because savePlaybackTime does nothing
        // once active is false.
        savePlaybackTime();
        if (active) {
            active = false;
            mediaPlayer.stop();
        }
        // The app-wide source, last item and state are cleared even when nothing was active.
        app.setPlayFrom("");
        app.setLastPlayed(null);
        setPlayingState(-1);
        audioFocusHelper.abandonFocus();
        stopService(new Intent(this, AudioService.class));
        finish();
    }

    /** Stores the position of the current item in its content row (ms). */
    private void savePlaybackTime() {
        if (!active) {
            return;
        }
        MediaItem item = queue.getItem(controller.getCurrentIndex());
        if (item == null) {
            return;
        }
        // VLC time in ms; the same value goes to the item and to its row.
        long time = mediaPlayer.getTime();
        item.setPlaybackTime(time);
        MediaDatabase.getInstance(this).updatePlaybackTime(item.getHid(), time);
    }

    private void setPlayingState(int state) {
        // Other screens learn of the change through the com.security.videovault.playing broadcast,
        // which is limited to this package.
        app.setPlayingState(state);
        sendBroadcast(new Intent("com.security.videovault.playing").setPackage(getPackageName()));
        updateProgress();
    }

    /** The item's length in ms, from its content row (seconds); 0 when unknown. */
    private long getLength() {
        MediaItem item = queue.getItem(controller.getCurrentIndex());
        // Example: a duration of 90 seconds gives 90000 ms.
        return item == null ? 0 : (long) (item.getDuration() * 1000);
    }

    private void showItem() {
        MediaItem item = queue.getItem(controller.getCurrentIndex());
        if (item != null) {
            titleText.setText(item.getTitle());
        }
        updateProgress();
    }

    private void updateProgress() {
        long length = getLength();
        long time = mediaPlayer.getTime();
        // With length 0 the bar's max is 0.
        seekBar.setMax((int) length);
        seekBar.setProgress((int) time);
        // formatVideoDuration is given whole seconds, so 90500 ms is shown as 90 s.
        timeText.setText(AppUtils.formatVideoDuration(this, time / 1000));
        lengthText.setText(AppUtils.formatVideoDuration(this, length / 1000));
        playPauseButton.setImageResource(mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /**
     * A tap shows or hides the controls. A sideways swipe seeks (LeftRight 1: the width is the
     * whole length) or jumps (LeftRight 2: back BetweenSendTime, forward BetweenReturnTime seconds).
     * An up or down swipe sets the brightness (UpDown 1), the volume (2), or on the left half the
     * brightness and on the right half the volume (3).
     */
    private boolean onSurfaceTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            // A move under the touch slop on both axes counts as a tap.
            if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
                // The top bar gets the same visibility as the controls, so the two toggle
                // together.
                int visibility = controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                controls.setVisibility(visibility);
                topBar.setVisibility(visibility);
            } else if (Math.abs(dx) > Math.abs(dy)) {
                seekByGesture(dx, view.getWidth());
            } else {
                // The half is decided by where the finger went down, not where it was lifted.
                adjustByGesture(dy, view.getHeight(), downX < view.getWidth() / 2f);
            }
        }
        return true;
    }

    private void seekByGesture(float dx, int width) {
        // Mode 2 (jump) is the default.
        int mode = PrefsHelper.getInt2(this, "MagicalGate", "LeftRight", 2);
        long length = getLength();
        long time = mediaPlayer.getTime();
        if (mode == 1) {
            // Example: a 540 px swipe on a 1080 px surface over a 600000 ms item moves 300000 ms
            // forward; with length 0 the time does not move.
            time += (long) (dx / width * length);
        } else if (mode == 2) {
            // The jump size is stored as a string of seconds with the default "10"; a value that
            // is not an integer makes Integer.parseInt throw.
            String seconds = PrefsHelper.getString2(this, "MagicalGate", dx < 0 ? "BetweenSendTime" : "BetweenReturnTime", "10");
            // Example: a left swipe with BetweenSendTime "10" moves back 10000 ms.
            time += (dx < 0 ? -1000L : 1000L) * Integer.parseInt(seconds);
        } else {
            // Any other mode ignores the swipe.
            return;
        }
        if (time < 0) {
            time = 0;
        }
        // The upper clamp applies only when the length is known.
        if (length > 0 && time > length) {
            time = length;
        }
        mediaPlayer.setTime(time);
        updateProgress();
    }

    private void adjustByGesture(float dy, int height, boolean leftHalf) {
        // Volume (mode 2) is the default.
        int mode = PrefsHelper.getInt2(this, "MagicalGate", "UpDown", 2);
        // Upward swipes give a positive fraction of the height, e.g. 960 px up on a 1920 px
        // surface gives +0.5.
        float change = -dy / height;
        if (mode == 1 || (mode == 3 && leftHalf)) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // A negative screenBrightness means the window follows the system setting, so 0.5 is
            // used as the start.
            float brightness = params.screenBrightness < 0 ? 0.5f : params.screenBrightness;
            // The lower bound 0.01 keeps the window from being set to 0.
            params.screenBrightness = Math.max(0.01f, Math.min(1f, brightness + change));
            getWindow().setAttributes(params);
        } else if (mode == 2 || mode == 3) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: with max 15 and change +0.5, Math.round(7.5) adds 8 steps, then the result
            // is clamped to 0..15.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + Math.round(change * max);
            // Flags 0: no system volume panel is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
        }
    }

    /** With PlayingBackground on, Back leaves the player running behind the app; else it closes. */
    @Override
    public void onBackPressed() {
        // Background playback is on unless the setting is turned off.
        if (PrefsHelper.getBoolean2(this, "MagicalGate", "PlayingBackground", true)) {
            moveTaskToBack(true);
        } else {
            closePlayer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the screen ends the background service; the player itself is not touched,
        // so playback goes on here.
        stopService(new Intent(this, AudioService.class));
    }

    /**
     * Leaving the screen while playing goes on in AudioService with PlayingBackground on, and
     * pauses otherwise.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A finishing screen, for example after closePlayer, or paused playback needs no
        // background handling.
        if (isFinishing() || !mediaPlayer.isPlaying()) {
            return;
        }
        if (PrefsHelper.getBoolean2(this, "MagicalGate", "PlayingBackground", true)) {
            ContextCompat.startForegroundService(this, new Intent(this, AudioService.class));
        } else {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting progress task before the views go away.
        handler.removeCallbacks(progressTask);
        unregisterReceiver(receiver);
        mediaSession.release();
        super.onDestroy();
    }
}

/*
 * Creates a libVLC Media from the StreamUrl extra, sets it on the VLC player and starts it as soon
 * as the screen is created, showing the URL as the title. The local Media reference is released
 * once it has been handed to the player. The play/pause button toggles the player and then redraws
 * its icon from the player's state. onStop pauses and onDestroy stops the player, so the stream
 * runs only while the screen is visible.
 */
package com.security.videovault.activity.network;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.security.videovault.R;

import app.media.VlcPlayer;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays the URL in extra "StreamUrl" through the shared VLC player until the screen is closed.
 */
public class VideoStreamActivity extends Activity {

    private MediaPlayer mediaPlayer;
    private ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_stream);

        String url = getIntent().getStringExtra("StreamUrl");
        ((TextView) findViewById(R.id.stream_title)).setText(url);
        findViewById(R.id.stream_close).setOnClickListener(v -> finish());
        playPauseButton = (ImageButton) findViewById(R.id.stream_play_pause);
        playPauseButton.setOnClickListener(v -> {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.play();
            }
            updatePlayButton();
        });

        mediaPlayer = VlcPlayer.getMediaPlayer();
        Media media = new Media(VlcPlayer.getLibVlc(), Uri.parse(url));
        mediaPlayer.setMedia(media);
        // Only this local reference is released; playback goes on through the player.
        media.release();
        mediaPlayer.play();
        updatePlayButton();
    }

    private void updatePlayButton() {
        // Reads VLC's state at call time, so right after play() the icon can still show play.
        playPauseButton.setImageResource(mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /** Leaving the screen pauses the stream. */
    @Override
    protected void onStop() {
        super.onStop();
        mediaPlayer.pause();
        updatePlayButton();
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.stop();
        super.onDestroy();
    }
}

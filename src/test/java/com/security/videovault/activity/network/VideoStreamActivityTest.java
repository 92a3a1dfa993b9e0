/*
 * Types a stream URL on the stream screen, presses play, and follows the resulting intent into
 * VideoStreamActivity. It then checks that the VLC player is playing that URL and that the URL
 * heads the stored stream history. Robolectric only records activities started through
 * startActivity, so the test reads the recorded intent and builds the activity itself.
 */
package com.security.videovault.activity.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.application.VideoVaultApplication;

import java.util.List;

import app.data.MediaDatabase;
import app.media.VlcPlayer;

import model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamActivityTest extends RunningApp {

    private VideoVaultApplication app;

    @Before
    public void setUp() {
        // A fresh app, so the stream history read at the end holds only what this test plays.
        app = RunningApp.reset();
    }

    @Test
    public void aTypedUrlIsStreamedAndKeptInTheStreamHistory() {
        String url = "http://127.0.0.1:8080/live/stream.m3u8";
        NetworkStreamUrlActivity screen = (NetworkStreamUrlActivity) NetworkTab.open(RunningApp.startMainScreen(), R.id.rlyt_stream);

        ((EditText) screen.findViewById(R.id.et_url)).setText(url);
        screen.findViewById(R.id.tv_play).performClick();
        RunningApp.idle();

        // The intent the play button asked to start; Robolectric records it without running the
        // activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoStreamActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("StreamUrl"));
        // setup runs the activity through create, start and resume, which is where playback must
        // begin for the checks below.
        Robolectric.buildActivity(VideoStreamActivity.class, intent).setup();

        assertTrue(VlcPlayer.getMediaPlayer().isPlaying());
        assertEquals(url, VlcPlayer.getMediaPlayer().getMedia().getUri().toString());
        List<Bookmark> history = MediaDatabase.getInstance(app).getStreamHistory();
        // Playing the URL stores it in the stream history, and as the first entry.
        assertEquals(url, history.get(0).getUrl());
    }
}

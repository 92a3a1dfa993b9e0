// Stand-in for libVLC: org.videolan.libvlc.MediaPlayer (player whose native code can't load here).
// It renders nothing; it keeps the current media, whether it is playing, and the position, which
// runs on the uptime clock while playing and ends at the media's length (read when it starts).
package org.videolan.libvlc;

import android.os.SystemClock;

public class MediaPlayer {

    private Media media;
    private boolean playing;
    private boolean started;
    /** Position in ms when playing last started, paused or was set. */
    private long time;
    private long since;

    public MediaPlayer(LibVLC libVLC) {
    }

    /** A new media stops the current one. */
    public void setMedia(Media media) {
        this.media = media;
        this.playing = false;
        this.started = false;
        this.time = 0;
    }

    public Media getMedia() {
        return media;
    }

    /** Plays only once a media is set; a media's first start reads its length and honours its ":start-time=" option (seconds). */
    public void play() {
        if (media == null || playing) {
            return;
        }
        if (!started) {
            started = true;
            // opening the media reads its container, as libVLC's input does, so its length is known
            if (media.getDuration() == 0) {
                media.parse();
            }
            for (String option : media.options) {
                if (option.startsWith(":start-time=")) {
                    time = (long) (Float.parseFloat(option.substring(12)) * 1000);
                }
            }
        }
        since = SystemClock.uptimeMillis();
        playing = true;
    }

    public void pause() {
        time = getTime();
        playing = false;
    }

    /** Stops and goes back to the start; play() starts the media again. */
    public void stop() {
        playing = false;
        started = false;
        time = 0;
    }

    public boolean isPlaying() {
        return playing && !atEnd();
    }

    /** Position in ms; it stops at a parsed media's length. */
    public long getTime() {
        long position = playing ? time + SystemClock.uptimeMillis() - since : time;
        return media != null && media.getDuration() > 0 ? Math.min(position, media.getDuration()) : position;
    }

    /** Media.State: a playing media whose parsed length is reached has ended and plays no more. */
    public int getPlayerState() {
        if (atEnd()) {
            return Media.State.Ended;
        }
        return playing ? Media.State.Playing : started ? Media.State.Paused : Media.State.Stopped;
    }

    private boolean atEnd() {
        return playing && media.getDuration() > 0 && time + SystemClock.uptimeMillis() - since >= media.getDuration();
    }

    public void setTime(long time) {
        this.time = time;
        this.since = SystemClock.uptimeMillis();
    }
}

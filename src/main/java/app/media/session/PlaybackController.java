/*
 * Process-wide controller that loads a chosen queue entry into one libVLC MediaPlayer. getInstance
 * creates it once with the first player passed and ignores later arguments. playItem looks up the
 * slot, builds a Media from its URI, applies options from the slot flags combined with the start
 * time, hands the media to the player and records the index.
 */
package app.media.session;

import com.security.videovault.application.VideoVaultApplication;

import app.media.VlcPlayer;

import model.MediaSlot;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import util.MediaParser;

public class PlaybackController
{
    private static PlaybackController instance;

    private final MediaQueue queue;
    private final MediaPlayer mediaPlayer;
    private int selectedIndex = 0;

    public PlaybackController(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;

        this.queue = new MediaQueue(mediaPlayer);
    }

    public static synchronized PlaybackController getInstance(MediaPlayer mediaPlayer) {
        if (instance == null) {
            instance = new PlaybackController(mediaPlayer);
        }
        return instance;
    }

    public MediaQueue getQueue() {
        return queue;
    }

    public int getCurrentIndex() {
        return selectedIndex;
    }

    public void playItem(int position, int startTime) {
        // Positions without an item or slot are ignored, and selectedIndex stays unchanged.
        if (queue.getItem(position) == null) {
            return;
        }
        final MediaSlot mediaSlot = queue.getSlot(position);
        if (mediaSlot == null) {
            return;
        }

        Media media = new Media(VlcPlayer.getLibVlc(), mediaSlot.getUri());
        // Flags and startTime are merged with a bitwise OR, so both share a single int passed to
        // the options.
        MediaParser.applyOptions(media, VideoVaultApplication.getInstance(), mediaSlot.getFlags() | startTime);
        mediaPlayer.setMedia(media);
        media.release();
        selectedIndex = position;
        // Playback starts here only while the application's player-active flag is false.
        if (!VideoVaultApplication.getInstance().isPlayerActive())
            mediaPlayer.play();
    }
}

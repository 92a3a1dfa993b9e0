package model;

import android.net.Uri;

import org.videolan.libvlc.Media;

/**
 * What the player needs of one parsed libVLC media: its location, length in milliseconds, the
 * size of its first video track (0 when it has none) and the option flags it is played with.
 */
public class MediaSlot {

    private final Uri uri;
    private final long length;
    private int width;
    private int height;
    private int flags;

    public MediaSlot(Media media) {
        this.uri = media.getUri();
        this.length = media.getDuration();
        for (int i = 0; i < media.getTrackCount(); i++) {
            Media.Track track = media.getTrack(i);
            if (track != null && track.type == Media.Track.Type.Video) {
                this.width = ((Media.VideoTrack) track).width;
                this.height = ((Media.VideoTrack) track).height;
                break;
            }
        }
    }

    public Uri getUri() {
        return uri;
    }

    public long getLength() {
        return length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFlags() {
        return flags;
    }
}

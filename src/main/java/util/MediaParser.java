package util;

import android.content.Context;

import org.videolan.libvlc.Media;

/**
 * Sets the libVLC options of a media before it is played.
 */
public class MediaParser {

    /**
     * startTime is in ms; a positive one makes the media start there (libVLC takes seconds).
     */
    public static void applyOptions(Media media, Context context, int startTime) {
        if (startTime > 0) {
            media.addOption(":start-time=" + (startTime / 1000f));
        }
    }
}

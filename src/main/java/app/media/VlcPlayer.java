/*
 * Keeps one process-wide LibVLC and one MediaPlayer built on it. Both are created lazily on first
 * request, with the application instance as context and the single option "-vvv". Both methods
 * synchronize on the class, so concurrent callers get the same objects.
 */
package app.media;

import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayer {

    private static MediaPlayer mediaPlayer;
    private static LibVLC libVlc;

    public static synchronized MediaPlayer getMediaPlayer() throws IllegalStateException {
        if (mediaPlayer == null) {
            if (libVlc == null) {
                final ArrayList<String> options = new ArrayList<String>();
                options.add("-vvv");
                libVlc = new LibVLC(VideoVaultApplication.getInstance(), options);
            }
            // The player is bound to the shared LibVLC, which is created just above if getLibVlc
            // had not run first.
            mediaPlayer = new MediaPlayer(libVlc);
        }
        return mediaPlayer;
    }

    public static synchronized LibVLC getLibVlc() {
        if (libVlc == null) {
            final ArrayList<String> options = new ArrayList<String>();
            options.add("-vvv");
            libVlc = new LibVLC(VideoVaultApplication.getInstance(), options);
        }
        return libVlc;

    }


}

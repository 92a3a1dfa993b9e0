// Stand-in for libVLC: org.videolan.libvlc.Media (a media location; native code can't load here).
// It decodes nothing: parsing a local file reads its length and first video track's size with
// Debian's ffprobe (as libVLC's parse reads the container); options are kept for the player.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Media {

    private final Uri uri;
    final List<String> options = new ArrayList<>();
    private long duration;
    private final List<Track> tracks = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * A file: location parses only if the file exists; other locations are taken as they are.
     */
    public boolean parse() {
        if (!"file".equals(uri.getScheme())) {
            return true;
        }
        if (!new File(uri.getPath()).exists()) {
            return false;
        }
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:format=duration", "-of", "default=noprint_wrappers=1",
                    uri.getPath()).redirectErrorStream(true).start();
            int width = 0;
            int height = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("width=")) {
                        width = Integer.parseInt(line.substring(6));
                    } else if (line.startsWith("height=")) {
                        height = Integer.parseInt(line.substring(7));
                    } else if (line.startsWith("duration=") && !line.endsWith("N/A")) {
                        duration = (long) (Double.parseDouble(line.substring(9)) * 1000);
                    }
                }
            }
            process.waitFor();
            if (width > 0 && height > 0) {
                tracks.add(new VideoTrack(width, height));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public Uri getUri() {
        return uri;
    }

    /** Length in ms once parsed, else 0. */
    public long getDuration() {
        return duration;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public Track getTrack(int index) {
        return tracks.get(index);
    }

    /** Options such as ":start-time=12.5" (seconds), read by the player when it starts the media. */
    public void addOption(String option) {
        options.add(option);
    }

    /** Gives up this reference; a player that was handed the media keeps its own. Nothing native is held here. */
    public void release() {
    }

    /** The player's states, as MediaPlayer.getPlayerState reports them. */
    public static class State {
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
    }

    public abstract static class Track {
        public static class Type {
            public static final int Video = 1;
        }

        public final int type;

        Track(int type) {
            this.type = type;
        }
    }

    public static class VideoTrack extends Track {
        public final int width;
        public final int height;

        VideoTrack(int width, int height) {
            super(Type.Video);
            this.width = width;
            this.height = height;
        }
    }
}

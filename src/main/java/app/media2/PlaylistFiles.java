package app.media2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import hls.PlaylistParser;
import hls.PlaylistWriter;

import hls.Segment;
import hls.MediaPlaylist;
import hls.Playlist;

public class PlaylistFiles {

    /**
     * Returns 0 when the parser yields null. Otherwise it adds the duration of each segment;
     * without a media playlist or segments the sum stays 0.
     */
    public static float totalDuration(File file) throws IOException {
        Playlist pl = readPlaylist(file);
        if (pl == null)
            return 0;
        float total = 0;
        if (pl.isMedia()) {
            MediaPlaylist media = pl.getMedia();
            if (media.isValid()) {
                List<Segment> segments = media.getSegments();
                for (int i = 0; i < segments.size(); i++) {
                    Segment segment = segments.get(i);
                    total += segment.getDuration();
                }
            }
        }
        return total;
    }

    /**
     * The stream is closed even if parsing throws. The result is null only when parse() returns null.
     */
    public static Playlist readPlaylist(File file) throws IOException {
        Playlist pl = null;
        try (FileInputStream in = new FileInputStream(file)) {
            PlaylistParser parser = new PlaylistParser(in);
            pl = parser.parse();
        }
        return pl;
    }

    /**
     * A null playlist writes nothing. An existing file is truncated, not appended to.
     */
    public static void writePlaylist(Playlist pl, String path) throws IOException {
        if (pl == null)
            return;
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            PlaylistWriter writer = new PlaylistWriter(out);
            writer.write(pl);
        }
    }
}

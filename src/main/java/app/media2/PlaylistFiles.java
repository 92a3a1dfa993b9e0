package app.media2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.PlaylistException;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistWriter;
import com.iheartradio.m3u8.ParseException;

import com.iheartradio.m3u8.data.TrackData;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;

public class PlaylistFiles {

    /**
     * Returns 0 when the parser yields null. Otherwise it adds the duration of each track that has
     * track info; without a media playlist or tracks the sum stays 0.
     */
    public static float totalDuration(File file) throws IOException, ParseException, PlaylistException {
        Playlist pl = readPlaylist(file);
        if (pl == null)
            return 0;
        float total = 0;
        if (pl.hasMediaPlaylist()) {
            MediaPlaylist media = pl.getMediaPlaylist();
            if (media.hasTracks()) {
                List<TrackData> segments = media.getTracks();
                for (int i = 0; i < segments.size(); i++) {
                    TrackData segment = segments.get(i);
                    if (segment.hasTrackInfo()) {
                        total += segment.getTrackInfo().duration;
                    }
                }
            }
        }
        return total;
    }

    /**
     * The stream is closed even if parsing throws. The result is null only when parse() returns null.
     */
    public static Playlist readPlaylist(File file) throws IOException, ParseException, PlaylistException {
        Playlist pl = null;
        try (FileInputStream in = new FileInputStream(file)) {
            PlaylistParser parser = new PlaylistParser(in, Format.EXT_M3U, Encoding.UTF_8);
            pl = parser.parse();
        }
        return pl;
    }

    /**
     * A null playlist writes nothing. An existing file is truncated, not appended to.
     */
    public static void writePlaylist(Playlist pl, String path) throws IOException, ParseException, PlaylistException {
        if (pl == null)
            return;
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            PlaylistWriter writer = new PlaylistWriter(out, Format.EXT_M3U, Encoding.UTF_8);
            writer.write(pl);
        }
    }
}

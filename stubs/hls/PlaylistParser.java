// Part of the hls playlist stand-in (see Playlist): reads playlist text (UTF-8, "#EXTM3U" first)
// into a master playlist when it has EXT-X-STREAM-INF variants, else a media playlist. Text it
// can't read throws IOException.
package hls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlaylistParser {
    private final InputStream in;

    public PlaylistParser(InputStream in) {
        this.in = in;
    }

    public Playlist parse() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.replace("\uFEFF", "").trim().equals("#EXTM3U")) {
            throw new IOException("not a playlist: it does not start with #EXTM3U");
        }
        List<PlaylistVariant> variants = new ArrayList<>();
        List<Segment> segments = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        StreamInfo stream = null;
        String info = null;
        KeyInfo key = null;
        MapInfo map = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                stream = new StreamInfo(new Attributes(line.substring(18)));
            } else if (line.startsWith("#EXTINF:")) {
                info = line.substring(8);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                key = new KeyInfo(new Attributes(line.substring(11)));
            } else if (line.startsWith("#EXT-X-MAP:")) {
                map = new MapInfo(new Attributes(line.substring(11)));
            } else if (line.startsWith("#EXT")) {
                tags.add(line);
            } else if (line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (stream != null) {
                variants.add(new PlaylistVariant(stream, line, tags));
                stream = null;
                tags = new ArrayList<>();
            } else if (info != null) {
                try {
                    segments.add(new Segment(info, line, key, map, tags));
                } catch (NumberFormatException e) {
                    throw new IOException("EXTINF has no duration: " + info);
                }
                info = null;
                tags = new ArrayList<>();
            } else {
                throw new IOException("a URI without EXTINF or EXT-X-STREAM-INF: " + line);
            }
        }
        if (!variants.isEmpty()) {
            return new Playlist(new MasterPlaylist(variants, tags), null);
        }
        return new Playlist(null, new MediaPlaylist(segments, tags));
    }
}

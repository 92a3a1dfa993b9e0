// Part of the hls playlist stand-in (see Playlist): writes a playlist as text (UTF-8); a segment's
// EXT-X-KEY and EXT-X-MAP are written where they change.
package hls;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PlaylistWriter {
    private final OutputStream out;

    public PlaylistWriter(OutputStream out) {
        this.out = out;
    }

    public void write(Playlist playlist) throws IOException {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        if (playlist.isMaster()) {
            for (PlaylistVariant variant : playlist.getMaster().getVariants()) {
                lines(text, variant.getTags());
                text.append("#EXT-X-STREAM-INF:").append(variant.getInfo()).append('\n').append(variant.getUri()).append('\n');
            }
            lines(text, playlist.getMaster().getTags());
        } else {
            String key = null;
            String map = null;
            for (Segment segment : playlist.getMedia().getSegments()) {
                lines(text, segment.getTags());
                if (segment.hasKey() && !segment.getKey().toString().equals(key)) {
                    key = segment.getKey().toString();
                    text.append("#EXT-X-KEY:").append(key).append('\n');
                }
                if (segment.hasMap() && !segment.getMap().toString().equals(map)) {
                    map = segment.getMap().toString();
                    text.append("#EXT-X-MAP:").append(map).append('\n');
                }
                text.append("#EXTINF:").append(segment.getInfo()).append('\n').append(segment.getUri()).append('\n');
            }
            lines(text, playlist.getMedia().getTags());
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void lines(StringBuilder text, List<String> lines) {
        for (String line : lines) {
            text.append(line).append('\n');
        }
    }
}

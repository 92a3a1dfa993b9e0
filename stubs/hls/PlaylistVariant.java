// Part of the hls playlist stand-in (see Playlist): one variant of a master playlist, its
// EXT-X-STREAM-INF attributes, its URI as written and the other tags read before it.
package hls;

import java.util.List;

public class PlaylistVariant {
    private final StreamInfo info;
    private final String uri;
    private final List<String> tags;

    PlaylistVariant(StreamInfo info, String uri, List<String> tags) {
        this.info = info;
        this.uri = uri;
        this.tags = tags;
    }

    public StreamInfo getInfo() {
        return info;
    }

    public String getUri() {
        return uri;
    }

    List<String> getTags() {
        return tags;
    }
}

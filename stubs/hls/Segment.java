// Part of the hls playlist stand-in (see Playlist): one media segment, its EXTINF (duration and
// title as written), its URI, the EXT-X-KEY and EXT-X-MAP in force for it and the other tags read
// before it (for the first segment, the playlist's own such as EXT-X-VERSION).
package hls;

import java.util.List;

public class Segment {
    private final String info;
    private final float duration;
    private final String uri;
    private final KeyInfo key;
    private final MapInfo map;
    private final List<String> tags;

    /** Throws NumberFormatException when EXTINF does not start with a number. */
    Segment(String info, String uri, KeyInfo key, MapInfo map, List<String> tags) {
        this.info = info;
        this.duration = Float.parseFloat(info.split(",", 2)[0].trim());
        this.uri = uri;
        this.key = key;
        this.map = map;
        this.tags = tags;
    }

    /** Seconds, the number that EXTINF starts with. */
    public float getDuration() {
        return duration;
    }

    public String getUri() {
        return uri;
    }

    public boolean hasKey() {
        return key != null;
    }

    public KeyInfo getKey() {
        return key;
    }

    public boolean hasMap() {
        return map != null;
    }

    public MapInfo getMap() {
        return map;
    }

    String getInfo() {
        return info;
    }

    List<String> getTags() {
        return tags;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private String uri;
        private KeyInfo key;
        private MapInfo map;
        private final Segment from;

        Builder(Segment from) {
            this.from = from;
            uri = from.uri;
            key = from.key;
            map = from.map;
        }

        public Builder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder withKey(KeyInfo key) {
            this.key = key;
            return this;
        }

        public Builder withMap(MapInfo map) {
            this.map = map;
            return this;
        }

        public Segment build() {
            return new Segment(from.info, uri, key, map, from.tags);
        }
    }
}

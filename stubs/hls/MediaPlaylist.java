// Part of the hls playlist stand-in (see Playlist): a media playlist, its segments in order and
// the tags after the last one (EXT-X-ENDLIST).
package hls;

import java.util.List;

public class MediaPlaylist {
    private final List<Segment> segments;
    private final List<String> tags;

    MediaPlaylist(List<Segment> segments, List<String> tags) {
        this.segments = segments;
        this.tags = tags;
    }

    /** True when it lists a segment. */
    public boolean isValid() {
        return !segments.isEmpty();
    }

    public List<Segment> getSegments() {
        return segments;
    }

    /** Seconds, the EXTINF durations summed. */
    public float getTotalDuration() {
        float total = 0;
        for (Segment segment : segments) {
            total += segment.getDuration();
        }
        return total;
    }

    List<String> getTags() {
        return tags;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private List<Segment> segments;
        private final List<String> tags;

        Builder(MediaPlaylist from) {
            segments = from.segments;
            tags = from.tags;
        }

        public Builder withSegments(List<Segment> segments) {
            this.segments = segments;
            return this;
        }

        public MediaPlaylist build() {
            return new MediaPlaylist(segments, tags);
        }
    }
}

// Part of the hls playlist stand-in (see Playlist): an EXT-X-MAP, the init section (URI, BYTERANGE)
// that the segments after it start from.
package hls;

public class MapInfo extends UriTag {

    MapInfo(Attributes attributes) {
        super(attributes);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private MapInfo map;

        Builder(MapInfo from) {
            map = from;
        }

        public Builder withUri(String uri) {
            map = new MapInfo(map.withUri(uri));
            return this;
        }

        public MapInfo build() {
            return map;
        }
    }
}

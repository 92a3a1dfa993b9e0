// Part of the hls playlist stand-in (see Playlist): an EXT-X-MAP, the init section (URI, BYTERANGE)
// that the segments after it start from.
package hls;

public class MapInfo {
    private final Attributes attributes;

    MapInfo(Attributes attributes) {
        this.attributes = attributes;
    }

    public String getUri() {
        return attributes.get("URI");
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    public static class Builder {
        private final Attributes attributes;

        Builder(MapInfo from) {
            attributes = new Attributes(from.attributes);
        }

        public Builder withUri(String uri) {
            attributes.putQuoted("URI", uri);
            return this;
        }

        public MapInfo build() {
            return new MapInfo(new Attributes(attributes));
        }
    }
}

// Part of the hls playlist stand-in (see Playlist): an EXT-X-KEY (METHOD, URI, IV, ...) that is in
// force for the segments after it.
package hls;

public class KeyInfo {
    private final Attributes attributes;

    KeyInfo(Attributes attributes) {
        this.attributes = attributes;
    }

    public String getUri() {
        return attributes.get("URI");
    }

    /** True when the key names no URI (METHOD=NONE) or an empty one. */
    public boolean isUriEmpty() {
        return getUri() == null || getUri().isEmpty();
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

        Builder(KeyInfo from) {
            attributes = new Attributes(from.attributes);
        }

        public Builder withUri(String uri) {
            attributes.putQuoted("URI", uri);
            return this;
        }

        public KeyInfo build() {
            return new KeyInfo(new Attributes(attributes));
        }
    }
}

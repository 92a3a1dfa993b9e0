// Part of the hls playlist stand-in (see Playlist): an EXT-X-KEY (METHOD, URI, IV, ...) that is in
// force for the segments after it.
package hls;

public class KeyInfo extends UriTag {

    KeyInfo(Attributes attributes) {
        super(attributes);
    }

    /** True when the key names no URI (METHOD=NONE) or an empty one. */
    public boolean isUriEmpty() {
        return getUri() == null || getUri().isEmpty();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private KeyInfo key;

        Builder(KeyInfo from) {
            key = from;
        }

        public Builder withUri(String uri) {
            key = new KeyInfo(key.withUri(uri));
            return this;
        }

        public KeyInfo build() {
            return key;
        }
    }
}

// Part of the hls playlist stand-in (see Playlist): what EXT-X-KEY and EXT-X-MAP share, a tag
// whose attribute list names a URI, written back as read.
package hls;

abstract class UriTag {
    private final Attributes attributes;

    UriTag(Attributes attributes) {
        this.attributes = attributes;
    }

    public String getUri() {
        return attributes.get("URI");
    }

    /** A copy of the attributes with URI set to uri. */
    Attributes withUri(String uri) {
        Attributes copy = new Attributes(attributes);
        copy.putQuoted("URI", uri);
        return copy;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}

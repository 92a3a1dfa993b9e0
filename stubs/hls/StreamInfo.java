// Part of the hls playlist stand-in (see Playlist): the EXT-X-STREAM-INF attributes of a variant.
package hls;

import java.io.IOException;

public class StreamInfo {
    private final Attributes attributes;
    private final int bandwidth;

    StreamInfo(Attributes attributes) throws IOException {
        this.attributes = attributes;
        String value = attributes.get("BANDWIDTH");
        try {
            bandwidth = value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("BANDWIDTH is not a number: " + value);
        }
    }

    public int getBandwidth() {
        return bandwidth;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}

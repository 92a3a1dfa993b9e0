// Part of the hls playlist stand-in (see Playlist): a master playlist, its variants in the order
// read and the tags after the last one.
package hls;

import java.util.List;

public class MasterPlaylist {
    private final List<PlaylistVariant> variants;
    private final List<String> tags;

    MasterPlaylist(List<PlaylistVariant> variants, List<String> tags) {
        this.variants = variants;
        this.tags = tags;
    }

    public List<PlaylistVariant> getVariants() {
        return variants;
    }

    List<String> getTags() {
        return tags;
    }
}

// Stand-in for the m3u8 playlist library that the app imports as package hls (HlsDownloader) and
// calls through app.media2.PlaylistFiles; the served open-m3u8 reads neither EXT-X-MAP nor an
// EXT-X-VERSION above 5. Written from those callers: a playlist read from text (PlaylistParser)
// is a master (variants with their EXT-X-STREAM-INF attributes) or a media playlist (segments
// with EXTINF durations, the EXT-X-KEY and EXT-X-MAP in force); PlaylistWriter writes it back,
// other tags (any EXT-X-VERSION among them) as read.
package hls;

public class Playlist {
    private final MasterPlaylist master;
    private final MediaPlaylist media;

    Playlist(MasterPlaylist master, MediaPlaylist media) {
        this.master = master;
        this.media = media;
    }

    public boolean isMaster() {
        return master != null;
    }

    public boolean isMedia() {
        return media != null;
    }

    public MasterPlaylist getMaster() {
        return master;
    }

    public MediaPlaylist getMedia() {
        return media;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private MasterPlaylist master;
        private MediaPlaylist media;

        Builder(Playlist from) {
            master = from.master;
            media = from.media;
        }

        public Builder withMedia(MediaPlaylist media) {
            this.media = media;
            this.master = null;
            return this;
        }

        public Playlist build() {
            return new Playlist(master, media);
        }
    }
}

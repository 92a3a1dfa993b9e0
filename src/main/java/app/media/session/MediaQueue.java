package app.media.session;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.VlcPlayer;

import model.MediaItem;
import model.MediaSlot;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The content rows the player goes through, in play order.
 */
public class MediaQueue {

    private final ArrayList<MediaItem> items = new ArrayList<>();

    public MediaQueue(MediaPlayer mediaPlayer) {
    }

    public void setItems(List<MediaItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public int size() {
        return items.size();
    }

    /** null outside the queue. */
    public MediaItem getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * The item's media: its media store uri when it has one, else its first file.
     */
    public MediaSlot getSlot(int position) {
        MediaItem item = getItem(position);
        if (item == null) {
            return null;
        }
        Uri uri;
        if (!TextUtils.isEmpty(item.getMediaUri())) {
            uri = Uri.parse(item.getMediaUri());
        } else {
            uri = Uri.fromFile(new File(item.getSubFilePaths().get(0)));
        }
        Media media = new Media(VlcPlayer.getLibVlc(), uri);
        MediaSlot slot = new MediaSlot(media);
        media.release();
        return slot;
    }
}

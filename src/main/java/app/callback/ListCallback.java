/*
 * Listener receiving a batch of video items with a flag named isLast.
 */
package app.callback;

import java.util.ArrayList;

import model.VideoItem;

public interface ListCallback {
    void onListLoaded(ArrayList<VideoItem> result, boolean isLast);
}

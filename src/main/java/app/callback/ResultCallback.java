/*
 * Listener receiving a list of video items as results.
 */
package app.callback;

import java.util.ArrayList;

import model.VideoItem;

public interface ResultCallback {
    void onResults(ArrayList<VideoItem> results);
}

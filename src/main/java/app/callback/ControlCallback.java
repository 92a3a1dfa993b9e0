/*
 * Listener for next and previous track requests and pause or start events.
 */
package app.callback;

public interface ControlCallback {
    void onNextTrack();

    void onPreviousTrack();

    void onPlayPaused();

    void onPlayStarted();
}

/*
 * Wraps AudioManager focus handling for music-stream playback. requestFocus registers the inner
 * listener, and that listener turns each focus-change event into a resume, pause or duck call on
 * whatever AudioFocusCallback was set. Events that arrive while no callback is set are dropped.
 * abandonFocus passes the same listener instance that was used for the request, so the one
 * listener made in the constructor must be kept for the object's whole life.
 */
package com.security.videovault.player.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class AudioFocusHelper {
    private AudioManager audioManager;
    private Context context;
    private AudioFocusListener focusListener;
    /**
     * Null until setCallback is called; each notify method checks for null before calling it.
     */
    private AudioFocusCallback callback;
    private BecomingNoisyReceiver noisyReceiver;

    public AudioFocusHelper(Context context) {
        this.context = context;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioFocusListener();
        noisyReceiver = new BecomingNoisyReceiver();
    }

    private void notifyResume() {
        if (callback != null)
            callback.resume();
    }

    private void notifyPause() {
        if (callback != null)
            callback.pause();
    }

    private void notifyDuck() {
        if (callback != null)
            callback.duck();
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    public void setCallback(AudioFocusCallback callback) {
        this.callback = callback;
    }

    public boolean requestFocus() {
        // Asks for lasting focus (AUDIOFOCUS_GAIN) on STREAM_MUSIC; any result other than
        // AUDIOFOCUS_REQUEST_GRANTED is reported as false.
        int focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return false;

        return true;
    }

    public interface AudioFocusCallback {
        public void resume();
        public void pause();
        public void duck();
    }

    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    notifyDuck();
                    break;
                // Transient and permanent loss both map to pause, so the callback cannot tell them
                // apart.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    notifyPause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    notifyPause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    notifyResume();
                    break;
                // Any other focus code is ignored, and the callback is not notified.
                default:
                    break;
            }
        }

    }

    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only writes a log line; the callback is not told to pause.
            Log.i("TAG","Audio became noisy - Pause Music");
        }
    }
}

/*
 * Media session callback that turns headset and media keys into player broadcasts or AudioService
 * starts. The headset-hook and play/pause keys are timed: the down time is saved in
 * firstPressTime, and on release the action depends on how long the key was held and how soon the
 * release follows the previous one. Both timestamps are static, so every handler instance shares
 * them. Each return path ends by calling the superclass handler, whether or not an action was
 * sent.
 */
package app.media.session;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.player.audio.AudioService;

import app.media.VlcPlayer;

public class MediaButtonHandler extends MediaSessionCompat.Callback {

    private static long firstPressTime = 0;
    private static long lastReleaseTime = 0;

    private final Context context;

    public MediaButtonHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onCommand(String command, Bundle args, ResultReceiver cb) {
        super.onCommand(command, args, cb);
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        KeyEvent key = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (key == null) {
            // Intents without a key event go straight to the default handling.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
        // Keys other than headset hook and play/pause are acted on only for ACTION_DOWN, so a NEXT
        // release is passed on untouched, while the two timed keys need both down and up.
        if (key.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK
                && key.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && key.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        Intent intent = null;
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // uptimeMillis is monotonic, so the hold and double-press intervals do not change
                // with wall-clock adjustments.
                long theTime = SystemClock.uptimeMillis();

                switch (key.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // Only the first down of a held key sets firstPressTime, so the hold time
                        // is measured from the real press.
                        if (key.getRepeatCount() > 0) {
                            // Повторы при удержании кнопки игнорируются
                        } else {
                            firstPressTime = theTime;
                        }
                        break;
                    case KeyEvent.ACTION_UP:
                        // A key held for 1000 ms or more sends Backward; for example, down at 5000
                        // and up at 6200 give 1200.
                        if (theTime - firstPressTime >= 1000) {
                            intent = new Intent("com.security.videovault.player.remote.Backward");
                            // Zeroing theTime makes lastReleaseTime 0, so the next short press
                            // cannot count as a double press.
                            theTime = 0;
                        } else if (theTime - lastReleaseTime <= 500) {
                            // A release within 500 ms of the previous one sends Forward, for
                            // example previous up at 8000 and this up at 8300; the first press of
                            // the pair has already acted as play or pause.
                            intent = new Intent("com.security.videovault.player.remote.Forward");
                        } else {
                            // With playing state -1, a single press sends nothing and
                            // lastReleaseTime is not updated.
                            if (VideoVaultApplication.getInstance().getPlayingState() == -1) {
                                return super.onMediaButtonEvent(mediaButtonEvent);
                            }
                            if (VlcPlayer.getMediaPlayer().isPlaying()) {
                                intent = new Intent("com.security.videovault.player.remote.Pause");
                            } else {
                                // When nothing is playing, play goes through AudioService instead
                                // of a broadcast, and on Android O and later the service is
                                // started as a foreground service.
                                final Intent play = new Intent(context, AudioService.class);
                                play.setAction("com.security.videovault.player.remote.Play");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(play);
                                } else {
                                    context.startService(play);
                                }
                                // The release time is still recorded on this path, so a quick
                                // second press counts as a double press.
                                lastReleaseTime = theTime;
                                return super.onMediaButtonEvent(mediaButtonEvent);
                            }
                        }

                        lastReleaseTime = theTime;
                        break;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                intent = new Intent("com.security.videovault.player.remote.Pause");
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // For the play key, state 0 broadcasts Play, state 1 starts AudioService, and any
                // other state broadcasts Pause.
                if (VideoVaultApplication.getInstance().getPlayingState() == 0) {
                    intent = new Intent("com.security.videovault.player.remote.Play");
                } else if (VideoVaultApplication.getInstance().getPlayingState() == 1) {
                    final Intent play = new Intent(context, AudioService.class);
                    play.setAction("com.security.videovault.player.remote.Play");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(play);
                    } else {
                        context.startService(play);
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                } else {
                    intent = new Intent("com.security.videovault.player.remote.Pause");
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                intent = new Intent("com.security.videovault.player.remote.Backward");
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                intent = new Intent("com.security.videovault.player.remote.Stop");
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                intent = new Intent("com.security.videovault.player.remote.Forward");
                break;
        }
        // Keys with no matching case, and the down half of a timed key, leave intent null and send
        // nothing.
        if (intent != null) {
            context.sendBroadcast(intent);
        }
        return super.onMediaButtonEvent(mediaButtonEvent);
    }
}

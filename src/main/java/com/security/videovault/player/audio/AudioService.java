/*
 * Keeps a notification up for the shared VLC player so playback survives leaving the player
 * screen, and resumes the player on a media-button play request. Each start posts the notification
 * first and only then looks at the intent action. The notification takes its title from the
 * playback controller's current queue item, and tapping it reopens MoviePlayerActivity. The
 * playing state and the "playing" broadcast are set only after play() is called, so listeners
 * learn of the change after the player was told to play.
 */
package com.security.videovault.player.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.security.videovault.R;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.application.VideoVaultApplication;

import app.media.VlcPlayer;
import app.media.session.PlaybackController;

import model.MediaItem;

/**
 * Keeps playback of the shared VLC player going while the player screen is away: a foreground
 * service with a notification that opens the player again. Started with action
 * player.remote.Play (media buttons) it also resumes playback.
 */
public class AudioService extends Service {

    /**
     * Used both to create the channel and to build the notification, so the two must stay equal.
     */
    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first on every start; a service started with startForegroundService on API 26+
        // must go foreground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, buildNotification());
        // The intent can be null, so the action is only read after a null check; any other action
        // just refreshes the notification.
        if (intent != null && "com.security.videovault.player.remote.Play".equals(intent.getAction())) {
            VlcPlayer.getMediaPlayer().play();
            // Records state 0 in the application object before the broadcast goes out, so
            // receivers that read it see the new value.
            VideoVaultApplication.getInstance().setPlayingState(0);
            // setPackage limits delivery to this app's own receivers.
            sendBroadcast(new Intent("com.security.videovault.playing").setPackage(getPackageName()));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Notification channels exist only on API 26+; creating a channel again with the same id
        // updates it rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        PlaybackController controller = PlaybackController.getInstance(VlcPlayer.getMediaPlayer());
        // The queue may have no item at the current index; a null item makes the title fall back
        // to the app name below.
        MediaItem item = controller.getQueue().getItem(controller.getCurrentIndex());

        Intent intent = new Intent(this, MoviePlayerActivity.class);
        // Marks the launch with PlayFrom=FromHeader for the activity to read.
        intent.putExtra("PlayFrom", "FromHeader");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing request-code-0 pending intent;
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item == null ? getString(R.string.app_name) : item.getTitle())
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}

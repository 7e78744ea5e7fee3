package com.telvinix.musicplayer.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.SplashActivity;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.service.PlaybackService;

/**
 * Builds the playback notification that PlaybackService shows in the foreground.
 */
public class NotificationHelper {

    /**
     * The current song's title, artist and album art, with previous, play or pause, next and
     * close buttons. Call only while the queue holds the current song.
     */
    public static Notification build(Service service, MediaSessionCompat mediaSession) {
        // An empty queue or a position outside it throws IndexOutOfBoundsException here.
        Song song = PlayerState.queue.get(PlayerState.currentPosition);

        // A tap opens the app with the player panel expanded, as the widget does.
        Intent openIntent = new Intent(service, SplashActivity.class);
        openIntent.setAction("action_expanded_panel");
        // FLAG_IMMUTABLE is required when targeting Android 12 and later. With request code 0 and
        // FLAG_UPDATE_CURRENT, each build updates the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap art = MediaUtils.getAlbumArtBitmap(service, song.getAlbumId());
        if (art == null) {
            // The bundled default keeps a large icon when the album has no art.
            art = BitmapFactory.decodeResource(service.getResources(), R.drawable.default_art);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, PlaybackService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(song.getTitle())
                .setContentText(song.getArtist())
                .setLargeIcon(art)
                .setContentIntent(contentIntent)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, service.getString(R.string.previous),
                        serviceAction(service, "action_previous"));
        // The middle button shows what a press will do: play while paused, pause while playing.
        if (PlayerState.paused) {
            builder.addAction(android.R.drawable.ic_media_play, service.getString(R.string.play),
                    serviceAction(service, "action_play"));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, service.getString(R.string.pause),
                    serviceAction(service, "action_pause"));
        }
        builder.addAction(android.R.drawable.ic_media_next, service.getString(R.string.next),
                serviceAction(service, "action_next"));
        // Close stops playback and removes the notification.
        builder.addAction(R.drawable.ic_close, service.getString(R.string.close),
                serviceAction(service, "action_stop"));
        // Compact view shows actions 0, 1 and 2 in addAction order: previous, play or pause, next.
        // Close appears only when expanded.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    // An intent that sends PlaybackService the given action string.
    private static PendingIntent serviceAction(Service service, String action) {
        Intent intent = new Intent(service, PlaybackService.class);
        intent.setAction(action);
        // All actions share request code 0. Intents that differ only in action are still distinct
        // PendingIntents, so the buttons do not replace one another.
        return PendingIntent.getService(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

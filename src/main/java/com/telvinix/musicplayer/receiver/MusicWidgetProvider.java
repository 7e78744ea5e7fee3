/*
 * Home-screen widget for the player. buildViews renders the widget from the live queue in
 * PlayerState or, failing that, from the last saved song, and mirrors shuffle and repeat settings
 * stored in preferences. Every button fires a broadcast back to this receiver; onReceive makes
 * sure PlaybackService is running and forwards the button's action to it as a service intent. A
 * static request-code counter, persisted between builds, gives each PendingIntent its own code.
 */
package com.telvinix.musicplayer.receiver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.SplashActivity;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.service.PlaybackService;

/**
 * Implementation of App Widget functionality.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    /**
     * Shared counter consumed by buildViews and createActionIntent; it is reloaded from and saved
     * back to preferences on each build.
     */
    static int requestCode;

    /**
     * Reads state without changing playback, apart from the message it sends to the running
     * service near the end.
     */
    public static RemoteViews buildViews(Context context) {
        SharedPreferences pref = AppUtils.getPreferences(context);
        // The counter resumes from the stored value, defaulting to 10 when nothing is stored yet.
        requestCode = pref.getInt("pref_req_code", 10);

        Intent launchIntent = new Intent(context, SplashActivity.class);
        launchIntent.setAction("action_expanded_panel");
        // Uses the current count plus 18 and then increments, e.g. a count of 10 gives code 28
        // here and leaves 11 for the play button.
        PendingIntent openAppIntent = PendingIntent.getActivity(context, requestCode++ + 18,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Each call consumes one code, so from 11 these get 11 to 16 and the counter ends at 17.
        PendingIntent playIntent = createActionIntent(context, "action_play");
        PendingIntent pauseIntent = createActionIntent(context, "action_pause");
        PendingIntent preIntent = createActionIntent(context, "action_previous");
        PendingIntent nextIntent = createActionIntent(context, "action_next");
        PendingIntent shuffIntent = createActionIntent(context, "action_play_shuffle_widget");
        PendingIntent repeatIntent = createActionIntent(context, "action_play_repeat_widget");

        // One RemoteViews object carries all click handlers and content; onUpdate pushes it to
        // each widget instance.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_widget_provider_layout);
        views.setOnClickPendingIntent(R.id.song_thumbnail, openAppIntent);
        views.setOnClickPendingIntent(R.id.btn_pre_song, preIntent);
        views.setOnClickPendingIntent(R.id.btn_next_song, nextIntent);
        views.setOnClickPendingIntent(R.id.btn_pause, pauseIntent);
        views.setOnClickPendingIntent(R.id.btn_play, playIntent);
        views.setOnClickPendingIntent(R.id.btn_shuffle, shuffIntent);
        views.setOnClickPendingIntent(R.id.btn_repeat, repeatIntent);

        // The bounds check guards the queue lookup below, since currentPosition can lie outside
        // the queue.
        if (!PlayerState.queue.isEmpty() && PlayerState.currentPosition >= 0 &&
                PlayerState.currentPosition < PlayerState.queue.size()) {
            // Only one of the play and pause buttons is visible at a time, chosen by the paused
            // flag.
            if (PlayerState.paused) {
                views.setViewVisibility(R.id.btn_pause, View.GONE);
                views.setViewVisibility(R.id.btn_play, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.btn_pause, View.VISIBLE);
                views.setViewVisibility(R.id.btn_play, View.GONE);
            }
            // Empty titles and artists fall back to fixed placeholder text.
            Song song = PlayerState.queue.get(PlayerState.currentPosition);
            String songTitle = song.getTitle();
            if (TextUtils.isEmpty(songTitle)) {
                songTitle = "Song Unknown";
            }
            String songArtist = song.getArtist();
            if (TextUtils.isEmpty(songArtist)) {
                songArtist = "Unknown";
            }

            views.setTextViewText(R.id.song_title, songTitle);
            views.setTextViewText(R.id.song_artist, songArtist);
            // Missing cover art falls back to the bundled default image.
            Bitmap bm = MediaUtils.getAlbumArtBitmap(context, song.getAlbumId());
            if (bm != null) {
                views.setImageViewBitmap(R.id.song_thumbnail, bm);
            } else {
                views.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
            }
        }  else { // Default to the song that played last
            // With no usable queue, shows the song whose id was last saved, defaulting to 0 when
            // none is stored.
            Song song = MediaUtils.getSong(context, pref.getLong("song_id", 0));
            if(song != null) {
                views.setTextViewText(R.id.song_title, song.getTitle());
                views.setTextViewText(R.id.song_artist, song.getArtist());
                Bitmap bm = MediaUtils.getAlbumArtBitmap(context, song.getAlbumId());
                if (bm != null) {
                    views.setImageViewBitmap(R.id.song_thumbnail, bm);
                } else {
                    views.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
                }
            } else { // No saved song to show
                views.setTextViewText(R.id.song_title, context.getString(R.string.no_song_selected));
                views.setTextViewText(R.id.song_artist, context.getString(R.string.no_artist));
                views.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
            }
            // Without a live queue nothing is playing, so the play button is always offered.
            views.setViewVisibility(R.id.btn_pause, View.GONE);
            views.setViewVisibility(R.id.btn_play, View.VISIBLE);
        }

        // Icons reflect the stored preference flags, not the service's in-memory state.
        if(pref.getBoolean("pref_shuffle", false)){
            views.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_shuffle);
        }else {
            views.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_non_shuffle_white);
        }
        boolean repeatOne = pref.getBoolean("pref_repeat_one", false);
        boolean repeatAll = pref.getBoolean("pref_repeat_all", false);
        // Both flags set shows the repeat-one icon; repeat-all alone shows repeat-all; repeat-one
        // alone or neither shows the non-repeat icon.
        if (repeatOne && repeatAll) {
            views.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_one);
        } else if (repeatAll) {
            views.setImageViewResource(
                    R.id.btn_repeat, R.drawable.ic_repeat_all);
        } else {
            views.setImageViewResource(
                    R.id.btn_repeat, R.drawable.ic_non_repeat_white);
        }

        // The handler is a static field of the service, null when the service has not set it;
        // message code 10 carries the repeat-one flag boxed as a Boolean.
        Handler serviceHandler = PlaybackService.serviceHandler;
        if (serviceHandler != null) {
            serviceHandler.sendMessage(
                    serviceHandler
                            .obtainMessage(10, repeatOne));
        }
        // Saving the advanced counter makes the next build continue from it, so codes do not
        // restart after the process dies.
        pref.edit().putInt("pref_req_code", requestCode).apply();

        return views;
    }

    /**
     * Called for both system widget broadcasts and this widget's own button broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets AppWidgetProvider route system update broadcasts to onUpdate before the action
        // check below.
        super.onReceive(context, intent);
        boolean forceStarted = false;
        // Any broadcast, including system updates, starts the service if it is not running; from
        // Android O a background app must use startForegroundService.
        if (!isServiceRunning(context)) {
            Intent serviceIntent = new Intent(context, PlaybackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            forceStarted = true;
        }

        String action = intent.getAction();

        // Only the six actions set up in buildViews are forwarded; other broadcasts end here.
        if (action.equals("action_play") ||
                action.equals("action_pause") ||
                action.equals("action_next") ||
                action.equals("action_previous") ||
                action.equals("action_play_shuffle_widget") ||
                action.equals("action_play_repeat_widget")) {
            // When the service was just started, the action is sent 300 ms later; otherwise it is
            // forwarded at once. In both cases the service receives the same action string through
            // onStartCommand.
            if (forceStarted) {
                // Give the freshly started service time to come up
                new Handler().postDelayed(() -> {
                    Intent startIntent = new Intent(context, PlaybackService.class);
                    startIntent.setAction(action);
                    context.startService(startIntent);
                }, 300);
            } else {
                Intent startIntent = new Intent(context, PlaybackService.class);
                startIntent.setAction(action);
                context.startService(startIntent);
            }
        }
    }

    /**
     * Every widget instance receives a freshly built view, so each iteration advances the
     * request-code counter again.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context));
        }
    }

    /**
     * Detects the service by comparing class names in the system's list of running services.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlaybackService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an explicit broadcast back to this receiver, so a button tap lands in onReceive with
     * the given action.
     */
    public static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, MusicWidgetProvider.class);
        intent.setAction(action);

        // Uses the shared counter and then increments it, giving each button its own request code
        // within one build.
        return PendingIntent.getBroadcast(context, requestCode++, intent, 0);
    }
}

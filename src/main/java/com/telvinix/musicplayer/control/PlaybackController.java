/*
 * Sends playback commands to PlaybackService as explicit Intents passed to Context.startService,
 * which also starts the service if it is not running. Each helper is static and keeps no state; it
 * sets an action string and, for the shuffle helpers, extras. What each action does is decided by
 * the service.
 */
package com.telvinix.musicplayer.control;

import android.content.Context;
import android.content.Intent;

import com.telvinix.musicplayer.service.PlaybackService;

public class PlaybackController {

    public static void play(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play");
        context.startService(intent);
    }

    public static void pause(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_pause");
        context.startService(intent);
    }

    public static void playNext(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_next");
        context.startService(intent);
    }

    public static void playPrevious(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_previous");
        context.startService(intent);
    }

    /**
     * The id travels under the song_list_id key, which must match the key the service reads.
     */
    public static void playShuffle(Context context, long songListId) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play_shuffle");
        intent.putExtra("song_list_id", songListId);
        context.startService(intent);
    }

    /**
     * This reuses the shuffle action. songListId goes in the song_list_id extra, and path_folder
     * is added alongside it.
     */
    public static void playShuffleFromFolder(Context context, long songListId, String folderPath) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play_shuffle");
        intent.putExtra("song_list_id", songListId);
        intent.putExtra("path_folder", folderPath);
        context.startService(intent);
    }

    /**
     * Like play and pause, this sends no extras; the action string alone tells the service what to
     * do.
     */
    public static void startCountdown(Context context){
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_time_countdown");
        context.startService(intent);
    }
}

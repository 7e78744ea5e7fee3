package com.telvinix.musicplayer.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvinix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The player state shared by the service, the lists, the panel and the widget.
 */
public class PlayerState {
    // The application context the service gives once, so load() can read the settings.
    public static Context context;
    public static ArrayList<Song> queue = new ArrayList<>();
    public static int currentPosition;
    /**
     * -1 until a song id is set.
     */
    public static long playingSongId = -1;
    // Queue indices not yet played while shuffling; "play next" puts an index first.
    public static ArrayList<Integer> queueIndexes = new ArrayList<>();
    public static boolean shuffle;
    public static boolean repeatAll;
    public static boolean repeatOne;
    // True while nothing plays.
    public static boolean paused = true;
    public static boolean idle = true;
    public static boolean playing;
    public static boolean playingFromList;
    public static boolean isReady;
    public static boolean keepAudioPlaying;
    public static boolean useCustomEqualizer;
    public static long songListId;
    public static String folderPath;
    public static int playingSongType;

    public static void load() {
        // context must be set before load(), since the settings are read through it.
        SharedPreferences preferences = AppUtils.getPreferences(context);
        shuffle = preferences.getBoolean("pref_shuffle", false);
        repeatAll = preferences.getBoolean("pref_repeat_all", false);
        repeatOne = preferences.getBoolean("pref_repeat_one", false);
    }

    // Rebuilds the play order: the queue's indices other than the current one, in random order.
    public static void resetQueue() {
        queueIndexes.clear();
        for (int i = 0; i < queue.size(); i++) {
            // The current song is left out of the round: a queue of 4 at position 1 gives some
            // order of 0, 2 and 3.
            if (i != currentPosition) {
                queueIndexes.add(i);
            }
        }
        Collections.shuffle(queueIndexes);
    }

    // Takes a removed queue entry out of the play order; the indices above it shift down with the
    // queue.
    public static void removeFromOrder(int index) {
        // The cast makes this remove(Object), dropping the value index rather than the element at
        // that position.
        queueIndexes.remove((Integer) index);
        for (int i = 0; i < queueIndexes.size(); i++) {
            // For example, order [4, 1, 3] after removing index 1 becomes [3, 2].
            if (queueIndexes.get(i) > index) {
                queueIndexes.set(i, queueIndexes.get(i) - 1);
            }
        }
    }

    public static void reshuffle() {
        // A new random order built the same way as resetQueue.
        resetQueue();
    }
}

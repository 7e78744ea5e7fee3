package com.telvinix.musicplayer.media;

import android.util.Log;

/**
 * Writes the app's messages to the system log, under the app's tag unless one is given.
 */
public class Logger {

    /**
     * Filtering logcat on this tag shows every message logged without an explicit tag.
     */
    private static final String TAG = "MusicPlayer";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Same as error, under the caller's tag.
     */
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}

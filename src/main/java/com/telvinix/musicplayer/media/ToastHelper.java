package com.telvinix.musicplayer.media;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast from a string resource or a text; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
 */
public class ToastHelper {

    public static void show(Context context, int resId, int duration) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}

package com.telvinix.musicplayer.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.model.Song;

import java.io.File;
import java.util.Locale;

/**
 * Helpers shared by the screens: settings, sharing, the media-store rows of songs, the store page
 * and the time and seek-bar rules.
 */
public class AppUtils {

    /**
     * The panel's seek bars run from 0 to this value (a SeekBar's default maximum).
     */
    private static final int PROGRESS_MAX = 100;

    /**
     * The app's settings.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Folder path to the number of songs in it, rebuilt by MediaUtils.querySongs.
     */
    public static SharedPreferences getFolderPreferences(Context context) {
        return context.getSharedPreferences("pref_folders", Context.MODE_PRIVATE);
    }

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUri(context, new File(path)));
        // The receiving app reads the file through the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser asks for the app each time instead of using a remembered default.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    /**
     * Makes the song the phone's ringtone. Fails without the write-settings permission, which the
     * callers ask for first.
     */
    public static boolean setRingtone(Context context, Song song) {
        // The ringtone points at the song's media-store row by id, not at its file path.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }
        // The toast is shown only after the ringtone was set.
        ToastHelper.show(context, context.getString(R.string.msg_set_ringtone_success, song.getTitle()), Toast.LENGTH_SHORT);
        return true;
    }

    /**
     * Removes the song's media-store row; the file itself is left to the caller.
     */
    public static boolean deleteSong(Context context, long id) {
        // The id goes in as a selection argument, not pasted into the SQL. The result is true when
        // at least one row was removed.
        return context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Writes the song's title and path back to its media-store row.
     */
    public static boolean updateSongInDatabase(Context context, Song song) {
        // Only title and data change; the row's other columns keep their values.
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())}) > 0;
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    public static void openAppPage(Context context, String packageName) {
        try {
            // startActivity throws ActivityNotFoundException when no app handles market: uris, and
            // the web page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void sendFeedback(Activity activity, String subject, String address) {
        // ACTION_SENDTO with a mailto: uri offers only apps that handle mail. The subject is also
        // the chooser's title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token is used, so this works whichever view has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05" and 3725000 gives "1:02:05".
     */
    public static String formatTime(long ms) {
        // Fractions of a second are dropped, so 65999 ms also gives "1:05". Hours are not wrapped,
        // so 90000000 ms gives "25:00:00".
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        // Minutes within the hour: 3725 s is 62 minutes, which gives 2.
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The seek-bar progress for a position: 30000 of 120000 ms gives 25. A song with no known
     * duration gives 0.
     */
    public static int progressOf(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        // Rounded down: 29999 of 120000 ms gives 24. A position past the duration gives more than
        // PROGRESS_MAX.
        return (int) (position * PROGRESS_MAX / duration);
    }

    /**
     * The position in ms for a seek-bar progress: 25 of a 120000 ms song gives 30000. Rounded
     * up, so progressOf gives the same progress back for any duration.
     */
    public static int progressToTime(int progress, int duration) {
        // The product is taken as a long: 100 times a 30000000 ms duration is 3000000000, past the
        // int range. 25 of 120001 ms gives 30001.
        return (int) (((long) progress * duration + PROGRESS_MAX - 1) / PROGRESS_MAX);
    }
}

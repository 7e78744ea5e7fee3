/*
 * Reads the device's audio library through MediaStore content queries and turns the rows into
 * Song, PlayList, Artist and Album models, and also renames, deletes, clears and adds to
 * MediaStore playlists. The song readers share one row rule: rows with an empty data path are
 * dropped, and an empty title or artist gets a placeholder. querySongs and getSongsInFolder
 * re-sort their results with the sort settings kept in the app preferences, and a full-library
 * querySongs call also rebuilds the per-folder song counts in the folder preferences. The queue
 * helpers edit the shared PlayerState queue, queueIndexes and currentPosition in place, then
 * refresh the panel of the calling activity, which must be a MainActivity. restorePlaybackState
 * rebuilds that state at start-up from preference keys written elsewhere, reusing the readers
 * above.
 */
package com.telvinix.musicplayer.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.widget.Toast;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.model.Album;
import com.telvinix.musicplayer.model.Artist;
import com.telvinix.musicplayer.model.PlayList;
import com.telvinix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaUtils {

    /**
     * Written only as a side effect of getAlbums: maps an album's artist name, with "Unknown"
     * standing in for an empty one, to that album's id. Albums arrive in ALBUM ASC order and each
     * put overwrites, so an artist with several albums ends up mapped to the last of them in that
     * order. The map is static and never cleared here, so keys from earlier calls stay until
     * overwritten.
     */
    public static HashMap<String, Long> albumIdByArtist = new HashMap<>();

    /**
     * Builds Song objects from every external audio row matching selection, where null means the
     * whole library. Returns an empty list, never null, for a null context, a null cursor or no
     * rows. The query order by DATE_ADDED DESC is replaced by the final preference-driven sort.
     */
    public static List<Song> querySongs(Context context, String selection) {
        if (context == null) {
            return new ArrayList<>();
        }

        List<Song> songs = new ArrayList<>();
        String[] projection = {
                AudioColumns._ID,
                AudioColumns.TITLE,
                AudioColumns.ALBUM,
                AudioColumns.ARTIST,
                AudioColumns.DATA,
                AudioColumns.ALBUM_ID,
                AudioColumns.ARTIST_ID,
                AudioColumns.DURATION,
                AudioColumns.DATE_ADDED};
        String orderBy = AudioColumns.DATE_ADDED + " DESC";
        Cursor cursor = context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, projection, selection, null, orderBy);
        // Seeding every folder already stored in the preferences at 0 means a folder that no
        // longer holds any song keeps a count of 0 after the scan, and is then left out when the
        // preferences are rewritten.
        HashMap<String, Integer> folders = new HashMap<>();
        SharedPreferences pref = AppUtils.getFolderPreferences(context);
        // with no selection, the song count per folder is rebuilt into the folder preferences
        if (selection == null) {
            for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                folders.put(entry.getKey(), 0);
            }
        }

        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(AudioColumns._ID);
            int titleIndex = cursor.getColumnIndex(AudioColumns.TITLE);
            int dataIndex = cursor.getColumnIndex(AudioColumns.DATA);
            int albumIndex = cursor.getColumnIndex(AudioColumns.ALBUM);
            int artistIndex = cursor.getColumnIndex(AudioColumns.ARTIST);
            int albumIdIndex = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
            int artistIdIndex = cursor.getColumnIndex(AudioColumns.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(AudioColumns.DURATION);
            int dateAddIndex = cursor.getColumnIndex(AudioColumns.DATE_ADDED);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String album = cursor.getString(albumIndex);
                String artist = cursor.getString(artistIndex);
                String path = cursor.getString(dataIndex);
                long albumId = cursor.getLong(albumIdIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long duration = cursor.getLong(durationIndex);
                long addDate = cursor.getLong(dateAddIndex);

                // A row with an empty data path is skipped entirely, so it counts toward neither
                // the list nor any folder. The placeholders keep title and artist non-empty for
                // display, while album may still be null.
                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }

                    songs.add(new Song(id, title, album, artist, path, albumId, artistId, duration, addDate));

                    if (selection == null) {
                        // The folder is everything before the last slash:
                        // "/storage/emulated/0/Music/a.mp3" yields "/storage/emulated/0/Music",
                        // whose count either rises by one or starts at 1.
                        String folderPath = path.substring(0, path.lastIndexOf("/"));
                        if (folders.containsKey(folderPath)) {
                            folders.put(folderPath, folders.get(folderPath) + 1);
                        } else {
                            folders.put(folderPath, 1);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        if (selection == null) {
            // Only a full-library scan rewrites the folder preferences: every key is cleared, then
            // only folders with a positive count are written back. For example, counts {"/a": 3,
            // "/b": 0} leave just "/a" = 3 stored.
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            for (Map.Entry<String, Integer> entry : folders.entrySet()) {
                if (entry.getValue() > 0) {
                    editor.putInt(entry.getKey(), entry.getValue()).apply();
                }
            }
            // Applied once more for the case with no folder to write, so the clear still lands.
            editor.apply();
        }

        // The stored sort settings, defaulting to 0, are copied into Song's static fields before
        // Collections.sort orders the list by Song's natural ordering.
        pref = AppUtils.getPreferences(context);
        Song.sortBy = pref.getInt("pref_sort_by", 0);
        Song.sortOrder = pref.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        return songs;
    }

    /**
     * Scans every playlist in no set order and returns the id of the first one whose name equals
     * playlistName, ignoring case. Returns 0 both for a null context and for no match, so callers
     * read 0 as "not found".
     */
    private static long getPlaylistIdByName(final Context context, final String playlistName) {
        if (context == null) {
            return 0;
        }
        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            do {
                String name = cursor.getString(nameIndex);
                if (name.equalsIgnoreCase(playlistName)) {
                    long id = cursor.getLong(idIndex);
                    cursor.close();
                    return id;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    /**
     * Lists all playlists newest first, with "Unknown" for an empty name. Each song count comes
     * from a separate count(*) query on that playlist's members uri, so n playlists cost n + 1
     * queries. A count stays 0 when its cursor is null or empty.
     */
    public static List<PlayList> getPlaylists(final Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        final List<PlayList> result = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATE_ADDED};
        final String orderBy = MediaStore.Audio.Playlists.DATE_ADDED + " DESC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int dateIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
            do {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                if (TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }

                long addDate = cursor.getLong(dateIndex);
                // The members uri of this playlist is queried for a single aggregate column, so
                // the first column of the first row holds the member count.
                Cursor playlistCursor = contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                        new String[]{"count(*)"}, null, null, null);
                int numOfSongs = 0;
                if (playlistCursor != null && playlistCursor.moveToFirst()) {
                    numOfSongs = playlistCursor.getInt(0);
                    playlistCursor.close();
                }
                result.add(new PlayList(id, name, numOfSongs, addDate));

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns one playlist's members as Song objects, or an empty list for a null context or a
     * non-positive id. The ids come from AUDIO_ID, so they are media ids that match those of
     * querySongs and getSong, not member row ids. The result keeps the query order, DATE_ADDED
     * DESC, with no preference sort, unlike querySongs.
     */
    public static List<Song> getPlaylistSongs(final Context context, final long playlistId) {
        if (context == null || playlistId <= 0) {
            return new ArrayList<>();
        }
        List<Song> songs = new ArrayList<>();
        String[] projections = {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.DATE_ADDED};
        final String sortOrder = MediaStore.Audio.Playlists.Members.DATE_ADDED + " DESC";
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                projections, null, null, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST);
            int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID);
            int artistIdIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION);
            int dateAddIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATE_ADDED);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String album = cursor.getString(albumIndex);
                String artist = cursor.getString(artistIndex);
                String path = cursor.getString(dataIndex);
                long albumId = cursor.getLong(albumIdIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long duration = cursor.getLong(durationIndex);
                long addDate = cursor.getLong(dateAddIndex);

                // The same row rule as querySongs: no data path drops the row, and an empty title
                // or artist gets a placeholder.
                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    songs.add(new Song(id, title, album, artist, path, albumId, artistId, duration, addDate));
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return songs;
    }

    /**
     * Appends albumId as the last path segment of the album art base uri; for example, 42 becomes
     * the segment "42". Nothing is opened, so the uri is returned whether or not art exists for
     * that album.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Opens the album art uri read-only and decodes it at full size, since the options are left at
     * their defaults. Returns null for a null context, a missing descriptor, an undecodable image,
     * or any thrown Exception or Error. Catching Error also covers running out of memory while
     * decoding.
     */
    public static Bitmap getAlbumArtBitmap(Context context, long albumId) {
        if (context == null) {
            return null;
        }
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            Uri uri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), albumId);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");

            if (pfd != null) {
                bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                // The descriptor is closed only after decoding, because the decoder reads from it.
                pfd.close();
            }
        } catch (Error | Exception exception) {
            // no album art could be loaded; return null
        }
        return bm;
    }

    /**
     * Sets NAME on the playlist whose _ID equals id, passing the id as a selection argument.
     * Returns the number of rows updated, which is 0 when no playlist matched or the context is
     * null.
     */
    public static int renamePlaylist(final Context context, long id, String name) {
        if (context == null) {
            return 0;
        }
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        return resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the playlist row whose _ID equals id and returns the number of rows deleted, or 0
     * for a null context.
     */
    public static int deletePlaylist(final Context context, long id) {
        if (context == null) {
            return 0;
        }
        final ContentResolver resolver = context.getContentResolver();
        return resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists._ID + "=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deleting on the members uri with no selection removes every member row, while the playlist
     * row itself stays, leaving an empty playlist. A null context or an id of 0 does nothing.
     */
    public static void clearPlaylist(final Context context, long id) {
        if (context == null || id == 0) {
            return;
        }
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null);

    }

    /**
     * Adds songId to the playlist named playlistName, matching the name without regard to case.
     * When no playlist matches, it creates one first. A song that is already a member is rejected,
     * and a new song is placed after all existing members. Every outcome shows a toast, and true
     * is returned only on the insert path. The context must be non-null because it is used before
     * any check.
     */
    public static boolean addSongToPlaylist(final Context context, String playlistName,
                                            long songId) {
        // An id of 0 is treated as a song that does not exist, so nothing is queried.
        if (songId == 0) {
            ToastHelper.show(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);
        // 0 means no playlist matched, the same convention as getPlaylistIdByName.
        long playlistId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));

                if (name.equalsIgnoreCase(playlistName)) {
                    playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        Uri uri;

        // create the playlist when no playlist with this name exists yet
        if (playlistId == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
            contentValues.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues);
            // The new playlist's id is found by looking its name up again rather than by reading
            // the uri that insert returns. If several playlists share the name, ignoring case, the
            // first match found is used.
            playlistId = getPlaylistIdByName(context, playlistName);
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }

        if (uri != null) {
            // Any member row with this AUDIO_ID means the song is already in the playlist, so the
            // method returns false without inserting.
            cursor = resolver.query(uri, null,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ToastHelper.show(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                cursor.close();
                return false;
            }
            if (cursor != null) {
                cursor.close();
            }

            // Counting the current members gives the play order for the new row.
            cursor = resolver.query(uri, new String[]{"count(*)"}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int memberCount = cursor.getInt(0);
                cursor.close();
                final ContentValues values = new ContentValues();
                // The play order is one past the member count, so the song goes last. For example,
                // 3 members give a play order of 4.
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, memberCount + 1);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                // The result of insert is not checked, so true follows whenever this call returns
                // without throwing.
                resolver.insert(uri, values);
                ToastHelper.show(context, context.getString(R.string.add_to_playlist_success) +
                        " " + playlistName + " " + context.getString(R.string.success), Toast.LENGTH_SHORT);

                return true;
            }
        }

        // Reached when the member count cursor is null or empty, so nothing was inserted.
        ToastHelper.show(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Returns songs whose data path contains folderPath anywhere, through LIKE with % on both
     * sides. For example, "/Music" matches both "/sdcard/Music/a.mp3" and
     * "/sdcard/Music/Live/b.mp3", so subfolders are included, and any % or _ inside folderPath
     * acts as a LIKE wildcard. Returns an empty list for a null context or an empty path, and
     * never touches the folder preferences.
     */
    public static List<Song> getSongsInFolder(final Context context, final String folderPath) {
        List<Song> songs = new ArrayList<>();
        if (context == null || TextUtils.isEmpty(folderPath)) {
            return songs;
        }
        String selection = Media.DATA + " LIKE ?";
        String[] projection = {
                AudioColumns._ID,
                AudioColumns.TITLE,
                AudioColumns.ALBUM,
                AudioColumns.ARTIST,
                AudioColumns.DATA,
                AudioColumns.ALBUM_ID,
                AudioColumns.ARTIST_ID,
                AudioColumns.DURATION,
                AudioColumns.DATE_ADDED};
        String[] selectionArgs = new String[]{"%" + folderPath + "%"};
        String orderBy = AudioColumns.DATE_ADDED;
        Cursor cursor = context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(AudioColumns._ID);
            int titleIndex = cursor.getColumnIndex(AudioColumns.TITLE);
            int dataIndex = cursor.getColumnIndex(AudioColumns.DATA);
            int albumIndex = cursor.getColumnIndex(AudioColumns.ALBUM);
            int artistIndex = cursor.getColumnIndex(AudioColumns.ARTIST);
            int albumIdIndex = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
            int artistIdIndex = cursor.getColumnIndex(AudioColumns.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(AudioColumns.DURATION);
            int dateAddIndex = cursor.getColumnIndex(AudioColumns.DATE_ADDED);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String album = cursor.getString(albumIndex);
                String artist = cursor.getString(artistIndex);
                String path = cursor.getString(dataIndex);
                long albumId = cursor.getLong(albumIdIndex);
                long artistId = cursor.getLong(artistIdIndex);
                long duration = cursor.getLong(durationIndex);
                long addDate = cursor.getLong(dateAddIndex);

                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    songs.add(new Song(id, title, album, artist, path, albumId, artistId, duration, addDate));
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // The final order comes from the same preference-driven sort as querySongs, which replaces
        // the ascending DATE_ADDED query order.
        SharedPreferences pref = AppUtils.getPreferences(context);
        Song.sortBy = pref.getInt("pref_sort_by", 0);
        Song.sortOrder = pref.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        return songs;
    }

    /**
     * Lists artists alphabetically. The created time is always 0 here because it is not queried.
     */
    public static List<Artist> getArtists(final Context context) {
        // Reads the artists table in ARTIST ASC order, with NUMBER_OF_TRACKS as each artist's
        // track count and "Unknown" for an empty name. Returns an empty list for a null context or
        // no rows.
        if (context == null) {
            return new ArrayList<>();
        }
        List<Artist> artists = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
        String orderBy = MediaStore.Audio.Artists.ARTIST + " ASC";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);

        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
            int numTracksIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

            do {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                if (TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }
                long createdTime = 0;
                int numOfTracks = cursor.getInt(numTracksIndex);
                artists.add(new Artist(id, name, numOfTracks, createdTime));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return artists;
    }

    /**
     * Reads albums in ALBUM ASC order with artist, art path and song count, substituting "Unknown"
     * for an empty album or artist name; the art path may be null. Each row also overwrites
     * albumIdByArtist, so every call refreshes that map.
     */
    public static List<Album> getAlbums(final Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        List<Album> albums = new ArrayList<>();

        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        String orderBy = MediaStore.Audio.Albums.ALBUM + " ASC";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, orderBy);

        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int artIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            int numTracksIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

            do {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                if (TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }
                String artist = cursor.getString(artistIndex);
                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }
                long createdTime = 0;
                String artPath = cursor.getString(artIndex);
                int numOfTracks = cursor.getInt(numTracksIndex);
                albums.add(new Album(id, name, artist, artPath, numOfTracks, createdTime));
                // A later album by the same artist replaces the earlier id under that artist's
                // key.
                albumIdByArtist.put(artist, id);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return albums;
    }

    /**
     * Moves each given song to play right after the current song in the shared queue. The playing
     * song itself is skipped. Any existing copy is removed first, and the new entry is inserted at
     * currentPosition + 1. Every song goes into the same slot, so for [A, B] with the current song
     * at 2, A lands at 3, then B lands at 3 and pushes A to 4, so B plays before A. The activity
     * must be a MainActivity.
     */
    public static void playNext(Activity activity, List<Song> songs) {
        for (Song song : songs) {
            if (song.getId() == PlayerState.playingSongId) {
                continue;
            }
            // move an already queued copy of the song right after the current position
            for (int i = 0; i < PlayerState.queue.size(); i++) {
                if (PlayerState.queue.get(i).getId() == song.getId()) {
                    // Removing a copy that sits before the current song moves that song down by
                    // one. For example, current 5 and a copy at 2 give current 4, still the same
                    // song.
                    if (i < PlayerState.currentPosition) {
                        PlayerState.currentPosition--;
                    }
                    PlayerState.removeFromOrder(i);
                    PlayerState.queue.remove(i);
                }
            }
            PlayerState.queue.add(PlayerState.currentPosition + 1, song);

            // Indices after the current position shift up by one because the inserted song now
            // sits at currentPosition + 1. With current 3, an index of 4 becomes 5, while 3 and
            // below stay the same.
            for (int i = 0; i < PlayerState.queueIndexes.size(); i++) {
                Integer index = PlayerState.queueIndexes.get(i);
                if (index > PlayerState.currentPosition) {
                    PlayerState.queueIndexes.set(i, index + 1);
                }
            }
            // The new song's index goes to the front of queueIndexes, ahead of every existing
            // entry.
            PlayerState.queueIndexes.add(0, PlayerState.currentPosition + 1);
        }
        ((MainActivity) activity).refreshPanel();
        ToastHelper.show(activity, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Favorites are stored in "pref_list_favorites" as ids followed by a separator, and the last
     * character is dropped to build an IN list: "12,45," becomes "_id IN (12,45)". Returns an
     * empty list for a null context but null when nothing is stored, so callers must handle both.
     * The songs come back in preference sort order, not stored order, and since the selection is
     * non-null the folder preferences stay untouched.
     */
    public static List<Song> getFavoriteSongs(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        SharedPreferences pref = AppUtils.getPreferences(context);
        String listFavorite = pref.getString("pref_list_favorites", "");
        if ("".equals(listFavorite)) {
            return null;
        }
        listFavorite = listFavorite.substring(0, listFavorite.length() - 1);
        return querySongs(context, "_id IN " + "(" + listFavorite + ")");
    }

    /**
     * Returns history songs in the order their ids are stored in "pref_list_history", not in query
     * order. Like favorites, it returns an empty list for a null context but null when no history
     * is stored.
     */
    public static List<Song> getHistorySongs(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        SharedPreferences pref = AppUtils.getPreferences(context);
        String listHistory = pref.getString("pref_list_history", "");
        if ("".equals(listHistory)) {
            return null;
        }
        // The history cap defaults to 50 when no value is stored.
        int maxTracks = pref.getInt("pref_num_of_song_history", 50);
        listHistory = listHistory.substring(0, listHistory.length() - 1);
        List<Song> songs = querySongs(context, "_id IN " + "(" + listHistory + ")");
        List<Song> sortSongs = new ArrayList<>();
        String[] ids = listHistory.split(",");
        // trim the stored history to the configured maximum
        if (ids.length > maxTracks) {
            // Only the first maxTracks ids are kept, and they are written back with trailing
            // commas. For example, "9,3,7," with a cap of 2 is stored as "9,3,", and only 9 and 3
            // are used below, even though all three were queried.
            listHistory = "";
            for (int i = 0; i < maxTracks; i++) {
                listHistory += ids[i] + ",";
            }
            ids = listHistory.split(",");
            pref.edit().putString("pref_list_history", listHistory).apply();
        }

        // For each stored id, the first matching song moves from songs to sortSongs. Ids with no
        // matching song are skipped, and because matched songs are removed, a repeated id yields
        // its song only once. For example, queried [3, 7, 9] with ids [9, 3] gives [9, 3].
        for (String id : ids) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == Long.parseLong(id)) {
                    sortSongs.add(songs.get(i));
                    songs.remove(i);
                    break;
                }
            }
        }
        return sortSongs;
    }

    /**
     * Appends each given song whose id is not yet in the queue. The check runs against the queue
     * as it grows, so duplicates within songs are added only once. Each appended song's index is
     * pushed onto queueIndexes, so the play order covers it. The activity must be a MainActivity.
     */
    public static void addToQueue(Activity activity, List<Song> songs) {
        boolean added = false;
        for (Song song : songs) {
            boolean exist = false;
            for (Song s : PlayerState.queue) {
                if (s.getId() == song.getId()) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                added = true;
                PlayerState.queue.add(song);
                PlayerState.queueIndexes.add(PlayerState.queue.size() - 1);
            }
        }
        // The panel is refreshed only when something was appended. Otherwise the toast reports
        // that the songs are already queued.
        if (added) {
            ((MainActivity) activity).refreshPanel();
            ToastHelper.show(activity, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastHelper.show(activity, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads one song by media id. Returns null for a null context, an id of 0, no matching row, or
     * an empty data path. The selection concatenates a long, so it holds only digits and a sign.
     */
    public static Song getSong(final Context context, long id) {
        if (context == null || id == 0) {
            return null;
        }
        String[] projection = {
                AudioColumns._ID,
                AudioColumns.TITLE,
                AudioColumns.ALBUM,
                AudioColumns.ARTIST,
                AudioColumns.DATA,
                AudioColumns.ALBUM_ID,
                AudioColumns.ARTIST_ID,
                AudioColumns.DURATION,
                AudioColumns.DATE_ADDED};
        String selection = AudioColumns._ID + "=" + id;
        Cursor cursor = context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(AudioColumns._ID);
            int titleIndex = cursor.getColumnIndex(AudioColumns.TITLE);
            int dataIndex = cursor.getColumnIndex(AudioColumns.DATA);
            int albumIndex = cursor.getColumnIndex(AudioColumns.ALBUM);
            int artistIndex = cursor.getColumnIndex(AudioColumns.ARTIST);
            int albumIdIndex = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
            int artistIdIndex = cursor.getColumnIndex(AudioColumns.ARTIST_ID);
            int durationIndex = cursor.getColumnIndex(AudioColumns.DURATION);
            int dateAddIndex = cursor.getColumnIndex(AudioColumns.DATE_ADDED);

            long songId = cursor.getLong(idIndex);
            String title = cursor.getString(titleIndex);
            String album = cursor.getString(albumIndex);
            String artist = cursor.getString(artistIndex);
            String path = cursor.getString(dataIndex);
            long albumId = cursor.getLong(albumIdIndex);
            long artistId = cursor.getLong(artistIdIndex);
            long duration = cursor.getLong(durationIndex);
            long addDate = cursor.getLong(dateAddIndex);
            // All values are already copied out, so the cursor can close before the Song is built.
            cursor.close();

            if (!TextUtils.isEmpty(path)) {
                if (TextUtils.isEmpty(title)) {
                    title = "Song Unknown";
                }
                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }
                return new Song(songId, title, album, artist, path, albumId, artistId, duration, addDate);
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Rebuilds the queue and current song from "song_list_id", "song_type", "song_id" and
     * "song_pos". Both the list id and the type must be non-zero, otherwise nothing in PlayerState
     * changes and false is returned. It returns true whenever the rebuilt list is non-empty, and
     * false when the list is empty or null, which favorites and history can return.
     */
    public static boolean restorePlaybackState(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences pref = AppUtils.getPreferences(context);
        long listId = pref.getLong("song_list_id", 0);
        int listType = pref.getInt("song_type", 0);
        Logger.log(listId + " - " + listType);

        if (listId != 0 && listType != 0) {
            PlayerState.songListId = listId;
            PlayerState.playingSongType = listType;
            long songId = pref.getLong("song_id", 0);
            int pos = pref.getInt("song_pos", -1);
            List<Song> songs;
            // list types: 1 favorites, 2 history, 3 playlist, 4 artist, 5 album, 8 folder, others all songs
            switch (listType) {
                case 1:
                    songs = MediaUtils.getFavoriteSongs(context);
                    break;

                case 2:
                    songs = MediaUtils.getHistorySongs(context);
                    break;

                case 3:
                    songs = MediaUtils.getPlaylistSongs(context, listId);
                    break;

                case 4:
                    songs = MediaUtils.querySongs(context, "artist_id = " + listId);
                    break;

                case 5:
                    songs = MediaUtils.querySongs(context, "album_id = " + listId);
                    break;

                case 8:
                    // With no stored folder path, getSongsInFolder returns an empty list, so the
                    // method returns false.
                    String folderPath = pref.getString("path_folder", null);
                    songs = MediaUtils.getSongsInFolder(context, folderPath);
                    break;

                default:
                    // This full-library read also rebuilds the folder preferences as a side
                    // effect.
                    songs = MediaUtils.querySongs(context, null);
                    break;
            }

            if (songs != null && !songs.isEmpty()) {
                // The restored songs are appended to PlayerState.queue, and the player is marked
                // ready before the current song is chosen.
                PlayerState.isReady = true;
                PlayerState.queue.addAll(songs);
                int index = -1;
                for (int i = 0; i < songs.size(); i++) {
                    if (songId == songs.get(i).getId()) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    PlayerState.playingSongId = songId;
                    // The saved position is used only when it is in range and equals the index
                    // where the saved song was found. For example, the song found at 5 with a
                    // saved pos of 5 gives position 5, while a saved pos of 4 falls back to
                    // position 0 and the first song, so playingSongId and currentPosition stay in
                    // agreement.
                    if (pos >= 0 && pos < songs.size() && pos == index) {
                        PlayerState.currentPosition = pos;
                    } else {
                        PlayerState.currentPosition = 0;
                        PlayerState.playingSongId = songs.get(0).getId();
                    }
                    return true;
                } else {
                    // When the saved song is no longer in the list, playback restarts from the
                    // first song.
                    PlayerState.currentPosition = 0;
                    PlayerState.playingSongId = songs.get(0).getId();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts shuffled playback of list. It records the list type, turns shuffle on in PlayerState
     * and in "pref_shuffle", replaces the queue contents with list, hands the list id to
     * PlaybackController.playShuffle, and expands the panel. The activity must be a MainActivity.
     */
    public static void playShuffled(Activity activity, List<Song> list,
                                    long id, int listType) {
        PlayerState.playingSongType = listType;
        PlayerState.shuffle = true;
        AppUtils.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();
        // The old shuffle order is kept only when the same list id is played again on a queue of
        // the list's size, so that its indices stay inside the queue.
        if (PlayerState.songListId != id || PlayerState.queue.size() != list.size()) {
            // For example, a previous list id of 10 with 20 queued songs keeps its order for a new
            // call with id 10 and 20 songs, while 21 songs or any other id clears it.
            PlayerState.queueIndexes.clear();
        }
        // The queue is refilled only after the size check, because that check reads the size of
        // the previous queue.
        PlayerState.queue.clear();
        PlayerState.queue.addAll(list);
        PlaybackController.playShuffle(activity, id);
        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Works like playShuffled, but first stores path in PlayerState.folderPath and then starts
     * playback through playShuffleFromFolder with both the id and the path.
     */
    public static void playShuffledFrom(Activity activity, List<Song> list, long id, int listType, String path) {
        PlayerState.folderPath = path;
        PlayerState.playingSongType = listType;
        PlayerState.shuffle = true;
        AppUtils.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();
        // The same rule as in playShuffled: the shuffle order survives only when the list id and
        // the queue size both match the new list.
        if (PlayerState.songListId != id || PlayerState.queue.size() != list.size()) {
            PlayerState.queueIndexes.clear();
        }
        PlayerState.queue.clear();
        PlayerState.queue.addAll(list);
        PlaybackController.playShuffleFromFolder(activity, id, path);
        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}

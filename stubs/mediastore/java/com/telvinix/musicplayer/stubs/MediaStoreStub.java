// Stand-in for the device media store: the "media" content provider behind MediaStore.Audio
// (songs, albums, artists, playlists and their members, album art), MediaStore.Video and
// MediaStore.Images, which Robolectric does not have. It keeps real SQLite tables (in memory, one
// store per provider instance) with MediaStore's column names and runs the callers' selections,
// projections and sort orders as they are given, raw SQL included. Compiled only for the tests
// and the start runner, where Robolectric is on the classpath.
package com.telvinix.musicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The media store stand-in. A test (or the start runner) registers it and fills it from a media
 * list:
 *
 * <pre>
 * MediaStoreStub.register();
 * MediaStoreStub.seed(context, new File(MediaStoreStub.DEFAULT_LIST));
 * </pre>
 *
 * URIs served (the volume segment may be any name: external, external_primary, internal):
 * audio/media[/#], audio/albums[/#], audio/artists[/#], audio/artists/#/albums,
 * audio/playlists[/#], audio/playlists/#/members[/#], audio/albumart[/#], video/media[/#],
 * images/media[/#]. Albums and artists are views over the audio table, so they are read-only,
 * except that an update of album_art on an album is stored as that album's art. Deleting a row
 * does not delete its file. Each audio or video row inserted or moved to a new path is made
 * known to Robolectric's MediaPlayer and MediaMetadataRetriever with the row's duration, under
 * its path, its file:// URI and its content:// URI.
 *
 * <p>Seed format (see {@link #seed(Context, List)}): one file a line,
 * {@code path | title | artist | album | duration_ms | resolution}.
 */
public class MediaStoreStub extends ContentProvider {

    public static final String AUTHORITY = "media";

    // The default media list, relative to the project directory (where Maven runs).
    public static final String DEFAULT_LIST = "stubs/media-list.txt";

    // date_added of the first seeded line, in seconds; each later line is one minute newer.
    private static final long SEED_BASE_DATE = 1_700_000_000L;

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUM_ID = 4;
    private static final int ARTISTS = 5;
    private static final int ARTIST_ID = 6;
    private static final int ARTIST_ALBUMS = 7;
    private static final int PLAYLISTS = 8;
    private static final int PLAYLIST_ID = 9;
    private static final int MEMBERS = 10;
    private static final int MEMBER_ID = 11;
    private static final int ALBUM_ART = 12;
    private static final int ALBUM_ART_ID = 13;
    private static final int VIDEO = 14;
    private static final int VIDEO_ID = 15;
    private static final int IMAGES = 16;
    private static final int IMAGE_ID = 17;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", MEMBER_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUM_ART_ID);
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGE_ID);
    }

    // Audio columns other than _id, in table order; the members view repeats them.
    private static final String[] AUDIO_COLUMNS = {
            "_data TEXT", "_display_name TEXT", "_size INTEGER", "mime_type TEXT",
            "title TEXT", "title_key TEXT", "artist TEXT", "artist_id INTEGER", "artist_key TEXT",
            "album TEXT", "album_id INTEGER", "album_key TEXT", "album_artist TEXT",
            "composer TEXT", "genre TEXT", "track INTEGER", "year INTEGER", "duration INTEGER",
            "bookmark INTEGER", "date_added INTEGER", "date_modified INTEGER",
            "is_music INTEGER DEFAULT 1", "is_ringtone INTEGER DEFAULT 0",
            "is_alarm INTEGER DEFAULT 0", "is_notification INTEGER DEFAULT 0",
            "is_podcast INTEGER DEFAULT 0", "is_audiobook INTEGER DEFAULT 0",
            "is_recording INTEGER DEFAULT 0", "is_pending INTEGER DEFAULT 0",
            "bucket_id INTEGER", "bucket_display_name TEXT", "relative_path TEXT",
            "volume_name TEXT DEFAULT 'external_primary'"};

    // Columns shared by the video and image tables, other than _id.
    private static final String VISUAL_COLUMNS = "_data TEXT, _display_name TEXT, _size INTEGER, "
            + "mime_type TEXT, title TEXT, duration INTEGER, resolution TEXT, width INTEGER, "
            + "height INTEGER, artist TEXT, album TEXT, description TEXT, tags TEXT, "
            + "bookmark INTEGER, orientation INTEGER DEFAULT 0, datetaken INTEGER, "
            + "date_added INTEGER, date_modified INTEGER, bucket_id INTEGER, "
            + "bucket_display_name TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, "
            + "volume_name TEXT DEFAULT 'external_primary'";

    // The store made last; it is closed when the next one is made (e.g. by the next test).
    private static MediaStoreStub current;

    private SQLiteOpenHelper helper;

    /** Creates this provider and registers it for the authority "media"; returns it. */
    public static MediaStoreStub register() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        synchronized (MediaStoreStub.class) {
            if (current != null) {
                current.shutdown();
            }
            current = this;
        }
        // A null name keeps the database in memory: every provider instance starts empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createSchema(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        try {
            helper.close();
        } catch (RuntimeException e) {
            // Already closed along with Robolectric's previous environment.
        }
    }

    private static void createSchema(SQLiteDatabase db) {
        StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        StringBuilder memberColumns = new StringBuilder();
        for (String column : AUDIO_COLUMNS) {
            audio.append(", ").append(column);
            memberColumns.append(", a.").append(column.substring(0, column.indexOf(' ')));
        }
        db.execSQL(audio.append(")").toString());
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + VISUAL_COLUMNS + ")");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + VISUAL_COLUMNS + ")");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                + "name TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "album_id INTEGER, _data TEXT)");
        // Artist and album ids are given out by name, the first time a name is seen.
        db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");

        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, "
                + "MIN(album_key) AS album_key, MIN(artist) AS artist, MIN(artist_id) AS artist_id, "
                + "MIN(artist_key) AS artist_key, COUNT(*) AS numsongs, MIN(year) AS minyear, "
                + "MAX(year) AS maxyear, (SELECT t._data FROM album_art t "
                + "WHERE t.album_id = audio.album_id ORDER BY t._id DESC LIMIT 1) AS album_art "
                + "FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, "
                + "MIN(artist_key) AS artist_key, COUNT(DISTINCT album_id) AS number_of_albums, "
                + "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, "
                + "m.audio_id AS audio_id, m.play_order AS play_order" + memberColumns
                + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
    }

    /** Where a URI reads and writes: a table or view, and the condition its path adds. */
    private static final class Target {
        final int match;
        final String readTable;
        final String writeTable;
        final String where;
        final String[] whereArgs;

        Target(int match, String readTable, String writeTable, String where, String... whereArgs) {
            this.match = match;
            this.readTable = readTable;
            this.writeTable = writeTable;
            this.where = where;
            this.whereArgs = whereArgs;
        }

        String where(String selection) {
            if (TextUtils.isEmpty(selection)) {
                return where;
            }
            // Parentheses keep the caller's selection whole next to the path's condition.
            return where == null ? "(" + selection + ")" : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(Arrays.asList(whereArgs));
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }
    }

    private static Target target(Uri uri) {
        int match = MATCHER.match(uri);
        List<String> segments = uri.getPathSegments();
        switch (match) {
            case AUDIO:
                return new Target(match, "audio", "audio", null);
            case AUDIO_ID:
                return new Target(match, "audio", "audio", "_id = ?", segments.get(3));
            case ALBUMS:
                return new Target(match, "albums", null, null);
            case ALBUM_ID:
                return new Target(match, "albums", null, "_id = ?", segments.get(3));
            case ARTISTS:
                return new Target(match, "artists", null, null);
            case ARTIST_ID:
                return new Target(match, "artists", null, "_id = ?", segments.get(3));
            case ARTIST_ALBUMS:
                return new Target(match, "albums", null,
                        "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)", segments.get(3));
            case PLAYLISTS:
                return new Target(match, "playlists", "playlists", null);
            case PLAYLIST_ID:
                return new Target(match, "playlists", "playlists", "_id = ?", segments.get(3));
            case MEMBERS:
                return new Target(match, "members", "playlist_members", "playlist_id = ?",
                        segments.get(3));
            case MEMBER_ID:
                return new Target(match, "members", "playlist_members",
                        "playlist_id = ? AND _id = ?", segments.get(3), segments.get(5));
            case ALBUM_ART:
                return new Target(match, "album_art", "album_art", null);
            case ALBUM_ART_ID:
                return new Target(match, "album_art", "album_art", "album_id = ?", segments.get(3));
            case VIDEO:
                return new Target(match, "video", "video", null);
            case VIDEO_ID:
                return new Target(match, "video", "video", "_id = ?", segments.get(3));
            case IMAGES:
                return new Target(match, "images", "images", null);
            case IMAGE_ID:
                return new Target(match, "images", "images", "_id = ?", segments.get(3));
            default:
                throw new IllegalArgumentException("Unknown media URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target target = target(uri);
        if (sortOrder == null && target.readTable.equals("members")) {
            sortOrder = "play_order";
        }
        Cursor cursor = helper.getReadableDatabase().query(target.readTable, projection,
                target.where(selection), target.args(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Target target = target(uri);
        boolean item = uri.getLastPathSegment().matches("\\d+");
        // An item URI gives vnd.android.cursor.item/ plus the table name here (e.g.
        // vnd.android.cursor.item/audio for audio/media/5), while MediaStore gives that file's own
        // MIME type, such as audio/mpeg.
        return (item ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
                + "/" + target.readTable;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        Uri result;
        switch (target.match) {
            case AUDIO:
            case VIDEO:
            case IMAGES: {
                complete(db, row, target.writeTable, true);
                long id = db.insert(target.writeTable, null, row);
                if (id < 0) {
                    return null;
                }
                result = ContentUris.withAppendedId(uri, id);
                teachDecoders(db, target.writeTable, id);
                break;
            }
            case PLAYLISTS: {
                long now = System.currentTimeMillis() / 1000;
                putIfAbsent(row, "date_added", now);
                putIfAbsent(row, "date_modified", now);
                long id = db.insert("playlists", null, row);
                result = id < 0 ? null : ContentUris.withAppendedId(uri, id);
                break;
            }
            case MEMBERS: {
                String playlistId = target.whereArgs[0];
                row.put("playlist_id", Long.parseLong(playlistId));
                if (!row.containsKey("play_order")) {
                    row.put("play_order", longQuery(db, "SELECT IFNULL(MAX(play_order), 0) + 1 "
                            + "FROM playlist_members WHERE playlist_id = ?", playlistId));
                }
                long id = db.insert("playlist_members", null, row);
                result = id < 0 ? null : ContentUris.withAppendedId(uri, id);
                break;
            }
            case ALBUM_ART:
            case ALBUM_ART_ID: {
                if (target.match == ALBUM_ART_ID) {
                    row.put("album_id", Long.parseLong(target.whereArgs[0]));
                }
                Long albumId = row.getAsLong("album_id");
                if (albumId == null) {
                    return null;
                }
                // One art file per album: a new row replaces the old one.
                db.delete("album_art", "album_id = ?", new String[]{String.valueOf(albumId)});
                long id = db.insert("album_art", null, row);
                result = id < 0 ? null : albumArtUri(uri, albumId);
                break;
            }
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        if (result != null) {
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = target.where(selection);
        String[] args = target.args(selectionArgs);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        int count;
        switch (target.match) {
            case AUDIO:
            case AUDIO_ID:
            case VIDEO:
            case VIDEO_ID:
            case IMAGES:
            case IMAGE_ID: {
                // The rows are picked before the update, which may change what the where matches.
                List<Long> ids = idsOf(db, target.writeTable, where, args);
                complete(db, row, target.writeTable, false);
                count = row.size() == 0 ? 0 : db.update(target.writeTable, row, where, args);
                if (row.containsKey("_data") || row.containsKey("duration")) {
                    for (long id : ids) {
                        teachDecoders(db, target.writeTable, id);
                    }
                }
                break;
            }
            case ALBUMS:
            case ALBUM_ID: {
                // Setting album_art on an album stores the file as that album's art.
                String art = row.getAsString("album_art");
                if (!row.containsKey("album_art") || row.size() != 1) {
                    throw new UnsupportedOperationException("Only album_art can be updated on " + uri);
                }
                List<Long> ids = idsOf(db, "albums", where, args);
                for (long albumId : ids) {
                    String[] albumArgs = {String.valueOf(albumId)};
                    db.delete("album_art", "album_id = ?", albumArgs);
                    if (art != null) {
                        ContentValues artRow = new ContentValues();
                        artRow.put("album_id", albumId);
                        artRow.put("_data", art);
                        db.insert("album_art", null, artRow);
                    }
                }
                count = ids.size();
                break;
            }
            case PLAYLISTS:
            case PLAYLIST_ID:
            case MEMBERS:
            case MEMBER_ID:
            case ALBUM_ART:
            case ALBUM_ART_ID:
                count = db.update(target.writeTable, row, where, args);
                break;
            default:
                throw new UnsupportedOperationException("Cannot update " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        if (target.writeTable == null) {
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete(target.writeTable, target.where(selection), target.args(selectionArgs));
        // Members of deleted songs and of deleted playlists go with them.
        if (count > 0 && (target.writeTable.equals("audio") || target.writeTable.equals("playlists"))) {
            db.execSQL("DELETE FROM playlist_members WHERE audio_id NOT IN (SELECT _id FROM audio) "
                    + "OR playlist_id NOT IN (SELECT _id FROM playlists)");
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Opens a song's, video's or image's file by its id, or an album's art file
     * (audio/albumart/ALBUM_ID). Opening an album's art for writing when it has none makes a new
     * file in the app's files dir and records it as the album's art.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String id = uri.getLastPathSegment();
        String path;
        switch (match) {
            case AUDIO_ID:
                path = stringQuery(db, "SELECT _data FROM audio WHERE _id = ?", id);
                break;
            case VIDEO_ID:
                path = stringQuery(db, "SELECT _data FROM video WHERE _id = ?", id);
                break;
            case IMAGE_ID:
                path = stringQuery(db, "SELECT _data FROM images WHERE _id = ?", id);
                break;
            case ALBUM_ART_ID:
                path = stringQuery(db, "SELECT _data FROM album_art WHERE album_id = ? "
                        + "ORDER BY _id DESC LIMIT 1", id);
                if (path == null && mode.contains("w")) {
                    File file = new File(getContext().getFilesDir(), "albumart/" + id + ".jpg");
                    ContentValues row = new ContentValues();
                    row.put("album_id", Long.parseLong(id));
                    row.put("_data", file.getPath());
                    db.insert("album_art", null, row);
                    path = file.getPath();
                }
                break;
            default:
                throw new FileNotFoundException("No file for " + uri);
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(path);
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        if ((fileMode & ParcelFileDescriptor.MODE_CREATE) != 0 && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Fills the columns MediaStore derives itself: names and folder from _data, a MIME type from
     * the extension, dates, and for songs the artist and album ids and keys from their names.
     */
    private static void complete(SQLiteDatabase db, ContentValues row, String table,
                                 boolean inserting) {
        String path = row.getAsString("_data");
        if (path != null) {
            File file = new File(path);
            String name = file.getName();
            row.put("_display_name", name);
            String parent = file.getParent();
            if (parent != null) {
                row.put("bucket_display_name", new File(parent).getName());
                row.put("bucket_id", parent.toLowerCase(Locale.ROOT).hashCode());
                row.put("relative_path", relativePath(parent));
            }
            if (inserting) {
                putIfAbsent(row, "_size", file.length());
                putIfAbsent(row, "mime_type", mimeType(name, table));
                int dot = name.lastIndexOf('.');
                putIfAbsent(row, "title", dot > 0 ? name.substring(0, dot) : name);
            }
        }
        if (inserting) {
            long now = System.currentTimeMillis() / 1000;
            putIfAbsent(row, "date_added", now);
            putIfAbsent(row, "date_modified", now);
        }
        String resolution = row.getAsString("resolution");
        if (resolution != null && resolution.matches("\\d+x\\d+")) {
            String[] size = resolution.split("x");
            putIfAbsent(row, "width", Integer.parseInt(size[0]));
            putIfAbsent(row, "height", Integer.parseInt(size[1]));
        }
        if (!table.equals("audio")) {
            return;
        }
        if (row.containsKey("title")) {
            row.put("title_key", key(row.getAsString("title")));
        }
        if (inserting || row.containsKey("artist")) {
            String artist = row.getAsString("artist");
            putIfAbsent(row, "artist_id", idForName(db, "artist_ids", artist));
            row.put("artist_key", key(artist));
        }
        if (inserting || row.containsKey("album")) {
            String album = row.getAsString("album");
            putIfAbsent(row, "album_id", idForName(db, "album_ids", album));
            row.put("album_key", key(album));
        }
    }

    private static String key(String name) {
        // Keys here are only the trimmed lowercase name (" The Night " gives "the night");
        // MediaStore's own keys also drop a leading "the", "a" or "an" and punctuation and are
        // collation keys, so sorting by a key can differ.
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }

    private static long idForName(SQLiteDatabase db, String table, String name) {
        String value = name == null ? "" : name;
        Long id = longQuery(db, "SELECT _id FROM " + table + " WHERE name = ?", value);
        if (id != null) {
            return id;
        }
        ContentValues row = new ContentValues();
        row.put("name", value);
        return db.insert(table, null, row);
    }

    private static String relativePath(String parent) {
        String root = Environment.getExternalStorageDirectory().getPath();
        for (String prefix : new String[]{root, "/storage/emulated/0", "/sdcard"}) {
            if (parent.equals(prefix)) {
                return "";
            }
            if (parent.startsWith(prefix + "/")) {
                return parent.substring(prefix.length() + 1) + "/";
            }
        }
        return null;
    }

    private static String mimeType(String name, String table) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "m4a":
            case "aac":
                return "audio/mp4";
            case "ogg":
                return "audio/ogg";
            case "wav":
                return "audio/x-wav";
            case "flac":
                return "audio/flac";
            case "mkv":
                return "video/x-matroska";
            case "webm":
                return "video/webm";
            case "3gp":
                return "video/3gpp";
            case "avi":
                return "video/avi";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            default:
                return table.equals("audio") ? "audio/" + ext
                        : table.equals("video") ? "video/" + ext : "image/" + ext;
        }
    }

    private static void putIfAbsent(ContentValues row, String column, long value) {
        if (!row.containsKey(column)) {
            row.put(column, value);
        }
    }

    private static void putIfAbsent(ContentValues row, String column, String value) {
        if (!row.containsKey(column)) {
            row.put(column, value);
        }
    }

    private static List<Long> idsOf(SQLiteDatabase db, String table, String where, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query(table, new String[]{"_id"}, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    private static Long longQuery(SQLiteDatabase db, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    private static String stringQuery(SQLiteDatabase db, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static Uri albumArtUri(Uri uri, long albumId) {
        List<String> segments = uri.getPathSegments();
        Uri base = uri.buildUpon().path(TextUtils.join("/", segments.subList(0, 3))).build();
        return ContentUris.withAppendedId(base, albumId);
    }

    /**
     * Tells Robolectric's MediaPlayer and MediaMetadataRetriever about a song's or video's file,
     * with the row's duration (and, for videos, width and height), under its path, its file://
     * URI and its content:// URIs on the "external" and "external_primary" volumes, so
     * setDataSource with any of them prepares.
     */
    private static void teachDecoders(SQLiteDatabase db, String table, long id) {
        if (table.equals("images")) {
            return;
        }
        boolean video = table.equals("video");
        String columns = video ? "_data, duration, width, height" : "_data, duration";
        try (Cursor cursor = db.rawQuery("SELECT " + columns + " FROM " + table + " WHERE _id = ?",
                new String[]{String.valueOf(id)})) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return;
            }
            String path = cursor.getString(0);
            long duration = cursor.getLong(1);
            String kind = video ? "video" : "audio";
            List<DataSource> sources = Arrays.asList(
                    DataSource.toDataSource(path),
                    DataSource.toDataSource(Uri.fromFile(new File(path)).toString()),
                    DataSource.toDataSource("content://media/external/" + kind + "/media/" + id),
                    DataSource.toDataSource("content://media/external_primary/" + kind + "/media/" + id));
            for (DataSource source : sources) {
                ShadowMediaPlayer.addMediaInfo(source,
                        new ShadowMediaPlayer.MediaInfo((int) duration, 0));
                ShadowMediaMetadataRetriever.addMetadata(source,
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                if (video) {
                    ShadowMediaMetadataRetriever.addMetadata(source,
                            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    if (!cursor.isNull(2) && !cursor.isNull(3)) {
                        ShadowMediaMetadataRetriever.addMetadata(source,
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, cursor.getString(2));
                        ShadowMediaMetadataRetriever.addMetadata(source,
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, cursor.getString(3));
                    }
                }
            }
        }
    }

    /** Reads a media list file and seeds it; see {@link #seed(Context, List)}. */
    public static List<String> seed(Context context, File mediaList) throws IOException {
        return seed(context, Files.readAllLines(mediaList.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Seeds the media store from a plain media list, registering the provider first if none is
     * registered for "media". Returns the absolute paths seeded, in list order.
     *
     * <p>Format: one file a line, fields separated by '|' and trimmed:
     * {@code path | title | artist | album | duration_ms | resolution}. Empty lines and lines
     * starting with '#' are skipped. A path not starting with '/' is taken relative to the
     * external storage directory (Robolectric's temporary one). Files with a video extension
     * (mp4, mkv, webm, 3gp, avi, mov, m4v, ts, flv, wmv) go to MediaStore.Video, with the optional
     * resolution as WIDTHxHEIGHT (e.g. 1280x720) and artist and album usually left empty; all
     * others go to MediaStore.Audio as music. An empty title becomes the file name without its
     * extension; an empty duration is 0. Files that don't exist are created empty, parents too.
     * Each line is one minute newer (date_added) than the line before.
     */
    public static List<String> seed(Context context, List<String> lines) {
        if (!(ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) instanceof MediaStoreStub)) {
            register();
        }
        ContentResolver resolver = context.getContentResolver();
        List<String> paths = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            File file = new File(fields[0].trim());
            if (!file.isAbsolute()) {
                file = new File(Environment.getExternalStorageDirectory(), fields[0].trim());
            }
            createEmpty(file);
            String title = field(fields, 1);
            String artist = field(fields, 2);
            String album = field(fields, 3);
            String duration = field(fields, 4);
            String resolution = field(fields, 5);

            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            if (title != null) {
                row.put(MediaStore.MediaColumns.TITLE, title);
            }
            row.put(MediaStore.MediaColumns.DURATION, duration == null ? 0 : Long.parseLong(duration));
            long date = SEED_BASE_DATE + 60L * paths.size();
            row.put(MediaStore.MediaColumns.DATE_ADDED, date);
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, date);
            if (artist != null) {
                row.put(MediaStore.MediaColumns.ARTIST, artist);
            }
            if (album != null) {
                row.put(MediaStore.MediaColumns.ALBUM, album);
            }
            if (isVideo(file.getName())) {
                if (resolution != null) {
                    row.put(MediaStore.MediaColumns.RESOLUTION, resolution);
                }
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
            } else {
                row.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
                resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
            }
            paths.add(file.getPath());
        }
        return paths;
    }

    private static String field(String[] fields, int index) {
        if (index >= fields.length) {
            return null;
        }
        String value = fields[index].trim();
        return value.isEmpty() ? null : value;
    }

    private static boolean isVideo(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Arrays.asList("mp4", "mkv", "webm", "3gp", "avi", "mov", "m4v", "ts", "flv", "wmv")
                .contains(ext);
    }

    private static void createEmpty(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            if (!file.exists()) {
                Files.createFile(file.toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
    }
}

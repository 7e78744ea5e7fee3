package com.telvinix.musicplayer.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.telvinix.musicplayer.model.Folder;
import com.telvinix.musicplayer.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and changes the videos of the media store, and groups them by folder.
 */
public class FolderScanner {

    /**
     * queryVideos looks each column up by name, so the order here does not matter.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION,
            MediaStore.Video.Media.DATE_ADDED};

    /**
     * One folder per directory that directly holds videos, with its video count, sorted by name.
     */
    public static List<Folder> scanFolders(Context context) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Video video : getAllVideos(context)) {
            // The folder is everything before the last "/": /sdcard/Movies/a.mp4 counts toward
            // /sdcard/Movies.
            String dir = video.getPath().substring(0, video.getPath().lastIndexOf("/"));
            Integer count = counts.get(dir);
            counts.put(dir, count == null ? 1 : count + 1);
        }
        List<Folder> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String dir = entry.getKey();
            Folder folder = new Folder();
            folder.setPath(dir);
            // "/sdcard/Movies" gets name "Movies" and parent "/sdcard". A top-level "/x" gets
            // parent "", and Math.max keeps a dir with no "/" from passing -1.
            folder.setName(dir.substring(dir.lastIndexOf("/") + 1));
            folder.setParentDir(dir.substring(0, Math.max(0, dir.lastIndexOf("/"))));
            // The count here is of videos, stored through the song-count setter.
            folder.setNumOfSongs(entry.getValue());
            folders.add(folder);
        }
        // The final order comes from Folder's natural ordering, not from the map's insertion
        // order.
        Collections.sort(folders);
        return folders;
    }

    /**
     * The videos directly in the folder at path, not those in its subfolders.
     */
    public static List<Video> getVideosInFolder(Context context, String path) {
        // The trailing "/" keeps a sibling such as /sdcard/Movies2 from matching /sdcard/Movies.
        String prefix = path + "/";
        List<Video> videos = new ArrayList<>();
        // The LIKE also matches subfolders: /sdcard/Movies/a.mp4 is kept, /sdcard/Movies/old/b.mp4
        // is dropped by the check below.
        for (Video video : queryVideos(context, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{prefix + "%"})) {
            // LIKE also treats "_" in the path as a wildcard, so the prefix is checked again.
            if (video.getPath().startsWith(prefix) && !video.getPath().substring(prefix.length()).contains("/")) {
                videos.add(video);
            }
        }
        return videos;
    }

    /**
     * Every video, newest first.
     */
    public static List<Video> getAllVideos(Context context) {
        // Newest first comes from the DATE_ADDED DESC order in queryVideos.
        return queryVideos(context, null, null);
    }

    /**
     * The played videos in the order of pref_list_history_video ("7,3,9,", most recent first);
     * ids no longer in the store are skipped.
     */
    public static List<Video> getHistoryVideos(Context context) {
        String history = AppUtils.getPreferences(context).getString("pref_list_history_video", "");
        // Keyed by id, so each history entry costs one map lookup instead of a scan of all videos.
        Map<Long, Video> byId = new HashMap<>();
        for (Video video : getAllVideos(context)) {
            byId.put(video.getId(), video);
        }
        List<Video> videos = new ArrayList<>();
        // split drops trailing empty strings, but "" and ",," still give empty entries, which are
        // skipped.
        for (String id : history.split(",")) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            // parseLong throws NumberFormatException, so the setting must hold only ids and
            // commas.
            Video video = byId.get(Long.parseLong(id));
            // An id listed twice gives the video twice.
            if (video != null) {
                videos.add(video);
            }
        }
        return videos;
    }

    /**
     * Removes the video's row; the file is left to the caller. Returns the number of rows
     * deleted.
     */
    public static int deleteVideo(Context context, long id) {
        return context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Writes a new file name and path to the video's row. Returns the number of rows updated.
     */
    public static int updateVideo(Context context, String title, String path, long id) {
        // The name goes to DISPLAY_NAME, the file name column, not TITLE.
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.DATA, path);
        return context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    private static List<Video> queryVideos(Context context, String selection, String[] selectionArgs) {
        List<Video> videos = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, selectionArgs, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // ContentResolver.query returns null when the provider cannot be reached; the result is
        // then an empty list.
        if (cursor == null) {
            return videos;
        }
        // Every column looked up is in PROJECTION, so no index is -1.
        int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        int titleIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
        int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        int resolutionIndex = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
        int dateIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
        while (cursor.moveToNext()) {
            String path = cursor.getString(dataIndex);
            // Rows without a file cannot be played or grouped by folder.
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            videos.add(new Video(cursor.getLong(idIndex), cursor.getString(titleIndex), path,
                    cursor.getLong(durationIndex), cursor.getString(resolutionIndex), cursor.getLong(dateIndex)));
        }
        cursor.close();
        return videos;
    }
}

package com.telvinix.musicplayer.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stores a picture as an album's art in the media store, where MediaUtils.getAlbumArtUri opens
 * it.
 */
public class AlbumArtSaver {

    /**
     * The picture is written as a JPEG under the app's files and the album's albumart row is
     * replaced by one pointing at it. Returns whether the new row was stored.
     */
    public static boolean saveAlbumArt(Context context, Bitmap bitmap, long albumId) {
        if (bitmap == null) {
            return false;
        }
        File dir = new File(context.getFilesDir(), "albumthumbs");
        // Files are named by album id, so saving again for the same album overwrites the earlier
        // picture.
        File file = new File(dir, albumId + ".jpg");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 90 of 100. When compress fails, no media-store row is touched.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return false;
                }
            }
            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
            ContentResolver resolver = context.getContentResolver();
            // The album's old row goes first, so the album has only the new picture.
            resolver.delete(MediaUtils.getAlbumArtUri(albumId), null, null);
            ContentValues values = new ContentValues();
            values.put("album_id", albumId);
            values.put("_data", file.getAbsolutePath());
            // By now the old row is already deleted, so a refused insert leaves the album with no
            // art row.
            return resolver.insert(albumArtUri, values) != null;
        } catch (Exception e) {
            // Any failure, whether writing the file or a provider call, is logged and reported as
            // false.
            Logger.error(e.toString());
            return false;
        }
    }
}

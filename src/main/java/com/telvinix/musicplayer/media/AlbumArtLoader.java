package com.telvinix.musicplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads a picture file for use as album art.
 */
public class AlbumArtLoader {

    public AlbumArtLoader(Context context) {
        // Nothing is kept: the picture is read straight from its file path.
    }

    /**
     * Decodes the file at path scaled to the given width, keeping its proportions. Null when the
     * file cannot be decoded.
     */
    public Bitmap loadBitmap(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
        // bitmap, so the file is read twice.
        BitmapFactory.decodeFile(path, options);
        // Large pictures are read at a halved size as long as that is still at least the width
        // asked for, e.g. a 4000 px wide photo is read at 2000 px for a width of 1080.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Height keeps the decoded proportions: a 2000x1500 bitmap scaled to width 1080 gets
        // height 810, and at least 1 for very wide pictures.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

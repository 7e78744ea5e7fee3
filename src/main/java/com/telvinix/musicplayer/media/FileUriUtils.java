package com.telvinix.musicplayer.media;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content uris for the app's files, given out through the FileProvider declared in the manifest
 * as "<package>.provider".
 */
public class FileUriUtils {

    public static Uri getUri(Context context, File file) {
        // The authority must equal the provider's in the manifest, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}

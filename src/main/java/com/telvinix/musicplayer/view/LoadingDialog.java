package com.telvinix.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the spinner dialog shown while a song is being prepared.
 */
public class LoadingDialog {

    /**
     * The dialog is returned unshown; the caller shows and dismisses it.
     */
    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Not cancelable, so neither the back key nor a touch outside dismisses it; only the
        // caller can.
        dialog.setCancelable(false);
        return dialog;
    }
}

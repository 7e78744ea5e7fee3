/*
 * Shows an action sheet for a collection of songs. Shuffle, play-next and add-to-queue are always
 * wired, and the change-art, rename and delete buttons are hidden or enabled by type. The type
 * travels in the arguments, is read in onCreate and shapes the view in onCreateDialog. Each click
 * is mapped to one Listener callback, and then the dialog dismisses itself. The listener lives
 * only in a field set by newInstance.
 */
package com.telvinix.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;

public class PlaylistActionDialog extends DialogFragment implements View.OnClickListener {
    private Listener listener;

    private static final int TYPE_DEFAULT = 0;
    static final int TYPE_ALBUM = 1;
    static final int TYPE_PLAYLIST = 2;
    /**
     * Stays TYPE_DEFAULT when the dialog has no arguments, and getInt also yields 0 when the key
     * is absent.
     */
    private int type = TYPE_DEFAULT;

    private static final String ARG_TYPE = "isPlaylist";

    /**
     * Sets no arguments, so the dialog shows only the three play buttons.
     */
    public static PlaylistActionDialog newInstance(Listener listener) {
        PlaylistActionDialog dialog = new PlaylistActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static PlaylistActionDialog newInstance(int type, Listener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);

        PlaylistActionDialog dialog = new PlaylistActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional here because the one-argument newInstance sets none.
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            // Sets the window animation before the dialog appears. This step is skipped when the
            // dialog has no window.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action_2, null);

        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // Each case either hides a button or makes this its listener, so every visible button
        // reaches onClick. Any type other than TYPE_ALBUM or TYPE_PLAYLIST hides all three extra
        // buttons.
        switch (type) {
            case TYPE_ALBUM:
                view.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            case TYPE_PLAYLIST:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setOnClickListener(this);
                view.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
            default:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // Cancel has no handler, so it only closes the dialog and fires no callback.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Checked before the switch, so with no listener a click neither fires a callback nor
        // reaches dismiss().
        if (listener == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_shuffle:
                listener.onShuffle();
                break;
            case R.id.btn_play_next:
                listener.onPlayNext();
                break;
            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;
            case R.id.btn_change_album_art:
                listener.onChangeAlbumArt();
                break;
            case R.id.btn_rename:
                listener.onRename();
                break;
            case R.id.btn_delete:
                listener.onDelete();
                break;
        }

        // Once a listener is set, any click dismisses, even one on an id the switch does not
        // match.
        dismiss();
    }

    public interface Listener {
        void onShuffle();

        void onPlayNext();

        void onAddToQueue();

        void onChangeAlbumArt();

        void onRename();

        void onDelete();
    }
}

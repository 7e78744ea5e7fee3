/*
 * Shows an action sheet for a single song, with buttons for queueing, playlist, ringtone, sharing,
 * details, rename, delete and cut. Each button maps to one Listener callback. Flags in the
 * arguments hide groups of buttons: inQueue hides play-next and add-to-queue, and inActivity hides
 * rename and delete. newInstance stores the flags, onCreate reads them back, onCreateDialog
 * applies them, and onClick dispatches and then dismisses.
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

public class SongActionDialog extends DialogFragment implements View.OnClickListener {
    private Listener listener;

    private String title;
    private boolean inQueue;
    private boolean inActivity;

    private static final String ARG_SONG_IN_QUEUE = "song_in_queue";
    private static final String ARG_SONG_IN_ACTIVITY = "song_in_activity";

    /**
     * Leaves ARG_SONG_IN_ACTIVITY unset, so onCreate reads false and rename and delete stay
     * visible.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue, Listener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_SONG_IN_QUEUE, inQueue);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, so the dialog has to come from one of the newInstance
        // methods.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(ARG_SONG_IN_QUEUE);
        inActivity = getArguments().getBoolean(ARG_SONG_IN_ACTIVITY);
    }

    public static SongActionDialog newInstance(String title,
                                               boolean inQueue, boolean inActivity,
                                               Listener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_SONG_IN_QUEUE, inQueue);
        args.putBoolean(ARG_SONG_IN_ACTIVITY, inActivity);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);

        // The two flags are independent, so with both set, four buttons are hidden.
        if (inQueue) {
            view.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }

        if (inActivity) {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        // Listeners go on hidden buttons too, but a GONE view cannot be tapped, so those never
        // fire.
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_details).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cut).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // Cancel closes the dialog without any callback.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Unlike the collection action dialog, a missing listener still lets the click fall
        // through to dismiss.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetRingtone();
                    break;
                case R.id.btn_send:
                    listener.onShare();
                    break;
                case R.id.btn_details:
                    listener.onShowInfo();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
                case R.id.btn_cut:
                    listener.onCut();
                    break;
            }
        }

        // Runs for every click, so the sheet closes after a single action.
        dismiss();
    }

    public interface Listener {
        void onPlayNext();
        void onAddToQueue();
        void onAddToPlaylist();
        void onSetRingtone();
        void onShare();
        void onShowInfo();
        void onRename();
        void onDelete();
        void onCut();
    }
}

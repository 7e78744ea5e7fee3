/*
 * Shows an action sheet for a video with cut, rename, delete, share and detail buttons. Cut is
 * handled inside the dialog by opening an app page through AppUtils. The other four go to the
 * Listener, and every click ends with dismiss. The listener comes from newInstance, or from the
 * parent fragment in onActivityCreated when that field is empty.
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
import com.telvinix.musicplayer.media.AppUtils;

public class VideoActionDialog extends DialogFragment implements View.OnClickListener {
    private Listener listener;

    /**
     * The listener is held in a field, and is found again as the parent fragment after recreation,
     * so the caller shows the dialog with its own child fragment manager.
     */
    public static VideoActionDialog newInstance(Listener listener) {
        VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated dialog has lost its listener field; the fragment that showed it is its parent.
        if (listener == null) {
            // The cast requires the parent fragment to implement Listener, and a parent of another
            // type throws ClassCastException.
            listener = (Listener) getParentFragment();
        }
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_video_action, null);

        view.findViewById(R.id.action_cut).setOnClickListener(this);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_detail).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // There is no cancel button, so the dialog closes through an action tap, Back, or a touch
        // outside it.
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cut:
                // Uses only the fixed package name, so this case needs no listener.
                AppUtils.openAppPage(requireContext(), "com.example.mp3.cutter.ringtone.maker.audio.video");
                break;
            case R.id.action_rename:
                listener.onRename();
                break;
            case R.id.action_delete:
                listener.onDelete();
                break;
            case R.id.action_share:
                listener.onShare();
                break;
            case R.id.action_detail:
                listener.onDetail();
                break;
        }

        // Dismisses after every click, including cut.
        dismiss();
    }

    public interface Listener {
        void onShare();

        void onDetail();

        void onRename();

        void onDelete();
    }
}

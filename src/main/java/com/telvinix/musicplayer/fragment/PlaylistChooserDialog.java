/*
 * Lets the user add a song to a playlist by listing the existing playlists from MediaUtils and
 * offering a create-new button. Tapping a row reports that playlist's title through
 * onPlaylistCreated. Create-new opens an input dialog and dismisses this one. The typed name later
 * goes through saveToPlaylist, which sends a name matching an existing playlist to
 * onPlaylistNameExists instead. The song id is kept in the arguments and read back in onCreate.
 */
package com.telvinix.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.adapter.PlayListAdapter;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.model.Entity;
import com.telvinix.musicplayer.model.PlayList;

import java.util.List;

public class PlaylistChooserDialog extends DialogFragment {
    private Listener listener;

    /**
     * Loaded once in onCreateDialog, and used both for the rows and for the name check in
     * saveToPlaylist.
     */
    private List<PlayList> playlists;

    private long songId;

    public static PlaylistChooserDialog newInstance(long songId, Listener listener) {
        PlaylistChooserDialog dialog = new PlaylistChooserDialog();

        Bundle args = new Bundle();
        args.putLong("song_id", songId);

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here, and only newInstance sets them.
        songId = getArguments().getLong("song_id");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView playlistView = view.findViewById(R.id.rv_playlist);
        playlistView.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlists = MediaUtils.getPlaylists(getActivity());
        PlayListAdapter adapter = new PlayListAdapter(getActivity(), playlists, PlayListAdapter.MODE_TITLE_ONLY, position -> {
            if (listener != null) {
                // An existing playlist is reported by its title, not its id, through the same
                // callback used for new names.
                listener.onPlaylistCreated(playlists.get(position).getTitle(), songId);
            }

            dismiss();
        });

        playlistView.setAdapter(adapter);

        view.findViewById(R.id.create_new).setOnClickListener(v -> {
            AppUtils.hideKeyboard(requireActivity());

            DialogUtil.showInputDialog(getActivity(), getString(R.string.create_new), null,
                    getString(R.string.msg_playlist_name_empty), this::saveToPlaylist);

            // This dialog closes at once, but the input dialog's callback still calls
            // saveToPlaylist on this instance and reads its fields.
            dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    private void saveToPlaylist(String name) {
        for (Entity playlist : playlists) {
            // Matching ignores case. Typing "rock" when "Rock" exists reports the existing id with
            // the typed name, and onPlaylistCreated is not called.
            if (name.equalsIgnoreCase(playlist.getTitle())) {
                if (listener != null) {
                    listener.onPlaylistNameExists(playlist.getId(), name, songId);
                }
                return;
            }
        }

        if (listener != null) {
            listener.onPlaylistCreated(name, songId);
        }
    }

    public interface Listener {
        void onPlaylistNameExists(long playlistId, String name, long songId);
        void onPlaylistCreated(String name, long songId);
    }
}

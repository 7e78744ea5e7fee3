/*
 * Shows the shared play queue as a list: tapping a row plays that song, and the other row click
 * opens an action dialog for it. Each callback from SongActionDialog and PlaylistChooserDialog
 * acts on the song at the position field, which the row click sets before the dialog opens. Delete
 * and rename change the file on disk first, then the media record through AppUtils, then the queue
 * and the adapter, and then tell MainActivity. playSong records the old and new playing rows, and
 * updatePlayingItem later redraws just those rows. Setting a ringtone may first send the user to
 * the system write-settings screen and finish in onActivityResult.
 */
package com.telvinix.musicplayer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.core.AdBannerLoader;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.adapter.SongAdapter;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.Logger;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.List;

public class QueueFragment extends Fragment implements SongActionDialog.Listener, PlaylistChooserDialog.Listener {

    private List<Song> songs;
    private SongAdapter adapter;

    /**
     * Row index of the song whose action dialog was opened last; every action callback reads it,
     * and it is only replaced by the next valid row click.
     */
    private int position = 0;
    /**
     * Row of the song that was playing before the latest playSong call, or -1 once
     * updatePlayingItem has used it; -1 makes updatePlayingItem redraw every row.
     */
    private int previousPlayingIndex = -1;
    private int playingIndex = -1;

    public static QueueFragment newInstance() {
        return new QueueFragment();
    }

    public void onDismiss() {
    }

    public void onCancel() {
    }

    // Play next and add to queue are hidden in the queue's action dialog.
    @Override
    public void onPlayNext() {
    }

    @Override
    public void onAddToQueue() {
    }

    private void setupList(View view) {
        // songs is the same list object as PlayerState.queue, so queue edits elsewhere show here
        // once the adapter is notified.
        songs = PlayerState.queue;

        adapter = new SongAdapter(getContext(), songs, position -> {
            playSong(position);
        });

        adapter.setItemClickListener(position -> {
            // Out-of-range indexes are ignored, so position keeps its last valid value.
            if (position >= 0 && position < songs.size()) {
                this.position = position;
                SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getTitle(), true, this);
                dialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_list_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    private void confirmDelete(Song song) {
        // A song is matched to the player by id, so the song that is playing can't be deleted; the
        // user gets a message and no dialog.
        if (PlayerState.playingSongId == song.getId()) {
            ToastHelper.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }

        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song), () -> deleteSongFile(song));
    }

    private void deleteSongFile(Song song) {
        File file = new File(song.getPath());
        // With no file on disk, the media record is still removed, but the user is told the delete
        // failed and the queue is left unchanged.
        if (!file.exists()) {
            AppUtils.deleteSong(requireContext(), song.getId());
            ToastHelper.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            return;
        }

        if (file.delete()) {
            AppUtils.deleteSong(requireContext(), song.getId());

            // remove the deleted song from the queue
            for (int i = 0; i < PlayerState.queue.size(); i++) {
                if (song.getId() == PlayerState.queue.get(i).getId()) {
                    PlayerState.removeFromOrder(i);
                    PlayerState.queue.remove(song);
                    // Removing an entry before the current one shifts the current song down by
                    // one, so currentPosition moves with it and keeps pointing at the same song.
                    if (i < PlayerState.currentPosition) {
                        PlayerState.currentPosition--;
                    }
                    break;
                }
            }
            ((MainActivity) requireActivity()).onSongChanged(song, true);
            adapter.notifyDataSetChanged();
            ToastHelper.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs only for songs that are not playing, since onRename checks that first.
     */
    private void showRenameDialog(Song song) {
        DialogUtil.showInputDialog(getActivity(), getString(R.string.rename),
                song.getTitle(),
                getString(R.string.msg_song_title_empty), newName -> {

                    String path = song.getPath();
                    // Keeps the folder and the extension and swaps only the base name, e.g.
                    // "/music/old.mp3" renamed to "new" becomes "/music/new.mp3". A file name
                    // without a dot has no extension.
                    String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + newName
                            + (path.lastIndexOf(".") > path.lastIndexOf("/") ? path.substring(path.lastIndexOf(".")) : "");

                    File currentFile = new File(path);
                    File newFile = new File(newPath);

                    // An existing target aborts before any rename, so no other file is
                    // overwritten.
                    if (newFile.exists()) {
                        ToastHelper.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
                        return;
                    }
                    // we rename just the file name
                    if (currentFile.renameTo(newFile)) {
                        // The in-memory song takes the new title and path as soon as the disk
                        // rename succeeds, and keeps them even if the record update below fails.
                        song.setTitle(newName);
                        song.setPath(newPath);
                        // The row at position is refreshed before the record update, so the list
                        // shows the new title even if updateSongInDatabase then fails.
                        adapter.notifyItemChanged(position);

                        boolean result = AppUtils.updateSongInDatabase(getActivity(), song);
                        if (result) {

                            // we update the current queue if any
                            for (int i = 0; i < PlayerState.queue.size(); i++) {
                                if (song.getId() == PlayerState.queue.get(i).getId()) {
                                    PlayerState.queue.set(i, song);
                                    // let the activity know about the renamed song
                                    ((MainActivity) requireActivity()).onSongChanged(song, false);
                                    break;
                                }
                            }
                            ToastHelper.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                        } else {
                            ToastHelper.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastHelper.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                    }
                });
    }

    /**
     * Called with the adapter index of the tapped row; that index matches PlayerState.queue
     * because songs and the queue are the same list.
     */
    private void playSong(int position) {
        //Check that the selection was valid
        if (!PlayerState.queue.isEmpty() && (position < 0 || position > PlayerState.queue.size())) {
            return;
        }
        // this song is already playing
        if (songs.get(position).getId() == PlayerState.playingSongId) {
            if (PlayerState.paused) {
                PlaybackController.play(getActivity());
            }
            return;
        }
        int i = 0;

        // Finds the row of the song still playing. For example, if it sits at row 2 and row 5 is
        // tapped, previousPlayingIndex becomes 2 and playingIndex 5. If that song isn't in the
        // list, previousPlayingIndex keeps its earlier value.
        for (final Song currentSong : songs) {
            if (PlayerState.playingSongId == currentSong.getId()) {
                previousPlayingIndex = i;
                break;
            }
            i++;
        }
        playingIndex = position;
        // The shared player state is updated before play is called, so the controller starts from
        // the new currentPosition and id.
        PlayerState.paused = false;
        PlayerState.currentPosition = position;
        PlayerState.playingSongId = songs.get(position).getId();
        PlaybackController.play(getActivity());
    }

    @Override
    public void onRename() {
        Song song = songs.get(position);

        // Renaming is refused while the song is playing, so the file that is open is never moved.
        if (song.getId() == PlayerState.playingSongId) {
            ToastHelper.show(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        showRenameDialog(song);
    }

    // write to settings permission requested code value
    private static final int REQUEST_WRITE_SETTINGS_CODE = 20;

    @Override
    public void onDelete() {
        confirmDelete(songs.get(position));
    }

    @Override
    public void onSetRingtone() {
        // permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);

            builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName()));
                // The request code tells onActivityResult to finish setting the ringtone once the
                // user comes back from the settings screen.
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            return;
        }
        AppUtils.setRingtone(requireContext(), songs.get(position));
    }

    @Override
    public void onShowInfo() {
        Song song = songs.get(position);
        String info = getString(R.string.artist) + ": " +
                song.getArtist() + '\n' +
                getString(R.string.album) + ": " +
                song.getAlbum() + '\n' +
                getString(R.string.path) + ": " +
                song.getPath();
        DialogUtil.showMessageDialog(getActivity(), song.getTitle(), info, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings request is handled here; the editor's result code from onCut is
        // not acted on.
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                // position is checked again because the queue may have changed while the settings
                // screen was open.
                if (position >= 0 && position < songs.size()) {
                    AppUtils.setRingtone(requireContext(), songs.get(position));
                }
            } else {
                // Without the permission the ringtone is not set, and the user sees a short
                // message.
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated without attaching it to the container, because the fragment manager
        // attaches it.
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created here, so refreshList and updatePlayingItem do nothing until the
        // view exists.
        setupList(view);
        loadBannerAd(view);
    }

    private void loadBannerAd(View root) {
        FrameLayout bannerLayout = root.findViewById(R.id.fl_banner_ad);
        AdBannerLoader.with(requireActivity(), bannerLayout)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }


    @Override
    public void onAddToPlaylist() {
        PlaylistChooserDialog dialog = PlaylistChooserDialog.newInstance(songs.get(position).getId(), this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
    }


    @Override
    public void onPlaylistNameExists(long playlistId, String title, long songId) {

        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                () -> {

                    // To overwrite, every entry in the playlist with this id is cleared first,
                    // then the song is added by playlist title, so it ends up as the only entry.
                    MediaUtils.clearPlaylist(getActivity(), playlistId);
                    MediaUtils.addSongToPlaylist(getActivity(), title, songId);

                    ((MainActivity) requireActivity()).refreshPlaylists();
                });
    }

    @Override
    public void onPlaylistCreated(String playlistName, long songId) {
        MediaUtils.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onShare() {
        Song song = songs.get(position);
        AppUtils.shareFile(getActivity(), song.getPath());
    }

    @Override
    public void onCut() {
        // pause the player first if it is playing
        if (!PlayerState.paused) {
            PlaybackController.pause(getActivity());
        }
        String path = songs.get(position).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            // The editor gets the song's file path in the "file_name" extra.
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);

            ((MainActivity) requireActivity()).showInterstitialAd();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    void scrollToPlaying() {
        // Only the first row whose id matches the playing song is passed to the adapter; if none
        // matches, nothing happens.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.playingSongId) {
                adapter.refreshPlaying(i);
                break;
            }
        }
    }

    void refreshList() {
        // adapter is null before onViewCreated, so a call that comes too early is ignored.
        if (adapter != null) {
            Logger.debug("refreshList");
            adapter.notifyDataSetChanged();
        }
    }

    void updatePlayingItem() {
        if (adapter != null) {
            // When playSong recorded the old row, only the old and new rows are redrawn, and the
            // old index is then reset so a later call redraws every row.
            if (previousPlayingIndex >= 0) {
                Logger.debug("updatePlayingItem: old and new rows");
                adapter.notifyItemChanged(previousPlayingIndex);
                adapter.notifyItemChanged(playingIndex);
                previousPlayingIndex = -1;
            } else {
                Logger.debug("updatePlayingItem: all rows");
                adapter.notifyDataSetChanged();

            }
        }
    }
}

/*
 * Shows one list of songs and lets the user play them, sort them, search, and act on a single song
 * through dialogs. The list type and id come from the fragment arguments. LoadSongsTask picks the
 * query in the background and refills the songs list that SongAdapter draws. A row tap goes to
 * playSongAt, which either replays or re-queues the current song or runs PlaySongTask to make this
 * list the global play queue. A row's option tap stores selectedPosition, and each
 * SongActionDialog callback reads its song from songs at that index. Playback state lives in
 * static PlayerState fields shared with the rest of the app, while sort, shuffle and history
 * settings live in SharedPreferences.
 */
package com.telvinix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.adapter.SongAdapter;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.Logger;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.view.LoadingDialog;
import com.telvinix.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment passes itself as the listener when it shows SongActionDialog and
 * PlaylistChooserDialog, so those dialogs call back into the methods below.
 */
public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener,
        SongActionDialog.Listener, PlaylistChooserDialog.Listener {

    /**
     * Where clauses for the artist and album queries; songListId is appended, so list type 4 with
     * id 42 queries "artist_id = 42".
     */
    public static final String ARTIST_ID_WHERE = "artist_id = ";
    public static final String ALBUM_ID_WHERE = "album_id = ";
    private static final String MUSIC_LIST_KEY = "music_list";

    private RecyclerView songsList;
    private View emptyText;
    private View loadingLayout;
    private MainActivity mainActivity = null;

    /**
     * Created once in initViews and afterwards only cleared and refilled in place, because
     * SongAdapter holds this same list object. It is null until the view exists.
     */
    private List<Song> songs;
    private String title;
    /**
     * Used as the playlist id for type 3, the artist id for type 4 and the album id for type 5,
     * and copied to PlayerState.songListId when a song from this list plays.
     */
    private long songListId;
    /**
     * Values 1, 2, 3, 4, 5 and 8 pick a specific query in LoadSongsTask; any other value,
     * including the default 0, loads all songs.
     */
    private int musicListType = 0;

    private int songType = 0; // type of the loaded song list, stored with the playing queue

    private SharedPreferences preferences;
    /**
     * Index into songs of the row whose action dialog was opened last.
     */
    private int selectedPosition = 0;
    private SongAdapter songAdapter;
    /**
     * Set only through newInstanceWithPath; stays null after newInstance.
     */
    private String pathFolder = null;

    /**
     * Rejects the playing song, and any song whose id is already in the queue, using a linear
     * scan. Otherwise the song is appended and its new index joins queueIndexes; with a queue of
     * 5, index 4 is added.
     */
    @Override
    public void onAddToQueue() {
        Song song = songs.get(selectedPosition);
        if (song.getId() == PlayerState.playingSongId) {
            ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        // check if ID of song is exist in queue
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (PlayerState.queue.get(i).getId() == song.getId()) {
                // song has been in queue.
                ToastHelper.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        //add song to queue
        PlayerState.queue.add(song);
        PlayerState.queueIndexes.add(PlayerState.queue.size() - 1);
        //update panel
        mainActivity.refreshPanel();
        ToastHelper.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);

        // The ad shows only when the current millisecond count is even, so about half of the
        // successful adds show one.
        if (System.currentTimeMillis() % 2 == 0)
            mainActivity.showInterstitialAd();
    }

    @Override
    public void onPlaylistNameExists(long playlistId, String playlistName, long songId) {
        // Nothing happens on cancel. On Yes, the playlist is first cleared by id and then the song
        // is added by name.
        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), new DialogUtil.DialogYesCallback() {
            @Override
            public void onYesClick() {
                // clear playlist
                MediaUtils.clearPlaylist(getActivity(), playlistId);
                // add song to playlist.
                MediaUtils.addSongToPlaylist(getActivity(), playlistName, songId);
            }
        });
    }

    /**
     * Returned here from PlaylistChooserDialog after the user names a new playlist; the ad is
     * considered only when the add reports success.
     */
    @Override
    public void onPlaylistCreated(String playlistName, long songId) {
        // add song to playlist.
        if (MediaUtils.addSongToPlaylist(getActivity(), playlistName, songId)) {
            if (System.currentTimeMillis() % 2 == 0)
                mainActivity.showInterstitialAd();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mainActivity stays null under any other host. onCut and playAll check for null before
        // using it, and playSongAt checks only around its ad call.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave musicListType at 0, which loads all songs, and songListId at 0.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            songListId = getArguments().getLong("song_list_id");
            musicListType = getArguments().getInt(MUSIC_LIST_KEY);
            pathFolder = getArguments().getString("path_folder");
        }
        preferences = AppUtils.getPreferences(getActivity());
        // The global shuffle flag is reset to the stored setting each time this fragment is
        // created.
        PlayerState.shuffle = preferences.getBoolean("pref_shuffle", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Each sort item writes a (sortBy, sortOrder) pair: A–Z gives (0,0), Z–A (0,1), time
        // ascending (1,0) and time descending (1,1).
        if (itemId == R.id.menu_sort_by_az) {
            saveSortAndSort(0, 0);
        } else if (itemId == R.id.menu_sort_by_za) {
            saveSortAndSort(0, 1);
        } else if (itemId == R.id.menu_sort_order_time_asc) {
            saveSortAndSort(1, 0);
        } else if (itemId == R.id.menu_sort_order_time_desc) {
            saveSortAndSort(1, 1);
        } else if (itemId == R.id.action_search) {
            // Search is added on top of content_layout and put on the back stack, so Back returns
            // to this list.
            mainActivity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, SearchFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        } else if (itemId == R.id.action_delete) {
            // A missing history key also reads as empty, so both cases show the no-history toast.
            if (preferences.getString("pref_list_history", "").equals(""))
                ToastHelper.show(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
            else
                clearHistory();
        } else
            return false;
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onAddToPlaylist() {
        // The result comes back through onPlaylistCreated or onPlaylistNameExists.
        PlaylistChooserDialog.newInstance(songs.get(selectedPosition).getId(), this)
                .show(mainActivity.getSupportFragmentManager(), null);
    }

    @Override
    public void onRename() {
        Song song = songs.get(selectedPosition);
        // The playing song cannot be renamed, because its file is in use by playback.
        if (song.getId() == PlayerState.playingSongId)
            ToastHelper.show(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
        else
            renameSong(song);
    }

    @Override
    public void onPlayNext() {
        Song song = songs.get(selectedPosition);
        // Only the playing song is refused here; all queue handling is left to
        // MediaUtils.playNext.
        if (song.getId() == PlayerState.playingSongId) {
            ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        MediaUtils.playNext(requireActivity(), Collections.singletonList(song));

        if (System.currentTimeMillis() % 2 == 0)
            mainActivity.showInterstitialAd();
    }

    @Override
    public void onDelete() {
        Song song = songs.get(selectedPosition);
        confirmDeleteSong(song);
    }

    @Override
    public void onShare() {
        Song song = songs.get(selectedPosition);
        AppUtils.shareFile(getActivity(), song.getPath());
    }

    @Override
    public void onCut() {
        // Playback is paused before the editor opens unless playingFromList is set.
        if (!PlayerState.playingFromList) PlaybackController.pause(getActivity());
        String fullName = songs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("file_name", fullName);
            // Request code 32 has no branch in onActivityResult, so the editor's result is
            // ignored. If starting the activity throws, the error is logged and no ad is shown.
            startActivityForResult(intent, 32);
            if (mainActivity != null)
                mainActivity.showInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onSetRingtone() {
        // On Android 6 and later, setting a ringtone needs the write-settings grant. Without it,
        // the user is sent to this package's settings page with request code 20, and the ringtone
        // is set later in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName()));
                startActivityForResult(intent, 20);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            Song song = songs.get(selectedPosition);
            // The ad shows only when setRingtone reports success.
            if (AppUtils.setRingtone(requireContext(), song)) {
                mainActivity.showInterstitialAd();
            }
        }
    }

    @Override
    public void onShowInfo() {
        Song song = songs.get(selectedPosition);
        String title = song.getTitle();
        String message = getString(R.string.artist) + ": " + song.getArtist() + "\n" +
                getString(R.string.album) + ": " + song.getAlbum() + "\n" +
                getString(R.string.path) + ": " + song.getPath();
        DialogUtil.showMessageDialog(getActivity(), title, message, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings request is handled. The grant is checked again because the user
        // may have returned without allowing it.
        if (requestCode == 20) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getActivity())) {
                    // The stored index is bounds-checked so a stale selectedPosition cannot throw.
                    if (selectedPosition >= 0 && selectedPosition < songs.size()) {
                        Song song = songs.get(selectedPosition);
                        AppUtils.setRingtone(requireContext(), song);
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Deletes the file and then updates the database, the queue, the panel, this list and the song
     * count. If file.delete fails, nothing is changed except the failure toast.
     */
    private void deleteSongFile(Song song) {
        File file = new File(song.getPath());
        if (!file.exists()) {
            // file does not exist: only remove the song from database
            AppUtils.deleteSong(requireContext(), song.getId());
            ToastHelper.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            return;
        }

        if (file.delete()) {
            // remove song from database
            AppUtils.deleteSong(requireContext(), song.getId());

            // remove song from queue
            for (int i = 0; i < PlayerState.queue.size(); i++) {
                // Only the first match is removed, which is enough because the queue holds each id
                // at most once. As in playNext, the entry leaves the play order and
                // currentPosition is moved down if the removed entry came before it.
                if (song.getId() == PlayerState.queue.get(i).getId()) {
                    PlayerState.removeFromOrder(i);
                    // By index: the queue may hold another Song object with this id.
                    PlayerState.queue.remove(i);
                    // currently playing song -> update position if necessary
                    if (i < PlayerState.currentPosition)
                        PlayerState.currentPosition--;
                    break;
                }
            }
            mainActivity.refreshPanel();
            // update list
            songs.remove(song);
            songAdapter.notifyDataSetChanged();
            if (songs.isEmpty())
                emptyText.setVisibility(View.VISIBLE);
            // notify change
            ToastHelper.show(requireContext(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            // update song count in title
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (fragment instanceof DetailFragment) {
                DetailFragment detailFragment = (DetailFragment) fragment;
                detailFragment.updateSongCount(songs.size());
            }
        } else
            ToastHelper.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
    }

    private void confirmDeleteSong(Song song) {
        // The playing song cannot be deleted; other songs are deleted only after the user
        // confirms.
        if (PlayerState.playingSongId == song.getId()) {
            ToastHelper.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }

        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song),
                () -> deleteSongFile(song));
    }

    private void renameSong(Song song) {
        // The input dialog starts with the current title, and the third text is shown when the
        // entered name is empty.
        DialogUtil.showInputDialog(getActivity(), getString(R.string.rename), song.getTitle(),
                getString(R.string.msg_song_title_empty),
                newFileName -> {
                    String fullName = song.getPath();
                    // The extension is taken from the last dot in the file name, and is empty when
                    // the name has none. Example: "/music/a.mp3" renamed to "b" becomes
                    // "/music/b.mp3", keeping the old folder and extension.
                    String extension = fullName.lastIndexOf(".") > fullName.lastIndexOf("/") ? fullName.substring(fullName.lastIndexOf(".")) : "";
                    int idx = fullName.lastIndexOf("/");
                    // The new path keeps the part before the last slash, so the file stays in its
                    // folder.
                    String newFullName = fullName.substring(0, idx) + "/" + newFileName + extension;

                    File oldFile = new File(fullName);
                    File newFile = new File(newFullName);

                    // check if name has been exist
                    if (newFile.exists()) {
                        ToastHelper.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
                        return;
                    }

                    // renameTo returns false on failure, and then the song model is left
                    // unchanged.
                    boolean result = oldFile.renameTo(newFile);
                    if (result) {
                        // update name in music list
                        song.setTitle(newFileName);
                        song.setPath(newFullName);
                        // This assumes selectedPosition still points at this song.
                        songAdapter.notifyItemChanged(selectedPosition);
                        // The file and the list row are already renamed at this point; a false
                        // result only changes which toast is shown.
                        boolean updated = AppUtils.updateSongInDatabase(getActivity(), song);
                        if (updated) {
                            // rename song in queue if necessary
                            for (int i = 0; i < PlayerState.queue.size(); i++) {
                                if (song.getId() == PlayerState.queue.get(i).getId()) {
                                    // The queue entry is replaced by this object so the queue and
                                    // panel show the new title and path.
                                    PlayerState.queue.set(i, song);
                                    mainActivity.refreshPanel();
                                    break;
                                }
                            }
                            ToastHelper.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                        } else
                            ToastHelper.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                    } else
                        ToastHelper.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                });
    }

    private void clearHistory() {
        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.delete_history), getString(R.string.msg_confirm_delete_history),
                () -> {
                    // remove all history and update list
                    preferences.edit().putString("pref_list_history", "").apply();
                    // The list is reloaded in the background, so it can update after the success
                    // toast appears.
                    loadSongs();

                    ToastHelper.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
                });
    }

    /**
     * Sets the static Song.sortBy and Song.sortOrder from preferences just before Collections.sort
     * uses Song's natural ordering. Because the fields are static, the values stay set for every
     * later sort of Song objects.
     */
    private void sortSongs() {
        // sort
        SharedPreferences preferences = AppUtils.getPreferences(getActivity());
        Song.sortBy = preferences.getInt("pref_sort_by", 0);
        Song.sortOrder = preferences.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the playing song by id and lets the adapter refresh that row. If the song is not in
     * this list, the whole list is redrawn instead.
     */
    void refreshAndScrollToPlaying() {
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s.getId() == PlayerState.playingSongId) {
                songAdapter.refreshPlaying(i);
                return;
            }
        }
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Same search as refreshAndScrollToPlaying, but this does nothing when the playing song is not
     * in the list.
     */
    void scrollToPlaying() {
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s.getId() == PlayerState.playingSongId) {
                songAdapter.refreshPlaying(i);
                return;
            }
        }
    }

    /**
     * Replaces only the first entry with the same id and redraws that row; a song not in the list
     * is ignored.
     */
    void updateSong(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.set(i, song);
                songAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * List.remove uses Song.equals, so only the first equal entry is removed, and nothing happens
     * if none matches.
     */
    void removeSong(Song song) {
        songs.remove(song);
        songAdapter.notifyDataSetChanged();
    }

    public static SongListFragment newInstance(int musicListType, String title, long songListId) {
        // Without a folder path, pathFolder stays null, which only list type 8 reads for loading.
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST_KEY, musicListType);
        args.putString("title", title);
        args.putLong("song_list_id", songListId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The folder path is kept in the arguments bundle with title and id.
     */
    public static SongListFragment newInstanceWithPath(int musicListType, String title, long songListId, String pathFolder) {
        // pathFolder is read when the list type is 8 and is stored in PlayerState.folderPath when
        // a song from this list starts.
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt(MUSIC_LIST_KEY, musicListType);
        args.putString("title", title);
        args.putLong("song_list_id", songListId);
        args.putString("path_folder", pathFolder);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The background step only records the position. All PlayerState changes and the play call
     * happen in onPostExecute, while a progress dialog shows in between.
     */
    @SuppressLint("StaticFieldLeak")
    private class PlaySongTask extends AsyncTask<Integer, Void, Void> {
        ProgressDialog progressDialog;
        int position = 0;

        @Override
        protected Void doInBackground(Integer... positions) {
            // The position is kept in a field so that onPostExecute can queue and highlight the
            // same row.
            position = positions[0];
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before the background step, so it is showing by the time
            // onPostExecute dismisses it.
            progressDialog = LoadingDialog.create(SongListFragment.this.getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void v) {
            // The queue, its position and the playing id are set on the main thread, where they
            // and the songs are read, before play() is called.
            PlayerState.queue.clear();
            // The whole list becomes the queue. For example, tapping row 3 gives queue = songs,
            // currentPosition 3 and playingSongId = the id of songs[3].
            PlayerState.queue.addAll(songs);
            PlayerState.songListId = songListId;
            PlayerState.folderPath = pathFolder;
            PlayerState.playingFromList = false;
            PlayerState.currentPosition = position;
            // currentPosition is set before resetQueue is called.
            PlayerState.resetQueue();
            PlayerState.playingSongId = songs.get(position).getId();
            PlayerState.playingSongType = songType;
            // Not paused, so play() loads this song instead of resuming a paused one.
            PlayerState.paused = false;
            // Dismissed only if still showing, since the user may have closed it already.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            songAdapter.refreshPlaying(position);
            // play is called only after the queue, position and id are set.
            PlaybackController.play(getActivity());
        }
    }

    /**
     * Maps the list type to a query. songType is set from the background thread and read later on
     * the main thread by playSongAt and PlaySongTask.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

        @Override
        protected List<Song> doInBackground(Void... voids) {
            switch (musicListType) {
                case 1: {
                    songType = 1;
                    return MediaUtils.getFavoriteSongs(getContext());
                }
                case 2: {
                    songType = 2;
                    return MediaUtils.getHistorySongs(getContext());
                }
                case 3: {
                    songType = 3;
                    return MediaUtils.getPlaylistSongs(getContext(), songListId);
                }
                case 4: {
                    songType = 4;
                    return MediaUtils.querySongs(getContext(), ARTIST_ID_WHERE + songListId);
                }
                case 5: {
                    songType = 5;
                    return MediaUtils.querySongs(getContext(), ALBUM_ID_WHERE + songListId);
                }
                case 8: {
                    songType = 8;
                    // Uses pathFolder, which is null unless the fragment was made with
                    // newInstanceWithPath.
                    return MediaUtils.getSongsInFolder(getContext(), pathFolder);
                }
                default: {
                    // The fallback loads all songs and marks them as type 7. For example, list
                    // type 0 or 6 both end here.
                    songType = 7;
                    return MediaUtils.querySongs(getContext(), null);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The list and the empty text are hidden while loading, so neither shows stale
            // content.
            loadingLayout.setVisibility(View.VISIBLE);
            songsList.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            loadingLayout.setVisibility(View.GONE);
            // On a null or empty result, the old songs are dropped and only the empty text is
            // shown. The song list view stays hidden.
            if (songs == null || songs.isEmpty()) {
                SongListFragment.this.songs.clear();
                songAdapter.notifyDataSetChanged();
                emptyText.setVisibility(View.VISIBLE);
            } else {
                songsList.setVisibility(View.VISIBLE);
                // Cleared and refilled in place so SongAdapter keeps drawing the same list object.
                SongListFragment.this.songs.clear();
                SongListFragment.this.songs.addAll(songs);
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The order matters. songs must exist before the adapter that holds it, and loadingLayout must
     * be found before loadSongs, because LoadSongsTask.onPreExecute uses it right away.
     */
    protected void initViews(View parentView) {
        emptyText = parentView.findViewById(R.id.text_no_item);
        songsList = parentView.findViewById(R.id.rv_list_songs);

        songs = new ArrayList<>();
        songAdapter = new SongAdapter(getContext(), songs, this::playSongAt);
        // An option tap records selectedPosition before opening the dialog, because every dialog
        // callback reads its song through that index.
        songAdapter.setItemClickListener(position -> {
            selectedPosition = position;
            SongActionDialog.newInstance(songs.get(position).getTitle(), false, this)
                    .show(mainActivity.getSupportFragmentManager(), null);
        });
        songsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        songsList.setAdapter(songAdapter);
        loadingLayout = parentView.findViewById(R.id.loading_layout);
        loadSongs();
    }

    private void saveSortAndSort(int sortType, int sortOrder) {
        // sortSongs reads the new values back from preferences instead of taking them as
        // arguments.
        preferences.edit().putInt("pref_sort_by", sortType).apply();
        preferences.edit().putInt("pref_sort_order", sortOrder).apply();
        sortSongs();
    }

    private void playSongAt(int position) {
        // The ad shows at most once after MainActivity.isActive is set, because the flag is
        // cleared here.
        if (MainActivity.isActive) {
            if (mainActivity != null)
                mainActivity.showInterstitialAd();
            MainActivity.isActive = false;
        }
        // Out-of-range positions are ignored; this check comes after the ad step, so that step
        // still runs for them.
        if (position >= songs.size() || position < 0)
            return;

        // check if song is playing
        if (songs.get(position).getId() == PlayerState.playingSongId) {
            // check if song is in List mode and needs update queue.
            if (PlayerState.playingFromList) {
                // The queue is rebuilt when the song is playing from another list type or list id,
                // or when the queue holds only one song. For example, a song playing from
                // favorites (type 1) and tapped in an album list (type 5) gets the album as its
                // queue.
                if (PlayerState.playingSongType != songType || songListId != PlayerState.songListId || PlayerState.queue.size() == 1) {
                    // needs update queue
                    PlayerState.queue.clear();
                    PlayerState.queue.addAll(songs);
                    PlayerState.songListId = songListId;
                    PlayerState.currentPosition = position;
                    PlayerState.playingSongId = songs.get(position).getId();
                    PlayerState.playingSongType = songType;
                    // rebuild play order without the current song
                    PlayerState.queueIndexes.clear();
                    PlayerState.resetQueue();
                    // The Integer cast makes remove drop the element equal to position rather than
                    // the entry at that index. With position 2, the value 2 is removed wherever it
                    // sits.
                    PlayerState.queueIndexes.remove((Integer) position);
                    // update panel
                    mainActivity.refreshPanel();
                    // update and save current playback info
                    PlayerState.songListId = songListId;
                    PlayerState.folderPath = pathFolder;
                    PlayerState.playingSongType = songType;
                    // The new list id, folder, position and type are saved so they can be restored
                    // later under these keys.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("song_list_id", PlayerState.songListId);
                    editor.putString("path_folder", PlayerState.folderPath);
                    editor.putInt("song_pos", PlayerState.currentPosition);
                    editor.putInt("song_type", PlayerState.playingSongType);
                    editor.apply();
                }
                // In playingFromList mode, play is called whether or not the queue was rebuilt.
                PlaybackController.play(getActivity());
            }
            return;
        }
        // A song that is not already playing is started through PlaySongTask on the shared thread
        // pool.
        new PlaySongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    /**
     * An empty list only shows a toast. Otherwise shuffle is turned on and saved, the whole list
     * becomes the queue, and the play order is cleared before playShuffle gets songListId.
     */
    public void playAll() {
        if (songs.isEmpty()) {
            ToastHelper.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
            return;
        }
        // enable Shuffle
        PlayerState.shuffle = true;
        preferences.edit().putBoolean("pref_shuffle", true).apply();

        // play all
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs);
        PlayerState.queueIndexes.clear();
        PlaybackController.playShuffle(getActivity(), songListId);

        // show panel
        if (mainActivity != null)
            mainActivity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Each call starts a new task. If two overlap, each one refills songs when it finishes, in the
     * order they complete.
     */
    void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the "title" argument, or null when the fragment was created without arguments.
     */
    public String getTitle() {
        return title;
    }
}

/*
 * Runs the song search screen. When the view is created, a background task queries all songs. The
 * list is then filtered by title when a query is submitted and restored when the query is cleared.
 * allSongs keeps the full result and filteredSongs backs the adapter, so both are refilled in
 * place. The adapter's play callback makes the chosen song the only entry in the shared
 * PlayerState queue and closes the search. A row click opens an action dialog whose callbacks act
 * on filteredSongs at selectedIndex. The host activity must be MainActivity.
 */
package com.telvinix.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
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
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.ringdroid.RingdroidEditActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFragment extends Fragment implements
        SongActionDialog.Listener, PlaylistChooserDialog.Listener {

    private List<Song> allSongs;
    private List<Song> filteredSongs;

    private RecyclerView recyclerView;
    private SongAdapter adapter;
    private SearchView searchView;
    private View emptyView;
    private View loadingLayout;

    /**
     * Position in filteredSongs of the row whose action dialog was last opened; every dialog
     * callback reads it.
     */
    private int selectedIndex;

    /**
     * Holds the fragment through a WeakReference, so the task does not keep it alive, and each
     * step does nothing once it has been collected.
     */
    private static class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

        WeakReference<SearchFragment> fragmentRef;

        LoadSongsTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return MediaUtils.querySongs(fragment.getContext(), null);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Runs on the main thread before the query starts, hiding the list and empty view
                // behind the loading layout.
                fragment.showLoading();
            }
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showSongs(songs);
            }
        }
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupList(view);
        // Uses the thread pool executor rather than the default serial one, so the query does not
        // wait behind other AsyncTasks.
        new LoadSongsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener((v) -> closeSearch());
    }

    private void setupList(View view) {
        searchView = view.findViewById(R.id.search);
        // Expands the search view at once and ties it to the activity's searchable configuration.
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterSongs(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // SearchView never submits a blank query, so clearing the text restores the list
                // here; other text is filtered on submit.
                if (newText.trim().isEmpty()) {
                    filterSongs(newText);
                }
                return true;
            }
        });
        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Hides the keyboard once the list is scrolled.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                searchView.clearFocus();
            }
        });

        allSongs = new ArrayList<>();
        filteredSongs = new ArrayList<>();

        // The adapter holds filteredSongs itself, so filterSongs and showSongs must change that
        // same list and then call notifyDataSetChanged.
        adapter = new SongAdapter(getContext(),
                filteredSongs,
                this::playSong);
        adapter.setItemClickListener(position -> {
            selectedIndex = position;
            SongActionDialog
                    .newInstance(filteredSongs.get(position).getTitle(), false, true, this)
                    .show(requireActivity().getSupportFragmentManager(), null);
        });

        recyclerView.setAdapter(adapter);
    }

    private void showSongs(List<Song> result) {
        loadingLayout.setVisibility(View.GONE);
        // A null or empty result shows the empty view and leaves the list hidden, as showLoading
        // left it.
        if (result == null || result.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            allSongs.clear();
            allSongs.addAll(result);

            filteredSongs.clear();
            filteredSongs.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Collapses the search view, then pops the back stack entry.
     */
    private void closeSearch() {
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Replaces the queue with the chosen song alone at position 0, marks playback as not paused
     * and records the song's id. It then starts playback, expands the player panel and leaves the
     * search. An out-of-range position only shows a toast.
     */
    private void playSong(int pos) {
        if (pos >= 0 && pos < filteredSongs.size()) {
            PlayerState.paused = false;

            PlayerState.queue.clear();
            PlayerState.queue.add(filteredSongs.get(pos));
            PlayerState.currentPosition = 0;
            PlayerState.resetQueue();

            PlayerState.playingSongType = 7;
            PlayerState.songListId = -1;
            PlayerState.playingSongId = filteredSongs.get(pos).getId();

            // Redraws the rows after the playing state changed.
            adapter.notifyDataSetChanged();

            PlaybackController.play(getActivity());
            ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            closeSearch();
        } else {
            ToastHelper.show(getContext(), getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
        }
    }

    private void filterSongs(String keyword) {
        filteredSongs.clear();
        // A blank query restores the full list.
        if (keyword.trim().equals(""))
            filteredSongs.addAll(allSongs);
        else {
            for (Song song : allSongs) {
                // Case-insensitive substring match on the title, lower-cased with the default
                // locale. Example: "love" matches "Lovely Day".
                if (song.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
        }
        // The list and the empty view swap depending on whether anything matched.
        if (filteredSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    public void onSelectionChanged() {
    }

    public void onSelectionCleared() {
    }

    // Rename and delete are hidden in this screen's action dialog.
    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onShowInfo() {
        // Builds the details message from artist, album and path. selectedIndex is only meaningful
        // for filteredSongs as it was when the dialog opened.
        Song song = filteredSongs.get(selectedIndex);
        DialogUtil.showMessageDialog(getActivity(), song.getTitle(),
                String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()),
                null);
    }

    @Override
    public void onAddToPlaylist() {
        // The chooser reports back through onPlaylistNameExists or onPlaylistCreated below.
        PlaylistChooserDialog.newInstance(filteredSongs.get(selectedIndex).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onPlaylistNameExists(long targetPlaylistId, String targetPlaylistName, long songId) {
        // On confirm the existing playlist is emptied before the song is added to it by name.
        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), () -> {
            MediaUtils.clearPlaylist(getActivity(), targetPlaylistId);
            MediaUtils.addSongToPlaylist(getActivity(), targetPlaylistName, songId);
        });
    }

    @Override
    public void onPlaylistCreated(String targetPlaylistName, long songId) {
        MediaUtils.addSongToPlaylist(getActivity(), targetPlaylistName, songId);
    }

    @Override
    public void onSetRingtone() {
        Song song = filteredSongs.get(selectedIndex);
        // Hands the selected song to AppUtils.setRingtone with the host activity.
        AppUtils.setRingtone(requireActivity(), song);
    }

    // Moves the song right after the current one and shifts the play order to match.
    @Override
    public void onPlayNext() {
        Song selectedSong = filteredSongs.get(selectedIndex);
        // The playing song is refused by id with a toast; any other song goes to
        // MediaUtils.playNext as a one-song list.
        if (selectedSong.getId() == PlayerState.playingSongId) {
            ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        MediaUtils.playNext(requireActivity(), Collections.singletonList(selectedSong));
    }

    @Override
    public void onAddToQueue() {
        Song selectedSong = filteredSongs.get(selectedIndex);
        if (selectedSong.getId() == PlayerState.playingSongId) {
            ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        // Linear scan by id, so a song already in the queue is refused and not added twice.
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            Song queuedSong = PlayerState.queue.get(i);
            if (queuedSong.getId() == selectedSong.getId()) {
                ToastHelper.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        // The new index is appended to queueIndexes as well. Example: a queue of 4 songs takes the
        // song at index 4, and queueIndexes gains 4.
        PlayerState.queue.add(selectedSong);
        PlayerState.queueIndexes.add(PlayerState.queue.size() - 1);

        ((MainActivity) requireActivity()).refreshPanel();
        ToastHelper.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCut() {
        // Pauses playback if it is running, then opens RingdroidEditActivity on the song's file
        // path, passed as the file_name extra, and shows an interstitial. A failure to start is
        // logged.
        if (!PlayerState.paused) {
            PlaybackController.pause(getActivity());
        }
        String path = filteredSongs.get(selectedIndex).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
            ((MainActivity) requireActivity()).showInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onShare() {
        // Shares the selected song's file by its path.
        Song song = filteredSongs.get(selectedIndex);
        AppUtils.shareFile(getActivity(), song.getPath());
    }
}

/*
 * Shows the device's albums in a two-column staggered grid and lets the user open one, act on its
 * songs or replace its cover art. loadItems, showLoading and onLoadFinished override
 * BaseListFragment hooks: loadItems refills the albums list, and onLoadFinished either shows the
 * empty message or reveals the grid and redraws it. The albums list is created once in initViews
 * and handed to AlbumAdapter, so the adapter reads the same list that loadItems refills. The more
 * button stores selectedIndex before opening PlaylistActionDialog, and the song, shuffle and
 * cover-art actions all read that index later.
 */
package com.telvinix.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.adapter.AlbumAdapter;
import com.telvinix.musicplayer.media.AlbumArtLoader;
import com.telvinix.musicplayer.media.AlbumArtSaver;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.media.UriPathUtils;
import com.telvinix.musicplayer.model.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends BaseListFragment {

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private List<Album> albums;
    private int selectedIndex;
    private View loadingView;
    private TextView emptyText;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    /**
     * Builds the subtitle as artist, a " . " separator and the track count with its label, then
     * swaps AlbumDetailFragment into content_layout on the back stack, so Back returns to the
     * grid.
     */
    private void openAlbum(int position) {
        Album selectedAlbum = albums.get(position);
        String albumName = selectedAlbum.getTitle();
        long id = selectedAlbum.getId();
        StringBuilder detail = new StringBuilder();
        detail.append(selectedAlbum.getArtist()).append(" . ")
                .append(selectedAlbum.getNumOfTracks()).append(" ").append(getString(R.string.num_of_songs));
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, AlbumDetailFragment.newInstance(id, albumName, detail.toString(),
                selectedAlbum.getArtist()));
        transaction.addToBackStack(null);
        transaction.commit();
        // The interstitial depends on whether the current time in milliseconds is even, so whether
        // it shows varies from one open to the next.
        boolean showInterstitial = System.currentTimeMillis() % 2 == 0;
        if (showInterstitial) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    @Override
    protected void loadItems() {
        // The list is cleared and refilled in place rather than replaced, because the adapter
        // holds a reference to this same list object.
        albums.clear();
        albums.addAll(MediaUtils.getAlbums(getContext()));
    }

    @Override
    protected void onLoadFinished() {
        loadingView.setVisibility(View.GONE);
        // The grid is only made visible when there is data; showLoading hid it, and it stays
        // hidden on an empty result.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.no_have_album);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadSelectedSongs() {
        songs.clear();
        // Selects songs whose album id equals the id of the album picked through the more button.
        songs.addAll(MediaUtils.querySongs(getActivity(), MediaStore.Audio.Media.ALBUM_ID + " = " + albums.get(selectedIndex).getId()));
    }

    @Override
    protected void shuffleSelectedSongs() {
        MediaUtils.playShuffled(getActivity(), this.songs, albums.get(selectedIndex).getId(), 5);
    }


    @Override
    protected void initViews(View view) {
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums,
                position -> openAlbum(position));
        // The chosen position is stored before the dialog opens because the dialog's actions call
        // back later without a position.
        adapter.setMoreListener(position -> {
            selectedIndex = position;
            PlaylistActionDialog.newInstance(PlaylistActionDialog.TYPE_ALBUM, this)
                    .show(requireActivity().getSupportFragmentManager(), null);
        });
        recyclerView = view.findViewById(R.id.recycler_view);
        // Two columns, vertical scrolling; the staggered layout lets cells of different heights
        // pack without gaps.
        int numOfColumns = 2;
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(numOfColumns,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.text_no_item);
        loadingView = view.findViewById(R.id.loading_layout);
    }

    public void onAlbumListReset() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 258 is the request code used by onChangeAlbumArt; results with any other code are ignored.
        if (requestCode == 258) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked image's Uri is turned into a file path, decoded with the screen width
                // passed to the loader, and saved as the art for the album at selectedIndex.
                Uri selectedImageUri = data.getData();
                String selectedImagePath = UriPathUtils.getPathFromUri(getContext(), selectedImageUri);
                DisplayMetrics metrics = new DisplayMetrics();
                requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                AlbumArtLoader artLoader = new AlbumArtLoader(getContext());
                Bitmap bitmap = artLoader.loadBitmap(selectedImagePath, metrics.widthPixels);
                boolean success = AlbumArtSaver.saveAlbumArt(getContext(), bitmap, albums.get(selectedIndex).getId());
                if (success) {
                    // Only the changed cell is redrawn, and the main activity's panel is refreshed
                    // as well.
                    adapter.notifyItemChanged(selectedIndex);
                    ((MainActivity) requireActivity()).refreshPanel();
                } else {
                    ToastHelper.show(getContext(), getString(R.string.msg_change_album_art_fail), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    public void onSelectionReset() {
    }

    // Rename and delete are hidden for albums.
    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {
    }

    /**
     * Opens the system content picker for any image type; its result comes back to
     * onActivityResult under request code 258, and selectedIndex must still point at the album
     * when it does.
     */
    @Override
    public void onChangeAlbumArt() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 258);
    }
}

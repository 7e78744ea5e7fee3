/*
 * Shows one playlist's detail screen. newInstance packs the playlist id, name and detail text into
 * the arguments, and onViewCreated reads them back. It then fills the detail header with a default
 * playlist image and hands the name and id to a SongListFragment for the track list.
 */
package com.telvinix.musicplayer.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;

public class PlaylistFragment extends DetailFragment {

    private static final String KEY_PLAYLIST_ID = "playlistId";
    private static final String KEY_PLAYLIST_DETAIL = "playlistDetail";
    private static final String KEY_PLAYLIST_NAME = "playlistName";

    public static PlaylistFragment newInstance(long playlistId, String playlistName, String playlistDetail) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_PLAYLIST_ID, playlistId);
        args.putString(KEY_PLAYLIST_NAME, playlistName);
        args.putString(KEY_PLAYLIST_DETAIL, playlistDetail);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Expects the arguments set by newInstance; a fragment created any other way has no
        // arguments bundle here.
        String playlistName = getArguments().getString(KEY_PLAYLIST_NAME);
        long playlistId = getArguments().getLong(KEY_PLAYLIST_ID);

        initViews(view, playlistName, getArguments().getString(KEY_PLAYLIST_DETAIL));

        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(R.drawable.ic_playlist_default_2);

        showSongList(SongListFragment.newInstance(3, playlistName, playlistId));
    }
}

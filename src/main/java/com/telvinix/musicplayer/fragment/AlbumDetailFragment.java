package com.telvinix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import c.c.a.c.j.b_2;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.media.MediaUtils;

/**
 * AlbumDetail 页
 */

public class AlbumDetailFragment extends DetailFragment {

  private static final String ARG_ALBUM_ID = "albumId";
  private static final String ARG_ALBUM_NAME = "albumName";
  private static final String ARG_ALBUM_DETAIL = "albumDetail";
  private static final String ARG_ALBUM_ARTIST = "albumArtist";
  private String artist;

  public static AlbumDetailFragment newInstance(long albumId, String albumName, String detail,
                                                String artist) {
    AlbumDetailFragment fragment = new AlbumDetailFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_ALBUM_ID, albumId);
    args.putString(ARG_ALBUM_NAME, albumName);
    args.putString(ARG_ALBUM_DETAIL, detail);
    args.putString(ARG_ALBUM_ARTIST, artist);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Assumes the fragment was built through newInstance. Without arguments, getArguments returns
    // null.
    String name = getArguments().getString(ARG_ALBUM_NAME);
    long albumId = getArguments().getLong(ARG_ALBUM_ID);
    String detail = getArguments().getString(ARG_ALBUM_DETAIL);
    artist = getArguments().getString(ARG_ALBUM_ARTIST);

    initHeader(view, name, detail);
    final ImageView thumbnailBackground = view.findViewById(R.id.thumbnail_background);
    final ImageView thumbnail = view.findViewById(R.id.thumbnail);
    final View mask = view.findViewById(R.id.mask);
    c.c.a.c.d imageLoader = null;

    imageLoader.m().a(MediaUtils.getAlbumArtUri(albumId).toString(),
        new c.c.a.c.o.d() {
          @Override
          public void a(String uri, View imageView, Bitmap loadedImage) {
            thumbnail.setImageBitmap(loadedImage);
            thumbnailBackground.setImageBitmap(loadedImage);
            mask.setVisibility(View.VISIBLE);
          }

          @Override
          public void a(String uri, View imageView, b_2 failReason) {
          }
        });

    // The song list is scoped to this album by its id and name.
    setContentFragment(SongListFragment.newInstance(5, name, albumId));
  }

  @SuppressLint("SetTextI18n") @Override
  public void updateSongCount(int numOfSong) {
    // Produces text such as "Artist . 12 songs". artist is read in onViewCreated, so this must not
    // run earlier.
    subtitleView.setText(artist + " . " + numOfSong + " " + getString(R.string.num_of_songs));
  }
}

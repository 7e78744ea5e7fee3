/*
 * Builds the album detail page from four arguments packed by the factory: the album id, name,
 * detail text and artist. When the view is created it reads them back, fills the shared header,
 * loads the album art asynchronously into the thumbnail and its background, and embeds a song list
 * for the album. The count line it receives later combines the stored artist with the number of
 * songs.
 */
package com.telvinix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telvinix.musicplayer.media.MediaUtils;

/**
 * The album detail page.
 */

public class AlbumDetailFragment extends DetailFragment {

  /**
   * Bundle keys shared by newInstance and onViewCreated; both sides must use the same key for each
   * value or the read returns null or 0.
   */
  private static final String ARG_ALBUM_ID = "albumId";
  private static final String ARG_ALBUM_NAME = "albumName";
  private static final String ARG_ALBUM_DETAIL = "albumDetail";
  private static final String ARG_ALBUM_ARTIST = "albumArtist";
  /**
   * Taken from the arguments in onViewCreated so updateSongCount can use it as the prefix of the
   * count line.
   */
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
    String name = getArguments().getString(ARG_ALBUM_NAME);
    long albumId = getArguments().getLong(ARG_ALBUM_ID);
    String detail = getArguments().getString(ARG_ALBUM_DETAIL);
    artist = getArguments().getString(ARG_ALBUM_ARTIST);

    initViews(view, name, detail);
    final ImageView thumbnailBackground = view.findViewById(R.id.thumbnail_background);
    final ImageView thumbnail = view.findViewById(R.id.thumbnail);
    final View mask = view.findViewById(R.id.mask);
    ImageLoader imageLoader = ImageLoader.getInstance();

    // The art is fetched by its album URI in the background; both image views and the mask change
    // only on success, so a failed load leaves them as the layout drew them.
    imageLoader.loadImage(MediaUtils.getAlbumArtUri(albumId).toString(),
        new SimpleImageLoadingListener() {
          @Override
          public void onLoadingComplete(String uri, View imageView, Bitmap loadedImage) {
            thumbnail.setImageBitmap(loadedImage);
            thumbnailBackground.setImageBitmap(loadedImage);
            mask.setVisibility(View.VISIBLE);
          }

          @Override
          public void onLoadingFailed(String uri, View imageView, FailReason failReason) {
          }
        });

    showSongList(SongListFragment.newInstance(5, name, albumId));
  }

  @SuppressLint("SetTextI18n") @Override
  public void updateSongCount(int songCount) {
    // Relies on onViewCreated having run, otherwise artist is still null; for artist "Ann" and 12
    // songs the text is "Ann . 12 " followed by the songs label.
    songCountView.setText(artist + " . " + songCount + " " + getString(R.string.num_of_songs));
  }
}

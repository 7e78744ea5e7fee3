/*
 * Shows one artist's page. The header takes the name and detail text from the fragment arguments.
 * The artwork is the art of an album looked up by artist name. Below it sits an embedded list of
 * that artist's songs. Create it through newInstance, because onViewCreated reads all three
 * arguments back and expects them to be present.
 */
package com.telvinix.musicplayer.fragment;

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

public class ArtistDetailFragment extends DetailFragment {
    private static final String ARG_ARTIST_NAME = "artistName";
    private static final String ARG_ARTIST_DETAIL = "artistDetail";
    private static final String ARG_ARTIST_ID = "artistId";

    public ArtistDetailFragment() {
    }

    /**
     * Stores the id, name and detail in the argument bundle rather than in fields, so the values
     * are still there when the system recreates the fragment.
     */
    public static ArtistDetailFragment newInstance(long id, String title, String detail) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ARTIST_ID, id);
        args.putString(ARG_ARTIST_NAME, title);
        args.putString(ARG_ARTIST_DETAIL, detail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String artistName = getArguments().getString(ARG_ARTIST_NAME);
        long id = getArguments().getLong(ARG_ARTIST_ID);
        initViews(view, artistName, getArguments().getString(ARG_ARTIST_DETAIL));
        final ImageView thumbnailBackground = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);

        // The artwork is keyed by artist name, not by id, so an artist with no entry in the map
        // goes straight to the default picture.
        Long albumId = MediaUtils.albumIdByArtist.get(artistName);
        if (albumId != null) {
            // Loads the art asynchronously. On success the same bitmap fills both the thumbnail
            // and the background, and the mask becomes visible only once a picture is there.
            ImageLoader.getInstance().loadImage(MediaUtils.getAlbumArtUri(albumId).toString(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    thumbnail.setImageBitmap(loadedImage);
                    thumbnailBackground.setImageBitmap(loadedImage);
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the background and mask stay as laid out, and only the thumbnail
                    // gets the default picture.
                    thumbnail.setImageResource(R.drawable.ic_artist_default_2);
                }
            });
        } else {
            thumbnail.setImageResource(R.drawable.ic_artist_default_2);
        }

        // 4: songs of an artist
        showSongList(SongListFragment.newInstance(4, artistName, id));
    }
}

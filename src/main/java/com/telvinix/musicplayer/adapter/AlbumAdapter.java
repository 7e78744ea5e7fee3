/*
 * Binds a list of albums to RecyclerView rows and draws a Google native ad inside some of them.
 * getItemViewType marks each position where position % 7 == 0 as an ad row, and onCreateViewHolder
 * inflates the ad layout for those rows. onBindViewHolder fills the ad through bindNativeAd and
 * then fills the album fields, which ad holders also have because AdAlbumViewHolder extends
 * AlbumViewHolder. The row count equals the album count, so an ad row still shows the album at its
 * own index and no album is skipped. Ads are taken from AdManager once, at construction, and album
 * art loads asynchronously through ImageLoader.
 */
package com.telvinix.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.goodapp.core.AdManager;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telvinix.musicplayer.listener.ItemClickListener;
import com.telvinix.musicplayer.listener.MoreClickListener;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.model.Album;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private static final int VIEW_TYPE_ALBUM = 0;
    private static final int VIEW_TYPE_AD = 1;

    private Context context;
    /**
     * Holds whatever AdManager returned when the adapter was built; ad rows pick from it by
     * position % size.
     */
    private List<UnifiedNativeAd> nativeAds;
    private List<Album> albums;
    /**
     * itemListener gets row clicks and moreListener gets clicks on the more button; either may be
     * null, and a click then does nothing.
     */
    private MoreClickListener itemListener;
    private ItemClickListener moreListener;
    /**
     * Row backgrounds, picked by position % 4 in onBindViewHolder.
     */
    private int[] backgroundResIds = {
            R.drawable.bg_orange,
            R.drawable.bg_purple,
            R.drawable.bg_blue,
            R.drawable.bg_green,
    };

    public AlbumAdapter(Context context, List<Album> albums, MoreClickListener itemListener) {
        this.context = context;
        this.albums = albums;
        this.itemListener = itemListener;
        this.nativeAds = AdManager.getInstance().getNativeAds();
    }

    // Every seventh row, starting at the first, carries a native ad.
    @Override
    public int getItemViewType(int position) {
        if (position%7 == 0) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_ALBUM;
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows get a holder subclass whose layout also carries the album views, because
        // onBindViewHolder fills album fields on every row.
        if (viewType == VIEW_TYPE_AD) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native_album, parent, false);
            return new AdAlbumViewHolder(root);
        }
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        // The isEmpty check skips the ad when none are loaded, which also keeps the modulo below
        // from dividing by zero. Ads are reused in a cycle: with 3 ads, positions 0, 7 and 14 show
        // ads 0, 1 and 2, and position 21 shows ad 0 again.
        if (getItemViewType(position) == VIEW_TYPE_AD && !nativeAds.isEmpty()) {
            UnifiedNativeAd nativeAd = nativeAds.get(position % nativeAds.size());
            // The cast relies on RecyclerView binding each position to a holder created for the
            // view type that getItemViewType returned for it.
            bindNativeAd(nativeAd, ((AdAlbumViewHolder) holder).adView);
        }
        // This also runs for ad rows. Positions index albums directly, so an ad sits in a row next
        // to that position's album instead of replacing it.
        final Album album = albums.get(position);
        // The four backgrounds repeat every four rows; for example, position 5 gives index 1, the
        // second background.
        holder.backgroundView.setBackgroundResource(backgroundResIds[position % 4]);
        holder.titleView.setText(album.getTitle());
        holder.artistView.setText(album.getArtist());
        // The art loads asynchronously. The thumbnail is tagged with the uri of the album bound
        // last, so a load that finishes after the holder was rebound to another row is ignored.
        String artUri = MediaUtils.getAlbumArtUri(album.getId()).toString();
        holder.thumbnailView.setTag(artUri);
        ImageLoader.getInstance().loadImage(artUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                if (imageUri.equals(holder.thumbnailView.getTag())) {
                    holder.thumbnailView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
                if (imageUri.equals(holder.thumbnailView.getTag())) {
                    // A failed load shows the default album image, but only while the holder still
                    // shows this album.
                    holder.thumbnailView.setImageResource(R.drawable.ic_album_default);
                }
            }
        });

        // Listeners are set again on every bind and replace the ones from the row this holder
        // showed before. getAdapterPosition is read at click time and returns
        // RecyclerView.NO_POSITION once the holder no longer maps to a row.
        holder.albumItem.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onClick(holder.getAdapterPosition());
            }
        });

        holder.moreButton.setOnClickListener(v -> {
            if (moreListener != null) {
                moreListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    /**
     * The click lambdas read this field when a click happens, so setting it after rows are bound
     * still takes effect.
     */
    public void setMoreListener(ItemClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public int getItemCount() {
        // Ads are drawn inside album rows, so they add no rows to this count.
        return albums.size();
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        View albumItem;
        TextView titleView;
        TextView artistView;
        ImageView thumbnailView;
        View moreButton;

        AlbumViewHolder(View root) {
            super(root);
            albumItem = root.findViewById(R.id.item_album);
            titleView = root.findViewById(R.id.album_title);
            artistView = root.findViewById(R.id.album_artist);
            thumbnailView = root.findViewById(R.id.album_thumbnail);
            backgroundView = root.findViewById(R.id.background_detail);
            moreButton = root.findViewById(R.id.btn_more);
        }
    }

    /**
     * Inherits the album views, so the ad layout is expected to contain every id that
     * AlbumViewHolder looks up.
     */
    class AdAlbumViewHolder extends AlbumViewHolder {
        UnifiedNativeAdView adView;

        AdAlbumViewHolder(View root) {
            super(root);
            adView = root.findViewById(R.id.ad_view);
        }
    }

    /**
     * Registers the layout's media, headline, call-to-action and icon views with the
     * UnifiedNativeAdView, fills them from the ad, and makes the ad view visible.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView nativeAdView) {
        nativeAdView.setVisibility(View.VISIBLE);
        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
        nativeAdView.setMediaView(mediaView);
        // Crops the ad image so it fills the media view.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());

        Button button = ((Button) nativeAdView.getCallToActionView());
        button.setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        // With no icon the view becomes INVISIBLE rather than GONE, so it keeps its space and the
        // layout does not shift.
        if (icon == null) {
            nativeAdView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        // Called last, after every asset view is registered and filled, so the SDK links this ad
        // to those views.
        nativeAdView.setNativeAd(nativeAd);
    }
}

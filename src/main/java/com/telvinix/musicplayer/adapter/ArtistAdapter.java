/*
 * Binds artists to RecyclerView rows, showing each artist's name, track count and album art, and
 * draws a Google native ad inside each row where position % 7 == 2. The ad holder extends the
 * artist holder, so every row, ad or not, also shows the artist at its own index, and getItemCount
 * is just the artist count. To find the art, the code looks up an album id for the artist's title
 * in MediaUtils.albumIdByArtist and loads that album's art with Glide; an artist with no entry
 * gets a default image. Ads are taken from AdManager once, in the constructor, and bindNativeAd
 * shows either a star rating or the advertiser name for each one.
 */
package com.telvinix.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.goodapp.core.AdManager;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telvinix.musicplayer.listener.ItemClickListener;
import com.telvinix.musicplayer.listener.MoreClickListener;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.model.Artist;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {

    private static final int VIEW_TYPE_ARTIST = 0;
    private static final int VIEW_TYPE_AD = 1;

    private Context context;
    private List<UnifiedNativeAd> nativeAds;
    private List<Artist> artists;
    private MoreClickListener itemListener;
    /**
     * Gets clicks on the more button; while it is null those clicks do nothing, and the same holds
     * for itemListener and row clicks.
     */
    private ItemClickListener moreListener;
    /**
     * Shared by every art load. Caching on disk and in memory is turned off, so each bind reads
     * the art from its source, and a failed load shows the default artist image.
     */
    private RequestOptions requestOptions;

    public ArtistAdapter(Context context, List<Artist> artists, MoreClickListener listener) {
        this.context = context;
        this.artists = artists;
        this.itemListener = listener;
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.ic_artist_default);
        this.nativeAds = AdManager.getInstance().getNativeAds();
    }

    // Every seventh row, starting at the third, carries a native ad.
    @Override
    public int getItemViewType(int position) {
        // Ad rows fall at positions 2, 9, 16 and so on.
        if (position%7 == 2) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_ARTIST;
    }

    @NonNull
    @Override
    public ArtistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native_artist, parent, false);
            return new AdArtistViewHolder(root);
        }
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(root);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ArtistViewHolder holder, int position) {
        // Skips the ad when the list is empty, which also avoids a modulo by zero. Otherwise ads
        // repeat by position % size: with 2 ads, positions 2, 9 and 16 show ads 0, 1 and 0.
        if (getItemViewType(position) == VIEW_TYPE_AD&& !nativeAds.isEmpty()) {
            UnifiedNativeAd nativeAd = nativeAds.get(position % nativeAds.size());
            // The cast relies on this position having been created with the ad view type, which
            // gives an AdArtistViewHolder.
            bindNativeAd(nativeAd, ((AdArtistViewHolder) holder).adView);
        }
        // Artist data is bound on ad rows as well, because positions map one to one onto the
        // artists list.
        Artist artist = artists.get(position);
        holder.titleView.setText(artist.getTitle());
        // Shows the count followed by a space and the num_of_songs string; 12 tracks gives "12 "
        // plus that string.
        holder.trackCountView.setText(artist.getNumOfTrack() + " " + context.getString(R.string.num_of_songs));
        // The map is keyed by artist title; a null result means no album art is known for this
        // artist.
        Long albumId = MediaUtils.albumIdByArtist.get(artist.getTitle());
        if (albumId != null) {
            // Glide is tied to the application context rather than to a screen, and into()
            // replaces any request still pending on this ImageView.
            com.bumptech.glide.Glide.with(context.getApplicationContext())
                    .load(MediaUtils.getAlbumArtUri(albumId))
                    .apply(requestOptions)
                    .into(holder.thumbnailView);
        } else {
            // A load still running for the artist this holder showed before is cancelled, so it
            // cannot replace the default image when it finishes.
            com.bumptech.glide.Glide.with(context.getApplicationContext()).clear(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.ic_artist_default);
        }

        // The click reads holder.getAdapterPosition() at click time, so moved rows report their current position.
        holder.artistItem.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onClick(holder.getAdapterPosition());
            }
        });

        holder.moreButton.setOnClickListener(v -> {
            // A null moreListener makes the button do nothing.
            if (moreListener != null) {
                moreListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    /**
     * The click lambdas read this field when clicked, so a listener set after binding still
     * receives clicks.
     */
    public void setMoreListener(ItemClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public int getItemCount() {
        // Ads sit inside artist rows and add nothing to this count.
        return artists.size();
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder {

        View artistItem;
        TextView titleView;
        TextView trackCountView;
        ImageView thumbnailView;
        View moreButton;

        ArtistViewHolder(View root) {
            super(root);
            artistItem = root.findViewById(R.id.item_artist);
            titleView = root.findViewById(R.id.artist_title);
            trackCountView = root.findViewById(R.id.num_of_track);
            thumbnailView = root.findViewById(R.id.artist_thumbnail);
            moreButton = root.findViewById(R.id.btn_more);
        }
    }

    /**
     * Expects the ad layout to contain the artist ids as well, since onBindViewHolder fills them
     * on ad rows.
     */
    class AdArtistViewHolder extends ArtistViewHolder {
        UnifiedNativeAdView adView;

        AdArtistViewHolder(View root) {
            super(root);
            adView = root.findViewById(R.id.ad_view);
        }
    }

    /**
     * Registers the headline, call-to-action, icon, star-rating and advertiser views, fills them
     * from the ad and makes the ad view visible.
     */
    private void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView nativeAdView) {
        nativeAdView.setVisibility(View.VISIBLE);

        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());

        Button button = ((Button) nativeAdView.getCallToActionView());
        button.setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        // Without an icon the image is cleared, so a recycled ad view does not keep the icon of
        // the ad it showed before.
        if (icon == null) {
            ((ImageView) nativeAdView.getIconView()).setImageBitmap(null);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        // The rating and the advertiser share one slot. A rating hides the advertiser with GONE.
        // With no rating the advertiser name is shown, and if that is null too, the advertiser
        // view becomes INVISIBLE and keeps its space.
        if (nativeAd.getStarRating() == null) {
            nativeAdView.getStarRatingView().setVisibility(View.GONE);

            if (nativeAd.getAdvertiser() == null) {
                nativeAdView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            nativeAdView.getAdvertiserView().setVisibility(View.GONE);
        }

        // Called last, after the asset views are registered and filled, so the SDK links this ad
        // to them.
        nativeAdView.setNativeAd(nativeAd);
    }
}

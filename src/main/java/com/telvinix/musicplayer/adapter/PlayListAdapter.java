/*
 * Binds playlists to RecyclerView rows in one of two modes, fixed at construction. In MODE_FULL,
 * onCreateViewHolder inflates rows with a title, a song count and a more button. In that mode,
 * rows where position % 7 == 3 use an ad layout whose holder extends the full holder and is filled
 * through bindNativeAd. Any other mode inflates title-only rows for every view type, so no ads
 * appear. onBindViewHolder chooses what to fill by the holder's class rather than by the mode, and
 * the row count equals the playlist count in both modes.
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

import com.goodapp.core.AdManager;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telvinix.musicplayer.listener.ItemClickListener;
import com.telvinix.musicplayer.listener.MoreClickListener;
import com.telvinix.musicplayer.model.PlayList;

import java.util.List;

public class PlayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_AD = 1;

    private Context context;
    private List<UnifiedNativeAd> nativeAds;
    private List<PlayList> playlists;
    /**
     * Set only by the constructor; the class has no setter for it, so switching modes means
     * building a new adapter.
     */
    private int displayMode;
    private MoreClickListener itemListener;
    /**
     * Receives clicks on the more button, which only full-mode rows have; while it is null, those
     * clicks do nothing.
     */
    private ItemClickListener moreListener;

    /**
     * displayMode is expected to be MODE_FULL or MODE_TITLE_ONLY. Any value other than MODE_FULL
     * gives title-only rows.
     */
    public PlayListAdapter(Context context, List<PlayList> playlists, int displayMode, MoreClickListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.displayMode = displayMode;
        this.itemListener = listener;
        // Fetched once here; ad rows in full mode index into it by position.
        this.nativeAds = AdManager.getInstance().getNativeAds();
    }

    // Every seventh row, starting at the fourth, carries a native ad.
    @Override
    public int getItemViewType(int position) {
        // Ad rows fall at positions 3, 10, 17 and so on; this only has an effect in MODE_FULL.
        if (position%7 == 3) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Title-only mode ignores viewType, so an ad position still gets an ordinary title row.
        if (displayMode == MODE_FULL) {
            if (viewType == VIEW_TYPE_AD) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native_playlist, parent, false);
                return new AdPlayListViewHolder(root);
            }

            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
            return new PlayListViewHolder(root);
        } else {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_only_title, parent, false);
            return new PlayListTitleViewHolder(root);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Read before the holder check because both branches show the playlist title.
        PlayList playlist = playlists.get(position);
        // Also true for AdPlayListViewHolder, so ad rows get the playlist fields filled below.
        if (holder instanceof PlayListViewHolder) {
            // Skipped when no ads are loaded, which also avoids a modulo by zero. With 2 ads,
            // positions 3, 10 and 17 show ads 1, 0 and 1.
            if (getItemViewType(position) == VIEW_TYPE_AD && !nativeAds.isEmpty()) {
                UnifiedNativeAd nativeAd = nativeAds.get(position % nativeAds.size());
                // The cast relies on full mode having created an AdPlayListViewHolder for
                // positions of the ad view type.
                bindNativeAd(nativeAd, ((AdPlayListViewHolder) holder).adView);
            }

            PlayListViewHolder viewHolder = (PlayListViewHolder) holder;
            viewHolder.titleView.setText(playlist.getTitle());
            // Shows the count followed by a space and the num_of_songs string; 8 songs gives "8 "
            // plus that string.
            viewHolder.songCountView.setText(playlist.getNumOfSong() + " " + context.getString(R.string.num_of_songs));

            // holder.getAdapterPosition() is read at click time, so it gives the position after any moves.
            viewHolder.playlistItem.setOnClickListener(v -> {
                if (itemListener != null) {
                    itemListener.onClick(holder.getAdapterPosition());
                }
            });

            viewHolder.moreButton.setOnClickListener(v -> {
                if (moreListener != null) {
                    moreListener.onClick(holder.getAdapterPosition());
                }
            });
        } else if (holder instanceof PlayListTitleViewHolder) {
            // Title-only rows have no more button, so only the row click is wired here.
            PlayListTitleViewHolder viewHolder = (PlayListTitleViewHolder) holder;
            viewHolder.titleView.setText(playlist.getTitle());

            viewHolder.playlistItem.setOnClickListener(v -> {
                if (itemListener != null) {
                    itemListener.onClick(holder.getAdapterPosition());
                }
            });
        }

    }

    /**
     * The click lambdas read this field when clicked, so a listener set after binding still takes
     * effect.
     */
    public void setMoreListener(ItemClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public int getItemCount() {
        // Ads sit inside playlist rows and add nothing to this count.
        return playlists.size();
    }

    private class PlayListViewHolder extends RecyclerView.ViewHolder {
        View playlistItem;
        TextView titleView;
        TextView songCountView;
        View moreButton;

        PlayListViewHolder(View root) {
            super(root);
            playlistItem = root.findViewById(R.id.item_playlist);
            titleView = root.findViewById(R.id.playlist_title);
            songCountView = root.findViewById(R.id.num_of_song);
            moreButton = root.findViewById(R.id.btn_more);
        }
    }

    class AdPlayListViewHolder extends PlayListViewHolder {
        UnifiedNativeAdView adView;

        public AdPlayListViewHolder(View root) {
            super(root);
            adView = root.findViewById(R.id.ad_view);
        }
    }

    /**
     * Used for every row outside MODE_FULL; it looks up the same item_playlist and playlist_title
     * ids as the full holder.
     */
    private class PlayListTitleViewHolder extends RecyclerView.ViewHolder {
        View playlistItem;
        TextView titleView;

        PlayListTitleViewHolder(View root) {
            super(root);
            playlistItem = root.findViewById(R.id.item_playlist);
            titleView = root.findViewById(R.id.playlist_title);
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

        // Clearing the image keeps a recycled ad view from showing the icon of the ad it held
        // before.
        if (icon == null) {
            ((ImageView) nativeAdView.getIconView()).setImageBitmap(null);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        // The rating and the advertiser share one slot. A rating hides the advertiser with GONE.
        // With no rating the advertiser name is shown, and if that is also null, the view becomes
        // INVISIBLE and keeps its space.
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

    /**
     * Values accepted for the displayMode constructor argument.
     */
    public static final int MODE_FULL = 1;
    public static final int MODE_TITLE_ONLY = 2;
}

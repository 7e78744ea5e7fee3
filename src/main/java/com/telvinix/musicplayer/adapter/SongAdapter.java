/*
 * Feeds a RecyclerView with a list of songs, puts native ad rows at fixed positions and marks the
 * row of the song that is playing. onCreateViewHolder picks a layout by the type from
 * getItemViewType, and onBindViewHolder fills the row, drawing ads from the list AdManager held
 * when the adapter was built. The playing row is found by comparing each song id with the static
 * PlayerState.playingSongId. The id last seen is kept so refreshPlaying can redraw both the old
 * and the new playing rows. Taps are passed on as the holder's current adapter position.
 */
package com.telvinix.musicplayer.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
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
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.view.WaveBar;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    private static final int TYPE_SONG = 0;
    private static final int TYPE_AD   = 1;

    /**
     * Kept by reference, not copied, so changes the caller makes to this list show here after a
     * notify call.
     */
    private List<Song> songs;
    private Context context;
    /**
     * The names are crossed: itemClickListener, set by setItemClickListener, serves the more
     * button, and moreClickListener, given to the constructor, serves a tap on the row.
     */
    private ItemClickListener itemClickListener;
    private MoreClickListener moreClickListener;
    /**
     * Id of the song last bound as playing, 0 until such a row is bound; refreshPlaying uses it to
     * find the row whose indicator must be cleared.
     */
    private long currentSongId = 0;
    /**
     * Read once in the constructor; ad rows pick from it by position.
     */
    private List<UnifiedNativeAd> adList;

    public SongAdapter(Context context, List<Song> songs, MoreClickListener moreClickListener) {
        this.context = context;
        this.songs = songs;
        this.moreClickListener = moreClickListener;
        adList = AdManager.getInstance().getNativeAds();
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows get their own layout and an AdViewHolder, which is still a SongViewHolder, so
        // both fit the adapter's single holder type.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ad_native_song, parent, false);
            return new AdViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SongViewHolder holder, final int position) {

        // Ad rows
        if (getItemViewType(position) == TYPE_AD && !adList.isEmpty()) {

            // Ads are reused in a cycle: with 3 ads, the ad row at position 10 shows ad 10 % 3 =
            // 1. If the list is empty no ad is bound, but the row still has the ad layout, because
            // the view type does not depend on the list.
            UnifiedNativeAd unifiedNativeAd = adList.get(position % adList.size());
            // The cast holds because onCreateViewHolder always builds an AdViewHolder for TYPE_AD.
            UnifiedNativeAdView adView = ((AdViewHolder) holder).adView;
            bindAd(unifiedNativeAd, adView);
        }

        // The song is read at the row's own position, ad rows included, since the item count
        // equals the song count.
        final Song song = songs.get(position);
        // Numbering is 1-based, so position 0 shows "1.".
        holder.positionView.setText((position + 1) + ".");
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());

        long duration = song.getDuration();
        // A stored duration under 1000, such as 0 when none was saved, is replaced by the one read
        // from the file on each bind; readDuration gives 0 if that read fails.
        if (duration < 1000) {
            duration = readDuration(song.getPath());
        }
        holder.durationView.setText(AppUtils.formatTime(duration));

        // PlayerState is shared static state; the matching row shows the wave bar in place of its
        // number, animated only while playback is not paused.
        if (song.getId() == PlayerState.playingSongId) {
            // Remembered so that refreshPlaying can find this row again after the playing song
            // changes.
            currentSongId = song.getId();
            holder.waveBar.setPlaying(!PlayerState.paused);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.positionView.setVisibility(View.INVISIBLE);
        } else {
            // Every other row is reset, since a recycled holder may still show the wave bar from
            // the row it last bound.
            holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.GONE);
            holder.positionView.setVisibility(View.VISIBLE);
        }

        // The position is read when the tap happens, not captured at bind time, so a row that
        // moved since it was bound reports its current index.
        holder.moreButton.setOnClickListener(view -> {
            if (itemClickListener != null) {
                itemClickListener.onClick(holder.getAdapterPosition());
            }
        });

        holder.itemLayout.setOnClickListener(view -> {
            if (moreClickListener != null) {
                moreClickListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Redraws the row last bound as playing and the row at playedPosition. The old row is found by
     * id before any rebind runs, because the later rebind of the new row overwrites currentSongId.
     * Only the first match is refreshed, and if none matches, only playedPosition is redrawn.
     */
    public void refreshPlaying(int playedPosition) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == currentSongId) {
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(playedPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // Every seventh position starting at 3 is an ad row: 3, 10, 17 and so on. With fewer than
        // 4 songs, no ad row appears.
        if (position % 7 == 3) return TYPE_AD;
        return TYPE_SONG;
    }

    @Override
    public int getItemCount() {
        // Ad rows add nothing to the count; they take the place of song positions.
        return songs.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Looks up the row views once, when the holder is created, so that binding only sets their
     * content.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        View moreButton;
        TextView titleView;
        TextView artistView;
        TextView positionView;
        TextView durationView;
        WaveBar waveBar;
        View backgroundView;

        SongViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.item_song);
            moreButton = view.findViewById(R.id.more_action);
            titleView = view.findViewById(R.id.song_title);
            artistView = view.findViewById(R.id.song_artist);
            positionView = view.findViewById(R.id.text_position);
            waveBar = view.findViewById(R.id.ic_selected);
            backgroundView = view.findViewById(R.id.song_background);
            durationView = view.findViewById(R.id.song_duration);
        }
    }

    /**
     * Maps the ad layout's views to the ad view's asset slots, fills them from the ad and
     * registers the ad last, once its assets are in place. Holders are recycled, so each optional
     * asset sets its visibility on both branches, and nothing stays behind from an earlier ad.
     */
    private void bindAd(UnifiedNativeAd unifiedNativeAd,
                        UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // The headline is guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());

        NativeAd.Image icon = unifiedNativeAd.getIcon();
        // No icon to show
        if (icon == null) {
            // INVISIBLE keeps the icon's space, so the rest of the layout does not shift.
            adView.getIconView().setVisibility(View.INVISIBLE);

        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    icon.getDrawable());
            // Shown again in case a recycled view hid the icon for an earlier ad that had none.
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // The advertiser is shown only when there is no star rating. When a rating exists, the
        // advertiser view is hidden, so a name left by an earlier ad does not stay beside it.
        if (unifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);

            if (unifiedNativeAd.getAdvertiser() == null) {
                // INVISIBLE keeps the advertiser's space, unlike the GONE used for the missing
                // rating.
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(
                    unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        }

        // Registers the ad with the view for impression tracking and click handling.
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Reads the duration from the file's metadata, which the platform returns as a string in
     * milliseconds. Any failure is logged and 0 is returned; a bad path fails in setDataSource,
     * and a missing key gives a null string that makes parseLong throw.
     */
    private long readDuration(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        long duration = 0;
        try {
            mmr.setDataSource(path);
            duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever holds native resources, so it is released whether or not the read
            // worked.
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Holder for ad rows. As a SongViewHolder subclass it fits the adapter's holder type, and the
     * cast in onBindViewHolder relies on every TYPE_AD row being created as this class.
     */
    class AdViewHolder extends SongViewHolder {

        UnifiedNativeAdView adView;

        AdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }
}

/*
 * Feeds a RecyclerView with videos, each row showing a title, a duration, an optional resolution
 * and a Glide thumbnail, with native ad rows at fixed positions. Two lists are kept: videos is
 * what is shown, and allVideos is a separate full set that filter searches to rebuild the shown
 * list. Most mutators change one or both lists and leave notifying to the caller; only filter and
 * refresh notify for themselves. Taps on a row and on its more button go to one
 * VideoActionListener, as the holder's current position.
 */
package com.telvinix.musicplayer.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.goodapp.core.AdManager;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    /**
     * Held by reference, so the list the caller passed is the one filter clears and refills.
     */
    private List<Video> videos;
    /**
     * A separate copy made in the constructor; filter rebuilds the shown list only from this set,
     * so a video must be here to appear after a search.
     */
    private List<Video> allVideos;
    private Context context;
    private VideoActionListener listener;
    /**
     * Shared by every thumbnail load; override has Glide decode each thumbnail at 400 by 400
     * pixels.
     */
    private RequestOptions requestOptions;

    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AD   = 1;
    private List<UnifiedNativeAd> adList;

    public VideoAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
        allVideos = new ArrayList<>();
        allVideos.addAll(this.videos);
        requestOptions = new RequestOptions().override(400, 400);
        adList = AdManager.getInstance().getNativeAds();
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows get their own layout and a VideoAdViewHolder, which is still a VideoViewHolder,
        // so both fit the adapter's holder type.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ad_native_video, parent, false);
            return new VideoAdViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final VideoViewHolder holder, final int position) {

        // Ad rows
        if (getItemViewType(position) == TYPE_AD && !adList.isEmpty()) {

            // Ads are reused in a cycle: with 2 ads, the ad row at position 6 shows ad 6 % 2 = 0.
            UnifiedNativeAd unifiedNativeAd = adList.get(position % adList.size());
            UnifiedNativeAdView adView = ((VideoAdViewHolder) holder).adView;
            bindAd(unifiedNativeAd, adView);
        }

        // Video and ad rows alike read the video at their own position, since the count equals the
        // video count.
        Video video = videos.get(position);
        holder.titleView.setText(video.getTitle());
        holder.durationView.setText(AppUtils.formatTime(video.getDuration()));
        // A recycled holder may have hidden the label, so it is shown again whenever a resolution
        // exists.
        if (video.getResolution() == null) {
            holder.resolutionView.setVisibility(View.GONE);
        } else {
            holder.resolutionView.setVisibility(View.VISIBLE);
            holder.resolutionView.setText(video.getResolution());
        }
        // Loads the thumbnail from the local file path; Glide cancels any earlier load into the
        // same view, so a recycled row does not end up with the previous image.
        Glide.with(context)
                .load(Uri.fromFile(new File(video.getPath())))
                .apply(requestOptions)
                .into(holder.thumbnailView);

        // The listener is checked and the position read at tap time, so a listener set after
        // binding still receives the tap.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.moreButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onMoreClick(holder.getAdapterPosition());
            }
        });

    }

    /**
     * Removes the shown row, and the same video from the full set, where a filter may have put it
     * at another index. The adapter is not notified here, so the caller must notify it.
     */
    public void removeAt(int position) {
        // If the full set holds equal entries, List.remove(Object) drops only the first one.
        allVideos.remove(videos.remove(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Every fifth position starting at 1 is an ad row: 1, 6, 11 and so on.
        if (position % 5 == 1) return TYPE_AD;
        return TYPE_VIDEO;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    public void removeVideo(Video video) {
        // Removes the first equal entry from each list; a video that is in neither list leaves
        // both unchanged. No notify is sent.
        videos.remove(video);
        allVideos.remove(video);
    }

    /**
     * Rebuilds the shown list from the full set, keeping titles that contain the text regardless
     * of case, and then redraws. A single space leaves the list untouched, while an empty string
     * matches every title and so shows the whole set. For example, "Cat" keeps "my cat video" but
     * not "Car".
     */
    public void filter(String text) {
        if (text.equals(" ")) {
            return;
        }
        videos.clear();

        String filterText = text.toLowerCase();
        for (Video item : allVideos) {
            if (item.getTitle().toLowerCase().contains(filterText)) {
                videos.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the full set, copying the given entries. The shown list stays as it is until
     * filter rebuilds it from this set, while refresh would copy the shown list back over it.
     */
    public void setVideos(List<Video> videos) {
        this.allVideos.clear();
        this.allVideos.addAll(videos);
    }

    /**
     * Makes the full set match the shown list, after the caller reloaded it, and redraws.
     */
    public void refresh() {
        allVideos.clear();
        allVideos.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * Adds the video to the full set only, so it appears in the shown list once filter next runs;
     * nothing is notified.
     */
    public void addVideo(Video video) {
        allVideos.add(video);
    }

    /**
     * Changes only the shown list and sends no notify; the full set keeps the object it had.
     */
    public void updateVideo(int index, Video newVideo) {
        videos.set(index, newVideo);
    }

    /**
     * Looks up the row views once per holder; the ad holder inherits these lookups.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnailView;
        public TextView titleView;
        public TextView durationView;
        ImageView moreButton;
        TextView resolutionView;

        VideoViewHolder(View view) {
            super(view);
            titleView = view.findViewById(com.karumi.dexter.R.id.title);
            durationView = view.findViewById(R.id.duration);
            resolutionView = view.findViewById(R.id.resolution);
            thumbnailView = view.findViewById(R.id.thumbnail);
            moreButton = view.findViewById(R.id.btn_more);
        }
    }

    /**
     * Receives the adapter position of a tapped row or of its more button.
     */
    public interface VideoActionListener {
        void onItemClick(int position);

        void onMoreClick(int position);
    }

    /**
     * Uses the same steps as the song list: assign the view slots, fill the assets, then register
     * the ad last.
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
        // With no icon, the old image is cleared rather than the view hidden, so the slot keeps
        // its size but shows nothing, and its visibility stays as it was.
        if (icon != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageBitmap(null);
        }

        if (unifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);

            if (unifiedNativeAd.getAdvertiser() == null) {
                // INVISIBLE keeps the advertiser's space, while GONE removes the rating view
                // entirely.
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(
                    unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            // The rating takes the advertiser's place, so a name left by an earlier ad is hidden.
            adView.getAdvertiserView().setVisibility(View.GONE);
        }

        // Registers the ad with the view for impression tracking and click handling.
        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Holder for ad rows. As a VideoViewHolder subclass it fits the adapter's holder type, and the
     * cast in onBindViewHolder relies on every TYPE_AD row being created as this class.
     */
    class VideoAdViewHolder extends VideoViewHolder {

        UnifiedNativeAdView adView;

        VideoAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
        }
    }

}

/*
 * Binds folders to RecyclerView rows, showing each folder's name and count, and draws a Google
 * native ad inside each row where position % 7 == 1. The ad holder extends the folder holder, so
 * ad rows also show the folder at their own index, and the row count stays equal to the folder
 * count. Only row clicks are reported, through itemListener; the holder looks up no more button.
 * Ads are taken from AdManager once, in the constructor, and are filled by bindNativeAd, which
 * shows either a star rating or the advertiser name.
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
import com.telvinix.musicplayer.listener.MoreClickListener;
import com.telvinix.musicplayer.model.Folder;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private static final int VIEW_TYPE_FOLDER = 0;
    private static final int VIEW_TYPE_AD = 1;

    private Context context;
    private List<UnifiedNativeAd> nativeAds;
    private List<Folder> folders;
    /**
     * Receives the adapter position of a clicked row; while it is null, clicks do nothing.
     */
    private MoreClickListener itemListener;

    public FolderAdapter(Context context, List<Folder> folders, MoreClickListener listener) {
        this.context = context;
        this.folders = folders;
        this.itemListener = listener;
        // Fetched once here; ad rows index into it by position.
        this.nativeAds = AdManager.getInstance().getNativeAds();
    }

    // Every seventh row, starting at the second, carries a native ad.
    @Override
    public int getItemViewType(int position) {
        // Ad rows fall at positions 1, 8, 15 and so on.
        if (position%7 == 1) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_FOLDER;
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_native_folder, parent, false);
            return new AdFolderViewHolder(root);
        }

        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(root);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
        // An empty list leaves the ad view as inflated and avoids a modulo by zero. With 4 ads,
        // positions 1, 8 and 15 show ads 1, 0 and 3.
        if (getItemViewType(position) == VIEW_TYPE_AD && !nativeAds.isEmpty()) {
            UnifiedNativeAd nativeAd = nativeAds.get(position % nativeAds.size());
            bindNativeAd(nativeAd, ((AdFolderViewHolder) holder).adView);
        }

        // Runs for ad rows too, because positions map one to one onto the folders list.
        Folder folder = folders.get(position);

        holder.nameView.setText(folder.getName());
        // Shows the count followed by a space and the num_of_videos string; 5 gives "5 " plus that
        // string.
        holder.detailView.setText(folder.getNumOfSongs() + " " + context.getString(R.string.num_of_videos));

        // getAdapterPosition is read at click time, so a row that has moved reports its current
        // position.
        holder.folderItem.setOnClickListener(view -> {
            if (itemListener != null) {
                itemListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        View folderItem;
        TextView nameView;
        TextView detailView;

        FolderViewHolder(View root) {
            super(root);
            folderItem = root.findViewById(R.id.item_folder);
            nameView = root.findViewById(R.id.folder_name);
            detailView = root.findViewById(R.id.folder_detail);
        }
    }

    /**
     * Expects the ad layout to contain the folder ids as well, since folder fields are filled on
     * ad rows.
     */
    class AdFolderViewHolder extends FolderViewHolder {
        UnifiedNativeAdView adView;

        AdFolderViewHolder(View root) {
            super(root);
            adView = root.findViewById(R.id.ad_view);
        }
    }

    /**
     * Registers the ad's asset views, fills them and makes the ad view visible; setNativeAd comes
     * last, once every asset view is set.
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

        // Clearing the image keeps a recycled ad view from showing the icon of an earlier ad.
        if (icon == null) {
            ((ImageView) nativeAdView.getIconView()).setImageBitmap(null);
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(icon.getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }

        // The rating and the advertiser share one slot. A rating hides the advertiser; with no
        // rating the advertiser name is shown, or the view becomes INVISIBLE when that is null
        // too.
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

        nativeAdView.setNativeAd(nativeAd);
    }
}

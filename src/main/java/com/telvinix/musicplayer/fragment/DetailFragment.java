/*
 * Sets up a detail page built from fragment_detail: the toolbar, the song-count text, the shuffle
 * button and a banner. List work is passed to a SongListFragment that sits in the layout_list_song
 * slot of the child fragment manager. showSongList places that child, and scrollSongListToPlaying,
 * reloadSongs, handleServiceMessage, onSongChanged and the shuffle button each look it up again,
 * doing nothing when the slot holds no SongListFragment. initViews must run before
 * updateSongCount, because initViews is the only place songCountView is assigned.
 */
package com.telvinix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.goodapp.core.AdBannerLoader;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.model.Song;

public class DetailFragment extends Fragment {
    TextView songCountView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * Expects root to contain the toolbar, text_detail, btn_shuffle and admob_banner views of
     * fragment_detail. The detail text is shown as given until updateSongCount overwrites it.
     */
    protected void initViews(View root, String title, String detail) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back pops the activity's back stack, which returns to the screen that added this one.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                // Search replaces the whole activity content, not only the child list, and goes on
                // the back stack so Back returns here.
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();

                return true;
            }

            return false;
        });

        songCountView = root.findViewById(R.id.text_detail);
        songCountView.setText(detail);

        View shuffleView = root.findViewById(R.id.btn_shuffle);
        shuffleView.setOnClickListener(v -> {
            // Shuffle reuses playAll on the child list. With no list attached, the click does
            // nothing.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
            if (fragment instanceof SongListFragment) {
                ((SongListFragment) fragment).playAll();
            }
        });

        setupBannerAd(root);
    }

    private void setupBannerAd(View root) {
        FrameLayout adContainer = root.findViewById(R.id.admob_banner);

        // The banner fills the admob_banner container and takes its unit id from resources.
        AdBannerLoader.with(requireActivity(), adContainer)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    public void scrollSongListToPlaying() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).scrollToPlaying();
        }
    }

    public void reloadSongs() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    /**
     * Not added to the back stack, so a new list replaces the old one, and Back leaves the whole
     * screen instead of restoring the earlier list.
     */
    void showSongList(SongListFragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_list_song, fragment);
        transaction.commit();
    }

    public void handleServiceMessage(Message msg) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            // A non-null obj is cast, so it must be a Song, which is then removed. A message with
            // no obj refreshes the list and scrolls to the playing song.
            if (msg.obj != null) {
                ((SongListFragment) fragment).removeSong((Song) msg.obj);
            } else {
                ((SongListFragment) fragment).refreshAndScrollToPlaying();
            }
        }
    }

    public void onSongChanged(Song song, boolean removed) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            // A removed song leaves the list; otherwise only its row is updated.
            if (removed) {
                ((SongListFragment) fragment).removeSong(song);
            } else {
                ((SongListFragment) fragment).updateSong(song);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateSongCount(int size) {
        // For example, size 12 shows "12 " followed by the num_of_songs string. The text is joined
        // in code rather than formatted from a resource.
        songCountView.setText(size + " " + getString(R.string.num_of_songs));
    }
}

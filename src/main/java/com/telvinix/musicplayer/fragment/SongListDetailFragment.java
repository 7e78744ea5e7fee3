/*
 * Shows the detail screen for one song list. It reads the list id, title and path from its
 * arguments, and sets up a toolbar with Back and search plus a shuffle button. It then places a
 * SongListFragment for that list in its own layout_list_song slot. The shuffle button reaches that
 * child through the child fragment manager, so it does nothing until the replace has been
 * committed.
 */
package com.telvinix.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;

public class SongListDetailFragment extends Fragment {
    /**
     * Filled in onCreate from the arguments that newInstance writes.
     */
    private long songListId;
    private String title;
    private String path;

    /**
     * Values go in the arguments, so a fragment recreated by the system reads them again in
     * onCreate.
     */
    public static SongListDetailFragment newInstance(long songListId, String title, String path) {

        SongListDetailFragment fragment = new SongListDetailFragment();
        Bundle args = new Bundle();
        args.putLong("song_list_id", songListId);
        args.putString("path", path);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was created without newInstance.
        songListId = requireArguments().getLong("song_list_id");
        path = requireArguments().getString("path");
        title = requireArguments().getString("title");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        //init toolbar
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back pops the activity's back stack, which leaves this screen.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                // Search replaces the activity's content and can be undone with Back.
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();

                return true;
            }

            return false;
        });

        View shuffleView = root.findViewById(R.id.btn_shuffle);
        shuffleView.setOnClickListener(v -> {
            // The list is looked up in the child manager because it is added there below.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
            if (fragment instanceof SongListFragment) {
                ((SongListFragment) fragment).playAll();
            }
        });

        //init songList fragment, in the child manager so it leaves and returns with this screen
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Passes a fixed 8 as the first argument, along with the title, id and path. This runs on
        // every view creation and replaces any list already in the slot.
        transaction.replace(R.id.layout_list_song,
                SongListFragment.newInstanceWithPath(8, title, songListId, path));
        transaction.commit();

        setupBanner(root);
    }

    // No banner is shown on this screen.
    private void setupBanner(View root) {
    }
}

/*
 * Shows the music section: a toolbar, a six-tab ViewPager and a banner ad, with the tab pages
 * built by the inner MainPagerAdapter inside the child fragment manager. The public refresh and
 * update methods find a live tab through the "android:switcher:<pager id>:<position>" tag that
 * FragmentPagerAdapter gives each page it creates. They forward the call only when that page is of
 * the expected type, so a tab that has not been created yet is skipped. onAttach must run first so
 * the drawer calls have a host activity. onViewCreated must run before any method that reads
 * viewPager. While the fragment is started, the navigation drawer is unlocked.
 */
package com.telvinix.musicplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.goodapp.core.AdBannerLoader;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.material.tabs.TabLayout;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.model.Song;

/**
 * Main fragment with tab
 */

public class MainFragment extends Fragment {

    /**
     * Assigned in initTabs during onViewCreated; the menu listener and every current-tab method
     * read its current position to build the lookup tag, so they need the view to exist first.
     */
    private ViewPager viewPager;
    /**
     * Set only when the host is a MainActivity; otherwise it stays null and every drawer call
     * below is skipped.
     */
    private MainActivity mainActivity = null;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Fills the fl_banner_ad container with a banner loaded under the smart_banner_ad_id unit id.
     */
    private void initAdBanner(View view) {
        FrameLayout bannerLayout = view.findViewById(R.id.fl_banner_ad);
        AdBannerLoader.with(requireActivity(), bannerLayout)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    /**
     * Sets up the toolbar: the navigation icon opens the host drawer, search pushes a
     * SearchFragment, and every other menu item is passed to the visible tab.
     */
    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_music);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(v -> {
            if (mainActivity != null) {
                mainActivity.openDrawer();
            }
        });

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_search) {
                SearchFragment frag = SearchFragment.newInstance();
                showFragment(frag);
                return true;
            }

            // The sort and delete-history items go to the shown tab when it is a song list.
            Fragment currentFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
            // Returns false when the visible page is not a SongListFragment or has not been
            // created, so the toolbar treats the item as unhandled.
            return currentFragment instanceof SongListFragment && ((SongListFragment) currentFragment).onMenuItemClick(item);
        });
    }

    /**
     * setupWithViewPager reads getPageTitle for each of the TAB_COUNT positions to label the tabs.
     */
    private void initTabs(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
        // Every callback is empty, so page changes cause no extra work here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // do nothing
            }
        });
    }

    /**
     * Targets position TAB_FAVORITES (4) whatever tab is visible. If that page was never created,
     * the lookup returns null and nothing reloads.
     */
    public void refreshFavorites() {
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainPagerAdapter.TAB_FAVORITES);
        if (currentFragment instanceof SongListFragment) {
            SongListFragment tab = (SongListFragment) currentFragment;
            tab.loadSongs();
        }
    }

    /**
     * Same lookup for position TAB_PLAYLISTS (3); only a PlaylistListFragment page is reloaded.
     */
    public void refreshPlaylists() {
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainPagerAdapter.TAB_PLAYLISTS);
        if (currentFragment instanceof PlaylistListFragment) {
            PlaylistListFragment tab = (PlaylistListFragment) currentFragment;
            tab.reloadData();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity is checked rather than the passed context, so a non-MainActivity host
        // leaves mainActivity null.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlock the Nav Drawer when this fragment is shown
        if (mainActivity != null) {
            // Unlocked while this fragment is visible; onStop locks it closed again.
            mainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onStop() {
        // Lock the Nav Drawer when this fragment is hidden
        if (mainActivity != null) {
            // Locked before super.onStop so the drawer is closed whenever another screen replaces
            // this one.
            mainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initTabs sets viewPager here, which the current-tab methods and the toolbar menu
        // listener depend on.
        super.onViewCreated(view, savedInstanceState);
        // Toolbar
        initToolbar(view);

        // Tabs
        initTabs(view);

        // Banner ad
        initAdBanner(view);
    }

    /**
     * Refresh current tabs (only the song list fragments)
     */
    public void refreshCurrentTab() {
        // Acts only on the visible tab; the Albums, Artists and Playlists pages are not
        // SongListFragments and are left untouched.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
        if (currentFragment instanceof SongListFragment) {
            SongListFragment tab = (SongListFragment) currentFragment;
            tab.refreshAndScrollToPlaying();
        }
    }

    /**
     * Scroll the current song list to the playing song
     */
    public void scrollCurrentTabToPlaying() {
        // Same current-tab lookup as refreshCurrentTab, but it only scrolls and does not reload
        // the list.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
        if (currentFragment instanceof SongListFragment) {
            SongListFragment tab = (SongListFragment) currentFragment;
            tab.scrollToPlaying();
        }
    }

    private void showFragment(Fragment frag) {
        // Uses the activity's fragment manager, not the child one, so the new fragment replaces
        // this whole screen in content_layout. Because of the back stack entry, Back returns here.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, frag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Removes the song from the current song list tab.
     *
     * @param song the song to remove
     */
    public void notifySongChanged(Song song) {
        // Despite its name, this removes the song from the visible song-list tab. Other tabs
        // holding the same song are not updated.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
        if (currentFragment instanceof SongListFragment) {
            SongListFragment tab = (SongListFragment) currentFragment;
            tab.removeSong(song);
        }
    }

    /**
     * With isRemoved true, the song is dropped from the visible song-list tab; otherwise that tab
     * updates its entry in place.
     */
    public void updateSongInTab(Song song, boolean isRemoved) {
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
        if (currentFragment instanceof SongListFragment) {
            SongListFragment tab = (SongListFragment) currentFragment;
            if (isRemoved) {
                tab.removeSong(song);
            } else {
                tab.updateSong(song);
            }
        }
    }

    /**
     * Pager adapter for the view pager
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The positions double as the suffixes of the lookup tags used above. Reordering them must
         * keep getItem, getPageTitle and the refresh methods in step.
         */
        static final int TAB_ALL_MUSICS = 0;
        static final int TAB_ALBUMS = 1;
        static final int TAB_ARTISTS = 2;
        static final int TAB_PLAYLISTS = 3;
        static final int TAB_FAVORITES = 4;
        static final int TAB_HISTORY = 5;

        /**
         * Must equal the number of cases in getItem, or the pager requests a position that returns
         * a null fragment.
         */
        static final int TAB_COUNT = 6;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 to 5 falls through and returns null.
            switch (position) {
                case TAB_ALBUMS:
                    return getString(R.string.albums);
                case TAB_ARTISTS:
                    return getString(R.string.artists);
                case TAB_PLAYLISTS:
                    return getString(R.string.playlists);
                case TAB_FAVORITES:
                    return getString(R.string.title_all_favorites);
                case TAB_ALL_MUSICS:
                    return getString(R.string.title_all_musics);
                case TAB_HISTORY:
                    return getString(R.string.history);
            }

            return null;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Three of the tabs reuse SongListFragment with different constructor arguments. The
            // outer getString works here because this adapter is an inner, non-static class.
            Fragment f = null;
            switch (position) {
                case TAB_ALL_MUSICS:
                    f = SongListFragment.newInstance(7, getString(R.string.title_all_musics), -1);
                    break;
                case TAB_ALBUMS:
                    f = AlbumListFragment.newInstance();
                    break;
                case TAB_ARTISTS:
                    f = ArtistListFragment.newInstance();
                    break;
                case TAB_PLAYLISTS:
                    f = PlaylistListFragment.newInstance();
                    break;
                case TAB_FAVORITES:
                    f = SongListFragment.newInstance(1, getString(R.string.title_all_favorites), -3);
                    break;
                case TAB_HISTORY:
                    f = SongListFragment.newInstance(2, getString(R.string.title_all_history), -2);
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}

/*
 * Hosts three tabbed pages in a ViewPager: a video list, a folder list and a watch history, which
 * it reaches again by the tag the pager adapter gives them. The toolbar search box filters the
 * video page, and the search and gift items swap visibility as the page changes. A floating button
 * replays the last watched video from values kept in preferences, shown on resume only while that
 * file still exists. When the host is MainActivity, it is captured in onAttach and used to unlock
 * and open the drawer.
 */
package com.telvinix.musicplayer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.goodapp.core.AdBannerLoader;
import com.goodapp.core.GiftHelper;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.exoplayer.ExoPlayerActivity;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.media.AppUtils;

import java.io.File;

/**
 * Shows the video list, the folder list and the watch history in tabs.
 */
public class VideoFragment extends Fragment
{
	/**
	 * Page positions serve both as the adapter's switch cases and as the tag suffix used by
	 * getPageFragment, so they must stay within 0 to TAB_COUNT - 1.
	 */
	private static final int TAB_COUNT = 3;
	static final int TAB_VIDEOS = 0, TAB_HISTORY = 2;
	private static final int TAB_FOLDERS = 1;

	private MenuItem searchItem;
	private MenuItem giftItem;
	private SearchView searchView;
	private FloatingActionButton playLastVideoButton;
	private SharedPreferences preferences;
	/**
	 * Set in onAttach only when the host is MainActivity; every use checks it for null.
	 */
	private MainActivity mainActivity = null;

	public static VideoFragment newInstance() {
		return new VideoFragment();
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (mainActivity != null)
			mainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		// preferences is assigned here, after the view exists and before onResume reads it.
		preferences = AppUtils.getPreferences(requireContext());
		initToolbar(view);
		initViews(view);
	}

	private void initToolbar(View view) {
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.nav_video);
		toolbar.setNavigationIcon(R.drawable.ic_nav);
		toolbar.setNavigationOnClickListener(v -> {
			// Clears keyboard focus from the search box before the drawer opens.
			searchView.clearFocus();
			if (mainActivity != null) mainActivity.openDrawer();
		});
		toolbar.inflateMenu(R.menu.menu_video);
		toolbar.setOnMenuItemClickListener(item -> {
			if (item.getItemId() == R.id.action_gift) {
				GiftHelper.show(requireActivity().getSupportFragmentManager());
				if (mainActivity != null) mainActivity.showInterstitialAd();
			}

			// Returns false for every item, reporting the click as not consumed.
			return false;
		});

		searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
		// Filtering runs on every keystroke as well as on submit, and both callbacks report the
		// event as handled.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override public boolean onQueryTextChange(String newText) {
				filterVideos(newText);
				return true;
			}

			@Override public boolean onQueryTextSubmit(String query) {
				filterVideos(query);
				return true;
			}
		});

		giftItem = toolbar.getMenu().findItem(R.id.action_gift);
		searchItem = toolbar.getMenu().findItem(R.id.action_search);

		// The videos page comes first, so the gift item starts hidden and search starts visible,
		// matching updateMenuForPage for position 0.
		giftItem.setVisible(false);
	}

	private void initViews(View view) {
		FrameLayout adView = view.findViewById(R.id.admob_banner);
		AdBannerLoader.with(requireActivity(), adView).setAdUnitId(getString(R.string.smart_banner_ad_id)).load();

		playLastVideoButton = view.findViewById(R.id.btn_play_last_video);
		playLastVideoButton.setOnClickListener(v -> {
			String path = preferences.getString("last_video_path", null);
			if (path != null)
			{
				// Audio playback is paused first unless it already is; the player then opens at
				// the saved position, with 0 and an empty title as defaults.
				if (!PlayerState.paused)
					PlaybackController.pause(getContext());

				Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
				intent.putExtra("video_name", preferences.getString("last_video_title", ""));
				intent.putExtra("video_path", path);
				intent.putExtra("last_video_time", preferences.getLong("last_video_time", 0));
				requireActivity().startActivity(intent);
			}
		});

		VideoPagerAdapter adapter = new VideoPagerAdapter(getChildFragmentManager());

		ViewPager pager = view.findViewById(R.id.view_pager);
		// A limit of 2 keeps all three pages alive, so getPageFragment can find any page once it
		// has been created.
		pager.setOffscreenPageLimit(TAB_COUNT - 1);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(int position) {
				updateMenuForPage(position);
				updatePlayLastButton(true);
			}
		});

		TabLayout tabLayout = view.findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(pager);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (preferences.getBoolean("play_last_video", false))
		{
			String path = preferences.getString("last_video_path", null);
			// The button appears only while the flag is set and the saved file still exists; a
			// missing path or file clears the flag so later checks skip it.
			if (path != null && new File(path).exists()) {
				playLastVideoButton.show();
			} else {
				playLastVideoButton.hide();
				preferences.edit().putBoolean("play_last_video", false).apply();
			}
		} else playLastVideoButton.hide();

		searchView.clearFocus();
	}

	void hidePlayLastButton()
	{
		if (playLastVideoButton.isShown())
			playLastVideoButton.hide();
	}

	void refreshFolders() {
		Fragment page = getPageFragment(TAB_FOLDERS);
		if (page instanceof FolderFragment)
			((FolderFragment) page).loadFolders();
	}

	/**
	 * Removes the focus from the search field.
	 */
	void clearSearchFocus()
	{
		if (!searchView.isIconified())
			searchView.clearFocus();
	}

	public boolean closeSearch() {
		if (searchView.isIconified())
			return false;

		searchView.onActionViewCollapsed();
		return true;
	}

	void updatePlayLastButton(boolean visible)
	{
		// Does nothing while the play-last flag is off, and onResume clears that flag when the
		// saved file is missing.
		if (preferences.getBoolean("play_last_video", false))
		{
			if (visible)
			{
				if (!playLastVideoButton.isShown())
					playLastVideoButton.show();
			}
			else
			{
				if (playLastVideoButton.isShown())
					playLastVideoButton.hide();
			}
		}
	}

	private void filterVideos(String keyword)
	{
		Fragment page = getPageFragment(TAB_VIDEOS);
		if (page instanceof VideoTabFragment)
			((VideoTabFragment) page).filterVideos(keyword);
	}

	private Fragment getPageFragment(int position) {
		// Builds the tag FragmentPagerAdapter gives its pages, the pager's view id plus the
		// position; the result is null until that page exists, and every caller's instanceof check
		// then skips the call.
		return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
	}

	private void updateMenuForPage(int position) {
		if (position == TAB_VIDEOS) {
			searchItem.setVisible(true);
			giftItem.setVisible(false);
		}
		else {
			// Leaving the videos page collapses an open search box and shows the gift item in
			// place of search.
			closeSearch();
			searchItem.setVisible(false);
			giftItem.setVisible(true);
		}
	}

	void notifyPageSelected(int position)
	{
		Fragment page;
		// Reloads the other video list: selecting the videos position reloads the history page,
		// and any other position reloads the videos page.
		if (position == TAB_VIDEOS)
			page = getPageFragment(TAB_HISTORY);
		else
			page = getPageFragment(TAB_VIDEOS);

		if (page instanceof VideoTabFragment)
			((VideoTabFragment) page).loadVideos();
	}

	private class VideoPagerAdapter extends FragmentPagerAdapter
	{
		VideoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override @NonNull
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case TAB_VIDEOS:
					return VideoTabFragment.newInstance(TAB_VIDEOS);
				case TAB_FOLDERS:
					return new FolderFragment();
				case TAB_HISTORY:
					return VideoTabFragment.newInstance(TAB_HISTORY);
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		@Nullable
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
				case TAB_VIDEOS:
					return getString(R.string.nav_video);
				case TAB_FOLDERS:
					return getString(R.string.folders);
				case TAB_HISTORY:
					return getString(R.string.history);
				default:
					return null;
			}
		}
	}
}

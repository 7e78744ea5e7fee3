/*
 * Drives the now-playing UI inside a sliding panel: a compact control bar and a full player screen
 * whose pager holds a visualizer page, a playback page and a queue page. State is read from and
 * written to the static fields of PlayerState. Seek and repeat changes go to
 * PlaybackService.serviceHandler as numbered messages, and shuffle and repeat flags persist in
 * preferences. The host calls updateSongInfo, updateProgress, setPanelState and onPanelSlide;
 * these touch views bound in bindViews, so the view must exist first. Child pages are found by the
 * tags FragmentPagerAdapter gives them, so a lookup returns null until that page has been created.
 */
package com.telvinix.musicplayer.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.receiver.MusicWidgetProvider;
import com.telvinix.musicplayer.service.PlaybackService;
import com.telvinix.musicplayer.view.CircleImageView;

import me.relex.circleindicator.CircleIndicator;

public class PlaybackControlFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Argument key read in onCreate. The no-argument factory leaves it unset, so the panel starts
     * collapsed.
     */
    private static final String PANEL_EXPANDED_KEY = "panelExpanded";
    private static final int PAGE_COUNT = 3;
    /**
     * Pager positions; getItem and the three child lookups both depend on these values matching.
     */
    private static final int PAGE_VISUALIZER = 0;
    private static final int PAGE_PLAYBACK = 1;
    private static final int PAGE_QUEUE = 2;

    private ImageView playPauseButton;
    private ImageView playPauseButtonPlayback;
    private TextView titleText;
    private TextView playbackTitleText;
    private TextView artistText;
    private TextView playbackArtistText;
    private CircleImageView thumbnailView;
    private View playbackControlsLayout;
    private View playSongLayout;
    private View songBackground;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    private ImageView shuffleButton;
    private TextView currentDurationText;
    private TextView durationText;
    /**
     * Read only in bindViews, to choose the starting panel look.
     */
    private boolean panelExpanded = false;
    private SharedPreferences preferences;
    private ImageView repeatButton;
    private Animation rotateAnimation;
    /**
     * Track length cached by updateProgress and used to turn bar positions into times; it is 0
     * until the first update.
     */
    private long songDuration = 0;

    public static PlaybackControlFragment newInstance() {
        return new PlaybackControlFragment();
    }

    public static PlaybackControlFragment newInstance(boolean panelExpanded) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(PANEL_EXPANDED_KEY, panelExpanded);
        final PlaybackControlFragment playbackFragment = new PlaybackControlFragment();
        playbackFragment.setArguments(bundle);
        return playbackFragment;
    }

    private void refreshPlaybackFragment() {
        final PlaybackFragment playbackFragment = getPlaybackFragment();
        if (null != playbackFragment) {
            playbackFragment.updateLikeButton();
        }
    }

    /**
     * Repeat is three states built from two flags. Neither flag shows no repeat, repeatAll alone
     * shows repeat-all, and both together show repeat-one. repeatOne without repeatAll also falls
     * to the no-repeat icon.
     */
    private void updateRepeatIcon() {
        if (PlayerState.repeatOne && PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlayerState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    private void updateShuffleIcon() {
        if (PlayerState.shuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_non_shuffle);
        }
    }

    private void updatePlayPauseIcon() {
        // Besides the two play/pause icons, the rotating background and the playback page's
        // rotation also follow PlayerState.playing.
        if (PlayerState.playing) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playPauseButtonPlayback.setImageResource(R.drawable.ic_pause);
            songBackground.clearAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playPauseButtonPlayback.setImageResource(R.drawable.ic_play);
            songBackground.startAnimation(rotateAnimation);
        }
        final PlaybackFragment playbackFragment = getPlaybackFragment();
        if (null != playbackFragment) {
            playbackFragment.setRotating(PlayerState.playing);
        }
    }

    /**
     * Cycles off → all → one → off. Message 10 carries the new repeat-one flag and is sent only
     * when entering or leaving the one state; the step into repeat-all sends nothing. Both flags
     * are then saved and the widgets redrawn.
     */
    private void toggleRepeat() {
        if (PlayerState.repeatAll) {
            if (PlayerState.repeatOne) {
                PlayerState.repeatAll = false;
                PlayerState.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                PlaybackService.serviceHandler.sendMessage(PlaybackService.serviceHandler.obtainMessage(10, false));
            } else {
                PlayerState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.serviceHandler.sendMessage(PlaybackService.serviceHandler.obtainMessage(10, true));
            }
        } else {
            PlayerState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_repeat_one", PlayerState.repeatOne);
        editor.putBoolean("pref_repeat_all", PlayerState.repeatAll);
        editor.apply();
        notifyWidgets();
    }

    private void toggleShuffle() {
        // Flip and persist first, then reshuffle so the queue order matches the new flag before
        // the icon and widgets refresh.
        PlayerState.shuffle = !PlayerState.shuffle;
        preferences.edit().putBoolean("pref_shuffle", PlayerState.shuffle).apply();
        PlayerState.reshuffle();
        updateShuffleIcon();
        notifyWidgets();
    }

    private void notifyWidgets() {
        // Stops when the fragment is detached, since both the component name and the widget
        // manager need a context.
        if (null == getContext())
            return;
        final ComponentName componentName = new ComponentName(getContext(), MusicWidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        // Broadcasts APPWIDGET_UPDATE naming every placed MusicWidgetProvider instance so each
        // redraws with the new state; with no widgets the id array is empty.
        final int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        final Intent broadcastIntent = new Intent(getContext(), MusicWidgetProvider.class);
        broadcastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        requireActivity().sendBroadcast(broadcastIntent);
    }

    private QueueFragment getQueueFragment() {
        if (!isAdded())
            return null;
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so the
        // queue page is found at position 2. A missing or differently typed fragment yields null.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_QUEUE);
        if (fragment instanceof QueueFragment) {
            return (QueueFragment) fragment;
        }
        return null;
    }

    private PlaybackFragment getPlaybackFragment() {
        if (!isAdded())
            return null;
        final Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_PLAYBACK);
        if (fragment instanceof PlaybackFragment) {
            return (PlaybackFragment) fragment;
        }
        return null;
    }

    private VisualizerFragment getVisualizerFragment() {
        if (!isAdded())
            return null;
        final Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_VISUALIZER);
        if (fragment instanceof VisualizerFragment) {
            return (VisualizerFragment) fragment;
        }
        return null;
    }

    /**
     * Scrolls the queue to the playing item if that page exists, then resyncs the three toggle
     * icons.
     */
    public void refreshAll() {
        final QueueFragment queueFragment = getQueueFragment();
        if (null != queueFragment) {
            queueFragment.scrollToPlaying();
        }
        updatePlayPauseIcon();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    @Override
    public void onClick(View v) {
        // The compact and full-screen variants of play/pause, next and previous share the same
        // branches.
        switch (v.getId()) {
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // Play or pause is chosen from the shared flag; the icon is not changed in this
                // method.
                if (PlayerState.playing)
                    PlaybackController.pause(getActivity());
                else
                    PlaybackController.play(getActivity());
                break;
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.btn_timer:
                DialogUtil.showSleepTimerDialog(getActivity());

                // The parity of the current time in milliseconds shows the interstitial on about
                // half of the timer openings.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showInterstitialAd();
                }
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.playNext(getActivity());
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.playPrevious(getActivity());
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.ll_playback_control:
                // Tapping the compact bar expands the panel only when the queue is not empty and
                // the host is MainActivity.
                if (getActivity() instanceof MainActivity && !PlayerState.queue.isEmpty())
                    ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the one-argument factory was used.
        if (null != getArguments()) {
            panelExpanded = getArguments().getBoolean(PANEL_EXPANDED_KEY);
        }
        preferences = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label follows the bar during both drags and programmatic updates, converted with the
        // cached songDuration.
        currentDurationText.setText(AppUtils.formatTime(AppUtils.progressToTime(seekBar.getProgress(), (int) songDuration)));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateShuffleIcon();
        updateRepeatIcon();

        // The visualizer is attached on every resume, but only once the pager has created that
        // page.
        final VisualizerFragment visualizerFragment = getVisualizerFragment();
        if (null != visualizerFragment) {
            visualizerFragment.attachVisualizer();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Message 8 carries the bar position as arg1 and is sent only when the service is prepared
        // and not preparing.
        if (!PlaybackService.preparing && PlaybackService.prepared) {
            PlaybackService.serviceHandler.sendMessage(PlaybackService.serviceHandler.obtainMessage(8, this.seekBar.getProgress(), 0));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // While the service is preparing nothing happens. Otherwise the label is set, and message
        // 7 with the final position goes out only if prepared. this.seekBar is the same bar that
        // was bound in bindViews.
        if (!PlaybackService.preparing) {
            if (PlaybackService.prepared) {
                PlaybackService.serviceHandler.sendMessage(PlaybackService.serviceHandler.obtainMessage(7, this.seekBar.getProgress(), 0));
            }
            currentDurationText.setText(AppUtils.formatTime(AppUtils.progressToTime(this.seekBar.getProgress(), (int) songDuration)));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view fields are assigned here; any public update method called before this point
        // would hit null fields.
        bindViews(view);
    }

    public void updateSongInfo() {
        // Runs only for an index below the queue size. An empty queue or an index past the end
        // leaves the views unchanged but still refreshes the queue page.
        if (!PlayerState.queue.isEmpty() && PlayerState.currentPosition < PlayerState.queue.size()) {
            // A negative index means no song has been chosen yet. The first song becomes current,
            // and the service is started with action_init_player.
            if (PlayerState.currentPosition < 0) {
                PlayerState.currentPosition = 0;
                PlayerState.playingSongId = PlayerState.queue.get(0).getId();
                final Intent serviceIntent = new Intent(getActivity(), PlaybackService.class);
                serviceIntent.setAction("action_init_player");
                requireActivity().startService(serviceIntent);
            }
            final Song song = PlayerState.queue.get(PlayerState.currentPosition);
            titleText.setText(song.getTitle());
            playbackTitleText.setText(song.getTitle());
            artistText.setText(song.getArtist());
            playbackArtistText.setText(song.getArtist());
            final PlaybackFragment playbackFragment = getPlaybackFragment();

            // Album art loads synchronously on the calling thread. With no art the thumbnail is
            // hidden and the playback page receives a null bitmap.
            final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaUtils.getAlbumArtUri(song.getAlbumId()).toString());
            if (null != bitmap) {
                thumbnailView.setVisibility(View.VISIBLE);
                thumbnailView.setImageBitmap(bitmap);
            } else {
                thumbnailView.setVisibility(View.GONE);
            }

            if (null != playbackFragment) {
                playbackFragment.setThumbnail(bitmap);
            }

            updatePlayPauseIcon();
            refreshPlaybackFragment();
            updateShuffleIcon();
        }
        // Rebuilds the whole queue list; updateSongInfoAndQueue differs only by calling
        // updatePlayingItem at this point.
        final QueueFragment queueFragment = getQueueFragment();
        if (null != queueFragment) {
            queueFragment.refreshList();
        }
    }

    /**
     * Same steps as updateSongInfo, but the queue page only refreshes its playing item rather than
     * its whole list.
     */
    public void updateSongInfoAndQueue() {
        if (!PlayerState.queue.isEmpty() && PlayerState.currentPosition < PlayerState.queue.size()) {
            if (PlayerState.currentPosition < 0) {
                PlayerState.currentPosition = 0;
                PlayerState.playingSongId = PlayerState.queue.get(0).getId();
                final Intent serviceIntent = new Intent(getActivity(), PlaybackService.class);
                serviceIntent.setAction("action_init_player");
                requireActivity().startService(serviceIntent);
            }
            final Song song = PlayerState.queue.get(PlayerState.currentPosition);
            titleText.setText(song.getTitle());
            playbackTitleText.setText(song.getTitle());
            artistText.setText(song.getArtist());
            playbackArtistText.setText(song.getArtist());
            final PlaybackFragment playbackFragment = getPlaybackFragment();

            final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaUtils.getAlbumArtUri(song.getAlbumId()).toString());
            if (null != bitmap) {
                thumbnailView.setVisibility(View.VISIBLE);
                thumbnailView.setImageBitmap(bitmap);
            } else {
                thumbnailView.setVisibility(View.GONE);
            }

            if (null != playbackFragment) {
                playbackFragment.setThumbnail(bitmap);
            }
            updatePlayPauseIcon();
            refreshPlaybackFragment();
            updateShuffleIcon();
        }
        final QueueFragment queueFragment = getQueueFragment();
        if (null != queueFragment) {
            queueFragment.updatePlayingItem();
        }
    }

    private void bindViews(View v) {
        final ViewPager viewPager = v.findViewById(R.id.view_pager);
        // The child fragment manager scopes the pages to this fragment, and it is the manager the
        // tag lookups search.
        final PlayerPagerAdapter playerPagerAdapter = new PlayerPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(playerPagerAdapter);
        final CircleIndicator pageIndicator = v.findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(viewPager);
        // Opens on the playback page, the middle of the three.
        viewPager.setCurrentItem(PAGE_PLAYBACK);
        playPauseButton = v.findViewById(R.id.iv_play_pause);
        playPauseButtonPlayback = v.findViewById(R.id.iv_play_pause_playback);
        titleText = v.findViewById(R.id.song_title);
        playbackTitleText = v.findViewById(R.id.playback_song_title);
        artistText = v.findViewById(R.id.song_artist);
        playbackArtistText = v.findViewById(R.id.playback_song_artist);
        thumbnailView = v.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = v.findViewById(R.id.playback_controls_layout);
        playSongLayout = v.findViewById(R.id.play_song_layout);
        songBackground = v.findViewById(R.id.song_background);
        progressBar = v.findViewById(R.id.song_progress_normal);
        shuffleButton = v.findViewById(R.id.iv_shuffle);
        repeatButton = v.findViewById(R.id.iv_repeat);
        seekBar = v.findViewById(R.id.seek_bar_duration);
        currentDurationText = v.findViewById(R.id.text_current_duration);
        durationText = v.findViewById(R.id.text_duration);

        playbackTitleText.setSelected(true);
        seekBar.setOnSeekBarChangeListener(this);
        v.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        v.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_back).setOnClickListener(this);
        v.findViewById(R.id.btn_timer).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        v.findViewById(R.id.btn_repeat).setOnClickListener(this);
        v.findViewById(R.id.ll_playback_control).setOnClickListener(this);
        // The animation is loaded before updateSongInfo runs, because that call can start it
        // through updatePlayPauseIcon.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        updateSongInfo();
        // Without the expanded flag the full screen starts invisible; with it, the expanded layout
        // is applied at once.
        if (!panelExpanded) {
            playSongLayout.setAlpha(0);
        } else {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        refreshPlaybackFragment();
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState newState) {
        // EXPANDED hides the compact bar entirely. COLLAPSED only restores alpha and leaves any
        // GONE visibility for onPanelSlide to undo. Other states change nothing.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0f);
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1f);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1f);
            playSongLayout.setAlpha(0);
        }
    }

    public void onPanelSlide(float slideOffset) {
        // Undoes the GONE set for EXPANDED so the bar can fade back in.
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        // Crossfade: at slideOffset 0.25 the compact bar is at 0.75 alpha and the full screen at
        // 0.25.
        playbackControlsLayout.setAlpha(1 - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    /**
     * progress[0] is the current position and progress[1] the length, so the array needs at least
     * two entries. Both bars receive the same converted value.
     */
    public void updateProgress(long[] progress) {
        songDuration = progress[1];
        currentDurationText.setText(AppUtils.formatTime(progress[0]));
        durationText.setText(AppUtils.formatTime(progress[1]));
        final int seekBarProgress = AppUtils.progressOf(progress[0], songDuration);
        seekBar.setProgress(seekBarProgress);
        progressBar.setProgress(seekBarProgress);
    }

    private class PlayerPagerAdapter extends FragmentPagerAdapter {

        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions outside 0–2 return null; a getCount of 3 keeps the pager from asking for
            // them.
            switch (position) {
                case PAGE_VISUALIZER:
                    return new VisualizerFragment();
                case PAGE_PLAYBACK:
                    return PlaybackFragment.newInstance();
                case PAGE_QUEUE:
                    return QueueFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}

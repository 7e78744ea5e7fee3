/*
 * Drives the now-playing screen. It shows the current song's album art, a like button and buttons
 * for volume, the system equalizer, adding to a playlist, sharing and a store page, plus a native
 * ad slot. Every song lookup reads the shared PlayerState queue at PlayerState.currentPosition and
 * is skipped when that index is out of range. Favorites live in shared preferences as one id
 * string. onCreate loads those preferences before onViewCreated runs bindViews, which reads them
 * through updateSongInfo. The host activity must be MainActivity, which is cast to for ads,
 * playlists, favorites, the panel and the audio session id.
 */
package com.telvinix.musicplayer.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.goodapp.core.NativeAd;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.DialogUtil;
import com.telvinix.musicplayer.media.Logger;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.media.ToastHelper;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.view.CircleImageView;

/**
 * Implements PlaylistChooserDialog.Listener so the chooser opened from the add-to-playlist button
 * reports its result back here.
 */
public class PlaybackFragment extends Fragment implements
        View.OnClickListener,
        PlaylistChooserDialog.Listener {

    private CircleImageView thumbView;
    private View musicIconView, backgroundView;

    private Animation rotateAnimation;
    private FrameLayout adHolder;

    private ImageView likeButton;
    /**
     * Set in onCreate, which runs before any view exists; holds the favorites string under the key
     * pref_list_favorites.
     */
    private SharedPreferences preferences;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppUtils.getPreferences(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Drops the ad container along with the view; bindViews looks it up again when a new view
        // is created.
        adHolder = null;
        super.onDestroyView();
    }

    /**
     * Looks up the views and wires every button to onClick, then fills in the song info and starts
     * the ad load. updateSongInfo needs thumbView, musicIconView and likeButton already bound, so
     * it must come after the lookups.
     */
    private void bindViews(View view) {
        adHolder = view.findViewById(R.id.native_ad_holder);
        thumbView = view.findViewById(R.id.song_thumb);

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        backgroundView = view.findViewById(R.id.song_background);
        musicIconView = view.findViewById(R.id.ic_music);

        likeButton = view.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);

        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_ads).setOnClickListener(this);

        updateSongInfo();
        loadNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the paused flag, so each time the screen returns a paused player clears the spin
        // and a playing one restarts it.
        setRotating(PlayerState.paused);
    }

    /**
     * Builds the native ad into adHolder with the ad layout and unit id. On load musicIconView is
     * hidden, and on failure it is shown. The album-art code toggles the same view, so whichever
     * runs last decides its visibility.
     */
    private void loadNativeAd() {
        NativeAd nativeAd = new NativeAd.Builder(requireContext())
                .setContainer(adHolder)
                .setLayout(R.layout.layout_ad_native)
                .setAdUnitId(getString(R.string.ad_native_advanced_id))
                .build();
        nativeAd.setListener(new NativeAd.Listener() {
            @Override
            public void onAdLoaded() {
                musicIconView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int error) {
                musicIconView.setVisibility(View.VISIBLE);
            }
        });
        nativeAd.load();
    }

    // The background spins only while playback is running.
    void setRotating(boolean rotating) {
        // Does nothing before bindViews has set the view. A true argument clears any running
        // animation, and false starts rotateAnimation.
        if (backgroundView != null) {
            if (rotating) {
                backgroundView.clearAnimation();
            } else {
                backgroundView.startAnimation(rotateAnimation);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both remove-ads ids open the store page for the package id passed here.
            case R.id.text_remove_ads:
            case R.id.btn_remove_ads:
                AppUtils.openAppPage(requireActivity(), "com.goodapp.videoplayer.movie.musicplayer.pro");
                break;
            case R.id.btn_volume:
                showVolumeDialog();
                // Shows an interstitial on roughly every second click.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showInterstitialAd();
                }
                break;
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.btn_add_to_playlist:
                // Opens the chooser only when currentPosition is a valid index into the queue. The
                // chooser answers through onPlaylistNameExists or onPlaylistCreated.
                if (PlayerState.currentPosition >= 0
                        && PlayerState.queue.size() > 0
                        && PlayerState.currentPosition < PlayerState.queue.size()) {
                    PlaylistChooserDialog
                            .newInstance(PlayerState.queue.get(PlayerState.currentPosition).getId(), this)
                            .show(requireActivity().getSupportFragmentManager(), null);
                }
                break;
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_share:
                // Shares the file at the current song's path after the same index check.
                if (PlayerState.currentPosition >= 0
                        && PlayerState.queue.size() > 0
                        && PlayerState.currentPosition < PlayerState.queue.size()) {
                    Song song = PlayerState.queue.get(PlayerState.currentPosition);
                    AppUtils.shareFile(getActivity(), song.getPath());
                }
                break;
        }
    }

    @Override
    public void onPlaylistNameExists(long targetPlaylistId, String targetPlaylistName, long songId) {
        // Asks before overwriting. On confirm the existing playlist is emptied first, then the
        // song is added by name, and MainActivity reloads its playlists.
        DialogUtil.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> {
                    MediaUtils.clearPlaylist(getActivity(), targetPlaylistId);
                    MediaUtils.addSongToPlaylist(getActivity(), targetPlaylistName, songId);
                    ((MainActivity) requireActivity()).refreshPlaylists();
                });
    }

    @Override
    public void onPlaylistCreated(String targetPlaylistName, long songId) {
        MediaUtils.addSongToPlaylist(getActivity(), targetPlaylistName, songId);
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    /**
     * Opens the system audio effect panel for MainActivity's audio session. When no activity
     * handles the intent, the custom-equalizer flag decides: if it is set the sliding panel is
     * collapsed, and if not a not-supported toast is shown.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                    ((MainActivity) requireActivity()).getAudioSessionId());
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            Logger.error(e.toString());
            if (PlayerState.useCustomEqualizer) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastHelper.show(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Maps the music stream straight onto the seek bar: the range runs from 0 to the stream
     * maximum and starts at the current volume. The plus and minus buttons only move the seek bar,
     * and setProgress fires onProgressChanged, which is what actually changes the volume.
     */
    private void showVolumeDialog() {
        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        SeekBar seekBar = view.findViewById(R.id.seek_bar_volume);
        seekBar.setMax(max);
        seekBar.setProgress(volume);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last volume step applied to the stream; it starts at the volume read when the dialog
            // opened.
            int lastProgress = volume;

            // Steps the stream volume one unit at a time towards the new progress.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: with lastProgress 5, progress 8 gives three ADJUST_RAISE calls and
                // progress 3 gives two ADJUST_LOWER calls. Equal values run neither loop.
                if (progress > lastProgress) {
                    for (int i = 0; i < progress - lastProgress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastProgress - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each button moves the seek bar one step and stops at 0 or at the stream maximum, so the
        // listener never sees a value outside that range.
        view.findViewById(R.id.btn_volume_up).setOnClickListener(v -> {
            int volumeLevel = seekBar.getProgress();
            if (volumeLevel < max) {
                volumeLevel++;
                seekBar.setProgress(volumeLevel);
            }
        });

        view.findViewById(R.id.btn_volume_down).setOnClickListener(v -> {
            int volumeLevel = seekBar.getProgress();
            if (volumeLevel > 0) {
                volumeLevel--;
                seekBar.setProgress(volumeLevel);
            }
        });

        Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .create();
        // getWindow can return null, so the dialog animation style is set only when a window
        // exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Loads the album art synchronously through the image loader from the album's art URI. With
     * art, the thumbnail replaces the music icon; without it, the icon shows and the thumbnail
     * leaves the layout. The like icon is only switched to enabled here; otherwise the button
     * keeps its current image.
     */
    private void updateSongInfo() {
        if (PlayerState.currentPosition >= 0
                && PlayerState.queue.size() > 0
                && PlayerState.currentPosition < PlayerState.queue.size()) {
            Song playingSong = PlayerState.queue.get(PlayerState.currentPosition);
            thumbView.setImageBitmap(null);
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaUtils.getAlbumArtUri(playingSong.getAlbumId()).toString());
            if (bitmap != null) {
                musicIconView.setVisibility(View.INVISIBLE);
                thumbView.setVisibility(View.VISIBLE);
                thumbView.setImageBitmap(bitmap);
            } else {
                musicIconView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
            }
            String favorite = preferences.getString("pref_list_favorites", "");
            // Wrapping both sides in commas matches whole ids: favorites "3,15," becomes ",3,15,",
            // which contains ",15," but not ",5,".
            if (!TextUtils.isEmpty(favorite) && ("," + favorite).contains("," + playingSong.getId() + ",")) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            }
        }
    }

    /**
     * Sets the like icon from the favorites string for the current song, and sets the plain icon
     * when the position is out of range. likeButton is null until bindViews runs, so each branch
     * checks it.
     */
    void updateLikeButton() {
        int position = PlayerState.currentPosition;
        if (position >= 0 && position < PlayerState.queue.size()) {
            Song song = PlayerState.queue.get(PlayerState.currentPosition);
            String id = song.getId() + ",";
            String favorite = preferences.getString("pref_list_favorites", "");

            if (likeButton != null) {
                if (("," + favorite).contains("," + id)) {
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                } else {
                    likeButton.setImageResource(R.drawable.ic_btn_like);
                }
            }
        } else if (likeButton != null) {
            likeButton.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**
     * Shows the given art, or the music icon for null, the same way updateSongInfo does. Any
     * exception, such as from a view field still null before bindViews, is caught and printed.
     */
    void setThumbnail(Bitmap bitmap) {
        try {
            thumbView.setImageBitmap(null);
            if (bitmap != null) {
                musicIconView.setVisibility(View.INVISIBLE);
                thumbView.setVisibility(View.VISIBLE);
                thumbView.setImageBitmap(bitmap);
            } else {
                musicIconView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Favorites are stored as a comma-terminated list of song ids.
    private void toggleFavorite() {
        // Out of range, nothing changes and nothing is saved.
        if (PlayerState.queue.size() > PlayerState.currentPosition && PlayerState.currentPosition >= 0) {
            String id = PlayerState.queue.get(PlayerState.currentPosition).getId() + ",";
            String favorite = preferences.getString("pref_list_favorites", "");
            boolean like = true;

            // Example: favorites "5,12," with id "12," gives ",5,12,", then ",5,", then "5,". Id
            // "7," is appended to give "5,12,7,", and an empty string becomes just "7,".
            if (!"".equals(favorite)) {
                if (("," + favorite).contains("," + id)) {
                    like = false;
                    // Anchored on the leading comma, so "1," does not match inside "11,".
                    favorite = ("," + favorite).replace("," + id, ",").substring(1);
                } else {
                    favorite += id;
                }
            } else {
                favorite = id;
            }

            if (like) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
            // apply writes the preference asynchronously, and then MainActivity is asked to
            // refresh its favorites.
            preferences.edit().putString("pref_list_favorites", favorite).apply();
            ((MainActivity) requireActivity()).refreshFavorites();
        }
    }
}

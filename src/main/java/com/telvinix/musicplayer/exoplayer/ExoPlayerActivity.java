package com.telvinix.musicplayer.exoplayer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvinix.musicplayer.fragment.PitchSpeedDialog;
import com.telvinix.musicplayer.fragment.PlaybackSpeedDialog;
import com.telvinix.musicplayer.fragment.VideoTimerDialogFragment;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.PlaybackSpeedPrefs;

import java.io.File;

/**
 * Plays the video file in the video_path extra, from last_video_time when given, and remembers
 * it as the last video when left. Hosts the speed, pitch and sleep-timer dialogs.
 */
public class ExoPlayerActivity extends AppCompatActivity implements
        PlaybackSpeedDialog.OnSpeedChangedListener,
        PitchSpeedDialog.OnPitchSpeedChangedListener,
        VideoTimerDialogFragment.OnTimerChangedListener {

    /**
     * Created in onCreate and released in onDestroy. The pause in timerRunnable and the position
     * read in onPause both need it to exist.
     */
    private SimpleExoPlayer player;
    private String videoPath;
    private String videoName;
    /**
     * Runs timerRunnable on the main thread, where the player is used.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    // The sleep timer ran out: playback pauses and the timer is cleared.
    private final Runnable timerRunnable = () -> {
        player.pause();
        clearTimer();
    };

    /**
     * The three timer preferences are reset together, so a cleared timer never schedules again.
     */
    private void clearTimer() {
        AppUtils.getPreferences(this).edit()
                .putBoolean("pref_enable_video_timer", false)
                .putLong("pref_video_start_timer", 0)
                .putInt("pref_video_time_countdown", 0)
                .apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        videoPath = getIntent().getStringExtra("video_path");
        videoName = getIntent().getStringExtra("video_name");
        // Milliseconds; 0 plays from the start.
        long startTime = getIntent().getLongExtra("last_video_time", 0);

        TextView titleView = findViewById(R.id.text_video_title);
        titleView.setText(videoName);

        player = new SimpleExoPlayer.Builder(this).build();
        PlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        // Stored speed and pitch are applied before the media is prepared, so playback starts at
        // them.
        updatePlaybackParameters();
        // startTime is the position in milliseconds where playback begins. videoPath must be
        // non-null, or new File throws.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(videoPath))), startTime);
        player.prepare();
        player.setPlayWhenReady(true);

        findViewById(R.id.btn_speed).setOnClickListener(v ->
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), null));
        findViewById(R.id.btn_pitch).setOnClickListener(v ->
                PitchSpeedDialog.newInstance().show(getSupportFragmentManager(), null));
        findViewById(R.id.btn_timer).setOnClickListener(v ->
                new VideoTimerDialogFragment().show(getSupportFragmentManager(), null));

        // A timer set earlier may still be running.
        scheduleTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lists' play-last button reopens this video at this position.
        SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
        editor.putString("last_video_path", videoPath);
        editor.putString("last_video_title", videoName);
        // Saved in milliseconds, the unit onCreate reads back from last_video_time.
        editor.putLong("last_video_time", player.getCurrentPosition());
        editor.putBoolean("play_last_video", true);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The position was already saved in onPause, so pausing here loses nothing.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        // The pending pause is removed before release, so timerRunnable never runs against a
        // released player.
        timerHandler.removeCallbacks(timerRunnable);
        player.release();
        super.onDestroy();
    }

    private void updatePlaybackParameters() {
        player.setPlaybackParameters(new PlaybackParameters(
                PlaybackSpeedPrefs.getSpeed(this), PlaybackSpeedPrefs.getPitchSpeed(this)));
    }

    /**
     * Posts the pause for when the timer stored by VideoTimerDialogFragment runs out, replacing
     * any earlier one; nothing is posted while the timer is off or has already run out.
     */
    private void scheduleTimer() {
        timerHandler.removeCallbacks(timerRunnable);
        SharedPreferences pref = AppUtils.getPreferences(this);
        if (pref.getBoolean("pref_enable_video_timer", false)) {
            // Read into a long, so minutes * 60 * 1000 is computed in long arithmetic.
            long minutes = pref.getInt("pref_video_time_countdown", 0);
            long startTime = pref.getLong("pref_video_start_timer", 0);
            // e.g. a start of 1,000,000 ms and 30 minutes gives 1,000,000 + 1,800,000 = 2,800,000.
            // At a current time of 2,000,000, the delay is 800,000 ms.
            long delay = startTime + minutes * 60 * 1000 - System.currentTimeMillis();
            if (delay > 0) {
                timerHandler.postDelayed(timerRunnable, delay);
            } else {
                // The timer ran out while no player was open: it is cleared and pauses nothing.
                clearTimer();
            }
        }
    }

    @Override
    public void onSpeedChanged(float newSpeed) {
        // Both listeners ignore their argument and reread speed and pitch from the stored
        // preferences.
        updatePlaybackParameters();
    }

    @Override
    public void onPitchSpeedChanged(float pitch) {
        updatePlaybackParameters();
    }

    @Override
    public void onTimerChanged() {
        scheduleTimer();
    }
}

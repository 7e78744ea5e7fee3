package com.telvinix.musicplayer.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.Song;

/**
 * The music lock screen: a full-screen overlay window with the playing song and its controls.
 * SettingsFragment starts the service when the lock screen is enabled and stops it when it is
 * disabled; ScreenReceiver sends open_lock_screen when the screen turns off during playback.
 */
public class LockService extends Service {
    // Takes PlaybackService's MSG_PLAY, MSG_PAUSE, MSG_RESUME and MSG_LOCK_UPDATE; null while the
    // service is not created.
    public static Handler handler;
    // True while the overlay is shown. PlaybackService reads it when a call rings, to reopen the
    // overlay once the call ends.
    public static boolean isRunning;
    private WindowManager windowManager;
    /**
     * This is non-null exactly while the overlay is attached to the window manager. The child
     * views below belong to it.
     */
    private View lockView;
    private TextView titleView;
    private TextView artistView;
    private ImageButton playPauseButton;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The no-argument Handler takes the looper of the thread running onCreate. For a service
        // that is the main thread, so the views are touched there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PlaybackService.MSG_PLAY:
                        updateSongInfo();
                        break;
                    case PlaybackService.MSG_PAUSE:
                    case PlaybackService.MSG_RESUME:
                        updatePlayPauseIcon();
                        break;
                    case PlaybackService.MSG_LOCK_UPDATE:
                        // A call is ringing: the overlay must not cover the phone app.
                        hideLockScreen();
                        break;
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other start leaves the overlay as it is; the service only keeps its handler ready.
        if (intent != null && "open_lock_screen".equals(intent.getAction())) {
            showLockScreen();
        }
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The window is removed before the handler is cleared, so no overlay outlives the service.
        hideLockScreen();
        handler = null;
        super.onDestroy();
    }

    private void showLockScreen() {
        // Already shown: only the song and the icon are brought up to date.
        if (lockView == null) {
            lockView = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
            titleView = lockView.findViewById(R.id.tv_lock_song_title);
            artistView = lockView.findViewById(R.id.tv_lock_song_artist);
            playPauseButton = lockView.findViewById(R.id.btn_lock_play_pause);
            lockView.findViewById(R.id.btn_lock_previous).setOnClickListener(v -> PlaybackController.playPrevious(this));
            lockView.findViewById(R.id.btn_lock_next).setOnClickListener(v -> PlaybackController.playNext(this));
            playPauseButton.setOnClickListener(v -> {
                if (PlayerState.paused) {
                    PlaybackController.play(this);
                } else {
                    PlaybackController.pause(this);
                }
            });
            lockView.findViewById(R.id.btn_unlock).setOnClickListener(v -> hideLockScreen());

            // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            // isRunning follows addView, so it is true only once the window has been added.
            windowManager.addView(lockView, params);
            isRunning = true;
        }
        updateSongInfo();
        updatePlayPauseIcon();
    }

    private void hideLockScreen() {
        if (lockView != null) {
            windowManager.removeView(lockView);
            lockView = null;
        }
        // This is cleared even when nothing was shown, so repeated hides leave the same state.
        isRunning = false;
    }

    private void updateSongInfo() {
        // There is nothing to fill without the overlay or with an empty queue. Otherwise
        // currentPosition is taken to index the queue.
        if (lockView == null || PlayerState.queue.isEmpty()) {
            return;
        }
        Song song = PlayerState.queue.get(PlayerState.currentPosition);
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
    }

    private void updatePlayPauseIcon() {
        // Messages can arrive while the overlay is hidden. The next showLockScreen refreshes the
        // icon then.
        if (lockView == null) {
            return;
        }
        // The icon shows what a tap will do: play while paused, pause otherwise.
        playPauseButton.setImageResource(PlayerState.paused ? R.drawable.ic_play : R.drawable.ic_pause);
    }
}

package com.telvinix.musicplayer.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.goodapp.core.AdManager;
import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.material.navigation.NavigationView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.telvinix.musicplayer.fragment.DetailFragment;
import com.telvinix.musicplayer.fragment.MusicFolderFragment;
import com.telvinix.musicplayer.fragment.MainFragment;
import com.telvinix.musicplayer.fragment.PlaybackControlFragment;
import com.telvinix.musicplayer.fragment.SettingsFragment;
import com.telvinix.musicplayer.fragment.VideoFragment;
import com.telvinix.musicplayer.fragment.VideoListFragment;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.service.PlaybackService;

import java.util.Locale;

/**
 * Hosts the screens in content_layout, the player panel in the sliding layout and the navigation
 * drawer, and passes the playback service's messages on to them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SplashActivity copies its own action onto the intent it starts, so the widget and
     * notification must start it with this same string for the panel to open expanded.
     */
    private static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";

    // PlaybackService sends MSG_PLAY, MSG_PAUSE, MSG_RESUME and MSG_PROGRESS here; null while no
    // MainActivity exists.
    public static Handler handler;
    // Set when the activity is created; SongListFragment reads and clears it.
    public static boolean isActive = false;

    /**
     * The view fields are set in onCreate, so the public panel and drawer methods must not run
     * before it.
     */
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingLayout;
    private PlaybackService playbackService;
    private Handler serviceMessageHandler;

    /**
     * playbackService is null until the bind completes and again after a disconnect;
     * getAudioSessionId returns 0 in both cases.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type leaves playbackService as it was.
            if (service instanceof PlaybackService.LocalBinder) {
                playbackService = ((PlaybackService.LocalBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackService = null;
        }
    };

    /**
     * The anonymous Handler holds this activity; onDestroy drops its pending messages and clears
     * the static reference to it.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language must be set before any view is inflated.
        applyLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set on every creation, including recreation after a rotation.
        isActive = true;

        // ImageLoader is a process-wide instance that outlives this activity, so it is initialised
        // only on the first creation.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        // Bound to the main looper, so handleServiceMessage touches the fragments on the UI thread
        // whichever thread the service sends from.
        serviceMessageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleServiceMessage(msg);
            }
        };
        // The newest MainActivity owns the static handler; onDestroy of an older one leaves it
        // alone.
        handler = serviceMessageHandler;

        // The service is started before it is bound, so it keeps running after the activity
        // unbinds, and its handler exists before the panel's buttons send to it.
        Intent serviceIntent = new Intent(this, PlaybackService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Every item, including an id not listed here, closes the drawer. Returning true marks the
        // item as selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_music) {
                // The music screen is the first one, under everything the back stack holds.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (id == R.id.nav_video) {
                showFragment(VideoFragment.newInstance());
            } else if (id == R.id.nav_folders) {
                showFragment(MusicFolderFragment.newInstance());
            } else if (id == R.id.nav_settings) {
                showFragment(SettingsFragment.newInstance());
            }
            drawerLayout.closeDrawers();
            return true;
        });

        slidingLayout = findViewById(R.id.sliding_layout);
        // Both callbacks reach the panel fragment only once its views exist. Earlier slides are
        // dropped, not queued.
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                PlaybackControlFragment fragment = getControlFragment();
                if (fragment != null) {
                    fragment.onPanelSlide(slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                PlaybackControlFragment fragment = getControlFragment();
                if (fragment != null) {
                    fragment.setPanelState(newState);
                }
            }
        });

        // The widget and the notification open the app with the panel expanded.
        boolean expanded = ACTION_EXPANDED_PANEL.equals(getIntent().getAction());
        // On recreation, the fragment manager restores both fragments itself; replacing them again
        // would throw away the restored ones.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, MainFragment.newInstance())
                    .replace(R.id.panel_layout, PlaybackControlFragment.newInstance(expanded))
                    .commit();
        }
        // The layout is expanded here directly. The fragment learns the same state through
        // newInstance(expanded), because its views do not exist yet.
        if (expanded) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Message 9 makes the service report the current progress.
        if (PlaybackService.serviceHandler != null) {
            PlaybackService.serviceHandler.sendEmptyMessage(9);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity may already have set its own handler.
        if (handler == serviceMessageHandler) {
            handler = null;
        }
        // Messages still queued for this activity are dropped, so none reach it after it is
        // destroyed.
        serviceMessageHandler.removeCallbacksAndMessages(null);
        // Balances the bind in onCreate. Because the service was also started, unbinding does not
        // stop it.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open search closes first, then an expanded panel collapses.
        Fragment content = getContentFragment();
        if (content instanceof VideoFragment && ((VideoFragment) content).closeSearch()) {
            return;
        }
        if (content instanceof VideoListFragment && ((VideoListFragment) content).handleBackPressed()) {
            return;
        }
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            collapsePanel();
            return;
        }
        super.onBackPressed();
    }

    private void applyLanguage() {
        // With no stored language, the device locale is left as it is.
        String language = AppUtils.getPreferences(this).getString("pref_language", null);
        if (language != null) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(locale);
            // Changes the configuration of this activity's resources, which is why onCreate calls
            // this before inflating.
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    /**
     * Each screen goes on the back stack, so back returns to the previous screen and nav_music can
     * pop them all.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    private Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * The panel's fragment once its views exist, else null.
     */
    private PlaybackControlFragment getControlFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.panel_layout);
        // A fragment can be attached without a view, before onCreateView or after its view is
        // destroyed; such a fragment counts as absent.
        if (fragment instanceof PlaybackControlFragment && fragment.getView() != null) {
            return (PlaybackControlFragment) fragment;
        }
        return null;
    }

    private void handleServiceMessage(Message msg) {
        PlaybackControlFragment panel = getControlFragment();
        Fragment content = getContentFragment();
        // Message codes other than these four are ignored.
        switch (msg.what) {
            case PlaybackService.MSG_PLAY:
                // A new song: the panel and the queue show it, the list marks it.
                if (panel != null) {
                    panel.updateSongInfoAndQueue();
                }
                // MainFragment is called only while it has a view. DetailFragment gets the message
                // with no view check.
                if (content instanceof MainFragment && content.getView() != null) {
                    ((MainFragment) content).refreshCurrentTab();
                } else if (content instanceof DetailFragment) {
                    ((DetailFragment) content).handleServiceMessage(msg);
                }
                break;
            case PlaybackService.MSG_PAUSE:
            case PlaybackService.MSG_RESUME:
                if (panel != null) {
                    panel.refreshAll();
                }
                if (content instanceof MainFragment && content.getView() != null) {
                    ((MainFragment) content).scrollCurrentTabToPlaying();
                } else if (content instanceof DetailFragment) {
                    ((DetailFragment) content).handleServiceMessage(msg);
                }
                break;
            case PlaybackService.MSG_PROGRESS:
                // obj is {position, duration} in milliseconds.
                if (panel != null) {
                    // The cast requires the service to put a long[] in obj; any other type throws
                    // ClassCastException here.
                    panel.updateProgress((long[]) msg.obj);
                }
                break;
        }
    }

    /**
     * The panel and the queue show PlayerState again.
     */
    public void refreshPanel() {
        PlaybackControlFragment panel = getControlFragment();
        if (panel != null) {
            panel.updateSongInfo();
        }
    }

    /**
     * The layout and the panel fragment are both set, so the fragment's own controls match the new
     * state. A fragment without views is skipped.
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingLayout.setPanelState(state);
        PlaybackControlFragment panel = getControlFragment();
        if (panel != null) {
            panel.setPanelState(state);
        }
    }

    public void collapsePanel() {
        setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void showInterstitialAd() {
        AdManager.getInstance().showInterstitial(this);
    }

    /**
     * A song was added to a playlist: the playlists tab reloads.
     */
    public void refreshPlaylists() {
        Fragment content = getContentFragment();
        if (content instanceof MainFragment) {
            ((MainFragment) content).refreshPlaylists();
        }
    }

    /**
     * A song was liked or unliked: the favorites tab reloads.
     */
    public void refreshFavorites() {
        Fragment content = getContentFragment();
        if (content instanceof MainFragment) {
            ((MainFragment) content).refreshFavorites();
        }
    }

    /**
     * A song renamed (removed false) or deleted (removed true) from the queue page is updated or
     * removed in the shown list.
     */
    public void onSongChanged(Song song, boolean removed) {
        // Only a MainFragment with a view or a DetailFragment is updated; any other screen keeps
        // its list until it reloads.
        Fragment content = getContentFragment();
        if (content instanceof MainFragment && content.getView() != null) {
            ((MainFragment) content).updateSongInTab(song, removed);
        } else if (content instanceof DetailFragment) {
            ((DetailFragment) content).onSongChanged(song, removed);
        }
    }

    /**
     * The playback service's audio session id, which the equalizer takes; 0 while it is not
     * bound.
     */
    public int getAudioSessionId() {
        if (playbackService != null) {
            return playbackService.getAudioSessionId();
        }
        return 0;
    }
}

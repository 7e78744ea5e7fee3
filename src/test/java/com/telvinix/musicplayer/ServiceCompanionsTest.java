/*
 * Drives the playback service through the components around it, all under Robolectric: its
 * foreground notification, noisy-audio and media-button broadcasts, the media session callback,
 * phone call state, the lock screen overlay service and the home screen widget. Every test starts
 * from the state setUp builds. The stub song list is seeded, the main activity is started, and the
 * first song row is clicked, so the service is already playing the first title. Tests then act on
 * one component and check the shared static PlayerState fields: queue, currentPosition, paused,
 * playing, repeat and shuffle. Delayed behavior is reached by moving the main looper's clock
 * forward with advance, so the chosen wait lengths must cover the service's delays.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.material.navigation.NavigationView;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.receiver.MusicWidgetProvider;
import com.telvinix.musicplayer.service.LockService;
import com.telvinix.musicplayer.service.PlaybackService;
import com.telvinix.musicplayer.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceCompanionsTest {
    private Application app;
    private MainActivity activity;
    private PlaybackService service;
    /**
     * Titles of the first two rows as the list shows them at start. Tests compare PlayerState
     * against these values instead of fixed strings, so they hold for whatever order the list
     * uses.
     */
    private String first, second;

    @Before
    public void setUp() throws Exception {
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
        // Runs AsyncTask work inline on the calling thread, so loads started by the activity and
        // service finish before the next step runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        activity = AppHarness.start();
        RecyclerView list = activity.findViewById(R.id.rv_list_songs);
        first = text(list.getChildAt(0), R.id.song_title);
        second = text(list.getChildAt(1), R.id.song_title);
        // Clicking the first row starts playback. After idling, the harness exposes the running
        // PlaybackService, and the two asserts make sure each test begins with the first song
        // playing and not paused.
        list.getChildAt(0).findViewById(R.id.item_song).performClick();
        AppHarness.idle();
        service = AppHarness.service.get();
        assertEquals(first, playing());
        assertFalse(PlayerState.paused);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String playing() {
        // Looks up the title at PlayerState.currentPosition in the shared queue. It throws if the
        // queue is empty or the position is out of range.
        return PlayerState.queue.get(PlayerState.currentPosition).getTitle();
    }

    private Notification notification() {
        // Returns the notification most recently passed to startForeground, so it reflects the
        // newest state after each action.
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Fires the PendingIntent of one notification action, then idles so the service handles it.
     * The test below shows the indices: 0 is previous, 1 is play/pause, 2 is next and 3 is close.
     */
    private void sendAction(int index) throws Exception {
        notification().actions[index].actionIntent.send();
        AppHarness.idle();
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsDriveTheService() throws Exception {
        Notification n = notification();
        assertEquals(first, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("action_expanded_panel", shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals("Pause", n.actions[1].title.toString());
        sendAction(1);
        assertTrue(PlayerState.paused);
        assertEquals("Play", notification().actions[1].title.toString());
        sendAction(2);
        assertEquals(second, notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(PlayerState.paused);
        sendAction(0);
        assertEquals(first, playing());
        assertEquals(app.getString(R.string.close), notification().actions[3].title.toString());
        sendAction(3);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(PlayerState.paused);
        assertFalse(PlayerState.playing);
    }

    @Test
    public void noisyAudioPausesAndAMediaButtonSkips() {
        // The noisy broadcast pauses playback. A media-next key then moves to the second song and
        // also resumes playback, even though the player was paused.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHarness.idle();
        assertTrue(PlayerState.paused);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        app.sendBroadcast(button);
        AppHarness.idle();
        assertEquals(second, playing());
        assertFalse(PlayerState.paused);
    }

    @Test
    public void headsetHookDoublePressPlaysNextAndSinglePressPauses() {
        // Pulls the callback out of the session by reflection so key events reach it directly. The
        // field names mediaSession and mImpl must match the service and the support library, or
        // these lookups fail.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(session, "mImpl"), "getCallback");
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Two hook presses 200 ms apart count as a double press. The song does not change when the
        // second press lands; the second song plays only after 400 more ms. A lone press followed
        // by 600 ms pauses playback and does not skip.
        callback.onMediaButtonEvent(hook);
        advance(200);
        callback.onMediaButtonEvent(hook);
        assertEquals(first, playing());
        advance(400);
        assertEquals(second, playing());
        callback.onMediaButtonEvent(hook);
        advance(600);
        assertTrue(PlayerState.paused);
        assertEquals(second, playing());
    }

    @Test
    public void mediaKeysThroughTheSessionActAsThePanelButtons() {
        // Each key goes through the session's own dispatch, and then 600 ms pass. PLAY_PAUSE
        // toggles the paused state. A single headset hook resumes playback without leaving the
        // current song, so previous has already moved back to the first song by that point.
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(second, playing());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(first, playing());
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(PlayerState.paused);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(PlayerState.paused);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(PlayerState.paused);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(PlayerState.paused);
        assertEquals(first, playing());
    }

    // Hands the key to the session as Android does with a key sent to its controller's
    // dispatchMediaButtonEvent; Robolectric has no session service to route it there.
    private void key(int keyCode) {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Calls the framework session's non-public dispatchMediaButton by reflection, passing this
        // app's own package, pid and uid as the remote user.
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo(app.getPackageName(), Process.myPid(), Process.myUid())),
                ClassParameter.from(Intent.class, button));
        // The wait lets a single headset hook press finish before the caller checks state; the
        // previous test shows that such a press is acted on only after a delay.
        advance(600);
    }

    @Test
    public void callsPauseAndResume() {
        call(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(PlayerState.paused);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(PlayerState.paused);
        assertEquals(first, playing());
        service.pause();
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(PlayerState.paused);
    }

    private void call(int state) {
        // Sets the call state on the shadow telephony manager, which reports the change to
        // registered listeners, then idles so the service reacts.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        AppHarness.idle();
    }

    @Test
    public void lockScreenEnabledInSettingsShowsOnScreenOff() {
        // Both grants are made before the toggle is clicked. The test then expects the click to
        // store pref_enable_lock_screen and start LockService right away.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.enable_lock_screen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.getPreferences(app).getBoolean("pref_enable_lock_screen", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services. The test therefore builds LockService from
        // the recorded intent and later hands each open_lock_screen intent to onStartCommand by
        // hand, with increasing start ids.
        ServiceController<LockService> lock = Robolectric.buildService(LockService.class, started).create();

        // Turning the screen off makes the app ask LockService to open the overlay. The overlay
        // shows the current song, and its next button changes both playback and the shown title.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedService();
        assertEquals("open_lock_screen", open.getAction());
        lock.get().onStartCommand(open, 0, 1);
        View overlay = overlay();
        assertEquals(first, text(overlay, R.id.tv_lock_song_title));
        overlay.findViewById(R.id.btn_lock_next).performClick();
        AppHarness.idle();
        assertEquals(second, text(overlay, R.id.tv_lock_song_title));
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // A ringing call removes the overlay. When the call goes idle, the app again requests
        // open_lock_screen, and the new overlay shows the second song.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        open = shadowOf(app).getNextStartedService();
        assertEquals("open_lock_screen", open.getAction());
        lock.get().onStartCommand(open, 0, 2);
        overlay = overlay();
        assertEquals(second, text(overlay, R.id.tv_lock_song_title));
        overlay.findViewById(R.id.btn_lock_play_pause).performClick();
        AppHarness.idle();
        assertTrue(PlayerState.paused);
        // Unlock removes the overlay and clears LockService.isRunning. lock.destroy then tears
        // down the service the controller built.
        overlay.findViewById(R.id.btn_unlock).performClick();
        assertNull(overlay());
        assertFalse(LockService.isRunning);
        lock.destroy();
    }

    private View overlay() {
        // Finds the lock screen among the views added to the window manager by looking for its
        // title view. It returns null when none is attached, which tests use to check that the
        // overlay was removed.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : wm.getViews()) {
            if (view.findViewById(R.id.tv_lock_song_title) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsChangeTheService() {
        // Creates and renders a widget for the provider. The rendered view stays live, so its
        // title and buttons follow the service state. From the starting state, repeat cycles
        // through all, then one, then off. Shuffle also stores pref_shuffle in preferences.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.music_widget_provider_layout);
        View view = widgets.getViewFor(id);
        assertEquals(first, text(view, R.id.song_title));
        click(view, R.id.btn_repeat);
        assertTrue(PlayerState.repeatAll);
        assertFalse(PlayerState.repeatOne);
        click(view, R.id.btn_repeat);
        assertTrue(PlayerState.repeatOne);
        click(view, R.id.btn_repeat);
        assertFalse(PlayerState.repeatAll || PlayerState.repeatOne);
        click(view, R.id.btn_shuffle);
        assertTrue(PlayerState.shuffle);
        assertTrue(AppUtils.getPreferences(app).getBoolean("pref_shuffle", false));
        click(view, R.id.btn_pause);
        assertTrue(PlayerState.paused);
    }

    private void click(View widget, int id) {
        // Clicks a widget button, idles, and then waits 300 ms so that work the click posts with a
        // delay has run before the caller checks state.
        widget.findViewById(id).performClick();
        AppHarness.idle();
        advance(300);
    }

    private void advance(int ms) {
        // Moves the main looper's clock forward by ms, running the tasks that fall due in that
        // time, then idles the harness so work those tasks queued also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHarness.idle();
    }
}

package com.telvinix.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.activity.SplashActivity;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.service.PlaybackService;
import com.telvinix.musicplayer.stubs.MediaStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does under Robolectric: the media store stand-in seeded from a
 * media list, SplashActivity launched, the MainActivity it opens created, and the playback service
 * that MainActivity starts and binds created and handed the intents sent to it.
 */
public final class AppHarness {
    public static ServiceController<PlaybackService> service;
    public static ActivityController<MainActivity> main;

    private AppHarness() {
    }

    /** Resets the state kept in static fields, registers and seeds the media store. */
    public static List<String> seed(String mediaList) throws IOException {
        // These values match a fresh process: empty queue, no song id (-1), paused and idle.
        PlayerState.queue.clear();
        PlayerState.queueIndexes.clear();
        PlayerState.currentPosition = 0;
        PlayerState.playingSongId = -1;
        PlayerState.shuffle = PlayerState.repeatAll = PlayerState.repeatOne = false;
        PlayerState.paused = PlayerState.idle = true;
        PlayerState.playing = PlayerState.playingFromList = PlayerState.isReady = false;
        PlayerState.songListId = 0;
        PlayerState.playingSongType = 0;
        PlayerState.folderPath = null;
        // Cleared so that idle() sees the service as not created and creates it on the first
        // intent.
        PlaybackService.serviceHandler = null;
        MainActivity.handler = null;
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that no permission request interrupts startup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        return MediaStoreStub.seed(app, new File(mediaList));
    }

    /** Launches SplashActivity and creates the MainActivity it opens. */
    public static MainActivity start() {
        return start(null);
    }

    public static MainActivity start(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, the service is created when the first intent reaches it, after the
        // activity that started it has resumed; its binder exists from construction.
        service = Robolectric.buildService(PlaybackService.class);
        // MainActivity's bindService calls get this binder, even before the service is created.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(null));
        Intent launch = new Intent(app, SplashActivity.class).setAction(action);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // MainActivity is built from the intent SplashActivity started, with whatever extras it
        // added.
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main.get();
    }

    /** Closes the app and starts it again from SplashActivity. */
    public static MainActivity restart() {
        // The activity is torn down first, then the service. start() then builds fresh controllers
        // for both.
        main.pause().stop().destroy();
        service.destroy();
        return start();
    }

    /** Hands the intents started for the playback service to it, and runs what they post. */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Repeats until no intent is pending. Running the looper can start more services, and
        // handling an intent can post more work.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Intents for other services are taken off the queue here and dropped.
            if (intent != null && intent.getComponent() != null
                    && PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                if (PlaybackService.serviceHandler == null) {
                    // A serviceHandler left by an earlier create means the service already runs.
                    service.create();
                }
                service.get().onStartCommand(intent, 0, 0);
            }
        } while (intent != null);
    }

    public static void click(View v) {
        v.performClick();
        idle();
    }

    /** Clicks a view of the dialog shown last. */
    public static void tap(int id) {
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Types the text into the last dialog's field and presses its positive button. */
    public static void input(String text) {
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        tap(android.R.id.button1);
    }

    /**
     * Searches depth first and returns the first EditText found, or null when the tree has none.
     */
    public static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The titles in the play queue. */
    public static List<String> queue() {
        List<String> out = new ArrayList<>();
        for (Song s : PlayerState.queue) {
            out.add(s.getTitle());
        }
        return out;
    }
}

/*
 * Checks the pages of the player panel under Robolectric: the volume dialog against the music
 * stream, the equalizer launch and its fallback message, and the bar visualizer fed from a shadow
 * Visualizer's FFT capture. Playback starts by tapping the first song, so the service and its
 * audio session exist before a page is used. Private state of the visualizer and its manager is
 * read through reflection. One FFT frame is built by fft and checked both through the manager and
 * on a standalone visualizer, with the same expected bar targets.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.telvinix.musicplayer.AppHarness.click;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.stubs.MediaStoreStub;
import com.telvinix.musicplayer.visualizer.BitmapBarVisualizer;
import com.telvinix.musicplayer.visualizer.VisualizerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PlayerPageTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work inline and seeds songs before any activity exists; each test starts
        // the activity itself, so permissions can be changed first.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
    }

    /**
     * Taps row 0 directly, relying on the songs list being the visible first tab.
     */
    private void startPlaying() {
        activity = AppHarness.start();
        RecyclerView songs = activity.findViewById(R.id.rv_list_songs);
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_song).performClick();
        AppHarness.idle();
        assertEquals(true, PlayerState.playing);
    }

    /**
     * Looks up a panel page by FragmentPagerAdapter's tag; the page must already have been
     * created.
     */
    private View page(int index) {
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.panel_layout);
        return panel.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index).requireView();
    }

    /**
     * Reads private fields by name, so renaming bars or target breaks these tests only at run
     * time.
     */
    private static int target(BitmapBarVisualizer v, int bar) {
        Object[] bars = ReflectionHelpers.getField(v, "bars");
        return ReflectionHelpers.getField(bars[bar], "target");
    }

    private static int level(BitmapBarVisualizer v) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(v, "effect"), "level");
    }

    /**
     * Builds a 1024-byte frame that is zero except for three ten-byte runs: 80 to 89, 91 to 100
     * and 564 to 573. Arrays.fill excludes its end index, so byte 90 stays zero.
     */
    private static byte[] fft(int band0, int band1, int band44) {
        byte[] fft = new byte[1024];
        Arrays.fill(fft, 80, 90, (byte) band0);
        Arrays.fill(fft, 91, 101, (byte) band1);
        Arrays.fill(fft, 564, 574, (byte) band44);
        return fft;
    }

    /**
     * Makes the manager's Visualizer return a fixed frame on the next capture, then checks that
     * the page's bar visualizer takes its targets from it.
     */
    private void assertBarsFollowCapturedFft(View page) {
        Visualizer visualizer = ReflectionHelpers.getField(VisualizerManager.getInstance(), "visualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] data) {
                System.arraycopy(fft(127, -1, 3), 0, data, 0, data.length);
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        BitmapBarVisualizer bars = ReflectionHelpers.getField(page.findViewById(R.id.visualizer_full_view), "visualizer");
        assertEquals(Arrays.asList(250, 103, 207, 1), Arrays.asList(target(bars, 22), target(bars, 23), target(bars, 0), target(bars, 10)));
    }

    @Test
    public void volumeDialogStepsTheMusicStreamAndEqualizerOpensThePanelOrSaysItIsMissing() {
        startPlaying();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting two below the maximum lets three up-clicks show that the volume stops at the
        // maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 2, 0);
        click(page(1).findViewById(R.id.btn_volume));
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_volume);
        assertEquals(max - 2, bar.getProgress());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_volume_up));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_volume_up));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_volume_up));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_volume_down));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Moving the seek bar sets the stream volume directly.
        bar.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(page(1).findViewById(R.id.btn_equalizer));
        Intent eq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, eq.getAction());
        int session = AppHarness.service.get().getAudioSessionId();
        // The equalizer intent carries the service's audio session, which must be non-zero.
        assertNotEquals(0, session);
        assertEquals(session, eq.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // From here on, Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the second click must show the not-supported toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(page(1).findViewById(R.id.btn_equalizer));
        assertEquals(activity.getString(R.string.msg_not_support_default_equalizer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void visualizerPageBarsFollowTheSessionsFft() {
        startPlaying();
        View page = page(0);
        // With the permission available, the enable prompt is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.layout_enable_visualizer).getVisibility());
        assertBarsFollowCapturedFft(page);
        // The manager outlives the page, so a closed page takes its view out of it.
        AppHarness.main.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(VisualizerManager.getInstance(), "visualizerView"));
    }

    @Test
    public void withoutRecordAudioThePageAsksAndAttachesOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startPlaying();
        View page = page(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_enable_visualizer).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.visualizer_full_view).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(page.findViewById(R.id.btn_enable_visualizer));
        // Gives work posted by the click 100 ms to run before the views are checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, page.findViewById(R.id.layout_enable_visualizer).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.visualizer_full_view).getVisibility());
        assertBarsFollowCapturedFft(page);
    }

    @Test
    public void barTargetsAndEffectLevelsComeFromTheFftBands() {
        Context context = RuntimeEnvironment.getApplication();
        BitmapBarVisualizer v = new BitmapBarVisualizer(context);
        // Sizes the visualizer for the 1080 by 600 canvas it is drawn on below.
        v.setSize(1080, 600, 3);
        v.onFftData(fft(127, -1, 3));
        assertEquals(Arrays.asList(250, 103, 207, 1), Arrays.asList(target(v, 22), target(v, 23), target(v, 0), target(v, 1)));
        // The effect level is 0 for this first frame.
        assertEquals(0, level(v));
        byte[] loud = new byte[1024];
        Arrays.fill(loud, (byte) 127);
        // The level rises at once with loud data, to 4 for an all-127 frame, but quieter data
        // alone does not lower it.
        v.onFftData(loud);
        assertEquals(4, level(v));
        byte[] mid = new byte[1024];
        Arrays.fill(mid, (byte) 1);
        v.onFftData(mid);
        assertEquals(4, level(v));
        // An all-1 frame gives bar 45 the target 103.
        assertEquals(103, target(v, 45));
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888));
        // Drawing is what lowers the level: after two draws it is back at 0, and the all-1 frame
        // then lifts it only to 2.
        v.draw(canvas);
        v.draw(canvas);
        assertEquals(0, level(v));
        v.onFftData(mid);
        assertEquals(2, level(v));
    }
}

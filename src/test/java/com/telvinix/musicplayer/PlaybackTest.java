/*
 * Drives the music player through its real screens under Robolectric. Tests tap songs in the
 * library lists, click panel buttons and dialogs, and advance the paused main looper so the shadow
 * MediaPlayer's position moves and its completion fires. Each check then reads the shared static
 * PlayerState, the captured player's shadow state, the panel's views and the saved preferences.
 * The helpers build on one another: fragment and panel find views, row and action click list items
 * and their menus, and play, playToEnd and settle advance time. The last test calls the time and
 * progress conversions directly, without the UI.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvinix.musicplayer.AppHarness.click;
import static com.telvinix.musicplayer.AppHarness.queue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The tall screen leaves room for every row used below to be laid out, since
 * findViewHolderForAdapterPosition returns null for rows that are not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PlaybackTest {
    private MainActivity activity;
    /**
     * Always the most recently created MediaPlayer, because the create listener in setUp
     * overwrites it each time the app makes a new one.
     */
    private MediaPlayer player;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so loads finish before the next test
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
        // Seeding comes before the activity starts, so its first queries already see the seven
        // songs the tests count on.
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
        activity = AppHarness.start();
        prefs = AppUtils.getPreferences(activity);
    }

    private Fragment fragment(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private View panel(int id) {
        return fragment(R.id.panel_layout).requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) panel(id)).getText().toString();
    }

    /**
     * Switches the main pager without animation and idles so the page fragment is attached and
     * laid out. It then finds the page by the tag format FragmentPagerAdapter uses:
     * "android:switcher:", the pager id and the position.
     */
    private RecyclerView tab(int i, int listId) {
        Fragment main = fragment(R.id.content_layout);
        ((ViewPager) main.requireView().findViewById(R.id.view_pager)).setCurrentItem(i, false);
        AppHarness.idle();
        return main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i)
                .requireView().findViewById(listId);
    }

    private RecyclerView songs() {
        return tab(0, R.id.rv_list_songs);
    }

    /**
     * Throws a NullPointerException if the row at pos is not laid out, since
     * findViewHolderForAdapterPosition returns null then.
     */
    private static void row(RecyclerView rv, int pos, int id) {
        click(rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id));
    }

    /**
     * Opens the row's overflow menu and clicks a button in the dialog it shows; getLatestDialog
     * must be that menu, so nothing else may open a dialog between the two clicks.
     */
    private static void action(RecyclerView rv, int pos, int button) {
        row(rv, pos, R.id.more_action);
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /**
     * Advances the main looper in three 400 ms steps and draws the window after each.
     * Scroller-driven panel slides advance in computeScroll, which runs during drawing; the bitmap
     * is only a drawing target.
     */
    private void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 1400, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
        AppHarness.idle();
    }

    /**
     * With the looper paused, the shadow player's position moves with the looper clock, so this
     * simulates ms of playback; idle then runs the app work that this triggered.
     */
    private static void play(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        AppHarness.idle();
    }

    /**
     * Reads the shared queue at the shared position; throws if the queue is empty.
     */
    private static Song current() {
        return PlayerState.queue.get(PlayerState.currentPosition);
    }

    /**
     * Checks every place that should agree on the playing song: the shared state, the player's
     * source and STARTED state, and the titles in both the mini controls and the full playback
     * page.
     */
    private void assertPlays(String title) {
        assertEquals(title, current().getTitle());
        assertEquals(current().getId(), PlayerState.playingSongId);
        assertEquals(DataSource.toDataSource(current().getPath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(PlayerState.playing);
        assertEquals(title, ((TextView) panel(R.id.ll_playback_control).findViewById(R.id.song_title)).getText().toString());
        assertEquals(title, text(R.id.playback_song_title));
    }

    /**
     * Advances 1 ms past the remaining time so completion fires. For example, at 49,000 of 245,000
     * ms it plays 196,001 ms.
     */
    private void playToEnd() {
        play(current().getDuration() - player.getCurrentPosition() + 1);
    }

    /**
     * Sets the dialog's first SeekBar, found depth-first, to the minute count and confirms; 0
     * turns the timer off, as the sleep timer test shows.
     */
    private void setTimer(int minutes) {
        click(panel(R.id.btn_timer));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(minutes);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Depth-first pre-order search that returns the first view of the type, or null. A view that
     * is not a ViewGroup ends the loop at once, because the condition checks this on each pass.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tappedSongPlaysShowsProgressAndIsSaved() {
        // Tapping row 1 of the full list queues all seven songs and starts the second.
        row(songs(), 1, R.id.item_song);
        assertEquals(7, PlayerState.queue.size());
        assertEquals(1, PlayerState.currentPosition);
        assertPlays("Harbor Lights");
        play(48_000);
        // 48 s of a 245 s song is about 19.6 percent, so the progress must have reached at least
        // 19.
        assertTrue(((SeekBar) panel(R.id.seek_bar_duration)).getProgress() >= 19);
        click(panel(R.id.btn_play_pause));
        // Pausing first freezes the position; after the activity's pause and resume, the time
        // texts and seek bar must show that frozen value.
        AppHarness.main.pause().resume();
        AppHarness.idle();
        int position = player.getCurrentPosition();
        assertEquals(49_000, position, 1_000);
        assertEquals(AppUtils.formatTime(position), text(R.id.text_current_duration));
        // 245,000 ms formats as 4:05.
        assertEquals("4:05", text(R.id.text_duration));
        assertEquals(AppUtils.progressOf(position, 245_000), ((SeekBar) panel(R.id.seek_bar_duration)).getProgress());
        // History holds one id followed by a comma. The list id, type and position saved here are
        // the keys playWithNoQueueResumesTheSavedOne restores from.
        assertEquals(current().getId() + ",", prefs.getString("pref_list_history", ""));
        assertEquals(-1, prefs.getLong("song_list_id", 0));
        assertEquals(7, prefs.getInt("song_type", 0));
        assertEquals(1, prefs.getInt("song_pos", -1));
        // A second tap in the same list switches songs.
        row(songs(), 2, R.id.item_song);
        assertPlays("Last Train Home");
    }

    @Test
    public void panelButtonsAndSeekBarDriveTheService() {
        row(songs(), 1, R.id.item_song);
        // The mini control's button pauses, and the full page's button below resumes the same
        // song.
        click(panel(R.id.btn_play_pause));
        assertTrue(PlayerState.paused);
        assertFalse(PlayerState.playing);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        click(panel(R.id.btn_play_pause_playback));
        assertPlays("Harbor Lights");
        click(panel(R.id.btn_next_song));
        assertPlays("Last Train Home");
        click(panel(R.id.btn_pre_song_playback));
        assertPlays("Harbor Lights");

        SeekBar bar = (SeekBar) panel(R.id.seek_bar_duration);
        // setProgress is bracketed by the start and stop touch callbacks, as a real drag would
        // call them.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(50);
        listener.onStopTrackingTouch(bar);
        AppHarness.idle();
        // 50 percent of 245,000 ms is 122,500 ms, shown as 2:02.
        assertEquals(122_500, player.getCurrentPosition(), 100);
        assertEquals("2:02", text(R.id.text_current_duration));

        click(panel(R.id.btn_shuffle));
        assertTrue(PlayerState.shuffle);
        assertTrue(prefs.getBoolean("pref_shuffle", false));
        // Repeat cycles off, all, one, off; only repeat-one sets the player to loop.
        click(panel(R.id.btn_repeat));
        assertTrue(PlayerState.repeatAll);
        assertFalse(PlayerState.repeatOne || player.isLooping());
        click(panel(R.id.btn_repeat));
        assertTrue(PlayerState.repeatOne && player.isLooping());
        assertTrue(prefs.getBoolean("pref_repeat_one", false));
        click(panel(R.id.btn_repeat));
        assertFalse(PlayerState.repeatAll || PlayerState.repeatOne || player.isLooping());
    }

    @Test
    public void panelExpandsOnlyWithAQueueAndCollapses() {
        SlidingUpPanelLayout sliding = activity.findViewById(R.id.sliding_layout);
        // With an empty queue, tapping the mini control leaves the panel collapsed.
        click(panel(R.id.ll_playback_control));
        settle();
        assertEquals(PanelState.COLLAPSED, sliding.getPanelState());
        row(songs(), 0, R.id.item_song);
        click(panel(R.id.ll_playback_control));
        settle();
        assertEquals(PanelState.EXPANDED, sliding.getPanelState());
        // Expanded, the mini controls are fully faded and the full page is opaque; collapsing
        // reverses the alphas.
        assertEquals(0f, panel(R.id.playback_controls_layout).getAlpha(), 0);
        assertEquals(1f, panel(R.id.play_song_layout).getAlpha(), 0);
        click(panel(R.id.btn_back));
        settle();
        assertEquals(PanelState.COLLAPSED, sliding.getPanelState());
        assertEquals(View.VISIBLE, panel(R.id.playback_controls_layout).getVisibility());
        assertEquals(1f, panel(R.id.playback_controls_layout).getAlpha(), 0);
        assertEquals(0f, panel(R.id.play_song_layout).getAlpha(), 0);
        click(panel(R.id.ll_playback_control));
        settle();
        // The back key also collapses an expanded panel.
        activity.onBackPressed();
        settle();
        assertEquals(PanelState.COLLAPSED, sliding.getPanelState());
        assertEquals(0f, panel(R.id.play_song_layout).getAlpha(), 0);
    }

    @Test
    public void queuePagePlaysTheTappedEntry() {
        row(songs(), 0, R.id.item_song);
        ((ViewPager) panel(R.id.view_pager)).setCurrentItem(2, false);
        AppHarness.idle();
        Fragment page = fragment(R.id.panel_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        RecyclerView rv = page.requireView().findViewById(R.id.rv_list_songs);
        assertEquals(7, rv.getAdapter().getItemCount());
        row(rv, 5, R.id.item_song);
        assertEquals(5, PlayerState.currentPosition);
        assertPlays("Quiet Rain");
        // Tapping the paused current entry must start the same song playing again.
        click(panel(R.id.btn_play_pause));
        row(rv, 5, R.id.item_song);
        assertPlays("Quiet Rain");
    }

    @Test
    public void playWithNoQueueResumesTheSavedOne() {
        // With nothing queued and nothing saved, play does nothing.
        click(panel(R.id.btn_play_pause));
        assertTrue(PlayerState.queue.isEmpty());
        assertFalse(PlayerState.playing);
        Song saved = MediaUtils.querySongs(activity, null).get(2);
        // Stores a saved list the way playback writes it, pointing at the third queried song.
        prefs.edit().putLong("song_list_id", -1).putInt("song_type", 7).putInt("song_pos", 2)
                .putLong("song_id", saved.getId()).apply();
        // Play now rebuilds the whole list and starts at the saved position.
        click(panel(R.id.btn_play_pause));
        assertEquals(7, PlayerState.queue.size());
        assertEquals(2, PlayerState.currentPosition);
        assertPlays(saved.getTitle());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOutAndZeroCancelsIt() {
        row(songs(), 0, R.id.item_song);
        setTimer(1);
        assertTrue(prefs.getBoolean("pref_enable_timer", false));
        assertEquals(1, prefs.getInt("pref_time_countdown", 0));
        // Zero minutes switches the timer off, so the next minute passes with the first song still
        // playing.
        setTimer(0);
        assertFalse(prefs.getBoolean("pref_enable_timer", true));
        play(61_000);
        assertPlays("Blue Hour");
        setTimer(1);
        // After a minute the timer pauses the player and clears its enabled flag, countdown and
        // start time.
        play(61_000);
        assertFalse(PlayerState.playing);
        assertTrue(PlayerState.paused);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertFalse(prefs.getBoolean("pref_enable_timer", true));
        assertEquals(0, prefs.getInt("pref_time_countdown", -1));
        assertEquals(0, prefs.getLong("pref_start_time", -1));
    }

    @Test
    public void destroyedServiceLeavesNoTimerOrProgressUpdateRunning() {
        row(songs(), 0, R.id.item_song);
        setTimer(1);
        // No assertions: the test fails only if work posted before destroy throws when the clock
        // passes the timer's minute.
        AppHarness.service.destroy();
        ShadowLooper.idleMainLooper(61_000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void songEndsFollowRepeatAndShuffle() {
        // Row 5 is Quiet Rain; when it ends, playback moves on to Sunrise Avenue, the last of
        // seven.
        row(songs(), 5, R.id.item_song);
        playToEnd();
        assertPlays("Sunrise Avenue");
        // With repeat off, the last song's end stops playback and leaves the position at 6.
        playToEnd();
        assertFalse(PlayerState.playing);
        assertEquals(6, PlayerState.currentPosition);

        // One repeat click sets repeat-all, so play resumes the last song and its end wraps to
        // position 0.
        click(panel(R.id.btn_repeat));
        click(panel(R.id.btn_play_pause));
        assertPlays("Sunrise Avenue");
        playToEnd();
        assertPlays("Blue Hour");
        // The second click sets repeat-one, so Blue Hour plays again.
        click(panel(R.id.btn_repeat));
        playToEnd();
        assertPlays("Blue Hour");

        // Two more clicks go to off and back to repeat-all; then shuffle is turned on.
        click(panel(R.id.btn_repeat));
        click(panel(R.id.btn_repeat));
        click(panel(R.id.btn_shuffle));
        Set<Integer> seen = new HashSet<>();
        seen.add(PlayerState.currentPosition);
        click(panel(R.id.btn_next_song));
        // Each pass records the position before its song ends. The start plus six ends gives seven
        // distinct positions, so one shuffled pass visits every song once, and repeat-all keeps it
        // playing afterwards.
        for (int i = 0; i < 6; i++) {
            seen.add(PlayerState.currentPosition);
            assertTrue(PlayerState.playing);
            playToEnd();
        }
        assertEquals(7, seen.size());
        assertTrue(PlayerState.playing);
    }

    @Test
    public void shuffleOrderIsRebuiltWhenTurnedOnAndForEachNewList() {
        // Turning shuffle on at the last row and letting that song end must move to an earlier
        // song instead of stopping, so the order is rebuilt from the current song.
        row(songs(), 6, R.id.item_song);
        click(panel(R.id.btn_shuffle));
        playToEnd();
        assertTrue(PlayerState.playing);
        assertTrue(PlayerState.currentPosition < 6);
        click(panel(R.id.btn_next_song));

        // Opens album 1, whose three songs are listed below in the album's order.
        row(tab(1, R.id.recycler_view), 1, R.id.item_album);
        List<String> album = Arrays.asList("Blue Hour", "Harbor Lights", "Quiet Rain");
        // A song of the album other than the playing one, so that the tap replaces the queue.
        int pick = album.get(2).equals(current().getTitle()) ? 1 : 2;
        row(fragment(R.id.content_layout).requireView().findViewById(R.id.rv_list_songs), pick, R.id.item_song);
        assertPlays(album.get(pick));
        Set<String> rest = new HashSet<>();
        // A next click and one song end cover the two other album songs in some order; with the
        // tapped one they make up the whole album. The end after that stops playback, since repeat
        // is off.
        click(panel(R.id.btn_next_song));
        rest.add(current().getTitle());
        playToEnd();
        assertPlays(current().getTitle());
        rest.add(current().getTitle());
        rest.add(album.get(pick));
        assertEquals(new HashSet<>(album), rest);
        playToEnd();
        assertFalse(PlayerState.playing);
    }

    @Test
    public void queueEditsPlaceNextAppendAndKeepTheCurrentSong() {
        row(tab(1, R.id.recycler_view), 1, R.id.item_album);
        row(fragment(R.id.content_layout).requireView().findViewById(R.id.rv_list_songs), 2, R.id.item_song);
        assertEquals(Arrays.asList("Blue Hour", "Harbor Lights", "Quiet Rain"), queue());
        assertPlays("Quiet Rain");
        activity.getSupportFragmentManager().popBackStack();
        AppHarness.idle();

        // Adding the same song twice queues it only once, at the end of the play order as slot 3.
        action(songs(), 4, R.id.btn_add_to_queue);
        action(songs(), 4, R.id.btn_add_to_queue);
        assertEquals(Arrays.asList("Blue Hour", "Harbor Lights", "Quiet Rain", "Paper Boats"), queue());
        assertEquals(3, (int) PlayerState.queueIndexes.get(PlayerState.queueIndexes.size() - 1));
        // Play-next moves Blue Hour from index 0 to just after the current song. Quiet Rain keeps
        // playing at its new index 1, and Blue Hour's index 2 comes first in queueIndexes.
        action(songs(), 0, R.id.btn_play_next);
        assertEquals(Arrays.asList("Harbor Lights", "Quiet Rain", "Blue Hour", "Paper Boats"), queue());
        assertEquals("Quiet Rain", current().getTitle());
        assertEquals(2, (int) PlayerState.queueIndexes.get(0));
        // The moved song's old slot leaves the play order; Paper Boats keeps its slot, now 3.
        assertEquals(new HashSet<>(Arrays.asList(2, 0, 3)), new HashSet<>(PlayerState.queueIndexes));
        click(panel(R.id.btn_next_song));
        assertPlays("Blue Hour");

        // Deleting Harbor Lights through the song menu and confirming removes it from the queue;
        // later slots shift down, Blue Hour from 2 to 1 and Paper Boats from 3 to 2.
        action(songs(), 1, R.id.btn_delete);
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertEquals(Arrays.asList("Quiet Rain", "Blue Hour", "Paper Boats"), queue());
        assertPlays("Blue Hour");
        assertEquals(Arrays.asList(1, 2), PlayerState.queueIndexes);

        // Play-next on the song at index 0 moves it behind the playing Blue Hour, making slot 1
        // first in the order.
        MediaUtils.playNext(activity, Collections.singletonList(PlayerState.queue.get(0)));
        assertEquals(Arrays.asList("Blue Hour", "Quiet Rain", "Paper Boats"), queue());
        assertPlays("Blue Hour");
        assertEquals(1, (int) PlayerState.queueIndexes.get(0));
        // Songs already queued are skipped, so only two of the four are appended, taking slots 3
        // and 4.
        MediaUtils.addToQueue(activity, MediaUtils.querySongs(activity, null).subList(1, 5));
        assertEquals(Arrays.asList("Blue Hour", "Quiet Rain", "Paper Boats", "Last Train Home", "Open Road"), queue());
        assertEquals(Arrays.asList(3, 4), PlayerState.queueIndexes.subList(PlayerState.queueIndexes.size() - 2, PlayerState.queueIndexes.size()));
    }

    @Test
    public void albumPlayNextMovesItsQueuedSongsInThePlayOrder() {
        row(tab(1, R.id.recycler_view), 1, R.id.item_album);
        row(fragment(R.id.content_layout).requireView().findViewById(R.id.rv_list_songs), 2, R.id.item_song);
        activity.getSupportFragmentManager().popBackStack();
        AppHarness.idle();
        // The album's overflow button opens the same menu with play-next for all its songs. All
        // three are already queued, so the size stays 3 and the current song keeps playing.
        row(tab(1, R.id.recycler_view), 1, R.id.btn_more);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_play_next));
        assertEquals(3, PlayerState.queue.size());
        assertPlays("Quiet Rain");
        assertEquals(Arrays.asList(1, 2), PlayerState.queueIndexes);
    }

    @Test
    public void historyIsNewestFirstWithoutRepeatsAndCapped() {
        long[] ids = new long[3];
        // Taps rows 0, 1, 0; ids is indexed by row, so slot 2 stays unused.
        for (int i : new int[]{0, 1, 0}) {
            row(songs(), i, R.id.item_song);
            ids[i] = PlayerState.playingSongId;
        }
        // Newest first without repeats: the second tap of row 0 moves its id to the front instead
        // of adding it again.
        assertEquals(ids[0] + "," + ids[1] + ",", prefs.getString("pref_list_history", ""));
        // With the cap lowered to one entry, the next play leaves only its own id.
        prefs.edit().putInt("pref_num_of_song_history", 1).apply();
        row(songs(), 2, R.id.item_song);
        assertEquals(PlayerState.playingSongId + ",", prefs.getString("pref_list_history", ""));
    }

    @Test
    public void timesAndSeekBarProgressFollowTheirRules() {
        // Times truncate to whole seconds, use m:ss under an hour and h:mm:ss from an hour on.
        // Progress is a percentage, and 0 when the duration is 0.
        assertEquals("0:00", AppUtils.formatTime(999));
        assertEquals("1:05", AppUtils.formatTime(65_000));
        assertEquals("59:59", AppUtils.formatTime(3_599_999));
        assertEquals("1:00:00", AppUtils.formatTime(3_600_000));
        assertEquals("1:02:05", AppUtils.formatTime(3_725_000));
        assertEquals(25, AppUtils.progressOf(30_000, 120_000));
        assertEquals(0, AppUtils.progressOf(5_000, 0));
        assertEquals(30_000, AppUtils.progressToTime(25, 120_000));
        // Round trip for every percentage on durations up to ten hours, including ones not
        // divisible by 100, so seeking to a progress shows that same progress back.
        for (int duration : new int[]{183_333, 200_001, 36_000_000}) {
            for (int p = 0; p <= 100; p++) {
                assertEquals(p, AppUtils.progressOf(AppUtils.progressToTime(p, duration), duration));
            }
        }
    }
}

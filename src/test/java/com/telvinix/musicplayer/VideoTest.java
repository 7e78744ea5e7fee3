/*
 * Robolectric tests drive the video side of the app from MainActivity over a seeded media store,
 * through the Videos screen's pager pages (all videos, folders, history), a folder's list, the
 * video menu dialogs and the ExoPlayerActivity a tap starts. Helpers lay a list out at a fixed
 * size before reading or clicking its rows, because a RecyclerView only has child views for rows
 * bound in a layout pass. After each action the harness or the main looper is idled, so posted
 * work and fragment changes land before the next check. The snapshot in all keeps the seeded order
 * Birthday Party, City at Night, Beach Day and the original paths and ids, even after a test
 * renames or deletes.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvinix.musicplayer.AppHarness.editText;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.navigation.NavigationView;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.adapter.VideoAdapter;
import com.telvinix.musicplayer.exoplayer.ExoPlayerActivity;
import com.telvinix.musicplayer.fragment.MainFragment;
import com.telvinix.musicplayer.fragment.VideoFragment;
import com.telvinix.musicplayer.fragment.VideoListFragment;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.media.FolderScanner;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.Video;
import com.telvinix.musicplayer.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Replaced by recreate(), since the old instance is destroyed; tap() and content() read this
     * field, so they follow the new screen.
     */
    private MainActivity activity;
    private SharedPreferences prefs;
    /**
     * Taken before any test changes the store: indices 0, 1 and 2 are Birthday Party, City at
     * Night and Beach Day, and their paths and ids stay the original ones after a rename or
     * delete.
     */
    private List<Video> all;

    @Before
    public void setUp() throws Exception {
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
        // Each AsyncTask runs on the thread that starts it, so a load ends inside the call that
        // starts it; leaveWhileLoading swaps this for a queue and back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = AppHarness.start();
        prefs = AppUtils.getPreferences(activity);
        all = FolderScanner.getAllVideos(activity);
    }

    private VideoFragment openVideos() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the drawer item's handler directly, as a tap on it would, without opening the
        // drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_video, 0);
        AppHarness.idle();
        // Throws ClassCastException if the content area holds any other fragment.
        return (VideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private View page(VideoFragment videos, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", and item
        // ids default to positions, so 0, 1 and 2 find the videos, folders and history pages; a
        // page not yet created gives null and getView throws.
        Fragment page = videos.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return page.getView();
    }

    private static RecyclerView layout(RecyclerView list) {
        // 480 by 4000 px is tall enough for every seeded row; rows outside it would not be
        // children and would not be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static List<String> rows(RecyclerView list, int textId) {
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A bound row with no TextView under textId makes this read throw.
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static void search(View screen, String text) {
        // With submit false, setQuery only changes the query text, so the list filters as it does
        // while the user types, with no submit.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    private static List<String> list(String... items) {
        // Fixed-size, but List.equals compares elements, so it matches the ArrayList that rows()
        // returns.
        return Arrays.asList(items);
    }

    private Intent tap(RecyclerView list, int row) {
        // The row is a child index, so after a filter it counts only the rows shown, not positions
        // in the full list.
        layout(list).getChildAt(row).performClick();
        AppHarness.idle();
        // Pops the next started intent off Robolectric's queue, so a later read sees only intents
        // started after this one; null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void videosTabListsFiltersAndPlaysATappedVideo() {
        View videos = page(openVideos(), 0);
        RecyclerView list = videos.findViewById(R.id.rv_videos);
        assertEquals(list("Birthday Party.mp4", "City at Night.mkv", "Beach Day.mp4"), rows(list, R.id.title));
        // Upper case against mixed-case titles: the filter ignores case.
        search(activity.findViewById(R.id.content_layout), "NIGHT");
        assertEquals(list("City at Night.mkv"), rows(list, R.id.title));
        Intent play = tap(list, 0);
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // City at Night, index 1 in all, is the one row the filter left.
        assertEquals(all.get(1).getPath(), play.getStringExtra("video_path"));
        // Removing the one row shown takes that same video out of the full list.
        ((VideoAdapter) list.getAdapter()).removeAt(0);
        search(activity.findViewById(R.id.content_layout), "");
        assertEquals(list("Birthday Party.mp4", "Beach Day.mp4"), rows(list, R.id.title));
    }

    /** Pulls the list to refresh, as the user's drag does once it passes the trigger distance. */
    private static void pullToRefresh(View screen) {
        startRefresh(screen);
        AppHarness.idle();
    }

    /** Starts a refresh; its load runs at once, and what it found is handed over at the next idle. */
    private static void startRefresh(View screen) {
        // setRefreshing(true) does not call the listener, so androidx SwipeRefreshLayout's private
        // listener field is read and called directly, as a finished drag does; a library that
        // renames the field breaks this lookup.
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    /** Opens the folders tab's folder at that row, Camera or Movies. */
    private Fragment openFolder(int row) {
        RecyclerView folders = page(openVideos(), 1).findViewById(R.id.rv_folders);
        // Clicks the row's item_folder view, not the row root as tap() does.
        layout(folders).getChildAt(row).findViewById(R.id.item_folder).performClick();
        AppHarness.idle();
        // The folder's list replaces the Videos screen in the content area.
        return content();
    }

    private void playSong() {
        // Starting the first song sets PlayerState.playing, which the folders test expects a video
        // tap to clear.
        layout(activity.findViewById(R.id.rv_list_songs)).getChildAt(0).findViewById(R.id.item_song).performClick();
        AppHarness.idle();
    }

    /** Recreates the activity, as a rotation does, and returns the screen it shows. */
    private <T extends Fragment> T recreate() throws IOException {
        // Robolectric's player, which the resumed activity asks for its progress, needs a file.
        ((MediaPlayer) ReflectionHelpers.getField(AppHarness.service.get(), "mediaPlayer")).setDataSource(all.get(0).getPath());
        // The controller saves the state, destroys the activity and builds a new one from that
        // state, so the activity field must be reread, as the next line does.
        AppHarness.main.recreate();
        AppHarness.idle();
        activity = AppHarness.main.get();
        return content();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T content() {
        // Unchecked: a different fragment fails with ClassCastException at the caller's
        // assignment.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    @Test
    public void aTapWhileAListReloadsPlaysTheRowShownAndLeavingLetsTheLoadEnd() {
        // Each list shows Beach Day in its second row; another app deletes the first video while
        // the list reloads, and a load still waiting when Back leaves its list ends quietly.
        View folder = openFolder(1).getView();
        // Laid out before the delete and refresh, so the rows tapped below are the ones shown
        // before the reload's result arrives.
        RecyclerView list = layout(folder.findViewById(R.id.rv_videos));
        // City at Night leaves the store while the Movies list still shows it.
        FolderScanner.deleteVideo(activity, all.get(1).getId());
        startRefresh(folder);
        // Row 1 still shows Beach Day, and the tap must play that video, not what the reloaded
        // data holds at index 1.
        assertEquals(all.get(2).getPath(), tap(list, 1).getStringExtra("video_path"));
        leaveWhileLoading(folder);
        // Back returned to the Videos screen; with City at Night gone its list is Birthday Party,
        // Beach Day.
        View videos = page(content(), 0);
        list = layout(videos.findViewById(R.id.rv_videos));
        // With Birthday Party gone too, the reload would move Beach Day to row 0.
        FolderScanner.deleteVideo(activity, all.get(0).getId());
        startRefresh(videos);
        assertEquals(all.get(2).getPath(), tap(list, 1).getStringExtra("video_path"));
        leaveWhileLoading(videos);
        // The second Back leaves the Videos screen for the first screen.
        assertTrue(content() instanceof MainFragment);
    }

    private void leaveWhileLoading(View screen) {
        List<Runnable> loads = new ArrayList<>();
        // The refresh's AsyncTask work is queued instead of run, so its load is still pending when
        // Back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        startRefresh(screen);
        // Restored before Back, so only this refresh is held and any task started from here on
        // runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.onBackPressed();
        AppHarness.idle();
        // Held loads run only now, after their screen is gone, and the idle after them hands over
        // their results; the test fails if either step throws.
        loads.forEach(Runnable::run);
        AppHarness.idle();
    }

    @Test
    public void aRecreatedFolderListAndItsVideoMenuKeepTheirFolderAndVideo() throws IOException {
        RecyclerView list = openFolder(1).getView().findViewById(R.id.rv_videos);
        // Opens Beach Day's menu, which is still open when the activity is recreated.
        layout(list).getChildAt(1).findViewById(R.id.btn_more).performClick();
        AppHarness.idle();
        View folder = recreate().getView();
        assertEquals("Movies", ((Toolbar) folder.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(list("City at Night.mkv", "Beach Day.mp4"), rows(folder.findViewById(R.id.rv_videos), R.id.title));
        // The recreated menu's detail action must still name Beach Day's path, so the menu kept
        // its video through recreation.
        AppHarness.tap(R.id.action_detail);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(all.get(2).getPath()));
    }

    @Test
    public void foldersTabOpensAFolderThatReloadsSearchesAndPausesMusic() {
        // Music plays first so the later video tap can be checked to pause it.
        playSong();
        assertTrue(PlayerState.playing);
        RecyclerView folders = page(openVideos(), 1).findViewById(R.id.rv_folders);
        assertEquals(list("Camera", "Movies"), rows(folders, R.id.folder_name));
        // Movies' detail text starts with its video count, 2.
        assertTrue(rows(folders, R.id.folder_detail).get(1).startsWith("2 "));
        Fragment folder = openFolder(1);
        assertTrue(folder instanceof VideoListFragment);
        RecyclerView list = folder.getView().findViewById(R.id.rv_videos);
        assertEquals(list("City at Night.mkv", "Beach Day.mp4"), rows(list, R.id.title));
        // After a reload each video is searched once, and a deleted one leaves no copy behind.
        pullToRefresh(folder.getView());
        // After the reload one Beach Day row must match, not one per load.
        search(folder.getView(), "beach");
        assertEquals(list("Beach Day.mp4"), rows(list, R.id.title));
        assertEquals(all.get(2).getPath(), tap(list, 0).getStringExtra("video_path"));
        // Starting the video paused the music that playSong started.
        assertFalse(PlayerState.playing);
        // Row 0 of the filtered list is Beach Day; confirm presses the delete dialog's positive
        // button.
        confirm(menu(list, 0, R.id.action_delete));
        search(folder.getView(), "");
        // With the filter cleared the full list shows, and the delete removed Beach Day there too.
        assertEquals(list("City at Night.mkv"), rows(list, R.id.title));
    }

    @Test
    public void historyListsPlayedVideosNewestFirstKeepingTwenty() throws IOException {
        long birthday = all.get(0).getId(), city = all.get(1).getId(), beach = all.get(2).getId();
        // Seeds 20 ids, newest first, with a trailing comma: City, 900, Beach Day, then 901 to
        // 917, 17 more; ids from 900 up match no stored video.
        StringBuilder history = new StringBuilder(city + ",900," + beach + ",");
        for (int i = 901; i < 918; i++) {
            history.append(i).append(',');
        }
        prefs.edit().putString("pref_list_history_video", history.toString()).apply();
        VideoFragment videos = openVideos();
        RecyclerView historyList = page(videos, 2).findViewById(R.id.rv_videos);
        // Ids with no stored video are skipped, and the stored ones keep history order.
        assertEquals(list("City at Night.mkv", "Beach Day.mp4"), rows(historyList, R.id.title));
        RecyclerView list = page(videos, 0).findViewById(R.id.rv_videos);
        // Row 2 is Beach Day, already in the history: it moves to the front instead of being added
        // again, so the count stays 20.
        tap(list, 2);
        String saved = prefs.getString("pref_list_history_video", "");
        assertTrue(saved, saved.startsWith(beach + "," + city + ",900,901,"));
        // String.split drops the empty string after the trailing comma, so this counts entries.
        assertEquals(20, saved.split(",").length);
        // Birthday Party is new: with it in front the history would hold 21, so the oldest, 917,
        // is dropped and 916 ends the list.
        tap(list, 0);
        saved = prefs.getString("pref_list_history_video", "");
        assertTrue(saved, saved.startsWith(birthday + "," + beach + "," + city + ",900,"));
        assertTrue(saved, saved.endsWith(",916,"));
        // The open history page follows the saved order without being reopened.
        assertEquals(list("Birthday Party.mp4", "Beach Day.mp4", "City at Night.mkv"), rows(historyList, R.id.title));
        // Recreated, the history page still lists the history.
        historyList = page(recreate(), 2).findViewById(R.id.rv_videos);
        assertEquals(list("Birthday Party.mp4", "Beach Day.mp4", "City at Night.mkv"), rows(historyList, R.id.title));
    }

    @Test
    public void playerRemembersTheVideoAndPlayLastReopensItAtTheStoredTime() {
        Intent play = tap((RecyclerView) page(openVideos(), 0).findViewById(R.id.rv_videos), 2);
        ActivityController<ExoPlayerActivity> player = Robolectric.buildActivity(ExoPlayerActivity.class, play).setup();
        // 12 s in; closing the player below stores the path, title, position and play-last flag
        // checked after it.
        player(player.get()).seekTo(12000);
        // Pause, stop and destroy walk the player through closing, the path on which those values
        // are written.
        player.pause().stop().destroy();
        assertEquals(all.get(2).getPath(), prefs.getString("last_video_path", null));
        assertEquals("Beach Day.mp4", prefs.getString("last_video_title", null));
        assertTrue(prefs.getBoolean("play_last_video", false));
        // The play-last button is on the Videos screen's own view, not on a pager page.
        openVideos().getView().findViewById(R.id.btn_play_last_video).performClick();
        // tap() already took the first player intent off the queue, so this is the play-last
        // intent.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(all.get(2).getPath(), again.getStringExtra("video_path"));
        assertEquals(12000, again.getLongExtra("last_video_time", 0));
        ExoPlayerActivity reopened = Robolectric.buildActivity(ExoPlayerActivity.class, again).setup().get();
        // The reopened player starts at the passed time, 12000 ms.
        assertEquals(12000, player(reopened).getCurrentPosition());
        assertEquals("Beach Day.mp4", ((TextView) reopened.findViewById(R.id.text_video_title)).getText().toString());
    }

    private static Player player(ExoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * The button must add a DialogFragment that is the last fragment listed after the idle;
     * otherwise the cast throws.
     */
    private static Dialog open(FragmentActivity host, int button) {
        host.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        return ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    @Test
    public void speedPitchAndTimerDialogsActOnThePlayer() {
        // Stored speed and pitch are applied when the player opens.
        prefs.edit().putFloat("pref_playback_speed", 1.5f).putFloat("pref_pitch_speed", 2f).apply();
        Intent intent = new Intent(activity, ExoPlayerActivity.class).putExtra("video_path", all.get(0).getPath());
        ActivityController<ExoPlayerActivity> controller = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        ExoPlayerActivity exo = controller.get();
        Player player = player(exo);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0.001f);
        assertEquals(2f, player.getPlaybackParameters().pitch, 0.001f);
        Dialog speed = open(exo, R.id.btn_speed);
        // Each '+' adds 0.05x: 1.5 becomes 1.55.
        speed.findViewById(R.id.btn_increase_speed).performClick();
        assertEquals(1.55f, player.getPlaybackParameters().speed, 0.001f);
        speed.findViewById(R.id.btn_reset).performClick();
        assertEquals(1f, player.getPlaybackParameters().speed, 0.001f);
        // From the reset 1.0x, '+' gives 1.05x, the value the dialog stores.
        speed.findViewById(R.id.btn_increase_speed).performClick();
        speed.dismiss();
        // Reopened, the bar stands at the stored 1.05x and '+' goes on from there.
        speed = open(exo, R.id.btn_speed);
        // Progress is the speed in hundredths minus 25, so 1.05x is 80 and progress 0 would be
        // 0.25x.
        assertEquals(105 - 25, ((SeekBar) speed.findViewById(R.id.seek_bar_speed)).getProgress());
        speed.findViewById(R.id.btn_increase_speed).performClick();
        // 80 + 5 on the bar gives 1.10x.
        assertEquals(1.1f, player.getPlaybackParameters().speed, 0.001f);
        speed.dismiss();
        open(exo, R.id.btn_pitch).findViewById(R.id.btn_reset).performClick();
        assertEquals(1f, player.getPlaybackParameters().pitch, 0.001f);
        // Changing speed and pitch left playback running.
        assertTrue(player.getPlayWhenReady());
        // Enabling stores the flag, a 5-minute countdown and a start time.
        open(exo, R.id.btn_timer).findViewById(R.id.btn_enable_timer).performClick();
        assertTrue(prefs.getBoolean("pref_enable_video_timer", false));
        assertEquals(5, prefs.getInt("pref_video_time_countdown", 0));
        // One second past the countdown: the timer pauses the player and clears its flag and start
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        assertFalse(player.getPlayWhenReady());
        assertFalse(prefs.getBoolean("pref_enable_video_timer", true));
        assertEquals(0, prefs.getLong("pref_video_start_timer", -1));

        // A timer that runs out while no player is open is cleared and pauses nothing.
        open(exo, R.id.btn_timer).findViewById(R.id.btn_enable_timer).performClick();
        // The player closes with the timer still running.
        controller.pause().stop().destroy();
        // Start time in ms; moving it 6 minutes back puts it past the 5-minute countdown before
        // the next player opens.
        long started = prefs.getLong("pref_video_start_timer", 0);
        // Six minutes pass before the next video is opened.
        prefs.edit().putLong("pref_video_start_timer", started - Duration.ofMinutes(6).toMillis()).apply();
        // putExtra replaces the path, so the reused intent opens City at Night.
        intent.putExtra("video_path", all.get(1).getPath());
        ExoPlayerActivity next = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The expired timer is cleared on open instead of pausing the new player.
        assertTrue(player(next).getPlayWhenReady());
        assertFalse(prefs.getBoolean("pref_enable_video_timer", true));
    }

    private Dialog menu(RecyclerView list, int row, int action) {
        layout(list).getChildAt(row).findViewById(R.id.btn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action opens its own dialog, which is the latest after the idle; an action that
        // opens none leaves an earlier dialog as the result.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog) {
        // button1 is an AlertDialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoMenuRenamesDeletesSharesAndShowsDetails() throws Exception {
        RecyclerView list = page(openVideos(), 0).findViewById(R.id.rv_videos);
        Dialog details = menu(list, 2, R.id.action_detail);
        String message = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        // Beach Day's details hold its title, its 1:05 duration and its path.
        assertTrue(message, message.contains("Beach Day") && message.contains("1:05") && message.contains(all.get(2).getPath()));
        details.dismiss();

        menu(list, 2, R.id.action_share);
        // The started intent is a chooser, and the ACTION_SEND it wraps is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        Dialog rename = menu(list, 2, R.id.action_rename);
        // Blank input is refused with a toast, and the title stays.
        editText(rename.getWindow().getDecorView()).setText("  ");
        confirm(rename);
        assertEquals(activity.getString(R.string.msg_video_title_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Beach Day.mp4", rows(list, R.id.title).get(2));
        rename = menu(list, 2, R.id.action_rename);
        // The field shows the title without its extension; the rename keeps the extension, so
        // Sunset becomes Sunset.mp4.
        assertEquals("Beach Day", editText(rename.getWindow().getDecorView()).getText().toString());
        editText(rename.getWindow().getDecorView()).setText("Sunset");
        confirm(rename);
        File renamed = new File(new File(all.get(2).getPath()).getParent(), "Sunset.mp4");
        assertTrue(renamed.exists());
        assertFalse(new File(all.get(2).getPath()).exists());
        // The renamed title is the file name, as the others are, in the list and in the store.
        assertEquals(list("Birthday Party.mp4", "City at Night.mkv", "Sunset.mp4"), rows(list, R.id.title));
        // The store keeps the video at index 2 with its new path.
        assertEquals(renamed.getPath(), FolderScanner.getAllVideos(activity).get(2).getPath());
        for (Video video : FolderScanner.getAllVideos(activity)) {
            assertEquals(new File(video.getPath()).getName(), video.getTitle());
        }

        // Deletes Birthday Party, row 0, taking its file and its store entry.
        confirm(menu(list, 0, R.id.action_delete));
        assertFalse(new File(all.get(0).getPath()).exists());
        assertEquals(2, FolderScanner.getAllVideos(activity).size());
        assertEquals(list("City at Night.mkv", "Sunset.mp4"), rows(list, R.id.title));

        // A name taken by an unlisted file is refused, and a file name with no extension is renamed.
        File other = new File(renamed.getParent(), "Other.mp4");
        // Other.mp4 sits beside the videos but is not in the store.
        Files.write(other.toPath(), "kept".getBytes());
        menu(list, 1, R.id.action_rename);
        // Renaming Sunset.mp4 to Other would take Other.mp4's name, so the rename is refused and
        // that file keeps its bytes.
        AppHarness.input("Other");
        assertEquals("kept", new String(Files.readAllBytes(other.toPath())));
        assertEquals(activity.getString(R.string.msg_file_path_exist), ShadowToast.getTextOfLatestToast());
        File bare = new File(renamed.getParent(), "Sunset");
        assertTrue(renamed.renameTo(bare));
        // The extension is dropped on disk and in the store, so the rename below starts from a
        // bare name.
        FolderScanner.updateVideo(activity, bare.getName(), bare.getPath(), all.get(2).getId());
        // content() is the Videos screen again; the refresh puts the bare name in its list.
        pullToRefresh(page(content(), 0));
        menu(list, 1, R.id.action_rename);
        AppHarness.input("Dusk");
        // With no extension to keep, the new name gets none: Dusk, not Dusk.mp4.
        assertTrue(new File(renamed.getParent(), "Dusk").exists());
    }
}

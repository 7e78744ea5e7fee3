/*
 * Drives the library screens end to end under Robolectric. Before each test the default media list
 * is seeded and the app started through AppHarness. The tests then switch MainFragment's pager
 * tabs, fire toolbar and drawer menu items, and click row buttons and dialog views. They check the
 * lists shown, the static PlayerState queue and flags, and the saved preference strings. Each
 * helper that acts ends with AppHarness.idle, so posted work and intents sent to the playback
 * service have run before any assertion. The tabs used are 0 songs, 1 albums, 2 artists, 3
 * playlists, 4 favorites and 5 history.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvinix.musicplayer.AppHarness.tap;
import static com.telvinix.musicplayer.AppHarness.input;
import static com.telvinix.musicplayer.AppHarness.queue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.material.navigation.NavigationView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.control.PlaybackController;
import com.telvinix.musicplayer.fragment.AlbumDetailFragment;
import com.telvinix.musicplayer.fragment.ArtistDetailFragment;
import com.telvinix.musicplayer.fragment.MainFragment;
import com.telvinix.musicplayer.fragment.PlaylistFragment;
import com.telvinix.musicplayer.fragment.SongListDetailFragment;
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
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The tall screen set below matters: texts() needs a view holder for every adapter position, and
 * RecyclerView has one only for rows laid out on screen, so on a shorter screen lower rows would
 * give null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class LibraryTest {
    /**
     * The seven default titles A to Z, the order tab 0 shows before any sort is picked.
     */
    private static final List<String> AZ = Arrays.asList("Blue Hour", "Harbor Lights", "Last Train Home",
            "Open Road", "Paper Boats", "Quiet Rain", "Sunrise Avenue");
    /**
     * The same titles by date added, oldest first, as the time-ascending sort lists them;
     * reversed, they give the newest-first order.
     */
    private static final List<String> OLDEST = Arrays.asList("Sunrise Avenue", "Open Road", "Paper Boats",
            "Blue Hour", "Harbor Lights", "Quiet Rain", "Last Train Home");
    /**
     * Reassigned after every restart or recreate, since those build a new MainActivity; views and
     * menus must be read from the current one.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs at once on the calling thread, so loads the app starts have finished
        // before idle delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
        activity = AppHarness.start();
    }

    private Fragment content() {
        // The fragment in the content container: MainFragment, or a detail or search screen opened
        // over it until back pops it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private Fragment tab(int i) {
        // Throws a ClassCastException while a detail or search screen is showing; call back first.
        MainFragment main = (MainFragment) content();
        ((ViewPager) main.requireView().findViewById(R.id.view_pager)).setCurrentItem(i, false);
        AppHarness.idle();
        // Pages are found by the tag FragmentPagerAdapter gives them, android:switcher:<pager
        // id>:<position>; a page exists only after the idle above has let the pager create it.
        return main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
    }

    private void menu(int id) {
        ((Toolbar) content().requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppHarness.idle();
    }

    private void back() {
        // popBackStack is asynchronous; the idle that follows is what lets the pop happen before
        // the next lookup.
        activity.getSupportFragmentManager().popBackStack();
        AppHarness.idle();
    }

    private static RecyclerView list(Fragment f) {
        View rv = f.requireView().findViewById(R.id.rv_list_songs);
        // A screen with an rv_list_songs list uses it; otherwise its recycler_view list is taken.
        return (RecyclerView) (rv != null ? rv : f.requireView().findViewById(R.id.recycler_view));
    }

    private static List<String> texts(RecyclerView rv, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A row that is not laid out has no view holder, and this line then throws a
            // NullPointerException.
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return out;
    }

    private static List<String> titles(Fragment f) {
        return texts(list(f), R.id.song_title);
    }

    private static Song playing() {
        // Checks that something plays and that the playing id agrees with the queue entry at
        // currentPosition, so a stale PlayerState fails here.
        assertTrue(PlayerState.playing);
        Song song = PlayerState.queue.get(PlayerState.currentPosition);
        assertEquals(song.getId(), PlayerState.playingSongId);
        return song;
    }

    private static void click(RecyclerView rv, int pos, int viewId) {
        // Clicks a view inside the row at pos, then idles so the app and the playback service can
        // react.
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(viewId).performClick();
        AppHarness.idle();
    }

    private static void touch(RecyclerView rv, int pos, long holdMs) {
        View row = rv.findViewHolderForAdapterPosition(pos).itemView;
        // Ten pixels in from the row's left edge, at its vertical middle, in the RecyclerView's
        // coordinates, since a row's left and top are relative to it.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper time advanced between down and up is the hold: 0 gives a tap, while 1000
        // outlasts Android's default long-press timeout, which the Download folder case uses to
        // open its dialog.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
    }

    /** Adds songs with store ids 8 to 13, titled by their id, and restarts the app. */
    private RecyclerView songsWithIdsUpTo13() {
        List<String> lines = new ArrayList<>();
        // Ids 8 to 13 follow the seven default songs, so 11 and 13 begin with the digits of 1 and
        // 3, the ids of Sunrise Avenue and Paper Boats; the like and history cases rely on this.
        for (int id = 8; id <= 13; id++) {
            lines.add("Music/Track " + id + ".mp3 | Track " + id + " | Leo Marsh | Night Harbor | 200000");
        }
        MediaStoreStub.seed(activity, lines);
        // Restarting rebuilds the activity and the service, so tab 0 is loaded from a store that
        // now holds thirteen songs.
        activity = AppHarness.restart();
        return list(tab(0));
    }

    private static void play(RecyclerView songs, String title) {
        // The row is found in the list's current order; an unknown title gives index -1, and the
        // click then fails.
        click(songs, texts(songs, R.id.song_title).indexOf(title), R.id.item_song);
        assertEquals(title, playing().getTitle());
    }

    private static <T> List<T> reversed(List<T> list) {
        // Reverses a copy, so the shared AZ and OLDEST lists keep their order.
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    @Test
    public void sortMenuReordersAllSongsAndIsRememberedAcrossRestart() {
        assertEquals(AZ, titles(tab(0)));
        menu(R.id.menu_sort_by_za);
        assertEquals(reversed(AZ), titles(tab(0)));
        menu(R.id.menu_sort_order_time_asc);
        assertEquals(OLDEST, titles(tab(0)));
        menu(R.id.menu_sort_order_time_desc);
        assertEquals(reversed(OLDEST), titles(tab(0)));

        activity = AppHarness.restart();
        assertEquals(reversed(OLDEST), titles(tab(0)));
        menu(R.id.menu_sort_by_az);
        assertEquals(AZ, titles(tab(0)));

        // Songs added in the same second keep one order however often the time sort is chosen.
        ContentValues sameTime = new ContentValues();
        // One date-added value on every audio row makes all songs tie under the time sort, so the
        // two picks below must still agree on a single order.
        sameTime.put(MediaStore.Audio.Media.DATE_ADDED, 1_600_000_000L);
        activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sameTime, null, null);
        activity = AppHarness.restart();
        menu(R.id.menu_sort_order_time_asc);
        List<String> once = titles(tab(0));
        menu(R.id.menu_sort_order_time_asc);
        assertEquals(once, titles(tab(0)));
    }

    @Test
    public void albumsOpenToTheirSongsShuffleQueueAndTakeAPickedArt() throws Exception {
        RecyclerView albums = list(tab(1));
        assertEquals(Arrays.asList("Morning Light", "Night Harbor"), texts(albums, R.id.album_title));
        click(albums, 0, R.id.item_album);
        assertTrue(content() instanceof AlbumDetailFragment);
        // Album 0 is Morning Light; its four songs are listed A to Z.
        assertEquals(Arrays.asList("Last Train Home", "Open Road", "Paper Boats", "Sunrise Avenue"), titles(content()));
        back();

        albums = list(tab(1));
        // The row's more button opens a dialog whose views tap() then clicks.
        click(albums, 0, R.id.btn_more);
        tap(R.id.btn_shuffle);
        assertEquals(4, PlayerState.queue.size());
        assertTrue(PlayerState.shuffle);
        assertEquals("Morning Light", playing().getAlbum());
        // Type 5 marks a queue started from an album; the artist, playlist and folder cases expect
        // 4, 3 and 8.
        assertEquals(5, PlayerState.playingSongType);
        click(albums, 1, R.id.btn_more);
        tap(R.id.btn_add_to_queue);
        // Adding Night Harbor appends its three songs after the four already queued, at positions
        // 4 to 6.
        assertEquals(Arrays.asList("Blue Hour", "Harbor Lights", "Quiet Rain"), queue().subList(4, 7));
        // The added positions go in order into entries 3 to 5 of queueIndexes, not shuffled among
        // the earlier entries.
        assertEquals(Arrays.asList(4, 5, 6), PlayerState.queueIndexes.subList(3, 6));
        click(albums, 1, R.id.btn_more);
        tap(R.id.btn_add_to_queue);
        // Adding the same album a second time only shows this toast; the queue stays at seven, so
        // no song is queued twice.
        assertEquals(activity.getString(R.string.msg_songs_in_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(7, PlayerState.queue.size());

        // The id of the first album MediaUtils returns; its stored art is read back below.
        long albumId = MediaUtils.getAlbums(activity).get(0).getId();
        File image = new File(activity.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 800 by 600 PNG written to the cache directory is the file returned from the
            // picker below.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(albums, 0, R.id.btn_more);
        tap(R.id.btn_change_album_art);
        // Changing the album art starts an ACTION_GET_CONTENT pick for a result, and the result
        // hands back the PNG's file Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        AppHarness.idle();
        Bitmap art = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(MediaUtils.getAlbumArtUri(albumId)));
        // The saved art is as wide as the screen, whatever the width of the picked image.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, art.getWidth());
        // A row rebound to the first album before the second album's art has loaded keeps the
        // first album's art (here at once, from the memory cache) when that late load ends.
        Bitmap cached = ImageLoader.getInstance().loadImageSync(MediaUtils.getAlbumArtUri(albumId).toString(),
                new DisplayImageOptions.Builder().cacheInMemory(true).build());
        RecyclerView.Adapter adapter = albums.getAdapter();
        // A fresh view holder is bound first to album 1, which starts that album's art load, then
        // at once to album 0.
        RecyclerView.ViewHolder row = adapter.createViewHolder(albums, 0);
        adapter.bindViewHolder(row, 1);
        adapter.bindViewHolder(row, 0);
        // Waits up to two seconds for the late load to end and its callback to run.
        ImageView thumbnail = row.itemView.findViewById(R.id.album_thumbnail);
        // The loop ends early only if the thumbnail leaves the cached bitmap, which the assertion
        // below then reports; otherwise it runs all 200 rounds of 10 ms, as real sleeps, since the
        // image loader works on its own threads.
        for (int i = 0; i < 200 && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == cached; i++) {
            Thread.sleep(10);
            AppHarness.idle();
        }
        assertSame(cached, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        // Reading the art back through MediaUtils gives the new width as well.
        assertEquals(art.getWidth(), MediaUtils.getAlbumArtBitmap(activity, albumId).getWidth());
        // A CloseGuard error whose stack passes through getAlbumArtBitmap means something opened
        // there was never closed; none may exist.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Log.getStackTraceString(open).contains("getAlbumArtBitmap"));
        }

        click(albums, 0, R.id.item_album);
        View detail = content().requireView();
        View mask = detail.findViewById(R.id.mask);
        // The detail header shows its mask at the thumbnail background's height, and the song list
        // below still gets a height above zero.
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(detail.findViewById(R.id.thumbnail_background).getHeight(), mask.getHeight());
        assertTrue(detail.findViewById(R.id.layout_list_song).getHeight() > 0);
        // Row 1 of Morning Light's list is Open Road, in the A to Z order checked above.
        click(list(content()), 1, R.id.item_song);
        assertEquals("Open Road", playing().getTitle());

        // Shuffling the album again after the queue grew plays each of its songs once, then stops.
        back();
        albums = list(tab(1));
        click(albums, 1, R.id.btn_more);
        tap(R.id.btn_add_to_queue);
        assertEquals(7, PlayerState.queue.size());
        click(albums, 0, R.id.btn_more);
        tap(R.id.btn_shuffle);
        List<String> shuffled = new ArrayList<>();
        // Each round advances looper time by the playing song's duration plus 1 ms, so it ends and
        // the next one begins. The loop stops once nothing plays, and eight rounds leave room for
        // a leftover or repeated song to show up as an extra title.
        for (int i = 0; i < 8 && PlayerState.playing; i++) {
            shuffled.add(playing().getTitle());
            ShadowLooper.idleMainLooper(playing().getDuration() + 1, TimeUnit.MILLISECONDS);
            AppHarness.idle();
        }
        Collections.sort(shuffled);
        // Sorted, the plays must be exactly Morning Light's four songs, once each, with none from
        // Night Harbor.
        assertEquals(Arrays.asList("Last Train Home", "Open Road", "Paper Boats", "Sunrise Avenue"), shuffled);
    }

    @Test
    public void artistsOpenToTheirSongsShuffleAndPlayNext() {
        RecyclerView artists = list(tab(2));
        // Row 1 is Leo Marsh, whose two songs follow A to Z.
        assertEquals(Arrays.asList("Anna Bell", "Leo Marsh", "The Harbor Band"), texts(artists, R.id.artist_title));
        click(artists, 1, R.id.item_artist);
        assertTrue(content() instanceof ArtistDetailFragment);
        assertEquals(Arrays.asList("Last Train Home", "Quiet Rain"), titles(content()));
        back();

        artists = list(tab(2));
        click(artists, 1, R.id.btn_more);
        tap(R.id.btn_shuffle);
        assertEquals(2, PlayerState.queue.size());
        assertEquals("Leo Marsh", playing().getArtist());
        assertEquals(4, PlayerState.playingSongType);
        // The inserted songs are checked relative to wherever the shuffled queue's current song
        // sits.
        int current = PlayerState.currentPosition;
        click(artists, 0, R.id.btn_more);
        tap(R.id.btn_play_next);
        // Play next inserts all of Anna Bell's songs right after the current one, in this order.
        assertEquals(Arrays.asList("Sunrise Avenue", "Paper Boats", "Open Road"), queue().subList(current + 1, current + 4));
        // Skipping forward reaches the first inserted song.
        PlaybackController.playNext(activity);
        AppHarness.idle();
        assertEquals("Sunrise Avenue", playing().getTitle());
    }

    @Test
    public void playlistCreatedFromASongOpensRenamesShufflesAndDeletes() {
        // Row 1 of tab 0 is Harbor Lights; the new playlist is created from that song's dialog and
        // holds only it.
        click(list(tab(0)), 1, R.id.more_action);
        tap(R.id.btn_add_to_playlist);
        tap(R.id.create_new);
        input("Road Trip");
        RecyclerView lists = list(tab(3));
        assertEquals(Collections.singletonList("Road Trip"), texts(lists, R.id.playlist_title));
        click(lists, 0, R.id.item_playlist);
        assertTrue(content() instanceof PlaylistFragment);
        assertEquals(Collections.singletonList("Harbor Lights"), titles(content()));
        back();

        lists = list(tab(3));
        click(lists, 0, R.id.btn_more);
        tap(R.id.btn_rename);
        input("");
        assertEquals(activity.getString(R.string.msg_song_title_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Road Trip", MediaUtils.getPlaylists(activity).get(0).getTitle());
        click(lists, 0, R.id.btn_more);
        tap(R.id.btn_rename);
        input("Drive");
        assertEquals("Drive", MediaUtils.getPlaylists(activity).get(0).getTitle());
        // The row updates without the tab being reopened.
        assertEquals(Collections.singletonList("Drive"), texts(lists, R.id.playlist_title));

        click(lists, 0, R.id.btn_more);
        tap(R.id.btn_shuffle);
        assertEquals("Harbor Lights", playing().getTitle());
        // Type 3 marks a queue started from a playlist.
        assertEquals(3, PlayerState.playingSongType);
        click(lists, 0, R.id.btn_more);
        tap(R.id.btn_delete);
        // android.R.id.button1 is the positive button of the confirm dialog.
        tap(android.R.id.button1);
        assertTrue(MediaUtils.getPlaylists(activity).isEmpty());
        assertEquals(View.VISIBLE, tab(3).requireView().findViewById(R.id.text_no_item).getVisibility());
    }

    @Test
    public void likeButtonAddsAndRemovesThePlayingSongFromFavorites() {
        click(list(tab(0)), 0, R.id.item_song);
        // Row 0 of tab 0 is Blue Hour, first in A to Z order.
        assertEquals("Blue Hour", playing().getTitle());
        activity.findViewById(R.id.btn_like).performClick();
        AppHarness.idle();
        Fragment favorites = tab(4);
        assertEquals(Collections.singletonList("Blue Hour"), titles(favorites));
        activity.findViewById(R.id.btn_like).performClick();
        AppHarness.idle();
        // Removing the last favorite leaves an empty string stored, not a missing key.
        assertEquals("", AppUtils.getPreferences(activity).getString("pref_list_favorites", null));
        assertEquals(View.GONE, list(favorites).getVisibility());
        assertEquals(View.VISIBLE, favorites.requireView().findViewById(R.id.text_no_item).getVisibility());
    }

    @Test
    public void likesMatchWholeIds() {
        RecyclerView songs = songsWithIdsUpTo13();
        ImageView like = activity.findViewById(R.id.btn_like);
        play(songs, "Track 11");
        AppHarness.click(like);
        play(songs, "Sunrise Avenue");
        // Sunrise Avenue has id 1, the first digit of 11; its button must still show the not-liked
        // drawable, so ids in the stored list are matched whole.
        assertEquals(R.drawable.ic_btn_like, shadowOf(like.getDrawable()).getCreatedFromResId());
        AppHarness.click(like);
        // New likes are appended: 11 first, then 1, each followed by a comma.
        assertEquals("11,1,", AppUtils.getPreferences(activity).getString("pref_list_favorites", null));
        AppHarness.click(like);
        // Unliking 1 removes only its own entry and leaves 11.
        assertEquals("11,", AppUtils.getPreferences(activity).getString("pref_list_favorites", null));
        assertEquals(Collections.singletonList("Track 11"), titles(tab(4)));
    }

    @Test
    public void historyKeepsEachPlayedIdOnceNewestFirst() {
        RecyclerView songs = songsWithIdsUpTo13();
        // The ids played are 13, 3, 1, 11, then 3 again.
        for (String title : new String[]{"Track 13", "Paper Boats", "Sunrise Avenue", "Track 11", "Paper Boats"}) {
            play(songs, title);
        }
        // Newest first, with Paper Boats (id 3) moved to the front on its second play rather than
        // stored twice: 3,11,1,13.
        assertEquals("3,11,1,13,", AppUtils.getPreferences(activity).getString("pref_list_history", null));
        assertEquals(Arrays.asList("Paper Boats", "Track 11", "Sunrise Avenue", "Track 13"), titles(tab(5)));
    }

    @Test
    public void historyTabListsPlayedSongsAndDeleteEmptiesIt() {
        RecyclerView songs = list(tab(0));
        click(songs, 0, R.id.item_song);
        // Row 4 of tab 0 is Paper Boats; with row 0, Blue Hour, played first, history lists Paper
        // Boats first.
        click(songs, 4, R.id.item_song);
        Fragment history = tab(5);
        assertEquals(Arrays.asList("Paper Boats", "Blue Hour"), titles(history));
        // Lowering the history size to 1 takes effect once the tab is left and reopened, which
        // also trims the stored list to the playing song's id.
        AppUtils.getPreferences(activity).edit().putInt("pref_num_of_song_history", 1).apply();
        tab(0);
        history = tab(5);
        assertEquals(Collections.singletonList("Paper Boats"), titles(history));
        assertEquals(PlayerState.playingSongId + ",", AppUtils.getPreferences(activity).getString("pref_list_history", null));
        menu(R.id.action_delete);
        tap(android.R.id.button1);
        assertEquals("", AppUtils.getPreferences(activity).getString("pref_list_history", null));
        assertEquals(View.GONE, list(history).getVisibility());
        assertEquals(0, list(history).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, history.requireView().findViewById(R.id.text_no_item).getVisibility());
        // With history already empty, delete shows this toast, and the test taps nothing.
        menu(R.id.action_delete);
        assertEquals(activity.getString(R.string.msg_no_history), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsASongByPartOfItsTitleAndPlaysIt() {
        menu(R.id.action_search);
        View search = content().requireView();
        SearchView searchView = search.findViewById(R.id.search);
        // Submitting a query that nothing matches shows the empty-list text.
        searchView.setQuery("zzz", true);
        assertEquals(View.VISIBLE, search.findViewById(R.id.text_no_item).getVisibility());
        // Clearing the query without submitting hides that text and lists all seven songs again.
        searchView.setQuery("", false);
        assertEquals(View.GONE, search.findViewById(R.id.text_no_item).getVisibility());
        assertEquals(AZ.size(), ((RecyclerView) search.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // HARB matches Harbor Lights by part of its title, in any letter case.
        searchView.setQuery("HARB", true);
        AppHarness.idle();
        RecyclerView results = search.findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList("Harbor Lights"), texts(results, R.id.song_title));
        click(results, 0, R.id.item_song);
        // Clicking a search result queues that song alone and returns to MainFragment.
        assertEquals(Collections.singletonList("Harbor Lights"), queue());
        assertEquals("Harbor Lights", playing().getTitle());
        assertTrue(content() instanceof MainFragment);
    }

    @Test
    public void videoFoldersChangeOnlyWhenTheirScanReachesTheMainThread() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_video, 0);
        AppHarness.idle();
        // Page 1 of the video screen's pager holds the folder list; the seeded videos give two
        // folders.
        View folders = content().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").requireView();
        RecyclerView rv = folders.findViewById(R.id.rv_folders);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Deleting every video row leaves nothing for the next scan to find.
        activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        // The refresh listener is read from the layout's private mListener field and called, as a
        // swipe would call it.
        SwipeRefreshLayout refresh = folders.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The scan has run on the executor; the rows the list shows change only on the main thread.
        assertEquals(2, rv.getAdapter().getItemCount());
        AppHarness.idle();
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void drawerFoldersListCountsOpenAFolderAndShuffleIt() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_folders, 0);
        AppHarness.idle();
        RecyclerView folders = list(content());
        // The first word of each folder's detail text is its song count; names are mapped to
        // counts, so folder order is not checked.
        List<String> names = texts(folders, R.id.folder_name);
        List<String> details = texts(folders, R.id.folder_detail);
        Map<String, String> counts = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            counts.put(names.get(i), details.get(i).split(" ")[0]);
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("Music", "5");
        expected.put("Download", "2");
        assertEquals(expected, counts);

        // A hold of 0 is a tap, which opens the folder's song list.
        touch(folders, names.indexOf("Music"), 0);
        assertTrue(content() instanceof SongListDetailFragment);
        assertEquals(Arrays.asList("Blue Hour", "Harbor Lights", "Open Road", "Paper Boats", "Sunrise Avenue"),
                titles(content()));
        // The detail screen's own shuffle button queues all five Music songs.
        content().requireView().findViewById(R.id.btn_shuffle).performClick();
        AppHarness.idle();
        assertEquals(5, PlayerState.queue.size());
        assertTrue(playing().getPath().contains("/Music/"));
        // A recreated folder screen keeps its name and songs.
        activity = AppHarness.main.recreate().get();
        AppHarness.idle();
        // The title survives recreation: the toolbar still reads Music.
        assertEquals("Music", String.valueOf(((Toolbar) content().requireView().findViewById(R.id.toolbar)).getTitle()));
        assertEquals(5, titles(content()).size());
        back();
        // The folder screen takes its song list along; none is left for a recreation to restore.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.layout_list_song));

        folders = list(content());
        // A 1000 ms hold is a long press, which opens the folder's dialog.
        touch(folders, names.indexOf("Download"), 1000);
        tap(R.id.btn_shuffle);
        // The queue holds the two Download songs in list order even though shuffle is on.
        assertEquals(Arrays.asList("Last Train Home", "Quiet Rain"), queue());
        assertTrue(PlayerState.shuffle);
        // Type 8 marks a queue started from a folder, whose path is kept in
        // PlayerState.folderPath.
        assertEquals(8, PlayerState.playingSongType);
        assertTrue(PlayerState.folderPath.endsWith("/Download"));
        assertTrue(playing().getPath().contains("/Download/"));
    }
}

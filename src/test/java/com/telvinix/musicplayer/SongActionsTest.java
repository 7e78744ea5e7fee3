/*
 * Exercises the per-song menu opened from a row's more button: queue, play next, playlist,
 * ringtone, share, details, cut, rename and delete, plus the same menu on search results. Each
 * test seeds the stub media store, runs AsyncTask work inline and starts the main activity. The
 * tall screen qualifier gives room for every row to be laid out; the helpers rely on this, because
 * findViewHolderForAdapterPosition yields null for a row that was never laid out. Helpers find a
 * row by title, open its menu and tap a dialog control. Tests then check toasts, the PlayerState
 * queue, the media store through MediaUtils, files on disk and started intents.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telvinix.musicplayer.AppHarness.click;
import static com.telvinix.musicplayer.AppHarness.tap;
import static com.telvinix.musicplayer.AppHarness.input;
import static com.telvinix.musicplayer.AppHarness.queue;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.fragment.MainFragment;
import com.telvinix.musicplayer.fragment.SearchFragment;
import com.telvinix.musicplayer.media.MediaUtils;
import com.telvinix.musicplayer.media.PlayerState;
import com.telvinix.musicplayer.model.PlayList;
import com.telvinix.musicplayer.model.Song;
import com.telvinix.musicplayer.stubs.MediaStoreStub;
import com.telvinix.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SongActionsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work inline. It is set before the app starts, so the first song load also
        // runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
        activity = AppHarness.start();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private RecyclerView songs() {
        // FragmentPagerAdapter tags each tab android:switcher:<pager id>:<position>, and position
        // 0 holds the songs tab.
        Fragment tab = ((MainFragment) content()).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        return tab.requireView().findViewById(R.id.rv_list_songs);
    }

    private static View row(RecyclerView rv, String title) {
        // Walks adapter positions rather than child views and returns the first row whose title
        // matches. It fails the test when no row matches.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) v.findViewById(R.id.song_title)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.song_title)).getText().toString());
        }
        return out;
    }

    private void action(RecyclerView rv, String title, int button) {
        // Opens the row's more menu and taps a control in it. click and tap come from AppHarness.
        click(row(rv, title).findViewById(R.id.more_action));
        tap(button);
    }

    private void action(String title, int button) {
        action(songs(), title, button);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String playing() {
        return PlayerState.queue.get(PlayerState.currentPosition).getTitle();
    }

    private SearchFragment search() {
        ((Toolbar) content().requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        AppHarness.idle();
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private Song song(String title) {
        // Queries the media store each time, so renames and deletions show at once. Returns null
        // when no song has this exact title.
        for (Song s : MediaUtils.querySongs(activity, null)) {
            if (s.getTitle().equals(title)) {
                return s;
            }
        }
        return null;
    }

    private List<String> playlist(String name) {
        List<String> out = new ArrayList<>();
        // Collects the song titles of every playlist whose name equals name exactly, case
        // included. The list is empty when no such playlist exists.
        for (PlayList p : MediaUtils.getPlaylists(activity)) {
            if (p.getTitle().equals(name)) {
                for (Song s : MediaUtils.getPlaylistSongs(activity, p.getId())) {
                    out.add(s.getTitle());
                }
            }
        }
        return out;
    }

    @Test
    public void playNextAndAddToQueueScheduleTheSongAfterTheCurrentOne() {
        // Playing from search leaves a one-song queue. Adding the same song twice, or adding the
        // playing song, is refused with a toast. Play next puts Quiet Rain right after the current
        // song, ahead of Paper Boats, which was added earlier: [Open Road, Quiet Rain, Paper
        // Boats].
        RecyclerView results = search().requireView().findViewById(R.id.recycler_view);
        click(row(results, "Open Road").findViewById(R.id.item_song));
        assertEquals(Arrays.asList("Open Road"), queue());

        action("Paper Boats", R.id.btn_add_to_queue);
        assertEquals(activity.getString(R.string.msg_add_to_queue), toast());
        action("Paper Boats", R.id.btn_add_to_queue);
        assertEquals(activity.getString(R.string.msg_song_in_queue), toast());
        action("Open Road", R.id.btn_add_to_queue);
        assertEquals(activity.getString(R.string.msg_not_add_play_next), toast());
        action("Open Road", R.id.btn_play_next);
        assertEquals(activity.getString(R.string.msg_not_add_play_next), toast());
        action("Quiet Rain", R.id.btn_play_next);
        assertEquals(activity.getString(R.string.msg_play_next), toast());
        assertEquals(Arrays.asList("Open Road", "Quiet Rain", "Paper Boats"), queue());

        click(activity.findViewById(R.id.btn_next_song));
        assertEquals("Quiet Rain", playing());
        // Play next on a song already in the queue moves it to follow the current song, so the
        // queue goes from [Open Road, Quiet Rain, Paper Boats] to [Quiet Rain, Open Road, Paper
        // Boats].
        action("Open Road", R.id.btn_play_next);
        assertEquals(Arrays.asList("Quiet Rain", "Open Road", "Paper Boats"), queue());
        click(activity.findViewById(R.id.btn_next_song));
        assertEquals("Open Road", playing());
        click(activity.findViewById(R.id.btn_next_song));
        assertEquals("Paper Boats", playing());
        // Even with shuffle on, a song given play next is still the next one played.
        click(activity.findViewById(R.id.btn_shuffle));
        action("Blue Hour", R.id.btn_play_next);
        click(activity.findViewById(R.id.btn_next_song));
        assertEquals("Blue Hour", playing());
    }

    @Test
    public void addToPlaylistCreatesAddsToAndOverwritesPlaylists() {
        // A blank name is rejected and no playlist is created. Picking the existing playlist in
        // the chooser adds a song once, and a second add of the same song is refused. A new name
        // that differs only in case asks to overwrite. Confirming leaves a single playlist, still
        // found under Road trip, that holds only the new song.
        action("Blue Hour", R.id.btn_add_to_playlist);
        tap(R.id.create_new);
        input(" ");
        assertEquals(activity.getString(R.string.msg_playlist_name_empty), toast());
        assertTrue(MediaUtils.getPlaylists(activity).isEmpty());
        action("Blue Hour", R.id.btn_add_to_playlist);
        tap(R.id.create_new);
        input("Road trip");
        assertEquals(Arrays.asList("Blue Hour"), playlist("Road trip"));

        action("Open Road", R.id.btn_add_to_playlist);
        RecyclerView chooser = ShadowDialog.getLatestDialog().findViewById(R.id.rv_playlist);
        click(chooser.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_playlist));
        assertEquals(2, playlist("Road trip").size());
        assertTrue(playlist("Road trip").contains("Open Road"));
        action("Open Road", R.id.btn_add_to_playlist);
        chooser = ShadowDialog.getLatestDialog().findViewById(R.id.rv_playlist);
        click(chooser.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_playlist));
        assertEquals(activity.getString(R.string.song_available_in_playlist), toast());

        action("Quiet Rain", R.id.btn_add_to_playlist);
        tap(R.id.create_new);
        input("road TRIP");
        assertEquals(activity.getString(R.string.msg_overwrite),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        tap(android.R.id.button1);
        assertEquals(Arrays.asList("Quiet Rain"), playlist("Road trip"));
        assertEquals(1, MediaUtils.getPlaylists(activity).size());
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsFirst() {
        // With the write settings app-op set to errored, confirming the dialog starts
        // ACTION_MANAGE_WRITE_SETTINGS for a result. A cancelled result shows the denied toast and
        // sets no ringtone. An OK result, after the op is allowed, sets Harbor Lights. Once the op
        // is allowed, Quiet Rain is set directly without the dialog.
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        action("Harbor Lights", R.id.btn_set_as_ringtone);
        tap(android.R.id.button1);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        assertEquals(activity.getString(R.string.write_settings_permission_denied), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        action("Harbor Lights", R.id.btn_set_as_ringtone);
        tap(android.R.id.button1);
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        AppHarness.idle();
        Uri harbor = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(song("Harbor Lights").getId()));
        assertEquals(harbor.getPath(), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).getPath());

        action("Quiet Rain", R.id.btn_set_as_ringtone);
        assertEquals(activity.getString(R.string.msg_set_ringtone_success, "Quiet Rain"), toast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).getPath()
                .endsWith("/" + song("Quiet Rain").getId()));
    }

    @Test
    public void shareDetailsAndCutUseTheSongsFile() throws Exception {
        // Share starts a chooser around ACTION_SEND. Its stream URI uses this app's .provider
        // authority, read permission is granted, and the URI must actually open. Details shows the
        // song's stub metadata and file path. Cut starts RingdroidEditActivity for a result, with
        // the path in file_name.
        Song blue = song("Blue Hour");
        action("Blue Hour", R.id.btn_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        activity.getContentResolver().openInputStream(uri).close();

        action("Blue Hour", R.id.btn_details);
        Dialog details = ShadowDialog.getLatestDialog();
        String message = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("The Harbor Band") && message.contains("Night Harbor") && message.contains(blue.getPath()));

        action("Blue Hour", R.id.btn_cut);
        Intent cut = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingdroidEditActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(blue.getPath(), cut.getStringExtra("file_name"));
    }

    @Test
    public void renameRefusesEmptyNamesAndRenamesFileAndStoreRow() {
        // An empty name is refused, and so is a name Open Road already uses; in both cases the
        // file stays in place. A valid name renames the file on disk to the new title plus .mp3 in
        // the same folder, then updates the store row and the list. Rename is refused once the
        // song is playing.
        Song paper = song("Paper Boats");
        action("Paper Boats", R.id.btn_rename);
        input("");
        assertEquals(activity.getString(R.string.msg_song_title_empty), toast());
        action("Paper Boats", R.id.btn_rename);
        input("Open Road");
        assertEquals(activity.getString(R.string.msg_file_name_exist), toast());
        assertTrue(new File(paper.getPath()).exists());

        action("Paper Boats", R.id.btn_rename);
        input("Paper Planes");
        assertEquals(activity.getString(R.string.msg_rename_success), toast());
        String renamed = new File(new File(paper.getPath()).getParent(), "Paper Planes.mp3").getPath();
        assertFalse(new File(paper.getPath()).exists());
        assertTrue(new File(renamed).exists());
        assertEquals(renamed, song("Paper Planes").getPath());
        assertNull(song("Paper Boats"));
        assertTrue(titles(songs()).contains("Paper Planes"));

        click(row(songs(), "Paper Planes").findViewById(R.id.item_song));
        action("Paper Planes", R.id.btn_rename);
        assertEquals(activity.getString(R.string.msg_rename_playing_song), toast());
    }

    @Test
    public void deleteRefusesThePlayingSongAndRemovesAnother() {
        // The playing song, Blue Hour, cannot be deleted, and the list keeps 7 rows. Deleting
        // Quiet Rain after confirmation removes its row (7 down to 6), its store entry, its file
        // and its queue entry, while Blue Hour keeps playing.
        click(row(songs(), "Blue Hour").findViewById(R.id.item_song));
        action("Blue Hour", R.id.btn_delete);
        assertEquals(activity.getString(R.string.msg_delete_playing_song), toast());
        assertEquals(7, songs().getAdapter().getItemCount());

        Song rain = song("Quiet Rain");
        action("Quiet Rain", R.id.btn_delete);
        tap(android.R.id.button1);
        assertEquals(activity.getString(R.string.msg_delete_song_success), toast());
        assertFalse(titles(songs()).contains("Quiet Rain"));
        assertEquals(6, songs().getAdapter().getItemCount());
        assertNull(song("Quiet Rain"));
        assertFalse(new File(rain.getPath()).exists());
        assertFalse(queue().contains("Quiet Rain"));
        assertEquals("Blue Hour", playing());
    }

    @Test
    public void searchActionsWorkOnTheFilteredSong() {
        SearchFragment search = search();
        ((SearchView) search.requireView().findViewById(R.id.search)).setQuery("rain", true);
        AppHarness.idle();
        RecyclerView results = search.requireView().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Last Train Home", "Quiet Rain"), titles(results));
        click(row(results, "Quiet Rain").findViewById(R.id.more_action));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).getVisibility());
        tap(R.id.btn_add_to_queue);
        assertEquals(Arrays.asList("Quiet Rain"), queue());
        action(results, "Last Train Home", R.id.btn_add_to_playlist);
        tap(R.id.create_new);
        input("Evening");
        assertEquals(Arrays.asList("Last Train Home"), playlist("Evening"));
    }
}

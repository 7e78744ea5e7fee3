/*
 * Checks the cold start: with the default media list seeded before each test, AppHarness launches
 * SplashActivity and creates the MainActivity it opens. The test then expects a MainFragment in
 * the content container whose song list shows every seeded song.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.recyclerview.widget.RecyclerView;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.fragment.MainFragment;
import com.telvinix.musicplayer.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
    }

    @Test
    public void splashOpensMainActivityListingTheSeededSongs() {
        MainActivity activity = AppHarness.start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment);
        RecyclerView list = activity.findViewById(R.id.rv_list_songs);
        // Seven is how many songs the default list seeds, the same seven titles LibraryTest keeps
        // in its AZ list.
        assertEquals(7, list.getAdapter().getItemCount());
    }
}

/*
 * Checks the settings screen opened from the navigation drawer. Language and history-size choices
 * are written to preferences, and the chosen language takes effect only after a restart. The
 * about, feedback and buy-pro items open a dialog or start an intent. setUp seeds the stub list,
 * starts the app, opens settings and keeps the fragment's root view in settings. Every helper
 * looks up controls in that view, so the field must be refreshed after a restart, which restart
 * does. tearDown puts back the default Locale saved when the test object was created, so a
 * language chosen in one test cannot leak into the next.
 */
package com.telvinix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.goodapp.videoplayer.movie.musicplayer.pro.R;
import com.google.android.material.navigation.NavigationView;
import com.telvinix.musicplayer.activity.MainActivity;
import com.telvinix.musicplayer.fragment.SettingsFragment;
import com.telvinix.musicplayer.media.AppUtils;
import com.telvinix.musicplayer.stubs.MediaStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Captured when the test object is built, before any test changes the language.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;
    private View settings;

    @Before
    public void setUp() throws Exception {
        AppHarness.seed(MediaStoreStub.DEFAULT_LIST);
        activity = AppHarness.start();
        openSettings();
    }

    private void openSettings() {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        AppHarness.idle();
        // The settings fragment takes the content layout, and its view is kept so helpers can look
        // up controls without finding the fragment again.
        settings = ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout)).requireView();
    }

    // Closes the app and starts it again from SplashActivity, then opens the settings.
    private void restart() {
        activity = AppHarness.restart();
        openSettings();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
        AppHarness.idle();
    }

    private static void choose(int item) {
        // Clicks one row of the newest AlertDialog's list by position. In the tests below, 1 in
        // the language list selects French, 0 selects English, and 0 in the history list selects
        // 10.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, item);
        AppHarness.idle();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void languageAndHistorySizeAreStoredAndTheLanguageAppliesAtTheNextStart() {
        click(R.id.language);
        choose(1);
        assertEquals("fr", AppUtils.getPreferences(activity).getString("pref_language", null));
        assertEquals(new Locale("fr").getDisplayLanguage(), text(R.id.language_summary));
        assertEquals(activity.getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        assertEquals("50", text(R.id.num_of_song));
        click(R.id.num_of_song_history);
        choose(0);
        assertEquals(10, AppUtils.getPreferences(activity).getInt("pref_num_of_song_history", 0));
        assertEquals("10", text(R.id.num_of_song));

        activity = AppHarness.restart();
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void theChosenLanguageShowsAfterARestartAndEnglishComesBack() {
        click(R.id.language);
        choose(1);
        restart();
        assertEquals("Langue", ((TextView) ((ViewGroup) settings.findViewById(R.id.language)).getChildAt(0)).getText().toString());

        click(R.id.language);
        choose(0);
        restart();
        assertEquals("Language", ((TextView) ((ViewGroup) settings.findViewById(R.id.language)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aboutFeedbackAndBuyProOpenTheirDialogAndIntents() {
        click(R.id.about);
        assertEquals(activity.getString(R.string.msg_about) + ": 1.0",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        click(R.id.feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(com.karumi.dexter.R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.id.buy_pro);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }
}

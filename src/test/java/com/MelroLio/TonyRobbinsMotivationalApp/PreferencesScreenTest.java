/*
 * Checks the play-mode preference screen under Robolectric. Picking an entry in the play-mode list
 * must change both the summary shown and the value PodcastPreferences.getPlayMode reports, and the
 * up arrow must finish the activity. Each test builds its own activity with setup(), which takes
 * it through create, start and resume.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    @Test
    public void chosenPlayModeIsStoredAndShown() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The preference is looked up by its key, and the cast expects a ListPreference under that
        // key.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Sets the starting value, STREAM, so the last assertion shows a real change rather than a
        // default that was already there.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));

        // As the list dialog does when the user picks an entry
        String choice = PlayerType.DOWNLOAD_AND_PLAY.name();
        // setValue runs only when the change listener accepts the value. If the listener refuses
        // it, the stored mode stays STREAM and the last assertion fails.
        if (playMode.callChangeListener(choice)) {
            playMode.setValue(choice);
        }
        // Runs any work posted to the main thread, such as a summary update, before the assertions
        // read the screen.
        ShadowLooper.idleMainLooper();

        // The summary must be the entry label at the chosen value's index, not the raw enum name.
        assertEquals(playMode.getEntries()[playMode.findIndexOfValue(choice)], playMode.getSummary());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void upArrowClosesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        // android.R.id.home is the item id the action bar's up arrow sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}

/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar used as the action bar,
 * with a static reader for the default play mode the fragment edits. The up arrow closes the
 * activity, and onStop() notifies AdLoader.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE, the key the fragment's ListPreference writes, falling back to
     * STREAM; the stored string must equal a PlayerType constant name or valueOf() throws
     * IllegalArgumentException.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            playMode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace() swaps out any fragment already in the container, so recreation does not stack
        // two copies.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        // Setting toolbar as the activity's actionbar
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        //getting the actionbar
        ActionBar actionbar = getSupportActionBar();
        // Null when neither the layout's toolbar nor the theme supplies an action bar.
        if (actionbar != null) {
            actionbar.show();
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Getting the menu item id
        int id = item.getItemId();
        // The up arrow finishes the activity; every item, this one included, still falls through
        // to super.
        if (id == android.R.id.home) {
            // Handling the back button click event
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader is told each time this screen stops, after super.onStop().
        AdLoader.onActivityStopped(this);
    }

}

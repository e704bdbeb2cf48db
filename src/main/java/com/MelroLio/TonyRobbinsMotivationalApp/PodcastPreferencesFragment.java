/*
 * Inflates the podcast preference screen and keeps each list preference's summary showing its
 * chosen entry label. The summary is set once on resume and then updated by the shared-preferences
 * listener, which stays registered only between onResume() and onPause().
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
implements SharedPreferences.OnSharedPreferenceChangeListener{

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);

        // DEFAULT_PLAY_MODE must be declared as a ListPreference in the XML, or this cast throws.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Pairs with the registration in onResume(), so changes made while paused do not touch
            // this fragment's views.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first summary is set here, because the listener reacts only to later changes.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Preference pref = findPreference(key);
        // Only list preferences are updated; getEntry() gives the label shown to the user, not the
        // stored value.
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }

}

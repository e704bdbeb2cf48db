package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * This preference is found by the DEFAULT_PLAY_MODE key that PodcastPreferences.getPlayMode()
     * reads.
     */
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen newRoot = this.a.a(d_3, b());
        final PreferenceManager preferenceManager = this.a;
        boolean result;
        // The root is swapped only when it differs, and the old root's l() runs first.
        if (newRoot != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = newRoot;
            result = true;
        } else {
            result = false;
        }

        if (result && newRoot != null) {
            this.b = true;
            // Message 1 is posted only when none is pending, so repeated calls never queue it
            // twice.
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // This must be non-null by onResume(), which uses it without a check.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // This pairs with the registration in onResume(), so no callbacks arrive while paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, before the listener is registered again, since changes made
        // while paused were not delivered.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Preference pref = a(key);
        // Keys that are not ListPreferences are ignored.
        if (pref instanceof ListPreference) {
            pref.a(((ListPreference) pref).f());
        }
    }

}

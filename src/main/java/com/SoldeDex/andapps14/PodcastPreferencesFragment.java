/*
 * Shows the podcast preferences from the podcast_prefs resource and keeps each list preference's
 * summary equal to its selected entry. The change listener is registered on the default shared
 * preferences in onResume and removed in onPause, so summaries follow changes only while the
 * fragment is resumed.
 */
package com.SoldeDex.andapps14;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceInitializer.initialize(this);

        // Looked up by the same DEFAULT_PLAY_MODE key that PodcastPreferences.getPlayMode reads,
        // and kept so onResume can set its summary.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the summary whenever the screen resumes, since the listener only covers changes
        // made after registration.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Refresh the summary text manually so it always displays the list item user selected.
        Preference pref = findPreference(key);

        // Only list preferences are refreshed; other kinds, and keys with no preference on this
        // screen (findPreference gives null), are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}

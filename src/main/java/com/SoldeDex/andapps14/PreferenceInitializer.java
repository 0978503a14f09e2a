package com.SoldeDex.andapps14;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Stores the preference defaults, so that each list preference has an entry to show.
 */
public class PreferenceInitializer {

    public static void initialize(PreferenceFragmentCompat fragment) {
        // With false the defaults are applied only once, so later user choices are not
        // overwritten.
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}

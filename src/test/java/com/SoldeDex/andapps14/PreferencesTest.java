/*
 * Checks under Robolectric that the podcast preferences screen starts in stream mode, and that
 * choosing download in the play-mode list changes both the list's summary and the mode that
 * PodcastPreferences.getPlayMode reads back.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void choosingDownloadModeChangesSummaryAndPlayMode() {
        DeviceHost host = new DeviceHost();
        PodcastPreferences screen = (PodcastPreferences) host.open(
                new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlayMode(screen));

        // The value set here is the enum constant's name, which is the form the test expects
        // getPlayMode to read back as DOWNLOAD.
        playMode.setValue(PlaybackMode.DOWNLOAD.name());
        host.settle();
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    }
}

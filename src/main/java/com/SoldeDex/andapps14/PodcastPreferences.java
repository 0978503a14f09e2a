/*
 * Hosts the podcast preferences fragment under a toolbar used as the action bar, with an up button
 * that closes the screen, and reports screen starts and stops to Analytics and AdManager. The
 * static getPlayMode reads the chosen playback mode from the default shared preferences that the
 * fragment edits.
 */
package com.SoldeDex.andapps14;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // The layout must contain podcast_pref_content; replace puts in a new fragment on every
        // create, including after recreation.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            // Setting toolbar as the ActionBar with setSupportActionBar() call
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Home, the up arrow, finishes the activity; the call still falls through to super, whose
        // result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Returns STREAM when DEFAULT_PLAY_MODE is unset; a stored value that is not a PlaybackMode
     * name makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackMode getPlayMode(Context context) {
        PlaybackMode playMode = PlaybackMode.STREAM;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences != null) {
            playMode = PlaybackMode.valueOf(defaultSharedPreferences.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }
        return playMode;
    }

}

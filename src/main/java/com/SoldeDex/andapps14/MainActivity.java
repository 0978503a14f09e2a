/*
 * Shows the podcast screens as a tappable list of titles and starts the one chosen. SCREENS and
 * TITLES are read in step, so the list position of a title picks its screen.
 */
package com.SoldeDex.andapps14;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home: lists the podcast screens by their titles and opens the one tapped. Every screen
 * names it as its parent (R.array.activity_000_classes).
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /** The podcast screens, in the order shown, and their titles; AppIdentity ids index these. */
    static final Class<?>[] SCREENS = {
        Podcast1956.class,
        Podcast1960.class,
        Podcast1961.class,
        Podcast1962.class,
        Podcast38831.class,
        Podcast38832.class,
        Podcast38833.class,
        Podcast38834.class,
        Podcast4522.class,
    };
    /**
     * Must keep the same length and order as SCREENS, or a tap opens a screen other than the title
     * shown.
     */
    static final int[] TITLES = {
        R.string.Podcast1956_activity_title,
        R.string.Podcast1960_activity_title,
        R.string.Podcast1961_activity_title,
        R.string.Podcast1962_activity_title,
        R.string.Podcast38831_activity_title,
        R.string.Podcast38832_activity_title,
        R.string.Podcast38833_activity_title,
        R.string.Podcast38834_activity_title,
        R.string.Podcast4522_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // Titles are resolved once here, in SCREENS order, for the adapter.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.podcast_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        // findViewById in onCreate looks up podcast_list in this layout.
        setContentView(R.layout.main_layout);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds titles in SCREENS order, so position indexes SCREENS directly.
        startActivity(new Intent(this, SCREENS[position]));
    }
}

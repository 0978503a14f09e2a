package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class Podcast38834Test {

    private static final String PM = "com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.";
    private final List<String> broadcasts = new ArrayList<>();
    private DeviceHost host;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
        home = host.openLauncher();
    }

    /** A tap on this podcast's row of the home; waits until its episodes are listed. */
    private Podcast38834 openList() throws Exception {
        ListView list = (ListView) home.findViewById(R.id.podcast_list);
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Podcast38834.class);
        list.performItemClick(null, row, row);
        Podcast38834 screen = (Podcast38834) host.settle();
        host.waitFor(() -> rows(screen).getAdapter() != null && rows(screen).getAdapter().getItemCount() > 0, 10000);
        return screen;
    }

    private static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The item with that title in the view's context menu, or null. */
    private static MenuItem contextItem(View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (view.getContext().getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshes() throws Exception {
        Podcast38834 screen = openList();
        assertEquals(PodcastHost.EPISODES, rows(screen).getAdapter().getItemCount());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);

        screen.onBackPressed();
        host.settle();
        broadcasts.clear();
        screen = openList();
        assertEquals(PodcastHost.EPISODES, rows(screen).getAdapter().getItemCount());
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        Podcast38834 list = screen;
        host.waitFor(() -> broadcasts.contains("PLAYLIST_EXPANDED"), 10000);
        assertEquals(PodcastHost.EPISODES, rows(list).getAdapter().getItemCount());
    }
}

/*
 * Renders a playlist built from the host's feed through PlaylistAdapter in a RecyclerView and
 * checks each row's title, duration, date, cache label, progress bar and now-playing icon. A stub
 * CacheStatusSource fixes each episode's state by its index, so the expected labels come from the
 * same stub. A tap and a long press are then checked to reach the two listeners with the row
 * position.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Positions passed to onEpisodeClick, in call order.
     */
    private final List<Integer> taps = new ArrayList<>();

    /**
     * Positions passed to onCreateItemContextMenu, in call order.
     */
    private final List<Integer> menus = new ArrayList<>();

    @Test
    public void rowsShowEpisodesWithTheirStateAndReportTapsAndLongPresses() throws Exception {
        // The builder fetches the FEED track from the host, so it must be running first.
        PodcastHost.ensureRunning();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(
                new String[] {"http://127.0.0.1:" + PodcastHost.port() + "/podcast1956/feed.xml"},
                new String[] {"Podcast 1956"}, new String[] {""}, new String[] {"FEED"}).build();
        // Index 2 in the Paused state is the row expected to show the pause icon.
        playlist.setCurrentIndex(2);
        playlist.state = AudioService.PlaybackState.Paused;
        // The first episode is downloaded, the second downloading, the third heard for 1 s.
        CacheStatusSource cache = new CacheStatusSource() {
            @Override
            public CacheState getStatus(String key) {
                int i = playlist.indexOfUri(key);
                // Index 0 is DOWNLOADED, index 1 DOWNLOADING, and every other key, including one
                // not in the playlist (index -1), PAUSED.
                return i == 0 ? CacheState.DOWNLOADED : i == 1 ? CacheState.DOWNLOADING : CacheState.PAUSED;
            }

            @Override
            public int getProgress(String key) {
                // Only index 2 has a progress value, 1000; others report -1.
                return playlist.indexOfUri(key) == 2 ? 1000 : -1;
            }
        };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.EpisodeClickListener() {
            @Override
            public void onEpisodeClick(int position) {
                taps.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                // Adds one menu entry with the row position as its item id.
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }, playlist, cache, R.layout.podcast_list_row_podcast1956));
        activity.setContentView(recycler);
        // Running the main looper lets the RecyclerView lay out and bind its rows before they are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = recycler.getChildAt(i);
            AudioItem item = playlist.getItem(i);
            assertEquals(item.title, text(row, R.id.title_text));
            // Durations are in seconds and formatTime takes milliseconds, so 90 s becomes 90000.
            assertEquals(TimeFormatter.formatTime(item.duration * 1000), text(row, R.id.time_total));
            assertTrue(text(row, R.id.date_text).length() > 0);
            assertEquals(cache.getStatus(item.uri).getLabel(activity), text(row, R.id.status_text));
        }
        ProgressBar downloading = (ProgressBar) recycler.getChildAt(1).findViewById(R.id.download_progress);
        // The DOWNLOADING row shows its bar as visible and indeterminate, as it has no progress
        // value.
        assertTrue(downloading.getVisibility() == View.VISIBLE && downloading.isIndeterminate());
        ProgressBar heard = (ProgressBar) recycler.getChildAt(2).findViewById(R.id.download_progress);
        // The PAUSED row's bar carries the stub's 1000.
        assertEquals(1000, heard.getProgress());
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.now_playing).getVisibility());
        ImageView paused = (ImageView) recycler.getChildAt(2).findViewById(R.id.now_playing);
        assertEquals(View.VISIBLE, paused.getVisibility());
        // Checks the drawable was created from the platform pause icon, which follows from the
        // Paused state.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(paused.getDrawable()).getCreatedFromResId());

        // A tap on row 0 and a long press on row 1 should each record that row's position.
        recycler.getChildAt(0).performClick();
        recycler.getChildAt(1).performLongClick();
        assertEquals(0, (int) taps.get(0));
        assertEquals(1, (int) menus.get(0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Robolectric tests that drive the Podcast38834 list screen and its episode screen the way a user
 * would. The podcast's row on the launcher is tapped, and the test waits until the playlist
 * adapter has rows. It then acts through context menus, toolbar menus and buttons, and checks the
 * AudioService and AudioCacheService it looks up through DeviceHost. setUp starts the local
 * PodcastHost and records playlist broadcast names in a shared list before the launcher opens. Row
 * helpers measure and lay out the RecyclerView by hand before reading a row, because the test
 * clock never runs a layout frame.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.SoldeDex.andapps14.CacheItem.CacheState;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import podcasthost.PodcastHost;

/** Podcast38834 and its episode screen, opened from the home, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Podcast38834Test {

    /**
     * Common prefix of the playlist manager's broadcast actions; the receiver strips it, so
     * "…broadcast.PLAYLIST_LOADED" is stored as "PLAYLIST_LOADED".
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.";
    /**
     * Adapter position of the final episode, used where end-of-playlist behaviour is checked.
     */
    private static final int LAST = PodcastHost.EPISODES - 1;
    /**
     * Filled on the main thread by the receiver from setUp, in arrival order; tests clear it
     * between openings so each sequence can be compared whole.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private DeviceHost host;
    private Activity home;
    private Podcast38834 list;

    @Before
    public void setUp() throws Exception {
        // The feed and episode files are served by PodcastHost, so it must be listening before any
        // screen fetches them.
        PodcastHost.ensureRunning();
        host = new DeviceHost();
        // Set before the launcher starts, so any storage check the screens or cache make sees
        // external storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before openLauncher so that no playlist broadcast from the first opening is
        // missed.
        receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, PM + "PLAYLIST_LOADED", PM + "PLAYLIST_EXPANDED");
        home = host.openLauncher();
    }

    private void receive(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // IntentFilter matching requires every category of an intent to be in the filter, so
        // adding DEFAULT lets intents that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** A tap on this podcast's row of the home; waits until its episodes are listed. */
    private Podcast38834 openList() throws Exception {
        // The row index is the screen's position in MainActivity.SCREENS, so the home list must
        // present screens in that order.
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Podcast38834.class);
        ((ListView) home.findViewById(R.id.podcast_list)).performItemClick(null, row, row);
        // settle returns the activity left in front once pending work has run, here the newly
        // started list screen.
        list = (Podcast38834) host.settle();
        // The playlist loads asynchronously; both the adapter's existence and a non-zero count are
        // required, since the adapter may be set before items arrive.
        waitUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0);
        return list;
    }

    private RecyclerView rows() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(position);
    }

    /** The row's view, laid out now: the test's clock runs no layout frames by itself. */
    private View row(int position) {
        // A fixed 480 by 2000 exact size gives the RecyclerView room to bind the first rows; a
        // position that does not fit in that height has no view holder, and itemView would then be
        // read from null.
        rows().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 480, 2000);
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item with that title in the row's context menu, or null. */
    private MenuItem rowItem(int position, int title) {
        // The menu is built by the row's own createContextMenu, as a long press would, then
        // searched by localised title rather than by id.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void onRow(int position, int title) {
        // onContextItemSelected must report the item as handled; a title missing from the menu
        // reaches it as null.
        assertTrue(list.onContextItemSelected(rowItem(position, title)));
        // Lets the work started by the menu choice run before the caller checks results.
        host.settle();
    }

    private static String text(Window window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private String label(CacheState state) {
        // State labels are resolved against the screen's resources, so expected text matches the
        // shown text in any locale.
        return state.getLabel(list);
    }

    private void waitUntil(Callable<Boolean> condition) throws Exception {
        // Fails the test if the condition is still false when the 10000 limit given to waitFor
        // runs out.
        assertTrue(host.waitFor(condition, 10000));
    }

    private AudioService player() {
        return host.service("com.SoldeDex.andapps14.AudioService");
    }

    private AudioCacheService cache() {
        return host.service("com.SoldeDex.andapps14.AudioCacheService");
    }

    /** Starts a download and cancels it while it downloads; returns the request the downloader gets. */
    private Intent cancelWhileDownloading(Runnable download, Runnable cancel) throws Exception {
        // The receiver fires on DOWNLOADING, so cancel runs while the download is still in
        // progress; peekNextStartedService then reads, without consuming, the service request that
        // cancel produced.
        List<Intent> sent = new ArrayList<>();
        receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancel.run();
                sent.add(shadowOf(list.getApplication()).peekNextStartedService());
            }
        }, "com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADING");
        download.run();
        waitUntil(() -> !sent.isEmpty());
        // Only the first captured request is checked; it must be the downloader's CANCEL action.
        assertEquals("com.SoldeDex.andapps14.FileDownloader.action.CANCEL", sent.get(0).getAction());
        return sent.get(0);
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshes() throws Exception {
        // On the first opening there is no saved playlist, so the feed is expanded; only EXPANDED
        // may arrive, with one row per served episode.
        openList();
        assertEquals(PodcastHost.EPISODES, rows().getAdapter().getItemCount());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);

        // Going back and reopening must load the playlist saved by the first opening instead of
        // expanding the feed again.
        list.onBackPressed();
        host.settle();
        broadcasts.clear();
        openList();
        assertEquals(PodcastHost.EPISODES, rows().getAdapter().getItemCount());
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);

        // Refresh expands the feed again; the list is cleared beforehand, so the wait only passes
        // on a new EXPANDED broadcast.
        host.menu(list, R.id.refresh);
        waitUntil(() -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(PodcastHost.EPISODES, rows().getAdapter().getItemCount());
    }

    @Test
    public void rowAndButtonsPlayPauseResumeGoOnAndStop() throws Exception {
        openList();
        AudioService player = player();
        onRow(1, R.string.audio_context_menu_stream);
        waitUntil(player::isPlaying);
        assertEquals(item(1), player.getCurrentItem());

        // Advancing one second moves playback past the start, so the resume check can show the
        // position did not fall back.
        advance(1000);
        host.click(list, R.id.pause);
        assertTrue(player.isPaused());
        int position = player.getPosition();
        host.click(list, R.id.play);
        waitUntil(player::isPlaying);
        assertEquals(1, player.currentTrackIndex);
        assertTrue(player.getPosition() >= position);

        // Next moves from track 1 to 2 and Prev back to 1, with playback running after each step.
        host.click(list, R.id.next);
        waitUntil(() -> player.currentTrackIndex == 2 && player.isPlaying());
        host.click(list, R.id.prev);
        waitUntil(() -> player.currentTrackIndex == 1 && player.isPlaying());
        host.click(list, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        openList();
        AudioService player = player();
        onRow(LAST, R.string.audio_context_menu_stream);
        waitUntil(player::isPlaying);

        // Advancing by DeviceHost.MEDIA_MILLIS lets the current track reach its end, so the repeat
        // mode decides what follows: single replays LAST, all wraps to 0.
        host.menu(list, R.id.repeat_mode_single);
        advance(DeviceHost.MEDIA_MILLIS);
        waitUntil(() -> player.isPlaying() && player.currentTrackIndex == LAST);
        host.menu(list, R.id.repeat_mode_all);
        advance(DeviceHost.MEDIA_MILLIS);
        waitUntil(() -> player.isPlaying() && player.currentTrackIndex == 0);

        // In order, Next at the last track stays there; shuffled, it goes to another one.
        host.menu(list, R.id.repeat_mode_off);
        // Repeat all left the player on track 0, so the last row is streamed again before testing
        // Next.
        onRow(LAST, R.string.audio_context_menu_stream);
        waitUntil(() -> player.isPlaying() && player.currentTrackIndex == LAST);
        host.click(list, R.id.next);
        // Checked without waiting: in order with repeat off, Next at LAST leaves the index
        // unchanged at once.
        assertEquals(LAST, player.currentTrackIndex);
        host.menu(list, R.id.shuffle_mode_on);
        host.click(list, R.id.next);
        waitUntil(() -> player.isPlaying() && player.currentTrackIndex != LAST);

        // Without repeat the player stops at the end of the last track.
        host.menu(list, R.id.shuffle_mode_off);
        onRow(LAST, R.string.audio_context_menu_stream);
        waitUntil(() -> player.isPlaying() && player.currentTrackIndex == LAST);
        advance(DeviceHost.MEDIA_MILLIS);
        waitUntil(player::isStopped);
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleTagsAndDescription() throws Exception {
        openList();
        // The shadow retriever returns these tags only for a data source equal to the episode's
        // uri with empty headers, so they are registered before the dialog reads them.
        DataSource source = DataSource.toDataSource(item(0).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        onRow(0, R.string.audio_context_menu_track_info);
        // The dialog fills in asynchronously; waiting for its artist field avoids reading a dialog
        // that is not yet built.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Window info = ShadowDialog.getLatestDialog().getWindow();
        assertEquals(item(0).title, text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals(item(0).description, text(info, R.id.description_text));
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndADownloadPlaysFromItsFile() throws Exception {
        openList();
        AudioCacheService cache = cache();
        String uri = item(0).uri;
        // After the download completes, the row's status shows the DOWNLOADED label and the file
        // exists at the cache's path for that uri.
        onRow(0, R.string.audio_context_menu_download);
        waitUntil(() -> cache.isDownloaded(uri));
        assertEquals(label(CacheState.DOWNLOADED), ((TextView) row(0).findViewById(R.id.status_text)).getText().toString());
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // Play on a downloaded row must use the cached file rather than stream.
        onRow(0, R.string.audio_context_menu_play);
        waitUntil(player()::isPlaying);
        assertTrue(player().isPlayingFromCache());
        host.click(list, R.id.stop);

        onRow(0, R.string.audio_context_menu_delete);
        // The condition lays out row 0 again on each check, so it sees the status text once it is
        // emptied by the delete.
        waitUntil(() -> "".equals(((TextView) row(0).findViewById(R.id.status_text)).getText().toString()));
        assertTrue(!file.exists());
        assertNotNull(rowItem(0, R.string.audio_context_menu_download));

        // Row 1 is downloaded and cancelled from its menu while downloading; the CANCEL request
        // must name row 1's uri as its source.
        Intent cancel = cancelWhileDownloading(() -> onRow(1, R.string.audio_context_menu_download),
                () -> list.onContextItemSelected(rowItem(1, R.string.audio_context_menu_cancel_download)));
        assertEquals(item(1).uri, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
        openList();
        list.onContextItemSelected(rowItem(2, R.string.audio_context_menu_share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with a space and the episode's uri.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + item(2).uri));

        onRow(2, R.string.audio_context_menu_stream);
        waitUntil(player()::isPlaying);
        // Go to current track opens the episode screen for the playing item, row 2, not the row
        // last tapped.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Activity episode = host.settle();
        assertTrue(episode instanceof Podcast38834_Episode);
        assertEquals(item(2).title, text(episode.getWindow(), R.id.title_text));
    }

    /** A tap on the row opens the episode screen. */
    private Podcast38834_Episode openEpisode(int position) {
        // A plain tap on the row, as opposed to the long-press menu, opens the episode screen;
        // settle returns it.
        row(position).performClick();
        return (Podcast38834_Episode) host.settle();
    }

    @Test
    public void episodeScreenShowsPlaysAndDownloadsTheEpisodeAndUpReturns() throws Exception {
        openList();
        AudioItem item = item(1);
        Podcast38834_Episode screen = openEpisode(1);
        Window window = screen.getWindow();
        assertEquals(item.title, text(window, R.id.title_text));
        assertEquals(item.description, text(window, R.id.description_text));
        // item.duration is multiplied by 1000 before formatting, to match the total-time text the
        // screen shows.
        assertEquals(TimeFormatter.formatTime(item.duration * 1000), text(window, R.id.time_total));
        assertTrue(text(window, R.id.date_text).length() > 0);

        AudioService player = player();
        host.click(screen, R.id.play);
        waitUntil(player::isPlaying);
        assertEquals(item, player.getCurrentItem());
        // Two seconds of playback appear as "0:02" in the current-time field.
        advance(2000);
        assertEquals(label(CacheState.PLAYING), text(window, R.id.status_text));
        assertEquals("0:02", text(window, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; idling the main
        // looper runs the posted seek, after which the position is exactly 2500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, player.getPosition());
        host.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(label(CacheState.PAUSED), text(window, R.id.status_text));
        // Rewind resets both the player position and the shown time to zero.
        host.menu(screen, R.id.rewind);
        assertEquals(0, player.getPosition());
        assertEquals("0:00", text(window, R.id.time_current));
        host.menu(screen, R.id.stop);
        assertTrue(player.isStopped());

        AudioCacheService cache = cache();
        // The menu swaps Download for Delete once the episode is cached; after Delete the status
        // reads the deleted message.
        assertTrue(host.shows(screen, R.id.download));
        host.menu(screen, R.id.download);
        waitUntil(() -> cache.isDownloaded(item.uri));
        assertEquals(label(CacheState.DOWNLOADED), text(window, R.id.status_text));
        assertTrue(host.shows(screen, R.id.delete));
        host.menu(screen, R.id.delete);
        waitUntil(() -> !cache.isDownloaded(item.uri));
        assertEquals(screen.getString(R.string.status_deleted), text(window, R.id.status_text));
        // Here cancel is sent from the episode screen's Cancel download menu item.
        cancelWhileDownloading(() -> host.menu(screen, R.id.download), () -> shadowOf(screen).clickMenuItem(R.id.cancel_download));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(item.uri));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertNull(host.settle());
    }

    @Test
    public void preferencesOpenFromBothMenusAndDownloadModeMakesPlayDownloadFirst() throws Exception {
        openList();
        // The play mode is set to DOWNLOAD through the preference widget, so it is stored as the
        // screens read it.
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());

        Podcast38834_Episode screen = openEpisode(0);
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertTrue(host.settle() instanceof PodcastPreferences);
        // With DOWNLOAD mode, Play only downloads the episode: the status shows DOWNLOADED and the
        // player stays stopped.
        host.click(screen, R.id.play);
        waitUntil(() -> cache().isDownloaded(item(0).uri));
        assertEquals(label(CacheState.DOWNLOADED), text(screen.getWindow(), R.id.status_text));
        assertTrue(player().isStopped());
    }
}

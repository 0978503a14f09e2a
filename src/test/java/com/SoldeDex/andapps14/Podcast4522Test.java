/*
 * Robolectric tests that drive the Podcast4522 list screen and its episode screen from the
 * launcher. They play, download, cancel, delete, share and change preferences, and check the
 * AudioService, the AudioCacheService and what the screens show. setUp records four kinds of
 * playlist broadcast and looks up the player and cache once, and every helper and test shares
 * them. Rows are read by laying out the RecyclerView at its current size, and menus are read after
 * settling. slowNetwork sends requests for .wav files through a local proxy that sends bytes too
 * slowly to finish, so a download can be cancelled while it runs. Waits allow up to 30000.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.advance;
import static com.SoldeDex.andapps14.DeviceHost.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * Each test opens the list again from the launcher; waits use the 30000 limit of
 * DeviceHost.waitFor throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast4522Test {

    /**
     * Prefix of the playlist manager's broadcast actions, stripped before names are stored in
     * broadcasts.
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast4522.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order; cleared by a test before reopening the list so the next
     * sequence can be compared whole.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private DeviceHost host;
    private Activity home;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new DeviceHost();
        // Not-loaded and error broadcasts are recorded as well, so the full first-open sequence
        // can be checked and a failed load shows in openList's message.
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        filter.addAction(PM + "PLAYLIST_NOT_LOADED");
        filter.addAction(PM + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
        // The launcher opens only after the receiver is registered, so no broadcast from the first
        // load is lost.
        home = host.openLauncher();
        // Looked up after the launcher opens; the same instances are then used by every helper.
        player = host.service(AudioService.class.getName());
        cache = host.service(AudioCacheService.class.getName());
    }

    /** Taps this podcast's row of the home and waits until its episodes are listed. */
    private Podcast4522 openList() throws Exception {
        ListView list = (ListView) home.findViewById(R.id.podcast_list);
        // The row index is the screen's position in MainActivity.SCREENS, so the home list must
        // keep that order.
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Podcast4522.class);
        list.performItemClick(null, row, row);
        Podcast4522 screen = (Podcast4522) host.settle();
        // The failure message carries the broadcasts so far and the manager's status, so a timeout
        // shows how far loading got.
        assertTrue(broadcasts + " " + Podcast4522_PlaylistManager.getStatus(screen), host.waitFor(() -> rows(screen).getAdapter() != null
                && rows(screen).getAdapter().getItemCount() > 0, 30000));
        return screen;
    }

    private static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static AudioItem episode(Podcast4522 screen, int index) {
        return ((PlaylistAdapter) rows(screen).getAdapter()).getItem(index);
    }

    /** The row's view, laid out afresh as the next frame would. */
    private static View row(Activity screen, int index) {
        RecyclerView list = rows(screen);
        // Remeasures and relays out at the list's current size, which the test clock would
        // otherwise never do; the index counts laid-out children from the top, so it equals the
        // adapter position only while the list's first row is at the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(index);
    }

    /** Long-presses the row and picks that entry of its context menu. */
    private static void choose(Podcast4522 screen, int index, int title) {
        // contextItem finds the entry by its localised title; the assertion names the missing
        // title if the row's menu lacks it.
        MenuItem item = contextItem(row(screen, index), title);
        assertNotNull(screen.getString(title), item);
        screen.onContextItemSelected(item);
    }

    private void playing(int index) throws Exception {
        // Both conditions must hold together, so a player still on the previous track or not yet
        // started keeps the wait going.
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == index, 30000));
    }

    /** The toolbar's menu item as it stands after the screen's updates. */
    private MenuItem menuItem(Activity screen, int id) {
        // Settling first applies pending menu invalidations, so visibility reflects the screen's
        // latest state.
        host.settle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static boolean shows(Activity screen, View view, int text) {
        // True when any text in the view's tree equals the localised string.
        return DeviceHost.texts(view).contains(screen.getString(text));
    }

    /**
     * A slow network for the episode files: each answer trickles a byte every 20 ms, so a
     * download lasts until it is cancelled. Returns what undoes it.
     */
    private static AutoCloseable slowNetwork() throws IOException {
        // Kept so the closing action can restore the selector in place before the proxy's setup.
        ProxySelector before = ProxySelector.getDefault();
        // Port 0 takes any free port; binding to loopback keeps the proxy local, and 8 is the
        // backlog of pending connections.
        ServerSocket proxy = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Once close is called, accept throws, the exception is caught and the loop ends.
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept(); OutputStream out = socket.getOutputStream()) {
                    InputStream in = socket.getInputStream();
                    // Reads the request until four CR or LF bytes arrive in a row, the blank line
                    // that ends the headers; any other byte resets the run, so "Host: x\r\n\r\n"
                    // stops on its last LF, and end of stream also stops it.
                    for (int c, run = 0; run < 4 && (c = in.read()) >= 0; ) {
                        run = (c == '\r' || c == '\n') ? run + 1 : 0;
                    }
                    // Declares 1000000 bytes but sends one zero byte every 20 ms, which would take
                    // 20000 seconds, so a download stays in progress until cancelled.
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 1000000\r\n\r\n".getBytes());
                    // Ends only when a write fails, as when the client closes the connection on
                    // cancel, or when the thread is interrupted.
                    while (true) {
                        out.write(0);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // The download was cancelled, or the network is fast again.
                }
            }
        });
        // A daemon thread does not keep the JVM alive if the proxy is never closed.
        thread.setDaemon(true);
        thread.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only paths ending in .wav go through the proxy; the feed and other requests
                // connect directly.
                return Collections.singletonList(uri.getPath().endsWith(".wav")
                        ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The default selector is restored before the socket closes, so new requests stop using
        // the proxy; closing then ends the accept loop.
        return () -> {
            ProxySelector.setDefault(before);
            proxy.close();
        };
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshes() throws Exception {
        Podcast4522 screen = openList();
        assertEquals(PodcastHost.EPISODES, rows(screen).getAdapter().getItemCount());
        // On first opening nothing is saved, so NOT_LOADED is followed by EXPANDED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertTrue(DeviceHost.texts(row(screen, 0)).contains("Podcast 4522 episode 3"));

        screen.onBackPressed();
        host.settle();
        broadcasts.clear();
        screen = openList();
        // Reopening after back must load the saved playlist instead of expanding the feed again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        assertEquals(PodcastHost.EPISODES, rows(screen).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.waitFor(() -> broadcasts.contains("PLAYLIST_EXPANDED"), 30000);
        assertEquals(PodcastHost.EPISODES, rows(screen).getAdapter().getItemCount());
    }

    @Test
    public void rowAndButtonsPlayPauseResumeSkipRewindAndStop() throws Exception {
        Podcast4522 screen = openList();
        choose(screen, 0, R.string.audio_context_menu_stream);
        playing(0);
        assertEquals(episode(screen, 0), player.getCurrentItem());
        // Streaming shows the now-playing marker on the row; after Stop it is GONE.
        assertTrue(player.isStreaming());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.now_playing).getVisibility());

        advance(2000);
        assertTrue(player.getPosition() >= 2000);
        // The row menu's rewind takes the position back below the two seconds just played.
        choose(screen, 0, R.string.audio_context_menu_rewind);
        host.settle();
        assertTrue(player.getPosition() < 2000);

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player.isPaused());
        screen.findViewById(R.id.play).performClick();
        playing(0);
        screen.findViewById(R.id.next).performClick();
        playing(1);
        screen.findViewById(R.id.prev).performClick();
        playing(0);
        screen.findViewById(R.id.stop).performClick();
        host.settle();
        assertTrue(player.isStopped());
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        Podcast4522 screen = openList();
        // Repeat single is chosen before streaming, so when the track's end arrives after
        // MEDIA_MILLIS, track 2 plays again; repeat all then wraps to 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        choose(screen, 2, R.string.audio_context_menu_stream);
        playing(2);
        advance(DeviceHost.MEDIA_MILLIS);
        playing(2);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        advance(DeviceHost.MEDIA_MILLIS);
        playing(0);

        // From the last episode without repeat, only shuffle goes on to another one.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // With shuffle on and repeat off, the end of track 2 must start a different track.
        choose(screen, 2, R.string.audio_context_menu_stream);
        playing(2);
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex != 2, 30000));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        choose(screen, 2, R.string.audio_context_menu_stream);
        playing(2);
        // With both modes off, the end of track 2 stops the player; settle lets the stop take
        // effect first.
        advance(DeviceHost.MEDIA_MILLIS);
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoShowsTheEpisodesTagsAndDescription() throws Exception {
        Podcast4522 screen = openList();
        AudioItem item = episode(screen, 0);
        // The shadow retriever returns these tags only for a data source equal to the episode's
        // uri with empty headers, so they are added before the dialog reads them.
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        choose(screen, 0, R.string.audio_context_menu_track_info);
        // The dialog is built asynchronously; waiting for an AlertDialog to be the latest dialog
        // avoids reading an earlier one.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(DeviceHost.texts(dialog.getWindow().getDecorView()).containsAll(
                Arrays.asList(item.title, "Host", "Tones", "2023", item.description)));
    }

    @Test
    public void downloadCancelAndDeleteShowInTheRowAndTheDownloadPlaysFromItsFile() throws Exception {
        Podcast4522 screen = openList();
        AudioItem item = episode(screen, 0);
        // Download and play must both cache the file and start playback from it, not stream.
        choose(screen, 0, R.string.audio_context_menu_download_and_play);
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri) && player.isPlaying(), 30000));
        assertTrue(player.isPlayingFromCache());
        screen.findViewById(R.id.stop).performClick();
        host.settle();
        assertTrue(shows(screen, row(screen, 0), R.string.status_downloaded));

        choose(screen, 0, R.string.audio_context_menu_delete);
        assertTrue(host.waitFor(() -> !cache.isDownloaded(item.uri), 30000));
        // Deleting confirms with a toast as well as clearing the cached file.
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Try-with-resources restores the normal network even when an assertion inside fails.
        try (AutoCloseable slow = slowNetwork()) {
            choose(screen, 1, R.string.audio_context_menu_download);
            // The download stays in DOWNLOADING under the slow proxy, giving time to see the row's
            // label and cancel from its menu.
            assertTrue(host.waitFor(() -> cache.getStatus(episode(screen, 1).uri) == CacheState.DOWNLOADING, 30000));
            assertTrue(shows(screen, row(screen, 1), R.string.status_downloading));
            choose(screen, 1, R.string.audio_context_menu_cancel_download);
            assertTrue(host.waitFor(() -> shows(screen, row(screen, 1), R.string.status_cancelled), 30000));
        }
        // Read after the normal network is restored: the cancelled download must not have left a
        // cached file.
        assertTrue(!cache.isDownloaded(episode(screen, 1).uri));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Podcast4522 screen = openList();
        AudioItem item = episode(screen, 1);
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.uri));

        choose(screen, 1, R.string.audio_context_menu_stream);
        playing(1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Activity episode = host.settle();
        assertTrue(episode instanceof Podcast4522_Episode);
        // The episode screen opened from the menu shows the title of the episode being played.
        assertTrue(DeviceHost.texts(episode.findViewById(R.id.episode_header)).contains(item.title));
    }

    @Test
    public void episodeScreenShowsPlaysSeeksDownloadsSharesAndGoesUp() throws Exception {
        Podcast4522 screen = openList();
        AudioItem item = episode(screen, 0);
        row(screen, 0).performClick();
        Podcast4522_Episode episode = (Podcast4522_Episode) host.settle();
        List<String> texts = DeviceHost.texts(episode.getWindow().getDecorView());
        // The screen shows the title, the "0:04" text, the description and the 1-based position of
        // the episode, 1 of the served count.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(item.title, "0:04", item.description,
                episode.getString(R.string.x_of_y, 1, PodcastHost.EPISODES))));

        episode.findViewById(R.id.play).performClick();
        playing(0);
        advance(2000);
        assertTrue(DeviceHost.texts(episode.findViewById(R.id.music_controls)).containsAll(
                Arrays.asList("0:02", episode.getString(R.string.status_playing))));
        SeekBar seek = (SeekBar) episode.findViewById(R.id.seekbar);
        // Called directly with fromUser true, as a drag would; the position may have advanced past
        // 3000 by the time it is read.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        host.settle();
        assertTrue(player.getPosition() >= 3000);
        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player.isPaused());
        assertTrue(shows(episode, episode.findViewById(R.id.music_controls), R.string.status_paused));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle();
        assertEquals(0, player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        try (AutoCloseable slow = slowNetwork()) {
            // Under the slow network the menu shows Download, then Cancel download once the status
            // is DOWNLOADING, and Cancel leaves a cancelled status in the controls.
            assertTrue(menuItem(episode, R.id.download).isVisible());
            shadowOf(episode).clickMenuItem(R.id.download);
            assertTrue(host.waitFor(() -> cache.getStatus(item.uri) == CacheState.DOWNLOADING, 30000));
            assertTrue(menuItem(episode, R.id.cancel_download).isVisible());
            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            assertTrue(host.waitFor(() -> shows(episode, episode.findViewById(R.id.music_controls), R.string.status_cancelled), 30000));
        }
        // Back on the normal network the same download completes, and the menu then offers Delete.
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri), 30000));
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(host.waitFor(() -> !cache.isDownloaded(item.uri), 30000));

        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(item.uri));
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playModeChosenInPreferencesMakesTheEpisodeDownloadFirst() throws Exception {
        Podcast4522 screen = openList();
        AudioItem item = episode(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());
        preferences.finish();

        row(screen, 0).performClick();
        Podcast4522_Episode episode = (Podcast4522_Episode) host.settle();
        // In DOWNLOAD mode the first Play only downloads and leaves the player stopped; the second
        // Play then plays the cached file.
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri), 30000));
        assertTrue(player.isStopped());
        episode.findViewById(R.id.play).performClick();
        playing(0);
        assertTrue(player.isPlayingFromCache());

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertTrue(host.settle() instanceof PodcastPreferences);
    }
}

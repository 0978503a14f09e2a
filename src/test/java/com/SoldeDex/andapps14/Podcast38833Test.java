/*
 * Robolectric tests for the Podcast38833 list and its episode screen, run against a local podcast
 * server. Setup registers a receiver that keeps each playlist broadcast's action name, opens the
 * list from home, waits until all episodes show, and takes the playback service from DeviceHost.
 * Context-menu entries are found by title on a row's long-press menu and dispatched through the
 * list. Titles, descriptions and URIs are read from the adapter's items rather than written into
 * the tests. Two tests hold back the download service's start intent and deliver it only after a
 * cancel, to reach the cancelled state.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.advance;
import static com.SoldeDex.andapps14.DeviceHost.rows;
import static com.SoldeDex.andapps14.DeviceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.MenuItem;
import android.widget.SeekBar;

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

@RunWith(RobolectricTestRunner.class)
public class Podcast38833Test {

    private DeviceHost host;
    private Podcast38833 list;
    private AudioService player;

    /**
     * Stripped from each action, so broadcasts keeps bare names.
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.";
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        host = new DeviceHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        // An intent that carries CATEGORY_DEFAULT matches only because the filter lists it; an
        // intent with no category matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
        list = openFromHome();
        player = host.service(AudioService.class.getName());
    }

    /** Home -> tap this screen's row; waits for the feed's episodes. */
    private Podcast38833 openFromHome() throws Exception {
        Podcast38833 screen = host.openFromHome(Podcast38833.class);
        // Up to 30 seconds through await, until the adapter holds every episode.
        await(() -> rows(screen).getAdapter() != null && rows(screen).getAdapter().getItemCount() == PodcastHost.EPISODES);
        return screen;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        assertTrue(host.waitFor(condition, 30000));
    }

    /** Long-presses the row: its context menu's entry with that title, or null. */
    private MenuItem entry(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // The row must already have a holder; the menu is built as a long press would build it.
        rows(list).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // Null means the row does not offer that entry.
        return null;
    }

    private void choose(int row, int title) {
        // Dispatched through the list, which must report it handled, then the device settles.
        assertTrue(list.onContextItemSelected(entry(row, title)));
        host.settle();
    }

    private void click(int id) {
        host.click(list, id);
    }

    private AudioItem item(int row) {
        // The row's AudioItem supplies the uri, title and description the tests compare against.
        return ((PlaylistAdapter) rows(list).getAdapter()).getItem(row);
    }

    /** Taps the row: its episode screen. */
    private Podcast38833_Episode openEpisode(int row) {
        // On this screen, tapping a row opens its episode screen.
        rows(list).findViewHolderForAdapterPosition(row).itemView.performClick();
        return (Podcast38833_Episode) host.settle();
    }

    private void playing(int index) throws Exception {
        await(() -> player.isPlaying() && player.currentTrackIndex == index);
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        // The whole list's first two texts are row 0's title and length, 0:04.
        assertEquals(Arrays.asList("Podcast 38833 episode 3", "0:04"), DeviceHost.texts(rows(list)).subList(0, 2));
        // Waits until the playlist is saved, so the reopen below has one to load.
        await(() -> Podcast38833_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED);

        list.finish();
        host.settle();
        list = openFromHome();
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Three broadcasts in all: the first open expands, the reopen loads, the refresh expands.
        await(() -> broadcasts.size() == 3);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(PodcastHost.EPISODES, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void rowAndButtonsPlayPauseResumeStepAndStop() throws Exception {
        choose(1, R.string.audio_context_menu_stream);
        playing(1);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        playing(1);
        click(R.id.next);
        playing(2);
        click(R.id.prev);
        playing(1);
        // 3000 ms pass, so the rewind must bring the position back under 1000.
        advance(3000);
        choose(1, R.string.audio_context_menu_rewind);
        assertTrue(player.getPosition() < 1000);
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        // Repeat single is set before anything plays.
        host.menu(list, R.id.repeat_mode_single);
        choose(0, R.string.audio_context_menu_stream);
        playing(0);
        advance(DeviceHost.MEDIA_MILLIS);
        playing(0);
        // Less than half an episode's time shows the track started over.
        assertTrue(player.getPosition() < DeviceHost.MEDIA_MILLIS / 2);

        host.menu(list, R.id.repeat_mode_all);
        click(R.id.next);
        click(R.id.next);
        // From index 0 two Nexts reach index 2; under repeat all, its end wraps to 0.
        playing(2);
        advance(DeviceHost.MEDIA_MILLIS);
        playing(0);

        host.menu(list, R.id.repeat_mode_off);
        click(R.id.next);
        click(R.id.next);
        playing(2);
        click(R.id.next);
        // Checked at once: with repeat off, Next at index 2 changes nothing.
        assertEquals(2, player.currentTrackIndex);
        host.menu(list, R.id.shuffle_mode_on);
        click(R.id.next);
        // With shuffle on, Next leaves index 2.
        await(() -> player.currentTrackIndex != 2);
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        // Tags are keyed by a DataSource built from row 0's URI and an empty header map.
        DataSource source = DataSource.toDataSource(item(0).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        choose(0, R.string.audio_context_menu_track_info);
        // Waits until the newest dialog is a support AlertDialog, the track info.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The year is shown here because a year tag was added.
        assertEquals(Arrays.asList(item(0).title, "Host", "Tones", "2023", item(0).description),
                Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
                        text(dialog, R.id.year_text), text(dialog, R.id.description_text)));
    }

    @Test
    public void downloadCancelAndDeleteFromTheContextMenu() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        choose(0, R.string.audio_context_menu_download);
        await(() -> cache.isDownloaded(item(0).uri));
        // The downloaded status string appears among the list's texts.
        assertTrue(DeviceHost.texts(rows(list)).contains(list.getString(R.string.status_downloaded)));
        choose(0, R.string.audio_context_menu_play);
        playing(0);
        assertTrue(player.isPlayingFromCache());
        click(R.id.stop);
        // The path is read while the file is still recorded, so the wait after the delete can
        // check the file itself.
        String file = cache.getFilePath(item(0).uri);
        choose(0, R.string.audio_context_menu_delete);
        await(() -> !new File(file).exists() && !cache.isDownloaded(item(0).uri));

        // The download is held back until its cancel has been asked for, as a slow one would be.
        assertTrue(list.onContextItemSelected(entry(1, R.string.audio_context_menu_download)));
        // Robolectric records the service start instead of delivering it; the intent is taken here
        // to be delivered later.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A DOWNLOADING broadcast carrying the request's extras tells the list this row's download
        // is under way.
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADING")
                .putExtras(download).addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        choose(1, R.string.audio_context_menu_cancel_download);
        // The held request is delivered only after the cancel.
        list.startService(download);
        await(() -> cache.getStatus(item(1).uri) == CacheItem.CacheState.CANCELLED);
        assertTrue(DeviceHost.texts(rows(list)).contains(list.getString(R.string.status_cancelled)));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGotoBringsUpThePlayingEpisode() throws Exception {
        // The result is not checked; only the started share activity is.
        list.onContextItemSelected(entry(2, R.string.audio_context_menu_share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A space separates the shared text from row 2's link at its end.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + item(2).uri));

        choose(1, R.string.audio_context_menu_stream);
        playing(1);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // Go to current track opens the playing episode, row 1's, and settle returns that screen.
        assertEquals(item(1).title, text(host.settle(), R.id.title_text));
    }

    @Test
    public void episodeScreenShowsAndPlaysTheEpisodeAndUpReturnsToTheList() throws Exception {
        Podcast38833_Episode episode = openEpisode(0);
        // Row 0 is shown as track 1 of 3, lasting 0:04.
        assertEquals(Arrays.asList(item(0).title, "1 of 3", "0:04", item(0).description),
                Arrays.asList(text(episode, R.id.title_text), text(episode, R.id.track_text), text(episode, R.id.time_total),
                        text(episode, R.id.description_text)));
        assertTrue(text(episode, R.id.date_text).length() > 0);

        host.click(episode, R.id.play);
        playing(0);
        // No play mode was chosen in this test, and Play streams.
        assertTrue(player.isStreaming());
        assertEquals(list.getString(R.string.status_playing), text(episode, R.id.status_text));
        advance(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals("0:03", text(episode, R.id.time_current));
        // Compared in whole seconds, so 3000 to 3999 ms all pass.
        assertEquals(3, player.getPosition() / 1000);
        host.click(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(list.getString(R.string.status_paused), text(episode, R.id.status_text));
        // Rewind from this screen's menu goes back to 0.
        host.menu(episode, R.id.rewind);
        assertEquals(0, player.getPosition());
        host.menu(episode, R.id.stop);
        assertTrue(player.isStopped());

        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        shadowOf(episode).clickMenuItem(R.id.download);
        // The same hold-back as on the list: the start intent is taken, the cancel is asked for,
        // then the intent is delivered.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        host.menu(episode, R.id.cancel_download);
        episode.startService(download);
        await(() -> cache.getStatus(item(0).uri) == CacheItem.CacheState.CANCELLED);
        assertEquals(list.getString(R.string.status_cancelled), text(episode, R.id.status_text));
        // A second download, left to run, completes and offers Delete.
        host.menu(episode, R.id.download);
        await(() -> cache.isDownloaded(item(0).uri));
        assertTrue(host.shows(episode, R.id.delete));
        host.menu(episode, R.id.delete);
        await(() -> !cache.isDownloaded(item(0).uri));

        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + item(0).uri));
        // Up closes the episode screen, which uncovers the list; it opens nothing.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        assertNull(shadowOf(episode).getNextStartedActivity());
    }

    @Test
    public void preferencesFromEitherMenuAndTheirPlayModeDecideWhetherTheEpisodeStreamsOrDownloadsFirst() throws Exception {
        // The preferences screen is left open; the episode below is opened from the list.
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        ((ListPreference) ((PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
                .findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());
        Podcast38833_Episode episode = openEpisode(1);
        // Preferences can also be opened from the episode screen's menu.
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertTrue(host.settle() instanceof PodcastPreferences);

        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        host.click(episode, R.id.play);
        await(() -> cache.isDownloaded(item(1).uri));
        // In DOWNLOAD mode the first Play only downloads, so the player stays stopped.
        assertTrue(player.isStopped());
        // A second Play then plays the downloaded file.
        host.click(episode, R.id.play);
        playing(1);
        assertTrue(player.isPlayingFromCache());
    }
}

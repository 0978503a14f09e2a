/*
 * Runs the Podcast1961 list and its episode screen through the user's jobs from home, checking the
 * playback state and index reported by AudioService and the files kept by AudioCacheService.
 * openList finds this podcast's home row from its class's place in MainActivity.SCREENS and waits
 * until the RecyclerView has one laid-out child per episode. Rows are then read by child index,
 * and context-menu entries are found by title in the AlertDialog that a long press opens. The
 * services are looked up from DeviceHost on each use. cancelBeforeItRuns reorders the queued
 * FileDownloader start so that a cancel reaches the downloader before the download it targets.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.advance;
import static com.SoldeDex.andapps14.DeviceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.SoldeDex.andapps14.AudioService.PlaybackState;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import podcasthost.PodcastHost;

/** Podcast1961 and its episode screen, from the home, with the podcast host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Podcast1961Test {

    /**
     * Shared start of the playlist-manager actions; the receiver records what follows it.
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.";

    /**
     * Strings, started intents and the local broadcast registration all go through this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Never cleared: the first test reads it cumulatively across two opens and a refresh.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        // A device with its storage mounted, whose cache holds nothing yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Both cache file names are reset, the shared one and this podcast's own.
        AudioCacheService.registerMap("Podcast1961_cache.dat", null);
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        // Adding DEFAULT lets broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
    }

    /** Home -> the Podcast1961 row -> the list screen, once it shows its feed's episodes. */
    private Podcast1961 openList() throws Exception {
        MainActivity home = (MainActivity) host.openLauncher();
        ListView list = (ListView) home.findViewById(R.id.podcast_list);
        // The row position is this class's index in MainActivity.SCREENS; if the class were
        // absent, -1 would make the click below fail.
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Podcast1961.class);
        // The row's view comes from the home adapter, and its position serves as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Podcast1961 screen = (Podcast1961) host.settle();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Counts attached child views, so every episode row must be laid out before rows are read.
        await(() -> recycler.getChildCount() == PodcastHost.EPISODES);
        return screen;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // A condition still false after 15 seconds fails the test.
        assertTrue(host.waitFor(condition, 15000));
    }

    private static View row(Activity list, int index) {
        // Child order equals adapter position only while the list is unscrolled, which holds
        // because no test scrolls it.
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Long-presses the view; the context-menu entry with that title, or -1. */
    private int entry(View view, int titleRes) {
        // The long press opens the context menu as an AlertDialog, whose list items are the menu
        // entries.
        view.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Compares the entry titles with the string for titleRes, so entries are matched by
            // their shown text.
            if (app.getString(titleRes).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                return i;
            }
        }
        // -1 means the entry is not offered; choose fails on it, and the download test uses it as
        // a presence check.
        return -1;
    }

    /** Picks that entry of the view's context menu. */
    private void choose(View view, int titleRes) {
        int i = entry(view, titleRes);
        assertTrue(i >= 0);
        // Clicks the found entry in the same dialog's list.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i);
    }

    /** A context-menu command the list handles for the row, whether or not its menu shows it. */
    private static void command(Podcast1961 list, int command, int position) {
        // The command travels as the menu group and the row as the item id; the assertion fails if
        // the list does not handle it.
        assertTrue(list.onContextItemSelected(new ContextMenuBuilder(list).add(command, position, 0, "")));
    }

    /**
     * The downloader takes the cancel just sent before the download it cancels, as for a download
     * still waiting its turn (here a download is over in milliseconds).
     */
    private void cancelBeforeItRuns() {
        // Takes the earliest recorded service start, which must be the download's own
        // FileDownloader start.
        Intent waiting = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), waiting.getComponent().getClassName());
        // Settles while that start is held back, so the cancel sent after it is handled first.
        host.settle();
        // Only now is the download started, so the downloader already holds the cancel.
        app.startService(waiting);
    }

    private AudioService audio() {
        // Looked up on each call rather than kept in a field.
        return host.service(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class.getName());
    }

    private boolean playing(int index) {
        // Both the state and the index must match, so a paused track or a different track does not
        // count.
        return audio().getState() == PlaybackState.Playing && audio().currentTrackIndex == index;
    }

    @Test
    public void listShowsTheExpandedFeedThenTheSavedListAndRefreshExpandsAgain() throws Exception {
        Podcast1961 first = openList();
        List<PodcastHost.Episode> episodes = PodcastHost.episodes("1961");
        // Newest first, with each episode's title, date and duration.
        for (int i = 0; i < episodes.size(); i++) {
            // Rows run newest first: with three episodes, row 0 shows episodes.get(2) and row 2
            // shows episodes.get(0).
            PodcastHost.Episode episode = episodes.get(episodes.size() - 1 - i);
            assertEquals(episode.title, text(row(first, i), R.id.title_text));
            // Seconds are turned into milliseconds for formatTime.
            assertEquals(TimeFormatter.formatTime(episode.seconds * 1000), text(row(first, i), R.id.time_total));
            assertFalse(text(row(first, i), R.id.date_text).isEmpty());
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), managerBroadcasts);

        Podcast1961 second = openList();
        // The second open adds LOADED, as it finds the playlist saved by the first.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), managerBroadcasts);

        host.menu(second, R.id.refresh);
        // The refresh adds the third broadcast asynchronously, so the test waits for it.
        await(() -> managerBroadcasts.size() == 3);
        assertEquals("PLAYLIST_EXPANDED", managerBroadcasts.get(2));
        // After the refresh, row 0 is still the newest episode.
        assertEquals(episodes.get(2).title, text(row(second, 0), R.id.title_text));
    }

    @Test
    public void rowMenuAndButtonsPlayPauseResumeSkipAndStop() throws Exception {
        Podcast1961 screen = openList();
        choose(row(screen, 1), R.string.audio_context_menu_stream);
        await(() -> playing(1));
        // The row that is playing shows the now-playing indicator.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.now_playing).getVisibility());

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio().getState());
        host.click(screen, R.id.play);
        await(() -> playing(1));
        host.click(screen, R.id.next);
        await(() -> playing(2));
        host.click(screen, R.id.prev);
        await(() -> playing(1));
        // Rewind from the row's menu seeks the player back to the start.
        advance(2000);
        choose(row(screen, 1), R.string.audio_context_menu_rewind);
        // Idling the main looper runs the seek that the rewind entry posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio().getPosition() < 1000);
        host.click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio().getState());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        Podcast1961 screen = openList();
        // Repeat all is set before streaming, so the end of the last track wraps.
        host.menu(screen, R.id.repeat_mode_all);
        choose(row(screen, 2), R.string.audio_context_menu_stream);
        await(() -> playing(2));
        // One full track length ends track 2, and playback moves to track 0.
        advance(DeviceHost.MEDIA_MILLIS);
        await(() -> playing(0));

        host.menu(screen, R.id.repeat_mode_single);
        // Repeat single: when track 0 ends, track 0 plays again.
        advance(DeviceHost.MEDIA_MILLIS);
        await(() -> playing(0));

        host.menu(screen, R.id.repeat_mode_off);
        host.click(screen, R.id.next);
        // With repeat off, two nexts move from 0 through 1 to 2.
        host.click(screen, R.id.next);
        await(() -> playing(2));
        // With repeat off, the end of the last track stops playback.
        advance(DeviceHost.MEDIA_MILLIS);
        host.settle();
        assertEquals(PlaybackState.Stopped, audio().getState());

        // Shuffling, another track follows the last one.
        host.menu(screen, R.id.shuffle_mode_on);
        // Streaming is restarted because playback stopped above.
        choose(row(screen, 2), R.string.audio_context_menu_stream);
        await(() -> playing(2));
        advance(DeviceHost.MEDIA_MILLIS);
        // With shuffle on, the end of track 2 leads to some other track.
        await(() -> audio().getState() == PlaybackState.Playing && audio().currentTrackIndex != 2);
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleTagsAndDescription() throws Exception {
        Podcast1961 screen = openList();
        // The item comes from the player's playlist, whose index 0 is row 0.
        AudioItem item = audio().getPlaylist().getItem(0);
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        // Tags keyed by that URI with no headers are what the retriever returns for row 0.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        choose(row(screen, 0), R.string.audio_context_menu_track_info);
        // Waits on the list's flag, as the dialog opens asynchronously.
        await(() -> screen.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(DeviceHost.texts(info).containsAll(Arrays.asList(item.title, "Host", "Tones", "2023", item.description)));
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndADownloadPlaysFromItsFile() throws Exception {
        Podcast1961 screen = openList();
        String uri = audio().getPlaylist().getItem(0).uri;
        choose(row(screen, 0), R.string.audio_context_menu_download);
        // Waits for both the cached file and the row's status label, which update separately.
        await(() -> cache().isDownloaded(uri)
                && text(row(screen, 0), R.id.status_text).equals(screen.getString(R.string.status_downloaded)));

        choose(row(screen, 0), R.string.audio_context_menu_play);
        await(() -> playing(0));
        // The downloaded row plays from its file.
        assertTrue(audio().isPlayingFromCache());
        host.click(screen, R.id.stop);

        choose(row(screen, 0), R.string.audio_context_menu_delete);
        await(() -> !cache().isDownloaded(uri));
        // Once the file is deleted, the row's menu offers download again.
        assertTrue(entry(row(screen, 0), R.string.audio_context_menu_download) >= 0);

        // Cancel download (13) while the download waits: the menu offers it once it runs.
        String second = audio().getPlaylist().getItem(1).uri;
        choose(row(screen, 1), R.string.audio_context_menu_download);
        command(screen, 13, 1);
        // The held-back download start runs only after the cancel, so the download ends cancelled.
        cancelBeforeItRuns();
        await(() -> text(row(screen, 1), R.id.status_text).equals(screen.getString(R.string.status_cancelled)));
        // The cancelled download leaves no file.
        assertFalse(cache().isDownloaded(second));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Podcast1961 screen = openList();
        AudioItem item = audio().getPlaylist().getItem(1);
        choose(row(screen, 1), R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text contains the episode's URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.uri));

        choose(row(screen, 1), R.string.audio_context_menu_stream);
        await(() -> playing(1));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Podcast1961_Episode episode = (Podcast1961_Episode) host.settle();
        // Views are read through the window's decor view.
        assertEquals(item.title, text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndControlsItsPlayback() throws Exception {
        Podcast1961 list = openList();
        AudioItem item = audio().getPlaylist().getItem(0);
        row(list, 0).performClick();
        Podcast1961_Episode screen = (Podcast1961_Episode) host.settle();
        View view = screen.getWindow().getDecorView();
        assertEquals(item.title, text(view, R.id.title_text));
        assertFalse(text(view, R.id.date_text).isEmpty());
        // The duration is stored in seconds, and formatTime takes milliseconds.
        assertEquals(TimeFormatter.formatTime(item.duration * 1000), text(view, R.id.time_total));
        assertEquals(item.description, text(view, R.id.description_text));

        host.click(screen, R.id.play);
        await(() -> playing(0));
        advance(2000);
        // After two seconds of playback, the status reads as playing and the time as "0:02".
        assertEquals(screen.getString(R.string.status_playing), text(view, R.id.status_text));
        assertEquals("0:02", text(view, R.id.time_current));
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Called with fromUser true, as for a drag, so the player seeks to 6000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Playback continues after the seek, so the position may have moved a little past 6000,
        // but it stays below 7000 and reads "0:06".
        assertTrue(audio().getPosition() >= 6000 && audio().getPosition() < 7000);
        assertEquals("0:06", text(view, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio().getState());
        assertEquals(screen.getString(R.string.status_paused), text(view, R.id.status_text));
        // Rewind while paused puts both the position and the time back to 0.
        host.menu(screen, R.id.rewind);
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", text(view, R.id.time_current));
        // Playback is resumed so that stop acts on a playing track.
        host.click(screen, R.id.play);
        await(() -> playing(0));
        host.menu(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio().getState());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // Up only finishes the episode screen; no activity is started.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void episodeMenuDownloadsCancelsDeletesAndShares() throws Exception {
        Podcast1961 list = openList();
        AudioItem item = audio().getPlaylist().getItem(2);
        row(list, 2).performClick();
        Podcast1961_Episode screen = (Podcast1961_Episode) host.settle();
        View view = screen.getWindow().getDecorView();
        // The toolbar's menu is kept so that each entry's visibility can be read after each step.
        Menu options = ((Toolbar) view.findViewById(R.id.toolbar)).getMenu();

        // A queued download can be cancelled before it runs.
        shadowOf(screen).clickMenuItem(R.id.download);
        // The menu is rebuilt and the looper idled so that the visibilities reflect the queued
        // download.
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options.findItem(R.id.cancel_download).isVisible());
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        // The held-back download start is resent after the cancel, so it ends cancelled.
        cancelBeforeItRuns();
        await(() -> text(view, R.id.status_text).equals(screen.getString(R.string.status_cancelled)));
        assertFalse(cache().isDownloaded(item.uri));

        host.menu(screen, R.id.download);
        await(() -> cache().isDownloaded(item.uri)
                && text(view, R.id.status_text).equals(screen.getString(R.string.status_downloaded)));
        // Once the file is downloaded, download is hidden and delete is shown.
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.delete).isVisible());
        host.menu(screen, R.id.delete);
        await(() -> !cache().isDownloaded(item.uri));
        // A delete leaves its own status label.
        assertEquals(screen.getString(R.string.status_deleted), text(view, R.id.status_text));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.uri));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        // The episode screen's menu opens the preferences screen.
        assertTrue(host.settle() instanceof PodcastPreferences);
    }

    @Test
    public void playModeFromPreferencesMakesTheEpisodeScreenDownloadFirst() throws Exception {
        Podcast1961 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());

        AudioItem item = audio().getPlaylist().getItem(1);
        row(list, 1).performClick();
        Podcast1961_Episode screen = (Podcast1961_Episode) host.settle();
        host.click(screen, R.id.play);
        // In download mode, the first play only downloads, and the player stays stopped.
        await(() -> cache().isDownloaded(item.uri));
        assertEquals(PlaybackState.Stopped, audio().getState());
        host.click(screen, R.id.play);
        // The second play plays track 1 from the cached file.
        await(() -> playing(1));
        assertTrue(audio().isPlayingFromCache());
    }
}

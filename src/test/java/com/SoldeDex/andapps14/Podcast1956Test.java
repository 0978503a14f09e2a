/*
 * Drives the Podcast1956 list screen and its episode screen the way a user would, starting each
 * job from the home launcher, and checks the results on the AudioService and AudioCacheService
 * instances taken from DeviceHost. setUp starts the podcast host, mounts external storage, and
 * clears the current playlist and both cache maps so each test starts empty. It then records the
 * playlist manager's broadcasts with their common prefix stripped, which lets a test tell a feed
 * expansion from a saved-playlist load. The helpers open the list, read adapter items or
 * scrolled-in rows, hand context-menu commands straight to the list, wait up to 30 seconds for a
 * condition, and advance the main looper so playback time passes.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.pick;
import static com.SoldeDex.andapps14.DeviceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.SoldeDex.andapps14.CacheItem.CacheState;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import podcasthost.PodcastHost;

/** Podcast1956 and its episode screen, reached from the home, with the podcast host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Podcast1956Test {

    /**
     * Shared start of every playlist-manager broadcast action; the receiver keeps only what
     * follows it, such as "PLAYLIST_LOADED".
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.";
    /** The live stream follows the feed's episodes. */
    private static final int LIVE = PodcastHost.EPISODES;

    /**
     * Created fresh in each setUp; every screen, service and wait in a test goes through it.
     */
    private DeviceHost host;
    /**
     * Assertions read playback state from this instance directly rather than through the screens.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Filled by the receiver in arrival order; tests clear it before a step whose broadcasts they
     * compare.
     */
    private final List<String> playlistBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new device: nothing left in memory by an earlier test.
        Podcast1956_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Both cache file names are reset: the one shared by all podcasts and this podcast's own.
        AudioCacheService.registerMap("Podcast1956_cache.dat", null);
        host = new DeviceHost();
        audio = host.service(AudioService.class.getName());
        cache = host.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        // A filter category must be listed for an intent that carries it to match, so adding
        // DEFAULT keeps broadcasts sent with that category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(audio).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: PM + "PLAYLIST_EXPANDED" is recorded as "PLAYLIST_EXPANDED".
                playlistBroadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
    }

    // ---- What the user does ----

    /** Home, then a tap on this podcast: the list screen once its episodes are shown. */
    private Podcast1956 openList() throws Exception {
        Activity home = host.openLauncher();
        ((ListView) home.findViewById(R.id.podcast_list)).performItemClick(null, 0, 0);
        // settle returns the activity now in front, which the home click has just started.
        Podcast1956 list = (Podcast1956) host.settle();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The count includes the live row, so the wait ends only once every episode and the live
        // stream are in the adapter.
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == LIVE + 1);
        return list;
    }

    private static AudioItem item(Podcast1956 list, int position) {
        // Reads the adapter rather than a view, so it also works for positions that are off
        // screen.
        return ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The row, scrolled into sight. */
    private View row(Podcast1956 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // A holder exists only for laid-out rows; without the scroll and settle,
        // findViewHolderForAdapterPosition returns null for an off-screen position.
        recycler.scrollToPosition(position);
        host.settle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The list's context-menu command for a row, as a selected entry hands it over (command as
     * group, row as id), for the commands whose entry the list's menu does not show at this time.
     */
    private static void command(Podcast1956 list, int command, int position) {
        // ContextMenuBuilder.add takes group, id, order and title, so the command travels as the
        // group and the row as the id; the assertion fails if the list does not handle it.
        assertTrue(list.onContextItemSelected(new ContextMenuBuilder(list).add(command, position, 0, "")));
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // A condition still false after 30 seconds fails the test instead of hanging it.
        assertTrue(host.waitFor(condition, 30000));
    }

    /** Lets the player's clock run. */
    private void play(int millis) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due in that
        // span, which is how playback position grows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    // ---- The jobs ----

    @Test
    public void listExpandsTheFeedFirstThenLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        Podcast1956 list = openList();
        // A first open finds no saved playlist, so the feed is expanded and nothing is loaded.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), playlistBroadcasts);
        // The newest episode is the last in the host's list but the first row, so the list runs
        // newest first.
        PodcastHost.Episode newest = PodcastHost.episodes("1956").get(LIVE - 1);
        assertTrue(DeviceHost.texts(row(list, 0)).contains(newest.title));
        assertEquals("Podcast 1956 live", item(list, LIVE).title);

        // Cleared so that only the second open's broadcasts are compared.
        playlistBroadcasts.clear();
        Podcast1956 again = openList();
        // The second open loads the playlist saved by the first and does not expand the feed
        // again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), playlistBroadcasts);
        assertEquals(newest.title, item(again, 0).title);

        playlistBroadcasts.clear();
        host.menu(again, R.id.refresh);
        // Refresh runs asynchronously, so the test waits for its expansion broadcast before
        // checking that the order holds.
        await(() -> playlistBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(newest.title, item(again, 0).title);
    }

    @Test
    public void buttonsAndRowsDriveThePlayer() throws Exception {
        Podcast1956 list = openList();
        host.click(list, R.id.play);
        await(audio::isPlaying);
        // Play with nothing chosen starts at track 0.
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.now_playing).getVisibility());

        // Two seconds of clock give a nonzero position, so the check after resuming shows that
        // play did not restart from 0.
        play(2000);
        host.click(list, R.id.pause);
        assertTrue(audio.isPaused());
        int position = audio.getPosition();
        host.click(list, R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(audio.getPosition() >= position);

        host.click(list, R.id.next);
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        host.click(list, R.id.prev);
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        // The clock runs on before the rewind so that a position under 1000 can only come from the
        // rewind.
        play(2000);
        assertTrue(pick(list, row(list, 0), R.string.audio_context_menu_rewind));
        host.settle();
        assertTrue(audio.getPosition() < 1000);

        // Stream from a row's menu jumps straight to that row's track.
        assertTrue(pick(list, row(list, 2), R.string.audio_context_menu_stream));
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 2);
        host.click(list, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        Podcast1956 list = openList();
        assertTrue(pick(list, row(list, LIVE), R.string.audio_context_menu_stream));
        await(() -> audio.isPlaying() && audio.currentTrackIndex == LIVE);
        // With repeat off, next on the last track, the live row, leaves the same track playing;
        // this is checked at once, without a wait.
        host.click(list, R.id.next);
        assertEquals(LIVE, audio.currentTrackIndex);

        host.menu(list, R.id.repeat_mode_all);
        // With repeat all, next from the last track wraps to track 0.
        host.click(list, R.id.next);
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 0);

        // At its end, the one track plays again instead of the next.
        host.menu(list, R.id.repeat_mode_single);
        // Running 500 ms past the track's length makes sure its end is reached; a position below
        // MEDIA_MILLIS then shows a restart of track 0.
        play(DeviceHost.MEDIA_MILLIS + 500);
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 0 && audio.getPosition() < DeviceHost.MEDIA_MILLIS);

        host.menu(list, R.id.repeat_mode_all);
        // With repeat all, prev from track 0 wraps back to the live row.
        host.click(list, R.id.prev);
        await(() -> audio.isPlaying() && audio.currentTrackIndex == LIVE);
        host.menu(list, R.id.repeat_mode_off);
        host.menu(list, R.id.shuffle_mode_on);
        // Repeat is off, so a plain next would have stayed on LIVE; any other index shows that
        // shuffle chose the track.
        host.click(list, R.id.next);
        await(() -> audio.isPlaying() && audio.currentTrackIndex != LIVE);

        // The indicators go on from the playlist's modes.
        host.click(list, R.id.indicator_repeat);
        host.click(list, R.id.indicator_repeat);
        assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Shuffle was turned on above, so this click turns it off and the toast says so.
        host.click(list, R.id.indicator_shuffle);
        assertEquals(list.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheEpisodesTagsAndTheLiveStreamsStatus() throws Exception {
        Podcast1956 list = openList();
        AudioItem episode = item(list, 0);
        // The metadata is keyed by the episode's URI with no headers, so the retriever returns
        // these tags when the dialog reads that URI.
        DataSource source = DataSource.toDataSource(episode.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        assertTrue(pick(list, row(list, 0), R.string.audio_context_menu_track_info));
        // The dialog is built asynchronously; the wait ends only once an AlertDialog is the latest
        // and is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(DeviceHost.texts(info.findViewById(R.id.scrollview)).containsAll(
                Arrays.asList(episode.title, "Host", "Tones", "2023", episode.description)));
        ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(info.isShowing());

        // Robolectric prepares a managed dialog only when it creates it; Android prepares it each time.
        list.removeDialog(2);
        // The connection stays open while the live item's info is requested, so the stream has a
        // listener when its status is read.
        try (InputStream listener = new URL(item(list, LIVE).uri).openStream()) {
            assertTrue(listener.read(new byte[44]) > 0);
            assertTrue(pick(list, row(list, LIVE), R.string.audio_context_menu_track_info));
            // The previous dialog is excluded so the wait ends on the live item's new dialog.
            await(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        Dialog live = ShadowDialog.getLatestDialog();
        // The live title combines the stream name, a blank line and the title the host reports as
        // now playing.
        assertEquals("Podcast 1956 live\n\n" + PodcastHost.LIVE_TITLE, text(live.findViewById(R.id.title_text)));
        String status = text(live.findViewById(R.id.shoutcast_text));
        // The status must report listener counts of 1 and 1, and below it the host's bitrate.
        assertTrue(status, status.contains(list.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(status, status.contains(list.getString(R.string.metadata_bitrate, PodcastHost.LIVE_BITRATE)));
        // The live item has no artist tag, so that view is hidden.
        assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndADownloadPlaysFromItsFile() throws Exception {
        Podcast1956 list = openList();
        String uri = item(list, 0).uri;
        assertTrue(pick(list, row(list, 0), R.string.audio_context_menu_download));
        // The download runs asynchronously; the row label is checked only after the cache reports
        // the file.
        await(() -> cache.isDownloaded(uri));
        assertTrue(DeviceHost.texts(row(list, 0)).contains(CacheState.DOWNLOADED.getLabel(list)));

        assertTrue(pick(list, row(list, 0), R.string.audio_context_menu_play));
        await(audio::isPlaying);
        // Once the file is downloaded, play from the row's menu takes the cached copy.
        assertTrue(audio.isPlayingFromCache());
        // Playback is stopped before the delete so that the file removed below is not in use.
        host.click(list, R.id.stop);

        assertTrue(pick(list, row(list, 0), R.string.audio_context_menu_delete));
        await(() -> !cache.isDownloaded(uri));
        // After the delete, the row no longer shows the downloaded label.
        assertFalse(DeviceHost.texts(row(list, 0)).contains(CacheState.DOWNLOADED.getLabel(list)));

        // Cancel download (13) while the download waits: the menu offers it once it runs.
        String second = item(list, 1).uri;
        assertTrue(pick(list, row(list, 1), R.string.audio_context_menu_download));
        // The cancel goes straight to the list just after the download is queued, as the entry is
        // not in the menu yet.
        command(list, 13, 1);
        // Cancelling leaves no file, and the row shows the cancelled label.
        await(() -> cache.getStatus(second) == CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(second));
        assertTrue(DeviceHost.texts(row(list, 1)).contains(CacheState.CANCELLED.getLabel(list)));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackShowsThePlayingEpisode() throws Exception {
        Podcast1956 list = openList();
        AudioItem episode = item(list, 1);
        assertTrue(pick(list, row(list, 1), R.string.audio_context_menu_share));
        // Share starts an ACTION_SEND activity, whose text ends with a space and the episode's
        // URI.
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + episode.uri));

        assertTrue(pick(list, row(list, 1), R.string.audio_context_menu_stream));
        await(audio::isPlaying);
        // Go to current track opens the episode screen for the episode now streaming, row 1.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Podcast1956_Episode shown = (Podcast1956_Episode) host.settle();
        assertEquals(episode.title, text(shown.findViewById(R.id.title_text)));
    }

    @Test
    public void episodeScreenShowsAndPlaysTheEpisodeAndUpReturnsToTheList() throws Exception {
        Podcast1956 list = openList();
        AudioItem episode = item(list, 0);
        // A tap on a row opens the episode screen for that row.
        row(list, 0).performClick();
        Podcast1956_Episode screen = (Podcast1956_Episode) host.settle();
        assertEquals(episode.title, text(screen.findViewById(R.id.title_text)));
        assertEquals(episode.description, text(screen.findViewById(R.id.description_text)));
        // The duration is stored in seconds and formatTime takes milliseconds, hence the factor of
        // 1000.
        assertEquals(TimeFormatter.formatTime(episode.duration * 1000), text(screen.findViewById(R.id.time_total)));
        assertFalse(text(screen.findViewById(R.id.date_text)).isEmpty());

        host.click(screen, R.id.play);
        await(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
        play(2000);
        // Two seconds of clock after playback starts read as "0:02".
        assertEquals("0:02", text(screen.findViewById(R.id.time_current)));
        host.click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(CacheState.PAUSED.getLabel(screen), text(screen.findViewById(R.id.status_text)));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as for a drag, so the screen seeks the
        // player: 5000 ms, which reads "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.settle();
        assertEquals(5000, audio.getPosition());
        assertEquals("0:05", text(screen.findViewById(R.id.time_current)));
        // Rewind from the menu seeks back to 0 while paused.
        host.menu(screen, R.id.rewind);
        assertEquals(0, audio.getPosition());
        host.menu(screen, R.id.stop);
        assertTrue(audio.isStopped());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // Up only finishes the episode screen; settle then finds no new activity started.
        assertNull(host.settle());
    }

    @Test
    public void episodeMenuDownloadsCancelsDeletesAndShares() throws Exception {
        Podcast1956 list = openList();
        AudioItem episode = item(list, 1);
        row(list, 1).performClick();
        Podcast1956_Episode screen = (Podcast1956_Episode) host.settle();

        host.menu(screen, R.id.download);
        await(() -> cache.isDownloaded(episode.uri));
        // Delete is offered only once the episode is downloaded.
        assertTrue(host.shows(screen, R.id.delete));
        host.menu(screen, R.id.delete);
        await(() -> !cache.isDownloaded(episode.uri));

        shadowOf(screen).clickMenuItem(R.id.download);
        host.menu(screen, R.id.cancel_download);
        // A download cancelled right after it is queued ends as CANCELLED, and the screen's status
        // shows that label.
        await(() -> cache.getStatus(episode.uri) == CacheState.CANCELLED);
        assertEquals(CacheState.CANCELLED.getLabel(screen), text(screen.findViewById(R.id.status_text)));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The episode screen shares the same text as the list: a space, then the URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + episode.uri));
    }

    @Test
    public void preferencesFromEitherMenuChooseDownloadFirstForTheEpisodeScreen() throws Exception {
        Podcast1956 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        // setValue stores the chosen play mode, and the episode screens read it from there.
        playMode.setValue(PlaybackMode.DOWNLOAD.name());

        AudioItem episode = item(list, 1);
        row(list, 1).performClick();
        Podcast1956_Episode screen = (Podcast1956_Episode) host.settle();
        shadowOf(screen).clickMenuItem(R.id.preferences);
        // The episode screen's menu opens the same preferences screen.
        assertTrue(host.settle() instanceof PodcastPreferences);

        // In download mode, the first play only downloads: the file arrives and nothing plays.
        host.click(screen, R.id.play);
        await(() -> cache.isDownloaded(episode.uri));
        assertFalse(audio.isPlaying());
        // The second play finds the file and plays it from the cache.
        host.click(screen, R.id.play);
        await(audio::isPlaying);
        assertTrue(audio.isPlayingFromCache());
    }
}

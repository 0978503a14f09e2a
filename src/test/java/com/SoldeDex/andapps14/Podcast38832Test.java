/*
 * Tests the Podcast38832 list screen, whose rows play, download and show track info themselves,
 * using Robolectric and a local podcast server. Before each test the saved playlist and both cache
 * maps are reset, then the list is opened from home and the playback and cache services are
 * fetched through DeviceHost. Row, URI and menu helpers work on the list's RecyclerView and
 * adapter directly. The local advance idles the main looper for a span of time and then settles,
 * so playback time moves forward without real waiting.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.pick;
import static com.SoldeDex.andapps14.DeviceHost.rows;
import static com.SoldeDex.andapps14.DeviceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import podcasthost.PodcastHost;

/** The jobs of the Podcast38832 list screen (it has no episode screen), each run from the home. */
@RunWith(RobolectricTestRunner.class)
public class Podcast38832Test {

    /**
     * Stripped from each action, so broadcasts keeps names such as PLAYLIST_EXPANDED.
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.";

    /**
     * Kept for the whole test, across reopening the screen, so it holds the full sequence.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private Podcast38832 list;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new device: nothing left in memory by an earlier test.
        Podcast38832_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast38832_cache.dat", null);
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        // An intent that carries CATEGORY_DEFAULT matches only because the filter lists it; an
        // intent with no category matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
        list = openFromHome();
        player = host.service(AudioService.class.getName());
        cache = host.service(AudioCacheService.class.getName());
    }

    /** Home -> tap this podcast's row; waits until the feed's episodes are listed. */
    private Podcast38832 openFromHome() throws Exception {
        final Podcast38832 screen = host.openFromHome(Podcast38832.class);
        // Waits through await, up to 30 seconds, until the adapter holds every episode.
        await(() -> rows(screen).getAdapter() != null
                && rows(screen).getAdapter().getItemCount() == PodcastHost.EPISODES);
        return screen;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        assertTrue(host.waitFor(condition, 30000));
    }

    private View row(int index) {
        // Reads a holder that is already laid out; a row with no holder throws here.
        return rows(list).findViewHolderForAdapterPosition(index).itemView;
    }

    private String uri(int index) {
        // The URI comes from the adapter's item at that row position, so it always matches what
        // the feed supplied.
        return ((PlaylistAdapter) rows(list).getAdapter()).getItem(index).uri;
    }

    /** Long-presses the row and chooses the context menu entry with that title; false if absent. */
    private boolean choose(int index, int title) {
        return pick(list, row(index), title);
    }

    private void click(int id) {
        host.click(list, id);
    }

    private void menu(int id) {
        host.menu(list, id);
    }

    private void playing(int index) throws Exception {
        // Both must be true at the same time within the 30 seconds.
        await(() -> player.isPlaying() && player.currentTrackIndex == index);
    }

    private void advance(int millis) {
        // Runs the main-looper tasks due within millis, then lets the device settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    // ---- The jobs ----

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        // Row 0's first two texts are its title and length: the newest episode comes first and
        // lasts 0:04.
        assertEquals(Arrays.asList("Podcast 38832 episode 3", "0:04"), DeviceHost.texts(row(0)).subList(0, 2));
        // Waits until the playlist is saved, so the reopen below has one to load.
        await(() -> Podcast38832_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);

        list.finish();
        host.settle();
        list = openFromHome();
        menu(R.id.refresh);
        // Three broadcasts in all: the first open expands, the reopen loads, the refresh expands.
        await(() -> broadcasts.size() == 3);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        // After the refresh, row 2 still holds the oldest episode.
        assertEquals("Podcast 38832 episode 1", DeviceHost.texts(row(2)).get(0));
    }

    @Test
    public void rowTapAndButtonsPlayPauseResumeStepSeekAndStopWithStatusAndTime() throws Exception {
        // On this screen, tapping a row plays it.
        row(1).performClick();
        playing(1);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility());
        // The player area names row 1's episode.
        assertEquals("Podcast 38832 episode 2", text(list.findViewById(R.id.track_title)));
        advance(2000);
        assertEquals("0:02", text(list.findViewById(R.id.time_current)));
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        playing(1);
        // Resuming keeps the 2000 ms already played.
        assertTrue(player.getPosition() >= 2000);
        click(R.id.next);
        playing(2);
        click(R.id.prev);
        playing(1);
        // 2000 ms more are played, so the rewind below must bring the position back under 1000.
        advance(2000);
        assertTrue(choose(1, R.string.audio_context_menu_rewind));
        host.settle();
        assertTrue(player.getPosition() < 1000);
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleDecideWhatPlaysNext() throws Exception {
        assertTrue(choose(2, R.string.audio_context_menu_stream));
        playing(2);
        // At index 2, the last row, Next leaves the index where it is.
        click(R.id.next);
        assertEquals(2, player.currentTrackIndex);
        menu(R.id.repeat_mode_single);
        advance(DeviceHost.MEDIA_MILLIS);
        playing(2);
        // Less than half an episode's time shows the track started over instead of running on.
        assertTrue(player.getPosition() < DeviceHost.MEDIA_MILLIS / 2);
        // Tapping the repeat indicator changes the mode, so the end of the last track now wraps to
        // index 0.
        click(R.id.indicator_repeat);
        advance(DeviceHost.MEDIA_MILLIS);
        playing(0);

        menu(R.id.repeat_mode_off);
        click(R.id.next);
        click(R.id.next);
        playing(2);
        // The shuffle indicator turns shuffle on, after which Next leaves index 2.
        click(R.id.indicator_shuffle);
        click(R.id.next);
        await(() -> player.isPlaying() && player.currentTrackIndex != 2);
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        // Tags are keyed by a DataSource built from row 1's URI and an empty header map.
        DataSource source = DataSource.toDataSource(uri(1), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertTrue(choose(1, R.string.audio_context_menu_track_info));
        await(() -> list.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(Arrays.asList("Podcast 38832 episode 2", "Host", "Tones", "Episode 2 of podcast 38832."),
                Arrays.asList(text(info.findViewById(R.id.title_text)), text(info.findViewById(R.id.artist_text)),
                        text(info.findViewById(R.id.album_text)), text(info.findViewById(R.id.description_text))));
        // No year tag was added, so the year line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void downloadCancelAndDeleteShowInTheRowAndTheDownloadPlaysFromItsFile() throws Exception {
        // The label is resolved with the list as context and then looked for among the row's
        // texts.
        String downloaded = CacheState.DOWNLOADED.getLabel(list);
        assertTrue(choose(0, R.string.audio_context_menu_download));
        await(() -> DeviceHost.texts(row(0)).contains(downloaded));
        assertTrue(cache.isDownloaded(uri(0)));

        assertTrue(choose(1, R.string.audio_context_menu_download));
        // The cancel is chosen straight after the download request for the same row.
        assertTrue(choose(1, R.string.audio_context_menu_cancel_download));
        String cancelled = CacheState.CANCELLED.getLabel(list);
        await(() -> DeviceHost.texts(row(1)).contains(cancelled));
        assertFalse(cache.isDownloaded(uri(1)));

        // Play uses the downloaded file, unlike Stream.
        assertTrue(choose(0, R.string.audio_context_menu_play));
        playing(0);
        assertTrue(player.isPlayingFromCache());
        click(R.id.stop);
        assertTrue(choose(0, R.string.audio_context_menu_delete));
        // Delete clears both the cache record and the row's downloaded label.
        await(() -> !cache.isDownloaded(uri(0)) && !DeviceHost.texts(row(0)).contains(downloaded));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackScrollsToThePlayingRow() throws Exception {
        assertTrue(choose(1, R.string.audio_context_menu_share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A space separates the shared text from the link at its end.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + uri(1)));

        assertTrue(choose(2, R.string.audio_context_menu_stream));
        playing(2);
        // In a window one row high the first row shows until the list goes to the playing one.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Shrinks the list to one row's height, so only a single row can be visible.
        recycler.setLayoutParams(new LinearLayout.LayoutParams(480, row(0).getHeight()));
        host.settle();
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        menu(R.id.goto_current_track);
        // Go to current track scrolls the playing row, index 2, to the top.
        assertEquals(2, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void preferencesPlayModeDownloadMakesARowTapDownloadThenPlayTheFile() throws Exception {
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());
        preferences.finish();
        host.settle();

        // In DOWNLOAD mode one row tap downloads the file and then plays it, with no second tap.
        row(2).performClick();
        host.settle();
        await(() -> cache.isDownloaded(uri(2)));
        playing(2);
        assertTrue(player.isPlayingFromCache());
    }
}

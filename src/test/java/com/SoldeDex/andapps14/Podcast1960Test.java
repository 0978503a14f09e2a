/*
 * Runs the Podcast1960 list and its episode screen through the same user jobs, opening the list
 * from home in setUp so that each test starts on it with the feed's episodes shown. The broadcast
 * receiver is registered on the application before that open, so the first feed expansion is
 * recorded too; the list has no live row, and the adapter holds exactly PodcastHost.EPISODES
 * items. The helpers wait up to 30 seconds for a condition, read rows and their URIs by position
 * without scrolling, choose context-menu entries by title, and open an episode by tapping its row.
 * The list field is replaced when a test reopens the screen, and row, uri and choose always act on
 * the current one.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.advance;
import static com.SoldeDex.andapps14.DeviceHost.pick;
import static com.SoldeDex.andapps14.DeviceHost.rows;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.SeekBar;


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

/** The jobs of the Podcast1960 list and its episode screen, each run from the home. */
@RunWith(RobolectricTestRunner.class)
public class Podcast1960Test {

    /**
     * Shared start of the playlist-manager actions; only what follows it is recorded.
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast1960.PlaylistManager.broadcast.";

    /**
     * Never cleared, so it holds every broadcast since setUp, including the one from the first
     * open.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private DeviceHost host;
    /**
     * Set in setUp and reassigned when a test reopens the list; the row helpers read it on each
     * call.
     */
    private Podcast1960 list;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the list opens, because that open already sends the expansion
        // broadcast.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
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
    private Podcast1960 openFromHome() throws Exception {
        final Podcast1960 screen = host.openFromHome(Podcast1960.class);
        // Both the adapter and its count are checked, since the adapter is set before the feed has
        // filled it.
        await(() -> rows(screen).getAdapter() != null && rows(screen).getAdapter().getItemCount() == PodcastHost.EPISODES);
        return screen;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        assertTrue(host.waitFor(condition, 30000));
    }

    private View row(int index) {
        // No scrolling: only rows already laid out have a holder, and any other position gives
        // null and fails here.
        return rows(list).findViewHolderForAdapterPosition(index).itemView;
    }

    private String uri(int index) {
        // Read from the adapter, so the URI matches the row at that position.
        return ((PlaylistAdapter) rows(list).getAdapter()).getItem(index).uri;
    }

    /** Long-presses the row and chooses the context menu entry with that title; false if absent. */
    private boolean choose(int index, int title) {
        // pick reports false when the entry is absent, and callers assert on that result.
        return pick(list, row(index), title);
    }

    private void playing(int index) throws Exception {
        // Waits on both the state and the index, since a new track may start a moment after the
        // click.
        await(() -> player.isPlaying() && player.currentTrackIndex == index);
    }

    private Podcast1960_Episode openEpisode(int index) {
        row(index).performClick();
        // settle returns the episode screen that the tap started.
        return (Podcast1960_Episode) host.settle();
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        // Row 0 holds the newest episode, number 3, with its duration formatted as "0:04".
        assertEquals(Arrays.asList("Podcast 1960 episode 3", "0:04"), DeviceHost.texts(row(0)).subList(0, 2));
        // The reopen below can load a playlist only after this one has been saved.
        await(() -> Podcast1960_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED);

        // Finished and settled first, so the next open starts a new list screen.
        list.finish();
        host.settle();
        list = openFromHome();
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Three broadcasts are expected: EXPANDED from the first open, LOADED from the reopen,
        // EXPANDED from the refresh.
        await(() -> broadcasts.size() == 3);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        // After the refresh the list still holds every episode.
        assertEquals(PodcastHost.EPISODES, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void playPauseResumeStepSeekAndStopWithStatusAndTime() throws Exception {
        host.click(list, R.id.play);
        playing(0);
        // Two seconds of clock show as "0:02" on the list's own player controls.
        advance(2000);
        assertEquals("0:02", text(list, R.id.time_current));
        assertTrue(text(list, R.id.track_title).contains("Podcast 1960 episode 3"));
        host.click(list, R.id.pause);
        assertTrue(player.isPaused());
        host.click(list, R.id.play);
        playing(0);
        host.click(list, R.id.next);
        playing(1);
        host.click(list, R.id.prev);
        playing(0);
        // The clock runs first so that a position under 1000 can only come from the rewind.
        advance(2000);
        assertTrue(choose(0, R.string.audio_context_menu_rewind));
        host.settle();
        assertTrue(player.getPosition() < 1000);
        host.click(list, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        assertTrue(choose(2, R.string.audio_context_menu_stream));
        playing(2);
        host.click(list, R.id.next);
        // With repeat off, next on track 2 leaves it playing; this is checked at once.
        assertTrue(player.isPlaying() && player.currentTrackIndex == 2);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // Repeat single: after a full track length the same track is playing again.
        advance(DeviceHost.MEDIA_MILLIS);
        playing(2);
        // Under half a track's length shows a restart rather than playback running on.
        assertTrue(player.getPosition() < DeviceHost.MEDIA_MILLIS / 2);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // Repeat all: when track 2 ends, playback wraps to track 0.
        advance(DeviceHost.MEDIA_MILLIS);
        playing(0);

        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, two nexts move from 0 through 1 to 2.
        host.click(list, R.id.next);
        host.click(list, R.id.next);
        playing(2);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        host.click(list, R.id.next);
        // Shuffle on: next from track 2 plays some other track.
        await(() -> player.isPlaying() && player.currentTrackIndex != 2);
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        // Tags are keyed by row 1's URI, so only that episode's info shows them.
        DataSource source = DataSource.toDataSource(uri(1), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        assertTrue(choose(1, R.string.audio_context_menu_track_info));
        // Waits on the list's own flag instead of the dialog, which is built asynchronously.
        await(() -> list.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Title, the three tags and the description each appear in their own view.
        assertEquals(Arrays.asList("Podcast 1960 episode 2", "Host", "Tones", "2023", "Episode 2 of podcast 1960."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
        // An episode has no stream status, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void downloadCancelAndDeleteShowInTheRowAndTheDownloadPlaysFromItsFile() throws Exception {
        String downloaded = CacheItem.CacheState.DOWNLOADED.getLabel(list);
        assertTrue(choose(0, R.string.audio_context_menu_download));
        // Waits on the row's label; the cache check after it confirms the file.
        await(() -> DeviceHost.texts(row(0)).contains(downloaded));
        assertTrue(cache.isDownloaded(uri(0)));

        assertTrue(choose(1, R.string.audio_context_menu_download));
        // Here the cancel entry is already in the row's menu right after the download is chosen.
        assertTrue(choose(1, R.string.audio_context_menu_cancel_download));
        String cancelled = CacheItem.CacheState.CANCELLED.getLabel(list);
        await(() -> DeviceHost.texts(row(1)).contains(cancelled));
        assertFalse(cache.isDownloaded(uri(1)));

        assertTrue(choose(0, R.string.audio_context_menu_play));
        playing(0);
        // The downloaded row plays from its file.
        assertTrue(player.isPlayingFromCache());
        host.click(list, R.id.stop);
        assertTrue(choose(0, R.string.audio_context_menu_delete));
        // After the delete, both the file and the row's downloaded label are gone.
        await(() -> !cache.isDownloaded(uri(0)) && !DeviceHost.texts(row(0)).contains(downloaded));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
        assertTrue(choose(1, R.string.audio_context_menu_share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with a space and row 1's URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + uri(1)));

        assertTrue(choose(1, R.string.audio_context_menu_stream));
        // Settled before the wait so that streaming has started.
        host.settle();
        playing(1);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Activity episode = host.settle();
        // Go to current track opens the screen for the episode playing, row 1, episode 2.
        assertEquals("Podcast 1960 episode 2", text(episode, R.id.title_text));
    }

    @Test
    public void episodeScreenShowsPlaysAndDownloadsItsEpisodeAndUpGoesBackToTheList() throws Exception {
        Podcast1960_Episode episode = openEpisode(0);
        // The screen shows the same title and duration as the row, with the description below.
        assertEquals(Arrays.asList("Podcast 1960 episode 3", "0:04", "Episode 3 of podcast 1960."),
                Arrays.asList(text(episode, R.id.title_text), text(episode, R.id.time_total),
                        text(episode, R.id.description_text)));
        host.click(episode, R.id.play);
        playing(0);
        host.click(episode, R.id.pause);
        assertTrue(player.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Called with fromUser true, as for a drag: the player seeks to 3000 ms, which reads
        // "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, player.getPosition());
        assertEquals("0:03", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle();
        assertEquals(0, player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // A download cancelled at once leaves the screen showing the cancelled label.
        await(() -> CacheItem.CacheState.CANCELLED.getLabel(episode).equals(text(episode, R.id.status_text)));
        shadowOf(episode).clickMenuItem(R.id.download);
        await(() -> cache.isDownloaded(uri(0)));
        // Delete is offered once the download has finished.
        assertTrue(host.shows(episode, R.id.delete));
        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> !cache.isDownloaded(uri(0)));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + uri(0)));

        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        // Up finishes only the episode screen: no new activity starts, and the list stays open.
        assertNull(host.settle());
        assertFalse(list.isFinishing());
    }

    @Test
    public void preferencesPlayModeDownloadMakesTheEpisodeDownloadFirst() throws Exception {
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());
        // Finished so that the list is in front again for the row tap.
        preferences.finish();

        Podcast1960_Episode episode = openEpisode(2);
        host.click(episode, R.id.play);
        // In download mode, the first play fetches the file and starts no playback.
        await(() -> cache.isDownloaded(uri(2)));
        assertFalse(player.isPlaying());
        host.click(episode, R.id.play);
        // The second play plays track 2 from the cached file.
        playing(2);
        assertTrue(player.isPlayingFromCache());
    }
}

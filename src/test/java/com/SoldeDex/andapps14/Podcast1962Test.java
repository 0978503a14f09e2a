/*
 * Robolectric tests that drive the Podcast1962 screens as a user would, opening the list from the
 * home screen and then using the list, its row menus, the episode screen and the preferences,
 * while PodcastHost serves the feed. Each test starts from setUp, which resets the playlist and
 * cache state, builds a DeviceHost and records the playlist manager's broadcasts in order. Tests
 * then read state back through the AudioService and AudioCacheService instances and the views on
 * screen. Where work runs asynchronously, DeviceHost.waitFor polls a condition up to the given
 * limit.
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.advance;
import static com.SoldeDex.andapps14.DeviceHost.contextItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import podcasthost.PodcastHost;

/** Podcast1962's jobs, each from the home, with the podcast host stand-in serving its feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast1962Test {

    /**
     * Shared prefix of the playlist manager's broadcast actions; the receiver in setUp strips it,
     * so managed holds bare names such as "PLAYLIST_LOADED".
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order; JUnit builds a new test instance per method, so each test
     * starts with an empty list.
     */
    private final List<String> managed = new ArrayList<>();
    private DeviceHost host;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Brought up before the first screen opens, because opening the list fetches the feed from
        // it.
        PodcastHost.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the statically held current playlist so that a playlist built by an earlier test
        // does not leak into this one.
        Podcast1962_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast1962_cache.dat", null);
        host = new DeviceHost();
        // Both services come from the same DeviceHost, so the tests inspect the same instances
        // that the screens talk to.
        player = host.service(AudioService.class.getName());
        cache = host.service(AudioCacheService.class.getName());
        // One filter covers both actions, so managed shows whether the list was built from the
        // feed or from the saved playlist, and in what order.
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, "...PlaylistManager.broadcast.PLAYLIST_EXPANDED" is recorded as
                // "PLAYLIST_EXPANDED".
                managed.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
    }

    /** Taps Podcast1962 on the home and waits until its episodes are listed. */
    private Podcast1962 openList() throws Exception {
        Podcast1962 list = host.openFromHome(Podcast1962.class);
        // The adapter is null until the list is populated, so it is checked before its count; a
        // count of zero also keeps the wait going.
        assertTrue(host.waitFor(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 0, 15000));
        return list;
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /**
     * Reads the item straight from the adapter, so a test can compare screens and services against
     * the data behind a row.
     */
    private static AudioItem episode(Activity list, int position) {
        return ((PlaylistAdapter) rows(list).getAdapter()).getItem(position);
    }

    /** The row at that position, laid out now: the test's clock draws no frames by itself. */
    private static View row(Activity list, int position) {
        RecyclerView rows = rows(list);
        // Measuring and laying out at a fixed 480 by 1600 creates view holders for the rows that
        // fit; findViewHolderForAdapterPosition returns null for a row outside that area, and the
        // call below would then fail.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-press on the row, then a tap on that entry of its context menu. */
    private static void choose(Activity list, int position, int title) {
        MenuItem entry = contextItem(row(list, position), title);
        // The failure message is the entry's text, so a missing menu entry is named in the report.
        assertNotNull(list.getString(title), entry);
        // Also asserts that the activity reports the entry as handled.
        assertTrue(list.onContextItemSelected(entry));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean playing(int index) {
        // Both parts are needed: a paused or stopped player may still hold the same track index.
        return player.isPlaying() && player.currentTrackIndex == index;
    }

    @Test
    public void listExpandsTheFeedFirstThenLoadsTheSavedPlaylistAndRefreshExpandsAgain() throws Exception {
        Podcast1962 list = openList();
        // A first open with no saved playlist yields only PLAYLIST_EXPANDED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), managed);
        for (int i = 0; i < PodcastHost.EPISODES; i++) {
            // Rows run newest first. With EPISODES of 3, row 0 reads "Podcast 1962 episode 3" and
            // row 2 reads "Podcast 1962 episode 1".
            assertEquals("Podcast 1962 episode " + (PodcastHost.EPISODES - i), text(row(list, i), R.id.title_text));
        }

        managed.clear();
        // A second open finds the saved playlist and broadcasts PLAYLIST_LOADED instead of
        // expanding the feed.
        list = openList();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), managed);
        assertEquals(PodcastHost.EPISODES, rows(list).getAdapter().getItemCount());

        shadowOf(list).clickMenuItem(R.id.refresh);
        // Refresh expands the feed again without changing the episode count.
        assertTrue(host.waitFor(() -> managed.contains("PLAYLIST_EXPANDED"), 15000));
        assertEquals(PodcastHost.EPISODES, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void rowAndButtonsPlayPauseResumeGoOnAndStop() throws Exception {
        Podcast1962 list = openList();
        choose(list, 1, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(() -> playing(1), 5000));
        assertEquals(episode(list, 1), player.getCurrentItem());

        // Lets a second of playback pass so there is a nonzero position to compare after resuming.
        advance(1000);
        host.click(list, R.id.pause);
        assertTrue(player.isPaused());
        ImageView state = (ImageView) row(list, 1).findViewById(R.id.now_playing);
        // While paused, the row's now-playing icon shows the pause drawable.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(state.getDrawable()).getCreatedFromResId());
        int position = player.getPosition();
        host.click(list, R.id.play);
        assertTrue(host.waitFor(() -> playing(1), 5000));
        // Resuming must not jump back; the position may only stay the same or move on.
        assertTrue(player.getPosition() >= position);

        host.click(list, R.id.next);
        assertTrue(host.waitFor(() -> playing(2), 5000));
        host.click(list, R.id.prev);
        assertTrue(host.waitFor(() -> playing(1), 5000));
        host.click(list, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        Podcast1962 list = openList();
        // Index of the oldest episode, the last row.
        int last = PodcastHost.EPISODES - 1;
        choose(list, last, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(() -> playing(last), 5000));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // Advancing by MEDIA_MILLIS runs the track to its end; with repeat single the same index
        // plays again.
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(host.waitFor(() -> playing(last), 5000));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        advance(DeviceHost.MEDIA_MILLIS);
        // With repeat all, the end of the last track wraps to index 0.
        assertTrue(host.waitFor(() -> playing(0), 5000));

        // Sequential, Next at the last track stays there; shuffled, it goes to another one.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        // The track is started again at the last row because repeat all moved playback to index 0.
        choose(list, last, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(() -> playing(last), 5000));
        host.click(list, R.id.next);
        // Checked at once, without waiting, since Next at the end without shuffle leaves the index
        // unchanged.
        assertEquals(last, player.currentTrackIndex);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        host.click(list, R.id.next);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex != last, 5000));

        // Without repeat, in order, the player stops at the end of the last track.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        choose(list, last, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(() -> playing(last), 5000));
        // With repeat off and shuffle off, reaching the end of the last track stops the player
        // instead of wrapping.
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(host.waitFor(player::isStopped, 5000));
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleTagsAndDescription() throws Exception {
        Podcast1962 list = openList();
        AudioItem item = episode(list, 0);
        // The metadata is keyed by a DataSource built from the episode's uri with empty headers,
        // so the retriever returns these values only when it is given that same uri.
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        choose(list, 0, R.string.audio_context_menu_track_info);
        // Waits until the dialog holding the tag fields is the latest one shown.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, 5000));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        // Title and description come from the feed item, while artist, album and year come from
        // the retriever.
        assertEquals(item.description, text(info, R.id.description_text));
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndADownloadPlaysFromItsFile() throws Exception {
        Podcast1962 list = openList();
        AudioItem item = episode(list, 0);
        choose(list, 0, R.string.audio_context_menu_download);
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri), 10000));
        // The row's status text uses the same label that CacheState gives for DOWNLOADED.
        assertEquals(CacheState.DOWNLOADED.getLabel(list), text(row(list, 0), R.id.status_text));
        File file = new File(cache.getFilePath(item.uri));
        assertTrue(file.exists());

        choose(list, 0, R.string.audio_context_menu_play);
        assertTrue(host.waitFor(() -> playing(0), 5000));
        // Once the episode is downloaded, Play uses the cached file rather than the stream.
        assertTrue(player.isPlayingFromCache());
        host.click(list, R.id.stop);
        choose(list, 0, R.string.audio_context_menu_delete);
        // Deletion is complete only when the file is gone and the row's menu offers Download
        // again.
        assertTrue(host.waitFor(() -> !file.exists()
                && contextItem(row(list, 0), R.string.audio_context_menu_download) != null, 5000));

        // While an episode downloads, its row offers to cancel, which stops the downloader.
        List<Intent> cancels = new ArrayList<>();
        IntentFilter downloading = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cancel is chosen from inside the DOWNLOADING broadcast, the one window in which
                // the row offers it.
                choose(list, 1, R.string.audio_context_menu_cancel_download);
                // peekNextStartedService reads the queued service intent without removing it, so
                // the cancel request sent to the downloader can be checked.
                cancels.add(shadowOf(app).peekNextStartedService());
            }
        }, downloading);
        choose(list, 1, R.string.audio_context_menu_download);
        // Only the first recorded cancel is inspected below.
        assertTrue(host.waitFor(() -> !cancels.isEmpty(), 10000));
        assertEquals("com.SoldeDex.andapps14.FileDownloader.action.CANCEL", cancels.get(0).getAction());
        assertEquals(episode(list, 1).uri, cancels.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Podcast1962 list = openList();
        AudioItem item = episode(list, 1);
        choose(list, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.title));
        // The shared text contains the title and ends with the episode's uri.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(item.uri));

        choose(list, 1, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(() -> playing(1), 5000));
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // settle returns the activity now in front, here the one started by goto_current_track.
        Activity episode = host.settle();
        assertTrue(episode instanceof Podcast1962_Episode);
        assertEquals(item.title, text(episode, R.id.title_text));
    }

    @Test
    public void episodeScreenShowsPlaysSeeksDownloadsDeletesSharesAndGoesUp() throws Exception {
        Podcast1962 list = openList();
        AudioItem item = episode(list, 0);
        row(list, 0).performClick();
        Activity episode = host.settle();
        assertTrue(episode instanceof Podcast1962_Episode);
        assertEquals(item.title, text(episode, R.id.title_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        // The item's duration is in seconds and is multiplied by 1000 for formatTime, which works
        // in milliseconds.
        assertEquals(TimeFormatter.formatTime(item.duration * 1000), text(episode, R.id.time_total));
        assertEquals(item.description, text(episode, R.id.description_text));

        host.click(episode, R.id.play);
        assertTrue(host.waitFor(() -> playing(0), 5000));
        assertEquals(CacheState.PLAYING.getLabel(episode), text(episode, R.id.status_text));
        advance(2000);
        // After 2000 ms of playback the current time reads "0:02".
        assertEquals("0:02", text(episode, R.id.time_current));
        host.click(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 3000 would, with fromUser set to true, which moves
        // the player to 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle();
        // Rewind puts the position back to 0.
        assertEquals(0, player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri), 10000));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        // The Delete action in the toolbar appears once the file is cached.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(host.waitFor(() -> !cache.isDownloaded(item.uri), 5000));
        // After deletion the status reads the status_deleted string rather than a CacheState
        // label.
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(item.uri));
        shadowOf(episode).clickMenuItem(android.R.id.home);
        // Up finishes only the episode screen and leaves the list beneath it open.
        assertTrue(episode.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void preferencesFromEitherMenuAndDownloadFirstModeDownloadsBeforePlaying() throws Exception {
        Podcast1962 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());

        AudioItem item = episode(list, 2);
        row(list, 2).performClick();
        Activity episode = host.settle();
        host.click(episode, R.id.play);
        // In DOWNLOAD mode the first Play fetches the file and does not start playback.
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri), 10000));
        assertFalse(player.isPlaying());
        host.click(episode, R.id.play);
        // The second Play starts playback, and the next line checks that it comes from the cached
        // file.
        assertTrue(host.waitFor(() -> playing(2), 5000));
        assertTrue(player.isPlayingFromCache());

        shadowOf(episode).clickMenuItem(R.id.preferences);
        // The episode screen's menu opens the same preferences screen as the list's menu.
        assertTrue(host.settle() instanceof PodcastPreferences);
    }
}

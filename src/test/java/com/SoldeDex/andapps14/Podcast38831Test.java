/*
 * Drives the Podcast38831 list and episode screens through Robolectric against a local podcast
 * server, checking each user job from the home screen down. Setup starts the server, reports
 * external storage as mounted, records the suffix of every playlist-manager local broadcast in
 * heard, and opens the launcher. Helpers open the list and wait for all episodes, lay out the
 * RecyclerView to reach a row, and run a context-menu entry by its title before letting the device
 * settle. Rows are newest first: rows 0, 1 and 2 carry the URIs built by uri(3), uri(2) and
 * uri(1).
 */
package com.SoldeDex.andapps14;

import static com.SoldeDex.andapps14.DeviceHost.advance;
import static com.SoldeDex.andapps14.DeviceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class Podcast38831Test {

    /**
     * Prefix of the playlist manager's broadcast actions; the receiver strips it, so heard keeps
     * bare names such as PLAYLIST_LOADED.
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; tests compare it as a whole list, so any extra
     * broadcast makes them fail.
     */
    private final List<String> heard = new ArrayList<>();
    private DeviceHost host;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // The feed and episode files come from this local server, whose port uri() reads.
        PodcastHost.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it too; an
        // intent with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an action of PM + "PLAYLIST_EXPANDED" is stored as
                // "PLAYLIST_EXPANDED".
                heard.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
        home = host.openLauncher();
    }

    /** Taps this podcast's row of the home and waits until the episodes are listed. */
    private Podcast38831 openList() throws Exception {
        // The row clicked is the index of this class in MainActivity.SCREENS; the same number is
        // passed as position and id.
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Podcast38831.class);
        ((ListView) home.findViewById(R.id.podcast_list)).performItemClick(null, row, row);
        Podcast38831 list = (Podcast38831) host.settle();
        // Waits up to 10 seconds until the adapter exists and holds all PodcastHost.EPISODES rows,
        // meaning the playlist has been expanded or loaded.
        assertTrue(host.waitFor(() -> list.recyclerView.getAdapter() != null
                && list.recyclerView.getAdapter().getItemCount() == PodcastHost.EPISODES, 10000));
        return list;
    }

    private View row(Podcast38831 list, int position) {
        RecyclerView rows = list.recyclerView;
        // RecyclerView creates view holders only during layout, so it is measured and laid out at
        // a fixed 480 by 1600 pixels first; a position with no holder makes the next line throw.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the view and picks its context-menu item with that title; false if not offered. */
    private boolean pick(Activity screen, View view, int title) {
        // Builds the menu a long press would show, then matches each entry's title against the
        // string resource.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                // Selection goes through the activity, which must report the entry as handled.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return true;
            }
        }
        // False lets a caller tell that the entry is not offered for this view.
        return false;
    }

    private void onRow(Podcast38831 list, int position, int title) {
        assertTrue(pick(list, row(list, position), title));
        // Lets the work the menu entry posted run before the caller checks the player.
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class.getName());
    }

    private String uri(int number) {
        return "http://127.0.0.1:" + PodcastHost.port() + "/podcast38831/episode" + number + ".wav";
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshes() throws Exception {
        Podcast38831 list = openList();
        // On the first visit only the feed expansion is heard; nothing is loaded.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard);
        assertEquals("Podcast 38831 episode 3", text(row(list, 0), R.id.title_text));
        assertEquals("0:02", text(row(list, 2), R.id.time_total));

        list.onBackPressed();
        host.settle();
        // Cleared so that the next assertion sees only what the second visit broadcast.
        heard.clear();
        list = openList();
        // Coming back loads the playlist kept from the first visit instead of expanding the feed
        // again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);

        shadowOf(list).clickMenuItem(R.id.refresh);
        // Refresh expands the feed again, reported asynchronously, hence the wait.
        assertTrue(host.waitFor(() -> heard.contains("PLAYLIST_EXPANDED"), 10000));
        assertEquals(PodcastHost.EPISODES, list.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void rowAndButtonsPlayPauseResumeStepRewindAndStop() throws Exception {
        Podcast38831 list = openList();
        AudioService player = player();
        onRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        // Row 1 streams uri(2).
        assertEquals(uri(2), player.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.now_playing).getVisibility());

        // Lets 2000 ms of playback pass, so the position read after the pause is at least 2000.
        advance(2000);
        host.click(list, R.id.pause);
        assertTrue(player.isPaused());
        int position = player.getPosition();
        assertTrue(position >= 2000);
        host.click(list, R.id.play);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        // Resume continues from the paused position instead of starting over.
        assertTrue(player.getPosition() >= position);
        onRow(list, 1, R.string.audio_context_menu_rewind);
        // The rewind entry moves the position back below where it was paused.
        assertTrue(player.getPosition() < position);

        host.click(list, R.id.next);
        // Next moves one track forward, from index 1 to 2; Prev comes back.
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 2, 5000));
        host.click(list, R.id.prev);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 1, 5000));
        onRow(list, 1, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        onRow(list, 1, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        Podcast38831 list = openList();
        AudioService player = player();
        // Index of the bottom row, the oldest episode.
        int last = PodcastHost.EPISODES - 1;
        onRow(list, last, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(player::isPlaying, 5000));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // Lets one full episode's time pass so the track ends; repeat single then plays the same
        // index again.
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == last, 5000));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        advance(DeviceHost.MEDIA_MILLIS);
        // Under repeat all, the end of the last track wraps to index 0.
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000));

        // Sequential, Next at the last track stays there; shuffled, it goes to another one.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        host.click(list, R.id.next);
        // From index 0, two Nexts reach last, as the assertion below requires.
        host.click(list, R.id.next);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == last, 5000));
        host.click(list, R.id.next);
        // Checked at once, without waiting: Next at the last track leaves the index unchanged.
        assertEquals(last, player.currentTrackIndex);
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_on);
        host.click(list, R.id.next);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex != last, 5000));

        // Without repeat the player stops at the end of the last track.
        shadowOf(list).clickMenuItem(R.id.shuffle_mode_off);
        // One click per step until last; the loop ends only because sequential Next moves forward
        // by one each time.
        while (player.currentTrackIndex != last) {
            host.click(list, R.id.next);
        }
        assertTrue(host.waitFor(player::isPlaying, 5000));
        advance(DeviceHost.MEDIA_MILLIS);
        // With repeat off, the end of the last track stops the player and starts nothing else.
        assertTrue(host.waitFor(player::isStopped, 5000));
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        // Tags are registered for the episode-3 URI before the list opens, so row 0's track info
        // reads them from the shadow retriever.
        ShadowMediaMetadataRetriever.addMetadata(uri(3), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(uri(3), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(uri(3), MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        Podcast38831 list = openList();
        onRow(list, 0, R.string.audio_context_menu_track_info);
        // The dialog is checked only once the screen flags it as showing.
        assertTrue(host.waitFor(() -> list.showingTrackInfo, 5000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Texts in layout order: the title, each tag's label then value, the description, then the
        // OK button.
        assertEquals(Arrays.asList("Podcast 38831 episode 3", "Artist", "Host", "Album", "Tones", "Year", "2023",
                "Description", "Episode 3 of podcast 38831.", "OK"), DeviceHost.texts(info.getWindow().getDecorView()));
    }

    @Test
    public void downloadShowsInTheRowPlaysFromTheFileAndIsDeletedOrCancelled() throws Exception {
        Podcast38831 list = openList();
        AudioCacheService cache = cache();
        onRow(list, 0, R.string.audio_context_menu_download);
        // The download of row 0's file, uri(3), has up to 10 seconds.
        assertTrue(host.waitFor(() -> cache.isDownloaded(uri(3)), 10000));
        assertEquals(CacheState.DOWNLOADED.getLabel(list), text(row(list, 0), R.id.status_text));
        File file = new File(cache.getFilePath(uri(3)));
        assertTrue(file.exists());

        AudioService player = player();
        // Play, unlike Stream, uses the downloaded file, which isPlayingFromCache confirms.
        onRow(list, 0, R.string.audio_context_menu_play);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertTrue(player.isPlayingFromCache());
        onRow(list, 0, R.string.audio_context_menu_stop);
        onRow(list, 0, R.string.audio_context_menu_delete);
        // Delete removes both the file on disk and the cache's record of it.
        assertTrue(host.waitFor(() -> !file.exists() && !cache.isDownloaded(uri(3)), 5000));

        // A download is cancelled from the episode screen's menu while it is queued.
        row(list, 1).performClick();
        Podcast38831_Episode episode = (Podcast38831_Episode) host.settle();
        // Both entries are on the Play button's long-press menu; the cancel comes straight after,
        // while the download is still queued.
        assertTrue(pick(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_download));
        assertTrue(pick(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_cancel_download));
        assertTrue(host.waitFor(() -> CacheState.CANCELLED.getLabel(episode).equals(text(episode.getWindow().getDecorView(), R.id.status_text)), 5000));
        assertFalse(cache.isDownloaded(uri(2)));
    }

    @Test
    public void shareSendsTheLinkAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Podcast38831 list = openList();
        // Share starts another activity, read next from the shadow's record of started activities.
        assertTrue(pick(list, row(list, 2), R.string.audio_context_menu_share));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 2's shared text ends with its link, uri(1).
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(uri(1)));

        onRow(list, 1, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(player()::isPlaying, 5000));
        // Opens the episode screen of the track that is playing, episode 2 here.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Activity episode = host.settle();
        assertEquals("Podcast 38831 episode 2", text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void episodeScreenShowsPlaysSeeksRewindsStopsSharesAndGoesUp() throws Exception {
        Podcast38831 list = openList();
        row(list, 0).performClick();
        Podcast38831_Episode episode = (Podcast38831_Episode) host.settle();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Podcast 38831 episode 3", text(screen, R.id.title_text));
        assertEquals("Episode 3 of podcast 38831.", text(screen, R.id.description_text));
        // Row 0, episode 3, lasts 0:04.
        assertEquals("0:04", text(screen, R.id.time_total));
        assertFalse(text(screen, R.id.date_text).isEmpty());

        AudioService player = player();
        host.click(episode, R.id.play);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertEquals(CacheState.PLAYING.getLabel(episode), text(screen, R.id.status_text));
        advance(2000);
        host.settle();
        // After 2000 ms and a settle, the current time reads 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));
        host.click(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(CacheState.PAUSED.getLabel(episode), text(screen, R.id.status_text));

        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener the way a user drag to 3000 ms would, with fromUser true; the player
        // then seeks to exactly 3000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        host.settle();
        assertEquals(3000, player.getPosition());
        assertEquals("0:03", text(screen, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle();
        // Rewind goes back to position 0.
        assertEquals(0, player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        shadowOf(episode).clickMenuItem(R.id.share);
        // On this screen, share carries row 0's link, uri(3).
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(uri(3)));
        shadowOf(episode).clickMenuItem(android.R.id.home);
        // Up finishes this screen.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playModeChosenInPreferencesMakesTheEpisodeDownloadFirst() throws Exception {
        Podcast38831 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());
        preferences.onBackPressed();

        row(list, 2).performClick();
        Podcast38831_Episode episode = (Podcast38831_Episode) host.settle();
        AudioService player = player();
        host.click(episode, R.id.play);
        // In DOWNLOAD mode the first Play downloads row 2's file, uri(1), and the player stays
        // idle.
        assertTrue(host.waitFor(() -> cache().isDownloaded(uri(1)), 10000));
        assertTrue(host.shows(episode, R.id.delete));
        assertFalse(player.isPlaying());
        // A second Play then plays the downloaded file.
        host.click(episode, R.id.play);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertTrue(player.isPlayingFromCache());

        // Preferences can also be opened from the episode screen's menu.
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertTrue(host.settle() instanceof PodcastPreferences);
    }
}

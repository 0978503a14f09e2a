package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class Podcast38834Test {

    private static final String PM = "com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.";
    private final List<String> broadcasts = new ArrayList<>();
    private DeviceHost host;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        host = new DeviceHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
        home = host.openLauncher();
    }

    /** A tap on this podcast's row of the home; waits until its episodes are listed. */
    private Podcast38834 openList() throws Exception {
        ListView list = (ListView) home.findViewById(R.id.podcast_list);
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(Podcast38834.class);
        list.performItemClick(null, row, row);
        Podcast38834 screen = (Podcast38834) host.settle();
        boolean ok = host.waitFor(() -> rows(screen).getAdapter() != null && rows(screen).getAdapter().getItemCount() > 0, 10000);
        if (!ok) System.err.println("NOLIST " + broadcasts + " " + Podcast38834_PlaylistManager.readStatus(screen));
        return screen;
    }

    private static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The item with that title in the view's context menu, or null. */
    private static MenuItem contextItem(View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (view.getContext().getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private AudioService player() {
        return host.service("com.SoldeDex.andapps14.AudioService");
    }

    /** The row's view, laid out now: the test's clock runs no layout frames by itself. */
    private static View row(Podcast38834 screen, int position) {
        RecyclerView rows = rows(screen);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the row's context-menu item with that title. */
    private void onRow(Podcast38834 screen, int position, int title) {
        assertTrue(screen.onContextItemSelected(contextItem(row(screen, position), title)));
        host.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rowAndButtonsPlayPauseResumeGoOnAndStop() throws Exception {
        Podcast38834 screen = openList();
        AudioService player = player();
        onRow(screen, 1, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertEquals(1, player.currentTrackIndex);
        assertEquals(((PlaylistAdapter) rows(screen).getAdapter()).getItem(1), player.getCurrentItem());

        advance(1000);
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        int position = player.getPosition();
        click(screen, R.id.play);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertEquals(1, player.currentTrackIndex);
        assertTrue(player.getPosition() >= position);

        click(screen, R.id.next);
        assertTrue(host.waitFor(() -> player.currentTrackIndex == 2 && player.isPlaying(), 5000));
        click(screen, R.id.prev);
        assertTrue(host.waitFor(() -> player.currentTrackIndex == 1 && player.isPlaying(), 5000));
        click(screen, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheMenuDecideWhatPlaysNext() throws Exception {
        Podcast38834 screen = openList();
        AudioService player = player();
        int last = PodcastHost.EPISODES - 1;
        onRow(screen, last, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(player::isPlaying, 5000));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == last, 5000));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000));

        // Sequential, Next at the last track stays there; shuffled, it goes to another one.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        onRow(screen, last, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == last, 5000));
        click(screen, R.id.next);
        assertEquals(last, player.currentTrackIndex);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        click(screen, R.id.next);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex != last, 5000));

        // Without repeat the player stops at the end of the last track.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        onRow(screen, last, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(() -> player.isPlaying() && player.currentTrackIndex == last, 5000));
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(host.waitFor(player::isStopped, 5000));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleTagsAndDescription() throws Exception {
        Podcast38834 screen = openList();
        AudioItem item = ((PlaylistAdapter) rows(screen).getAdapter()).getItem(0);
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        onRow(screen, 0, R.string.Podcast38834_menu_track_info);
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, 5000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals(item.description, text(info, R.id.description_text));
    }

    private String status(Podcast38834 screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesAndADownloadPlaysFromItsFile() throws Exception {
        Podcast38834 screen = openList();
        AudioCacheService cache = host.service("com.SoldeDex.andapps14.AudioCacheService");
        AudioItem item = ((PlaylistAdapter) rows(screen).getAdapter()).getItem(0);
        onRow(screen, 0, R.string.audio_context_menu_download);
        assertTrue(cache.getStatus(item.uri).name(), host.waitFor(() -> cache.isDownloaded(item.uri), 10000));
        assertEquals(screen.getString(R.string.status_downloaded), status(screen, 0));
        File file = new File(cache.getFilePath(item.uri));
        assertTrue(file.exists());

        onRow(screen, 0, R.string.audio_context_menu_play);
        AudioService player = player();
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertTrue(player.isPlayingFromCache());
        click(screen, R.id.stop);

        onRow(screen, 0, R.string.audio_context_menu_delete);
        assertTrue(host.waitFor(() -> !file.exists(), 5000));
        assertEquals("", status(screen, 0));
        assertTrue(contextItem(row(screen, 0), R.string.audio_context_menu_download) != null);

        // While an episode downloads, its row offers to cancel, which stops the downloader.
        List<Intent> cancels = new ArrayList<>();
        IntentFilter downloading = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_cancel_download));
                cancels.add(shadowOf(screen.getApplication()).peekNextStartedService());
            }
        }, downloading);
        onRow(screen, 1, R.string.audio_context_menu_download);
        assertTrue(host.waitFor(() -> !cancels.isEmpty(), 10000));
        assertEquals("com.SoldeDex.andapps14.FileDownloader.action.CANCEL", cancels.get(0).getAction());
        assertEquals(((PlaylistAdapter) rows(screen).getAdapter()).getItem(1).uri,
                cancels.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void rowMenuSetsTheSoundsAfterAskingForTheSettingsAndStoragePermissions() throws Exception {
        Podcast38834 screen = openList();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        onRow(screen, 0, R.string.Podcast38834_menu_set_ringtone);
        // Asked first to allow changing the system settings; yes opens the system's settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then for the storage, which the system grants.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        onRow(screen, 1, R.string.Podcast38834_menu_set_notification);
        onRow(screen, 2, R.string.Podcast38834_menu_set_alarm);

        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null, 10000));
            assertEquals("audio/x-wav", screen.getContentResolver().getType(RingtoneManager.getActualDefaultRingtoneUri(screen, type)));
        }
    }

    @Test
    public void shareSendsTheEpisodesLinkAndGoToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Podcast38834 screen = openList();
        AudioItem item = ((PlaylistAdapter) rows(screen).getAdapter()).getItem(2);
        screen.onContextItemSelected(contextItem(row(screen, 2), R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + item.uri));

        onRow(screen, 2, R.string.audio_context_menu_stream);
        assertTrue(host.waitFor(player()::isPlaying, 5000));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Activity episode = host.settle();
        assertTrue(episode instanceof Podcast38834_Episode);
        assertEquals(item.title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A tap on the row opens the episode screen. */
    private Podcast38834_Episode openEpisode(Podcast38834 screen, int position) {
        row(screen, position).performClick();
        return (Podcast38834_Episode) host.settle();
    }

    @Test
    public void episodeScreenShowsPlaysAndDownloadsTheEpisodeAndUpReturns() throws Exception {
        Podcast38834 list = openList();
        AudioItem item = ((PlaylistAdapter) rows(list).getAdapter()).getItem(1);
        Podcast38834_Episode screen = openEpisode(list, 1);
        assertEquals(item.title, text(screen, R.id.title_text));
        assertEquals(item.description, text(screen, R.id.description_text));
        assertEquals(TimeFormatter.formatTime(item.duration * 1000), text(screen, R.id.time_total));
        assertTrue(text(screen, R.id.date_text).length() > 0);

        AudioService player = player();
        click(screen, R.id.play);
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertEquals(item, player.getCurrentItem());
        advance(2000);
        assertEquals(screen.getString(R.string.status_playing), text(screen, R.id.status_text));
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, player.getPosition());
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(screen.getString(R.string.status_paused), text(screen, R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.rewind);
        host.settle();
        assertEquals(0, player.getPosition());
        assertEquals("0:00", text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());

        AudioCacheService cache = host.service("com.SoldeDex.andapps14.AudioCacheService");
        shadowOf(screen).clickMenuItem(R.id.download);
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri), 10000));
        assertEquals(screen.getString(R.string.status_downloaded), text(screen, R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.delete);
        assertTrue(host.waitFor(() -> !cache.isDownloaded(item.uri), 5000));
        assertEquals(screen.getString(R.string.status_deleted), text(screen, R.id.status_text));
        // While it downloads, cancel stops the downloader.
        List<Intent> cancels = new ArrayList<>();
        IntentFilter downloading = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shadowOf(screen).clickMenuItem(R.id.cancel_download);
                cancels.add(shadowOf(screen.getApplication()).peekNextStartedService());
            }
        }, downloading);
        shadowOf(screen).clickMenuItem(R.id.download);
        assertTrue(host.waitFor(() -> !cancels.isEmpty(), 10000));
        assertEquals("com.SoldeDex.andapps14.FileDownloader.action.CANCEL", cancels.get(0).getAction());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item.uri));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(null, host.settle());
    }

    @Test
    public void preferencesOpenFromBothMenusAndDownloadModeMakesPlayDownloadFirst() throws Exception {
        Podcast38834 list = openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlaybackMode.DOWNLOAD.name());

        AudioItem item = ((PlaylistAdapter) rows(list).getAdapter()).getItem(0);
        Podcast38834_Episode screen = openEpisode(list, 0);
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertTrue(host.settle() instanceof PodcastPreferences);
        AudioCacheService cache = host.service("com.SoldeDex.andapps14.AudioCacheService");
        click(screen, R.id.play);
        assertTrue(host.waitFor(() -> cache.isDownloaded(item.uri), 10000));
        assertEquals(screen.getString(R.string.status_downloaded), text(screen, R.id.status_text));
        assertTrue(player().isStopped());
    }

    @Test
    public void listExpandsTheFeedThenLoadsTheSavedPlaylistAndRefreshes() throws Exception {
        Podcast38834 screen = openList();
        assertEquals(PodcastHost.EPISODES, rows(screen).getAdapter().getItemCount());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);

        screen.onBackPressed();
        host.settle();
        broadcasts.clear();
        screen = openList();
        assertEquals(PodcastHost.EPISODES, rows(screen).getAdapter().getItemCount());
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        Podcast38834 list = screen;
        host.waitFor(() -> broadcasts.contains("PLAYLIST_EXPANDED"), 10000);
        assertEquals(PodcastHost.EPISODES, rows(list).getAdapter().getItemCount());
    }
}

/*
 * Drives the playlist manager, audio and ringtone services under Robolectric against the local
 * PodcastHost, and checks what they broadcast. setUp starts the host and registers one local
 * receiver that appends each matching broadcast to received. await then waits on that list and
 * consumes entries up to the first with the wanted action, so a test reads broadcasts in the order
 * they were sent. Tracks point at the host's URLs, bind fetches the AudioService instance through
 * its binder, and advance moves the main looper's clock so position updates and track ends happen
 * without real waiting.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Action and broadcast names are built on this prefix, while extra keys use the separate EXTRA
     * prefix; the two strings differ, so each has to match the names the manager uses.
     */
    private static final String PM = "com.SoldeDex.andapps14.Podcast1956.PlaylistManager.";
    private static final String EXTRA = "com.SoldeDex.andapps14.PlaylistManager.extra.";
    /**
     * Base URL of the episode files on the local host; the port is read from PodcastHost once,
     * when the class is initialised.
     */
    private static final String HOST = "http://127.0.0.1:" + PodcastHost.port() + "/podcast1956/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as local broadcasts are delivered on the main looper and drained from
     * the front by await, so entries stay in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter();
        // Every broadcast a test awaits must be listed here, or await gives up after its 10000
        // limit.
        for (String action : new String[] {PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR",
                AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR,
                SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Intents carrying CATEGORY_DEFAULT then still match; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Waits for a broadcast with that action, and takes it and those before it off the list. */
    private Intent await(String action) throws Exception {
        // Waits, with a 10000 limit, until some received intent has the action; the list may also
        // hold other broadcasts that arrived first.
        host.waitFor(() -> received.stream().anyMatch(i -> action.equals(i.getAction())), 10000);
        // Intents of other actions in front of the match are dropped, so a later await cannot see
        // them; for example [STATE, TRACK, STATE] with await(TRACK) leaves [STATE].
        while (!received.isEmpty()) {
            Intent intent = received.remove(0);
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // Reached when the wait ended with no intent of that action in the list.
        throw new AssertionError("no " + action);
    }

    /**
     * Rewrites the files array in place to full host URLs and passes the same array as titles and
     * descriptions, so each track's title and description equal its URL; every track is typed
     * REMOTE.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = HOST + files[i];
            types[i] = "REMOTE";
        }
        return new Playlist.PlaylistBuilder(id, "Podcast 1956").addTracks(files, files, files, types).build();
    }

    /**
     * Sends the named manager action with the fixed file name; a LOAD before any SAVE gives
     * PLAYLIST_NOT_LOADED.
     */
    private void start(String action) {
        app.startService(new Intent(PM + "action." + action, null, app, Podcast1956_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast1956_playlist.json"));
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylist() throws Exception {
        // Seeds an empty playlist whose id the EXPAND broadcast is expected to carry back; the
        // expanded playlist is then read from the same static.
        Podcast1956_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast1956/list", "Podcast 1956").build());
        // The four array resources are passed by id and read in parallel, one entry per track.
        app.startService(new Intent(PM + "action.EXPAND", null, app, Podcast1956_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast1956_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast1956_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast1956_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast1956_track_types));
        assertEquals("Podcast1956/list", await(PM + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Podcast1956_PlaylistManager.getCurrentPlaylist();
        // The feed's episodes, newest first, and the live stream.
        assertEquals(PodcastHost.EPISODES + 1, expanded.size());
        assertEquals(HOST + "episode3.wav", expanded.getItem(0).uri);

        start("SAVE");
        assertEquals("Podcast1956_playlist.json", await(PM + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the static means the playlist read afterwards can only have come from the saved
        // file.
        Podcast1956_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Podcast1956_PlaylistManager.createLoadIntent(app, "Podcast1956_playlist.json"));
        assertEquals("Podcast1956/list", await(PM + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Podcast1956_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.size(), loaded.size());
        // Compares one item by AudioItem equality rather than every item; the size check covers
        // the count.
        assertEquals(expanded.getItem(2), loaded.getItem(2));
    }

    @Test
    public void loadingAMissingFileReportsNotFound() throws Exception {
        // This test saves nothing first, so LOAD is expected to report the NOT_FOUND status.
        start("LOAD");
        assertEquals("NOT_FOUND", await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    private AudioService bind() {
        // A one-element array lets the anonymous connection hand the service back to this method.
        AudioService[] bound = new AudioService[1];
        app.bindService(new Intent(AudioService.ACTION_START, null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and its reference gives the running
                // AudioService instance.
                bound[0] = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bound[0] is set only once onServiceConnected runs on the main looper, which settle is
        // called to allow; otherwise null is returned.
        host.settle();
        return bound[0];
    }

    private void assertState(String state) throws Exception {
        assertEquals(state, await(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
    }

    /**
     * Moves the paused main looper's clock on by millis and runs everything due by then, so
     * delayed callbacks such as position updates fire.
     */
    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void servicePlaysPausesGoesOnAndRepeats() throws Exception {
        AudioService service = bind();
        Playlist playlist = playlist("Podcast1956/list", "episode1.wav", "episode2.wav");
        service.setPlaylist(playlist);
        // The same player type is set on the service and sent in the intent, and the Playing
        // broadcast is expected to carry it back.
        service.playerType = 2;
        service.setAutoPlay(true);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_PLAYER_TYPE, 2));

        // Expected order after play: TRACK_CHANGED with index 0, then Preparing, then Playing.
        assertEquals(0, await(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertState("Preparing");
        Intent playing = await(AudioService.BROADCAST_STATE_CHANGED);
        assertEquals("Playing", playing.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(2, playing.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals(playlist.getItem(0), playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM));
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);

        // After 2000 ms of looper time the newest broadcast should be a position update at exactly
        // 2000 for the first track.
        advance(2000);
        // Read from the end without await, so the newest position update is checked and the list
        // is left as it is.
        Intent position = received.get(received.size() - 1);
        assertEquals(AudioService.BROADCAST_POSITION_CHANGED, position.getAction());
        assertEquals(2000, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertEquals(playlist.getItem(0).uri, position.getStringExtra(AudioService.EXTRA_FILE));

        app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
        assertState("Paused");
        // The position broadcast that follows the pause is at least 2000 and must equal what the
        // service reports afterwards.
        int paused = await(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1);
        assertTrue(paused >= 2000);
        assertEquals(paused, service.getPosition());

        // Next moves from track 0 to track 1, which goes through Preparing and Playing again.
        app.startService(new Intent(service.getNextAction(), null, app, AudioService.class));
        assertEquals(1, await(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertState("Preparing");
        assertState("Playing");
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, service.currentTrackIndex);

        // At the end of the last track, repeating all tracks starts the first one again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // DeviceHost.MEDIA_MILLIS of looper time is expected to bring track 1, the last one, to
        // its end, and ALL_TRACKS then wraps to index 0.
        advance(DeviceHost.MEDIA_MILLIS);
        assertEquals(0, await(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

        // Without repeat the player stops there.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // From track 0, next reaches the last track again; running to its end with repeat OFF
        // should stop the service and show the no_track text.
        app.startService(new Intent(service.getNextAction(), null, app, AudioService.class));
        host.settle();
        advance(DeviceHost.MEDIA_MILLIS);
        assertTrue(service.isStopped());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsItThenPlays() throws Exception {
        AudioService service = bind();
        // The playlist is saved to the file before play, so the load intent has something to read.
        new Playlist.PlaylistFileStore(playlist("Podcast1956/list", "episode1.wav", "episode2.wav"))
                .save(app, "Podcast1956_playlist.json");
        // The load request is wrapped in a PendingIntent that the audio service can send when it
        // lacks the requested playlist.
        PendingIntent load = PendingIntent.getService(app, 1,
                Podcast1956_PlaylistManager.createLoadIntent(app, "Podcast1956_playlist.json"), 0);
        // The freshly bound service has no playlist with this id, so it is expected to run the
        // load intent and then play index 1.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Podcast1956/list")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));

        assertEquals(1, await(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("Podcast1956/list", service.getPlaylist().id);
        // Index 1 of the saved playlist is episode2.wav.
        assertEquals(HOST + "episode2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void ringtoneRequestSetsTheDefaultRingtone() throws Exception {
        // One REMOTE track whose URI points at the host's episode1.wav.
        AudioItem item = playlist("Podcast1956/list", "episode1.wav").getItem(0);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        await(SetRingtoneService.BROADCAST_RINGTONE_SET);

        // Read back from the system setting to confirm the service changed the default ringtone,
        // not only sent the broadcast.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("audio/x-wav", app.getContentResolver().getType(ringtone));
        // The copy is expected in the public Ringtones folder under the episode's file name.
        byte[] copy = java.nio.file.Files.readAllBytes(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_RINGTONES), "episode1.wav").toPath());
        // Fetching the same URL again gives the bytes the copy must match exactly.
        try (InputStream in = new URL(item.uri).openStream()) {
            assertArrayEquals(readAll(in), copy);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read blocks until at least one byte or end of stream, so the loop ends only when it
        // returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

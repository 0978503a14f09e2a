/*
 * Checks Playlist building, saving and navigation under Robolectric. Two tests expand a FEED track
 * from the local podcast host, expecting the episodes newest first plus a live stream, or null
 * when the feed cannot be fetched. Others round-trip a playlist through PlaylistFileStore, probe
 * out-of-range lookups, and step through next and previous under the repeat and shuffle modes.
 * plain builds REMOTE tracks whose URLs also serve as titles and descriptions.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the four string arrays by resource id; entries at the same index describe one track.
     */
    private Playlist expand(String id, int files, int titles, int descriptions, int types) {
        Resources r = context.getResources();
        return new Playlist.PlaylistBuilder(id, "Podcast")
                .addTracks(r.getStringArray(files), r.getStringArray(titles),
                        r.getStringArray(descriptions), r.getStringArray(types))
                .build();
    }

    private static Playlist plain(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // Numbered from 1, so index i holds episode i+1.
            files[i] = "http://127.0.0.1:8765/podcast1960/episode" + (i + 1) + ".wav";
            types[i] = "REMOTE";
        }
        return new Playlist.PlaylistBuilder("Podcast1960/p", "t")
                .addTracks(files, files, files, types).build();
    }

    @Test
    public void builderExpandsThePodcastFeed() throws Exception {
        PodcastHost.ensureRunning();
        // The type and file arrays for this podcast are expected to hold something the builder can
        // expand.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast1956_track_types,
                R.array.Podcast1956_track_files));

        Playlist playlist = expand("Podcast1956/p", R.array.Podcast1956_track_files,
                R.array.Podcast1956_track_titles, R.array.Podcast1956_track_descriptions,
                R.array.Podcast1956_track_types);

        List<PodcastHost.Episode> episodes = PodcastHost.episodes("1956");
        // One item per feed episode plus one for the live stream.
        assertEquals(episodes.size() + 1, playlist.size());
        // US locale keeps day and month names in English, so parsing the item's date string does
        // not depend on the device locale.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (int i = 0; i < episodes.size(); i++) {
            // The feed lists the newest episode first.
            PodcastHost.Episode episode = episodes.get(episodes.size() - 1 - i);
            AudioItem item = playlist.getItem(i);
            assertEquals(episode.title, item.title);
            // Compared as Date values, so the string's time zone offset is taken into account.
            assertEquals(episode.published, rfc822.parse(item.date));
            assertEquals(episode.seconds, item.duration);
            // Expects the host at port 8765.
            assertEquals("http://127.0.0.1:8765/podcast1956/" + episode.file, item.uri);
            assertTrue(item.isRemote() && !item.type.isLiveStream());
        }
        // The item after the last episode is the live stream.
        assertTrue(playlist.getItem(episodes.size()).type.isLiveStream());
        assertEquals("Podcast1956_", playlist.classNameFragment);
    }

    @Test
    public void feedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        PodcastHost.ensureRunning();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast1956/p", "t");
        builder.addTracks(new String[] {"http://127.0.0.1:8765/podcast1956/missing.xml"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"FEED"});
        // The managers report ERROR_EXPANDING when build() gives null.
        assertNull(builder.build());
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Playlist saved = plain(3);
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Saves with repeat, shuffle and current index set, so the load can be checked for all
        // three.
        new Playlist.PlaylistFileStore(saved).save(context, "Podcast1960_playlist.json");

        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        // open is called before readPlaylist and fills timestamp, which must lie within 60 s of
        // now.
        store.open(context, "Podcast1960_playlist.json");
        assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
        Playlist loaded = store.readPlaylist(context);

        // Item-by-item equality and the three settings are then checked as well as isSamePlaylist.
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i), loaded.getItem(i));
        }
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        try {
            // A file name no test saves, so open is expected to throw FileNotFoundException.
            new Playlist.PlaylistFileStore().open(context, "Podcast4522_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void lookupsOutsideThePlaylistGiveNothing() {
        Playlist playlist = plain(2);
        // Index 2 is one past the end of a two-item playlist.
        assertNull(playlist.getItem(2));
        assertNull(playlist.getItem(-1));
        assertFalse(playlist.isSamePlaylist(null));
        // Two empty items are not counted as the same item.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = plain(3);
        playlist.setCurrentIndex(2);
        // At the last index with repeat OFF, next returns false and leaves the index at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next wraps 2 to 0 and previous wraps 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        // With shuffle, next gives another valid index, here 0 or 1.
        assertTrue(playlist.getCurrentIndex() != 2 && playlist.isValidIndex(playlist.getCurrentIndex()));
    }
}

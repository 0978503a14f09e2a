/*
 * Tests the two track-info tasks against live HTTP endpoints and against Robolectric's media
 * shadow. Each callback appends to one shared results list, and await polls that list while
 * running the main looper until the expected count arrives. The live test keeps one stream
 * connection open so the status page counts a listener. The unreachable test expects two callbacks
 * in order: first the URL with the error code, then the shared empty StreamInfo.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Object> results = new ArrayList<>();

    private final RemoteInfoTask.ResultListener streamListener = new RemoteInfoTask.ResultListener() {
        @Override
        public void onResult(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    /** Runs the main looper until the task has delivered. */
    private void await(int count) throws InterruptedException {
        // The wait gives up after ten seconds without failing by itself. The assertions after it
        // then fail instead; for example, results.get(0) throws on an empty list.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main thread so far. The sleep lets the background
            // work move on between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void liveStreamStatusIsReadFromTheServersStatusPage() throws Exception {
        PodcastHost.ensureRunning();
        String stream = "http://127.0.0.1:" + PodcastHost.port() + PodcastHost.LIVE_STREAM;
        // The host counts the listener before it sends the 44-byte WAV header. So once read
        // returns data, the status page the task fetches shows at least one listener.
        try (InputStream listening = new URL(stream).openStream()) {
            assertTrue(listening.read(new byte[44]) > 0);
            new RemoteInfoTask(streamListener).execute(stream);
            await(1);
        }
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(1, info.status);
        assertTrue(info.currentListeners >= 1);
        assertTrue(info.peakListeners >= info.currentListeners);
        assertEquals(PodcastHost.LIVE_BITRATE, info.bitrate);
        assertEquals(PodcastHost.LIVE_TITLE, info.getSongTitle());
    }

    @Test
    public void unreachableStreamReportsTheUrlThenNoInfo() throws Exception {
        // Nothing normally listens on loopback port 1, so the connection is refused.
        String stream = "http://127.0.0.1:1/live";
        new RemoteInfoTask(streamListener).execute(stream);
        await(2);
        assertEquals(stream + " " + RemoteInfoTask.ERROR_UNREACHABLE, results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void episodeTagsAreReadFromItsUrl() throws Exception {
        String url = "http://127.0.0.1:" + PodcastHost.port() + "/podcast1956/episode1.wav";
        // The shadow retriever finds metadata by data source, so the source must be built from the
        // same URL the task gives the retriever.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        new IcyMetadataTask(new InfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        }).execute(url);
        await(1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Host", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2023", info.year);
    }
}

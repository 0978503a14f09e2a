/*
 * Drives the real AudioCacheService against the local podcast server, with DeviceHost doing the
 * system's part. Each test starts from startCache, which builds a fresh DeviceHost, registers a
 * receiver that records every cache broadcast, binds the service as the screens do and points it
 * at CACHE_FILE. Tests then call the service and use await to wait for the broadcast with a given
 * action and source URL. They read paths and messages from its extras before checking the
 * service's state and the files on disk.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Both caches of one test use this name, so a restarted cache reads what the first one saved.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String HOST = "http://127.0.0.1:8765";
    private static final String EPISODE = HOST + "/podcast1956/episode1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Never cleared within a test, so find returns the earliest match, and a restarted cache's
     * broadcasts join the first cache's.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Replaced by each startCache; a new DeviceHost resets the broadcast manager and the cache
     * maps, so anything registered before it is gone.
     */
    private DeviceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = startCache();
    }

    /** The cache service of a new device, on the screens' cache file as it stands on disk. */
    private AudioCacheService startCache() {
        AudioCacheService.registerMap(CACHE_FILE, null);
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the new DeviceHost exists, since its constructor drops the receivers
        // held by the old broadcast manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Bound as the screens bind it.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // DeviceHost keeps the service instance in its map, so the weak reference still
                // resolves here.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs only once the main looper is idled; without this settle,
        // bound[0] would still be null on the next line.
        host.settle();
        bound[0].setCurrentFile(CACHE_FILE);
        host.settle();
        return bound[0];
    }

    /** Waits for a broadcast of the cache service, for the key if one is given. */
    private Intent await(final String action, final String key) throws Exception {
        // waitFor settles in 50 ms steps for up to 10 seconds; on timeout find stays null and the
        // assertion fails, naming the action and key.
        host.waitFor(() -> find(action, key) != null, 10000);
        Intent found = find(action, key);
        assertNotNull(action + " " + key, found);
        return found;
    }

    private Intent find(String action, String key) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())
                    && (key == null || key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The number of bytes the server sends for the URL, read in full, to compare with the stored
     * copy's length.
     */
    private static long served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void downloadStoresTheEpisodeAndASecondRequestFindsIt() throws Exception {
        assertTrue(cache.downloadFile(EPISODE, false));
        File file = new File(await(AudioCacheService.BROADCAST_DOWNLOADED, EPISODE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(served(EPISODE), file.length());
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(EPISODE));
        assertTrue(cache.isDownloaded(EPISODE));
        CacheItem item = cache.getItem(EPISODE);
        assertTrue(item.pinned);
        // The screens resolve the item's stored file name.
        assertEquals(file.getAbsolutePath(), cache.getFilePath(item.fileName));

        assertTrue(cache.downloadFile(EPISODE, false));
        // With the file already stored, the second request answers ALREADY_IN_CACHE with the same
        // path instead of downloading again.
        assertEquals(file.getAbsolutePath(), await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, EPISODE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        cache.downloadFile(EPISODE, false);
        File file = new File(await(AudioCacheService.BROADCAST_DOWNLOADED, EPISODE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(cache.deleteCachedFile(EPISODE));
        await(AudioCacheService.BROADCAST_DELETED, EPISODE);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(EPISODE));
    }

    @Test
    public void cacheStateSurvivesSaveAndLoad() throws Exception {
        cache.setProgressAndStatus(EPISODE, 1234, CacheState.PAUSED);
        cache.setPinned(EPISODE, true);
        AudioCacheService.requestSave(app, cache);
        await(AudioCacheService.BROADCAST_SAVED, null);

        // The new DeviceHost inside startCache empties the static cache maps, so the restarted
        // service can get the paused state only from the saved file.
        final AudioCacheService restarted = startCache();
        assertTrue(host.waitFor(() -> restarted.getStatus(EPISODE) == CacheState.PAUSED, 10000));
        assertEquals(1234, restarted.getProgress(EPISODE));
        assertTrue(restarted.isDownloaded(EPISODE));
    }

    @Test
    public void missingOrRefusedFileEndsInError() throws Exception {
        // One URL the server has no file for and one that names a page; each must end in ERROR.
        for (String url : new String[] {HOST + "/podcast1956/missing.wav", HOST + "/index.html"}) {
            cache.downloadFile(url, false);
            Intent error = await(AudioCacheService.BROADCAST_ERROR, url);
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
            assertEquals(CacheState.ERROR, cache.getStatus(url));
            // No file is left at the path the service gives for the failed URL.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }
}

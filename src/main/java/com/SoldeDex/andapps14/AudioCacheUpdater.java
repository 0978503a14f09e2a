package com.SoldeDex.andapps14;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import java.io.IOException;

/**
 * Sets an entry downloaded in a cache file that is not AudioCacheService's current one: in the
 * map registered for the file, else in the file's contents, and writes the file. Broadcasts SAVED
 * with the request's extras (KEY, PATH, AUTOPLAY...), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped before startForeground, so no notification appears.
        if (intent == null) return;
        // Started as a foreground service.
        AudioCacheSaver.startForeground(this);
        String cacheName = intent.getStringExtra("com.SoldeDex.andapps14.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "ERROR";
        // Any other action, or a missing name or key, gives ERROR without touching a file.
        if ("com.SoldeDex.andapps14.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && cacheName != null && key != null) {
            try {
                AudioCacheMap map = AudioCacheService.findMap(cacheName);
                // The registered map comes first, so its unsaved changes are written too; else the
                // file, else a new map.
                if (map == null) {
                    // A file that does not exist yet is created by the first download.
                    map = getFileStreamPath(cacheName).exists()
                            ? AudioCacheLoader.read(this, cacheName) : new AudioCacheMap(null);
                }
                // Each setter tells a registered map's listener, so it hears three changes.
                map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                map.setPinned(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, cacheName, map);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent done = new Intent("com.SoldeDex.andapps14.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all extras of the request, so ERROR carries PATH and the rest too, not only KEY.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        stopForeground(true);
    }
}

package com.SoldeDex.andapps14;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new map, registers the map with
 * AudioCacheService under the file's name, then broadcasts LOADED; FILE_NOT_FOUND or ERROR when
 * it cannot. The broadcasts carry the file's name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast at all.
        if (intent == null) return;
        String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // A missing name and a missing file both report FILE_NOT_FOUND; the broadcast then may
        // carry a null name.
        if (cacheName == null || !getFileStreamPath(cacheName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after the whole file is read, so a partly read file
                // never becomes visible.
                AudioCacheService.registerMap(cacheName, read(this, cacheName));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.SoldeDex.andapps14.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
        // The flag is passed through unchanged, false when absent, so the receiver decides whether
        // to merge.
        done.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** A new map holding the entries of the cache file in the app's files. */
    static AudioCacheMap read(Context context, String cacheName) throws IOException {
        // A map read this way has no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(cacheName)))) {
            map.read(in);
        }
        return map;
    }
}

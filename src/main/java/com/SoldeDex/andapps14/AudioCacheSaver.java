package com.SoldeDex.andapps14;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a cache file's name to that file in the
 * app's files, then broadcasts SAVED, or ERROR when it cannot, with the file's name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped before startForeground, so no notification appears.
        if (intent == null) return;
        // Started as a foreground service.
        startForeground(this);
        // A null name or one with no registered map ends in ERROR.
        String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(cacheName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, cacheName, map);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent done = new Intent("com.SoldeDex.andapps14.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        // Leaves the foreground and removes the notification after every request, ERROR included.
        stopForeground(true);
    }

    /** Shows the notification of a service started in the foreground to write a cache file. */
    static void startForeground(android.app.Service service) {
        // AudioCacheUpdater uses the same id, so both show one notification; on Android 8 and
        // later the "audio_cache" channel must exist for it to show.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(service.getString(R.string.audio_cache_saving))
                        .build());
    }

    /** Writes the map to the cache file in the app's files; the file is replaced only when complete. */
    static void write(Context context, String cacheName, AudioCacheMap map) throws IOException {
        // Written to a side file first, so a failed write leaves the old cache file whole.
        String partName = cacheName + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
        // A failed rename becomes an IOException, so callers report ERROR; the .part file stays.
        if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(cacheName))) {
            throw new IOException("cannot replace " + cacheName);
        }
    }
}

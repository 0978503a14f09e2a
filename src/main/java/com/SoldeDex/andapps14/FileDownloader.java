/*
 * Runs each download request on one worker thread and records cancel requests from the main thread
 * in a map that the worker reads. onStartCommand either stores a cancel time or queues a download
 * and counts it in pending. When the count falls back to zero, the service stops itself with the
 * newest start id. download streams the response into a ".part" file beside the target and checks
 * for cancellation on every chunk. It renames the file into place only when the whole body has
 * been written, so a file at the target path is always a complete one.
 */
package com.SoldeDex.andapps14;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file, one request after another on a worker thread, as an IntentService
 * would; a CANCEL request acts at once on the running or a queued download. Each download is told
 * by DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, local broadcasts that
 * carry the request's extras.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.SoldeDex.andapps14.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    /**
     * Minimum gap in ms between two PROGRESS broadcasts for one download.
     */
    private static final long PROGRESS_INTERVAL = 250;

    private ExecutorService worker;
    /** Time of the latest cancel request per URL; requests made before it are cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Guarded by this: the number of queued or running downloads, raised on the main thread and
     * lowered on the worker.
     */
    private int pending;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        synchronized (this) {
            // Cancel requests update this as well, so stopSelf is given the newest id. Without
            // that, a later start would keep the service alive.
            lastStartId = startId;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp counts from now, so it reaches every request for that
            // URL made up to this moment.
            if (from != null) cancels.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            return START_NOT_STICKY;
        }
        synchronized (this) {
            pending++;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                synchronized (FileDownloader.this) {
                    // stopSelf(int) does nothing if a newer start has arrived, and that start will
                    // be counted and stop the service in its turn.
                    if (--pending == 0) stopSelf(lastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts a running download and drops queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A cancel at 1000 stops requests stamped 900 or 1000 but not 1100. A request with no stamp
     * reads as 0, so any recorded cancel for its URL stops it.
     */
    private boolean isCancelled(String from, long requested) {
        Long cancelled = cancels.get(from);
        return cancelled != null && cancelled >= requested;
    }

    private void download(Intent request) {
        String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long requested = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (from == null || to == null) return;
        File target = new File(to);
        File partial = new File(to + ".part");
        if (isCancelled(from, requested)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // Files are only ever renamed into place when complete.
            broadcast(BROADCAST_DOWNLOADED, request);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Only 200 is taken; other 2xx codes and unfollowed redirects end as errors.
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, getString(R.string.error_download_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error(request, getString(R.string.error_download_type, type));
                return;
            }
            // -1 when the server gives no length, and PROGRESS then carries -1 as the total.
            long total = connection.getContentLength();
            broadcast(BROADCAST_DOWNLOADING, request);
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long reported = 0;
            boolean cancelled = false;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before writing, so the chunk just read is thrown away once a cancel
                    // is seen.
                    if (isCancelled(from, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL) {
                        reported = now;
                        broadcast(new Intent(BROADCAST_PROGRESS).putExtras(request)
                                .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled) {
                partial.delete();
                broadcast(BROADCAST_CANCELLED, request);
            } else if ((target.delete() || !target.exists()) && partial.renameTo(target)) {
                broadcast(BROADCAST_DOWNLOADED, request);
            } else {
                partial.delete();
                error(request, getString(R.string.error_download_store, to));
            }
        } catch (IOException e) {
            // The streams are already closed by try-with-resources, so the partial file can be
            // removed here.
            partial.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void error(Intent request, String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtras(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(String action, Intent request) {
        broadcast(new Intent(action).putExtras(request));
    }

    /** Sends the broadcast, which carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...). */
    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers an intent only to filters that list all of its
        // categories, so receivers must add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

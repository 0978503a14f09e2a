package com.SoldeDex.andapps14;

import android.net.Uri;
import android.os.Environment;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the episode's URL), safe to use from any thread. Setters
 * create a missing entry and tell the status listener of every change. Downloaded files are kept
 * in the cache directory on the external storage.
 */
public class AudioCacheMap {

    /** A map that holds nothing, never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told when the map deletes a cached file. */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Read once into a local in changed(), so a listener set to null by another thread between the
     * check and the call is never called.
     */
    volatile CacheStatusSource.StatusListener statusListener;
    volatile DeleteResultListener deleteResultListener;

    /**
     * Guarded by this map's lock: every access goes through a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteResultListener deleteResultListener) {
        this.deleteResultListener = deleteResultListener;
    }

    /**
     * True for any entry, even one with status NONE that a setter created.
     */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // Downloaded means pinned, not status DOWNLOADED; AudioCacheUpdater sets both.
        return item != null && item.pinned;
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheState.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 when the key has no entry.
        return item != null ? item.progress : -1;
    }

    /** A copy of the entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        // Fields are copied one by one; a field added to CacheItem must be added here and in write
        // and read.
        CacheItem copy = CacheItem.empty();
        CacheItem item = items.get(key);
        if (item != null) {
            copy.status = item.status;
            copy.pinned = item.pinned;
            copy.fileName = item.fileName;
            copy.progress = item.progress;
        }
        return copy;
    }

    public void setStatus(String key, CacheState state) {
        // The lock is released before changed(), so the listener runs without holding the map and
        // may call back into it.
        synchronized (this) {
            item(key).status = state;
        }
        changed(key);
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            item(key).pinned = pinned;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        changed(key);
    }

    public void setProgressAndStatus(String key, int progress, CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = state;
        }
        changed(key);
    }

    /** Stores the file name (from {@link #createPath}) or absolute path of the key's file. */
    public void setPath(String key, String path) {
        synchronized (this) {
            // null is stored as an empty name, which getFilePath and mergeFrom take as no file.
            item(key).fileName = path != null ? path : "";
        }
        changed(key);
    }

    /**
     * The absolute path of a file: for a key, of its stored file ("" if none); for a stored file
     * name, of that file in the cache directory; an absolute path as it is.
     */
    public String getFilePath(String keyOrFileName) {
        String fileName = keyOrFileName;
        synchronized (this) {
            CacheItem item = items.get(keyOrFileName);
            // A key without an entry is taken to be a file name itself.
            if (item != null) fileName = item.fileName;
        }
        // Also reached for a key whose entry has an empty file name.
        if (fileName == null || fileName.length() <= 0) return "";
        if (new File(fileName).isAbsolute()) return fileName;
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    public String getCacheDirectory() {
        // Public external storage, shared with other apps, not the app's own files directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A file name for the key's download: the URL's last segment, made unique by the URL's hash. */
    public String createPath(String key) {
        // e.g. a key ending in "/ep 1.mp3" gives the key's hash in hex, then "_ep_1.mp3".
        String name = Uri.parse(key).getLastPathSegment();
        // A URL with no path segment gives just the hash and an underscore.
        if (name == null) name = "";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // String.hashCode is fixed by Java, so the same key gives the same name on every run; the
        // hex part is 1 to 8 digits.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Merges the other map's entries into this one: the other's entry wins, but keeps this one's
     * file and pinned flag where it has no file, and this one's position where it has none.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock, then merged under this one, so the two
        // locks are never held together and merges in both directions cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (String key : other.items.keySet()) copies.put(key, other.getItem(key));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // An incoming entry without a file keeps this map's file and pinned flag, so a
                // finished download is not lost to a newer status.
                if (mine != null && theirs.fileName.length() <= 0) {
                    theirs.fileName = mine.fileName;
                    theirs.pinned = mine.pinned;
                }
                // A negative incoming progress means none known.
                if (mine != null && theirs.progress < 0) theirs.progress = mine.progress;
                // Keys only in this map are kept; no listener is told of merged changes.
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /** Writes every entry, as one snapshot, in the cache file's format. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // Format: entry count, then per entry key, file name, status name, pinned, progress;
        // read() takes them in this order. writeUTF throws for a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // Stored by name, so a renamed CacheState makes older files read that entry as NONE.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads the entries of a cache file. A download that was running when the file was saved is
     * no longer running, so it reads as queued.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        // Entries already in the map are kept, and no listener is told of the loaded ones.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // A key met twice reuses its entry, so the later record wins.
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            try {
                item.status = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.status = CacheState.NONE;
            }
            if (item.status == CacheState.DOWNLOADING) item.status = CacheState.QUEUED;
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
        }
    }

    /**
     * Callers must hold the lock; a new key gets an empty entry, so setters never fail on a
     * missing key.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // Runs outside the lock and getStatus takes it again, so the status sent may already
        // include a later change.
        CacheStatusSource.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, getStatus(key));
    }
}

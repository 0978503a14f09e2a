package com.SoldeDex.andapps14;

import android.content.Context;

/**
 * One entry of the audio cache, as the screens read it: the state of the episode, whether its
 * downloaded file is kept, the file's name and the playback position.
 */
public class CacheItem {

    /** The state of a cached episode, with the text the screens show for it. */
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Resolved on each call, so the text follows the context's current locale.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * These defaults are the state of an absent entry: NONE, not pinned, no file, position
     * unknown.
     */
    public CacheState status = CacheState.NONE;
    /** The downloaded file is complete and kept. */
    public boolean pinned;
    /** The file's name in the cache directory, or its absolute path; "" if none. */
    public String fileName = "";
    /** Playback position in ms, -1 if unknown. */
    public int progress = -1;

    /** An item for a key the cache does not hold. */
    public static CacheItem empty() {
        // A new instance on every call, so a caller may change the returned item without affecting
        // any other.
        return new CacheItem();
    }
}

package com.SoldeDex.andapps14;

import com.SoldeDex.andapps14.CacheItem.CacheState;

/**
 * What the episode lists read from the audio cache for each episode URL.
 */
public interface CacheStatusSource {

    /**
     * The key is the episode's URL.
     */
    CacheState getStatus(String key);

    /** Playback position in ms, -1 if unknown. */
    int getProgress(String key);

    /** Told of every change to an entry, with the entry's state after it. */
    interface StatusListener {
        /**
         * Called once per change, with the state that holds after it.
         */
        void onStatusChanged(String key, CacheState newState);
    }
}

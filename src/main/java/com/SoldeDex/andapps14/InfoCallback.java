package com.SoldeDex.andapps14;

/**
 * Receives the tags a track-info task read, on the UI thread; null when none could be read.
 */
public interface InfoCallback {

    /**
     * Called on the UI thread, so work here must stay short.
     */
    void onTrackInfo(TrackInfo info);
}

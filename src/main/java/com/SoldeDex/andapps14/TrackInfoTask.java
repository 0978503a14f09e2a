package com.SoldeDex.andapps14;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background look-ups behind the track-info dialog. The screens hold the running one
 * so they can cancel it; a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Frees the retriever's native resources; a failure to do so changes nothing for the caller. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions are swallowed, so this can be called from a finally block without masking
            // the look-up's outcome.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}

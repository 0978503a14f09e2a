/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message, leaving every
 * track-info field as it was.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast38832ErrorRunnable implements Runnable {
    final Podcast38832 podcast;

    Podcast38832ErrorRunnable(Podcast38832 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

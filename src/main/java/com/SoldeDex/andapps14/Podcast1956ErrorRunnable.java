/*
 * Runnable that removes dialog 3 from the given Podcast1956 screen and shows a long toast saying
 * the track info could not be fetched.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast1956ErrorRunnable implements Runnable {
    final Podcast1956 podcast;

    Podcast1956ErrorRunnable(Podcast1956 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the Podcast38834 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast38834ErrorRunnable implements Runnable {
    final Podcast38834 podcast;

    Podcast38834ErrorRunnable(Podcast38834 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

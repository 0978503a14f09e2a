/*
 * When run, it closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final Podcast38831 podcast;

  TrackInfoFailedRunnable(Podcast38831 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

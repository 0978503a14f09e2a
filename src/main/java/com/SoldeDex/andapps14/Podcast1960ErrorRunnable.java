/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast1960ErrorRunnable
  implements Runnable
{
  final Podcast1960 podcast;

  Podcast1960ErrorRunnable(Podcast1960 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

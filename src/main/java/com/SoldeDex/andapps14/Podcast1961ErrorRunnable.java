/*
 * Dismisses dialog 3 on Podcast1961 and shows a long toast saying track info could not be
 * obtained.
 */
package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast1961ErrorRunnable
    implements Runnable
{
    final Podcast1961 podcast;

    Podcast1961ErrorRunnable(Podcast1961 podcast1961)
    {
        this.podcast = podcast1961;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

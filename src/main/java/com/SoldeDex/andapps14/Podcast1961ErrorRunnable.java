package com.SoldeDex.andapps14;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Podcast1961ErrorRunnable
    implements Runnable
{
    final Podcast1961 this$0;

    Podcast1961ErrorRunnable(Podcast1961 podcast1961)
    {
        this$0 = podcast1961;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

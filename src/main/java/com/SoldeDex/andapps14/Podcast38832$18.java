package com.SoldeDex.andapps14;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user no track info was available.
 */
final class Podcast38832$18 implements Runnable {
    final Podcast38832 this$0;

    Podcast38832$18(Podcast38832 podcast) {
        this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.SoldeDex.andapps14;

import android.widget.Toast;

final class Podcast1956$18 implements Runnable {
    final /* synthetic */ Podcast1956 this$0;

    Podcast1956$18(Podcast1956 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast (duration 1).
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

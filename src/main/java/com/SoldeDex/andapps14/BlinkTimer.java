package com.SoldeDex.andapps14;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to blink
 * the time while playback is paused.
 */
public class BlinkTimer {
    /**
     * Each tick comes half a second after the previous run ends, so the first one also waits half
     * a second.
     */
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing first keeps a repeated start() from running two chains of ticks, which would
        // run the task twice as often.
        stop();
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

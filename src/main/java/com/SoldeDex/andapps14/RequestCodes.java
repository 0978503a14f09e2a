package com.SoldeDex.andapps14;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents that differ
 * only in their extras do not replace each other. They start from the clock, so codes from an
 * earlier run of the app are not handed out again soon.
 */
public class RequestCodes {
    /**
     * Seconds rather than milliseconds, so the start fits in an int; each call adds one.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return last.incrementAndGet();
    }
}

package com.SoldeDex.andapps14;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs the screens and
 * events that the app reports.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * The activity is not used; only the name reaches the log.
     */
    public static void trackScreen(Activity activity, String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    /**
     * A null part is logged as the text "null".
     */
    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}

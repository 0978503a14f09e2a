package com.SoldeDex.andapps14;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from an activity when run, e.g. once an interstitial ad is done.
 */
public class ActivityLaunchAction {
    private final Activity activity;
    private final Intent intent;

    public ActivityLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Each call starts the screen again; the action keeps no record of having run.
     */
    public void run() {
        activity.startActivity(intent);
    }
}

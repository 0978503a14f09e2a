package com.SoldeDex.andapps14;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads. No banner is put
 * into the container, and an interstitial call runs its action at once.
 */
public class AdManager {

    /** Would show an interstitial; runs the action at once, exactly once. */
    public static void showInterstitial(Activity activity, ActivityLaunchAction action) {
        // Runs on the caller's thread, so the screen has started before showInterstitial returns.
        action.run();
    }

    /** Would load a banner into the container (which may be null); puts nothing there. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would start a new ad session when a screen comes back. */
    public static void resetSession() {
    }

    /**
     * Called from AndromoActivity.onStop, after super.onStop; does nothing.
     */
    public static void onActivityStop(Activity activity) {
    }
}

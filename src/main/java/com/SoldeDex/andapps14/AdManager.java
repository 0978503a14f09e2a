package com.SoldeDex.andapps14;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads.
 */
public class AdManager {

    public static void onActivityStop(Activity activity) {
    }
}

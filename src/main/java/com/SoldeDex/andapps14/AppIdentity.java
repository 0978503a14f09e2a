package com.SoldeDex.andapps14;

import android.content.Context;

/**
 * Identity of a podcast screen: its id is its place among the home's screens
 * (MainActivity.SCREENS), and its name is that screen's title.
 */
public class AppIdentity {

    /** The id of the podcast screen with that class name, or -1 when the home does not list it. */
    public static int getId(Context context, String listClassName) {
        // Ids follow SCREENS order, and getAppName reads TITLES by the same id, so the two arrays
        // must stay in the same order.
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            if (MainActivity.SCREENS[i].getName().equals(listClassName)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the podcast screen with that id; the app's name for an unknown id. */
    public static String getAppName(Context context, int id) {
        // Catches -1 from getId and any id past the end of TITLES.
        if (id >= 0 && id < MainActivity.TITLES.length) {
            return context.getString(MainActivity.TITLES[id]);
        }
        return context.getString(R.string.app_name);
    }
}

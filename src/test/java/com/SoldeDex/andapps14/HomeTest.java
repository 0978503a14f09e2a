/*
 * Checks under Robolectric that opening the launcher through DeviceHost gives a MainActivity whose
 * window title is the app_name string resource.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherOpensTheHome() {
        Activity home = new DeviceHost().openLauncher();
        assertTrue(home instanceof MainActivity);
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
    }
}

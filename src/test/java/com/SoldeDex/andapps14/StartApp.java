package com.SoldeDex.andapps14;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (not part of the default test run): opens the manifest's
 * launcher activity through the device host and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        DeviceHost host = new DeviceHost();
        Activity home = host.openLauncher();
        System.out.println("== " + home.getTitle());
        for (String text : DeviceHost.texts(home.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}

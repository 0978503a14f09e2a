package com.SoldeDex.andapps14;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (not part of the default test run): opens the manifest's
 * launcher activity through the device host, with the podcast host stand-in running, and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Only prints. Nothing is asserted, so it fails only if starting the app throws.
     */
    @Test
    public void start() throws Exception {
        // The local host must be running before the launcher's screen loads any podcast.
        podcasthost.PodcastHost.ensureRunning();
        DeviceHost host = new DeviceHost();
        Activity home = host.openLauncher();
        System.out.println("== " + home.getTitle());
        for (String text : DeviceHost.texts(home.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}

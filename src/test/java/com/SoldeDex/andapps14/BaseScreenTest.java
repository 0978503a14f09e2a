/*
 * Checks up navigation from a minimal podcast screen back to the launcher's home. It then checks
 * the date formats DateParser accepts and rejects, and where TimeFormatter switches between m:ss
 * and h:mm:ss. Screen is a small AndromoActivity that names the home as its parent; DeviceHost
 * opens the activities and runs what they start.
 */
package com.SoldeDex.andapps14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    /** A screen whose parent is the home, as every podcast screen's is. */
    public static class Screen extends AndromoActivity {
        private static NavigationHelper navigationHelper = new NavigationHelper();

        @Override
        protected void setContentView() {
            setContentView(R.layout.main_layout);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return navigationHelper.isReachable(this, "material");
        }
    }

    private static boolean showsUp(Activity activity) {
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upFromAScreenBringsBackTheHome() {
        DeviceHost host = new DeviceHost();
        Activity home = host.openLauncher();
        assertFalse(showsUp(home));

        Activity screen = host.open(new Intent(home, Screen.class));
        assertTrue(showsUp(screen));
        // A click on android.R.id.home is what the toolbar's up arrow sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // settle returns the activity it opened from the started intents, or null if none, so this
        // holds only when up started MainActivity.
        assertTrue(host.settle() instanceof MainActivity);
    }

    @Test
    public void dateParserReadsFeedDatesAndRejectsOthers() {
        long expected = 1499259600000L; // 2017-07-05 13:00:00 UTC
        assertEquals(expected, DateParser.parse("Wed, 05 Jul 2017 13:00:00 GMT").getTime());
        // 09:00 at -0400 and, below, 15:00 at +02:00 are both 13:00 UTC, so every accepted form
        // gives the same instant.
        assertEquals(expected, DateParser.parse("Wed, 5 Jul 2017 09:00:00 -0400").getTime());
        assertEquals(expected, DateParser.parse("5 Jul 2017 13:00:00 +0000").getTime());
        assertEquals(expected, DateParser.parse("2017-07-05T13:00:00Z").getTime());
        assertEquals(expected, DateParser.parse("2017-07-05T15:00:00.000+02:00").getTime());
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("last Tuesday"));
        assertNull(DateParser.parse("2017-13-45"));
        // A valid date followed by more text is rejected, so the whole string must match.
        assertNull(DateParser.parse("Wed, 05 Jul 2017 13:00:00 GMT and more"));
    }

    @Test
    public void timeFormatterSwitchesFieldsAtTheMinuteAndTheHour() {
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        // 59999 ms floors to 59 s; the fraction is dropped, never rounded.
        assertEquals("0:59", TimeFormatter.formatTime(59999));
        assertEquals("1:00", TimeFormatter.formatTime(60000));
        // 3599999 ms is 3599 s, which is 0 hours, so the result is m:ss with 59 minutes and 59
        // seconds.
        assertEquals("59:59", TimeFormatter.formatTime(3599999));
        // 3600 s gives hours 1, which switches the format to h:mm:ss.
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
    }
}

package com.SoldeDex.andapps14;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the screen's layout, the toolbar as action bar with Up to the parent
 * screen, the toolbar colour handed to the screen, and the screen reported to Analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen can reach its parent. With the "material" navigation style the
     * parent is reached through the toolbar's Up arrow, so it can be when one of the screen's
     * parent classes exists.
     */
    public static class NavigationHelper {

        /**
         * False for any other style, even when a parent class exists.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && activity.findParentClass() != null;
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Whether R.id.toolbar is used as the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Class names of the screens Up may lead to; the first that exists is opened. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Whether the toolbar shows the Up arrow. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Whether this screen shows one item of another screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; otherwise it keeps the theme's colours. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    /**
     * Called once the screen's onCreate has run, with the toolbar's colour and its text colour;
     * -1 for either means "none, use the toolbar theme".
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called after onCreate, when the screen may load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, because R.id.toolbar is found in the layout
        // this sets.
        setContentView();
        if (isToolbarEnabled()) {
            // With no toolbar in the layout this gets null, and the action bar is checked for null
            // before Up is set.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (getSupportActionBar() != null && isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is kept when there is no toolbar or its background is not a ColorDrawable, e.g. an
        // image.
        int color = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        // The text colour is always -1 here, so screens take the text colour from the toolbar
        // theme.
        onToolbarSwatchReady(color, -1);
        // Runs after the swatch, once the screen's own onCreate has finished.
        onDelayedAdLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so coming back from another screen reports it again; the name is
        // the class's simple name, then ": " and the title.
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    /** Sets the screen's title, which the toolbar shows. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu(Menu): the menu is shown when show is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's Up arrow.
        if (item.getItemId() == android.R.id.home) {
            // A detail screen goes back to the screen it was opened from.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // A non-detail screen opens the first parent that exists; with none, the click goes to
            // the default handling.
            Class<?> parent = findParentClass();
            if (parent != null) {
                // CLEAR_TOP goes back to a parent already in the back stack and closes the screens
                // above it, rather than stacking a second copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class named by getParentClassNamesArray() that exists, or null. */
    Class<?> findParentClass() {
        // Names are tried in array order; an empty array gives null at once.
        for (String name : getParentClassNamesArray()) {
            try {
                // Returns on the first name that loads; later names are not tried.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}

package com.SoldeDex.andapps14;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces the device under Robolectric: it does the system's part for the app's services and
 * activities, which Robolectric only records. A service that the app binds or starts gets its
 * real instance and its binder, the intents the app starts a service with are run, an activity
 * the app starts is opened, and the main looper is idled while background work finishes.
 */
public class DeviceHost {

    /**
     * Every Robolectric test gets a new application, so each host works on its own test's one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name, so every start and bind of a class reaches the same
     * object. IntentServices are never kept here.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The controllers of the activities this host opened, in the order they were opened.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** How long every media file lasts for the player, in ms: the device's decoder would know. */
    public static final int MEDIA_MILLIS = 10000;

    public DeviceHost() {
        ShadowApplication shadowApp = shadowOf(app);
        // Every source reports MEDIA_MILLIS as its length and has no preparation delay. Without
        // this the shadow player has no media info to prepare from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
        // The media store; the system also reaches it under the user-qualified authority.
        MediaStoreProvider media = new MediaStoreProvider();
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowContentResolver.registerProviderInternal("0@media", media);
        try {
            // A new device has no local broadcast receivers yet: the support library keeps its
            // LocalBroadcastManager in a static, which Robolectric does not reset between tests.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            // The field is private, so it can be set only after this.
            broadcasts.setAccessible(true);
            // With the static null, the next getInstance() builds a new manager. A receiver from
            // an earlier test can then never get this test's broadcasts.
            broadcasts.set(null, null);
            // Nor cache maps: the cache service keeps its files' maps in a static, which would
            // carry one test's downloads into the next.
            Field maps = AudioCacheService.class.getDeclaredField("cacheRegistry");
            maps.setAccessible(true);
            maps.set(null, null);
            // Robolectric hands a bound client the binder registered for its exact intent, else
            // one binder for all; the system hands the binder of the service the intent names.
            Field binders = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            binders.setAccessible(true);
            // Lookups with getOrDefault go by the intent's component alone, ignoring action, data
            // and extras. This matches the component-only intents registered below. An intent with
            // no component, or with no binder under its component, gets the fallback.
            binders.set(shadowOf(ShadowInstrumentation.getInstrumentation()), new HashMap<Intent.FilterComparison, Object>() {
                @Override
                public Object getOrDefault(Object key, Object fallback) {
                    ComponentName component = ((Intent.FilterComparison) key).getIntent().getComponent();
                    Object found = component == null ? null : get(new Intent.FilterComparison(new Intent().setComponent(component)));
                    return found != null ? found : fallback;
                }
            });
            // GET_SERVICES fills info.services. It stays null when the manifest declares no
            // service.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo serviceInfo : info.services) {
                    Class<?> cls = Class.forName(serviceInfo.name);
                    // IntentServices are not bound here, and service() builds a new one on every
                    // call.
                    if (IntentService.class.isAssignableFrom(cls)) {
                        continue;
                    }
                    // A bound service hands out its binder at once, as the system would.
                    Service service = service(serviceInfo.name);
                    Intent intent = new Intent(app, cls);
                    IBinder binder = service.onBind(intent);
                    // A service whose onBind returns null gets no binder registered.
                    if (binder != null) {
                        ComponentName component = new ComponentName(app, cls);
                        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
                    }
                }
            }
        } catch (Exception e) {
            // A field that is not found or a class that cannot be loaded makes the host's
            // construction fail, not a later assertion.
            throw new IllegalStateException(e);
        }
    }

    /** Opens the manifest's MAIN/LAUNCHER activity. */
    public Activity openLauncher() {
        // setPackage keeps launchers of other packages out of the query.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        // If the manifest has several launcher activities, the first one found is opened.
        main.setClassName(app, found.get(0).activityInfo.name);
        return open(main);
    }

    /** Opens an activity for the intent, as the system would, and runs what it posts. */
    public Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and makes it visible, as a
            // real launch would.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            // Settling may open further activities that this one starts, but the return value is
            // always this activity.
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service instance of that class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        // Repeated calls for a kept class return the same instance, without a second onCreate.
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
                service = Robolectric.buildService(cls).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // An IntentService is built anew on each call, so each started intent gets a freshly
            // created one.
            if (!(service instanceof IntentService)) {
                services.put(className, service);
            }
        }
        // The cast is unchecked, so asking for the wrong type fails only where the caller uses the
        // result.
        return (T) service;
    }

    /**
     * Runs the main looper, the started services' intents, and the started activities, until
     * nothing is left or the time runs out.
     */
    public Activity settle() {
        // Settling stops after at most 2000 ms of wall-clock time.
        return settle(2000);
    }

    public Activity settle(long millis) {
        ShadowApplication shadowApp = shadowOf(app);
        Activity opened = null;
        // The limit is measured on the wall clock, not on the main looper's clock; delayed looper
        // tasks stay pending.
        long end = System.currentTimeMillis() + millis;
        // The number of rounds in a row with nothing to do. It stops at 3, about 60 ms with the
        // sleeps, so background threads get time to post their results.
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            // This runs the tasks that are due now on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                busy = true;
                // A started intent without a component is taken off the queue but never run.
                if (started.getComponent() == null) {
                    continue;
                }
                Service service = service(started.getComponent().getClassName());
                service.onStartCommand(started, 0, 1);
            }
            // Only one activity is taken per round. Any others come in later rounds, because a
            // busy round resets the quiet count.
            Intent activity = shadowApp.getNextStartedActivity();
            if (activity != null && activity.getComponent() != null
                    && activity.getComponent().getPackageName().equals(app.getPackageName())) {
                busy = true;
                // When several are opened, the last one is returned. If none is opened, the result
                // is null.
                opened = open(activity);
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                SystemClock.sleep(20);
            }
        }
        // A last pass runs the tasks posted during the final sleep or after the time ran out.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    /** Waits, running the main looper, until the condition holds or the time runs out. */
    public boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round settles for 50 ms before the condition is checked again.
            settle(50);
            if (condition.call()) {
                return true;
            }
        }
        // The condition is checked once more after the time is up, so work that finished in the
        // last round still counts.
        return condition.call();
    }

    /** Home, then a tap on that screen's row of its list: the screen it opens. */
    public <T extends Activity> T openFromHome(Class<T> screen) {
        Activity home = openLauncher();
        shadowOf((ListView) home.findViewById(R.id.podcast_list))
                .performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        // If no activity opened, the cast of null gives null. A different activity makes the cast
        // throw.
        return screen.cast(settle());
    }

    /** Taps the view with that id on the screen. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Picks the item with that id of the screen's options menu. */
    public void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Whether the screen's options menu, on its toolbar, shows the item. */
    public boolean shows(Activity screen, int id) {
        // The options menu is rebuilt and settled first, so visibility reflects the screen's state
        // now. An id that is not in the menu makes findItem return null, and the call throws.
        screen.invalidateOptionsMenu();
        settle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    /** Lets the main looper's clock run that long. */
    public static void advance(int millis) {
        // Moves the looper's clock and runs the delayed tasks due within it. Services and
        // activities started on the way are not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen's list of rows, laid out now: the test's clock draws no frames by itself. */
    public static RecyclerView rows(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480 by 1600 pixel area, so only the rows that fit in it are bound as children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    /** The entry with that title in the context menu the system builds for the view, or null. */
    public static MenuItem contextItem(View view, int title) {
        // The view and its listeners fill the menu as the system does on a long press. Titles are
        // compared as text with the resource string.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (view.getContext().getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A long press on the view, then the entry with that title from the context menu it gets; false if absent. */
    public static boolean pick(Activity screen, View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                // This returns whatever the screen's onContextItemSelected returns for the entry.
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** The text view's text. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the text view with that id under the view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the text view with that id on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the text view with that id in the dialog. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Every visible text under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is invisible or gone is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so the list holds only text that can be seen.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The device's media store, as far as apps use it: rows put in, their types read, rows deleted by one column. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A row's id is its one-based position. A deleted row becomes null instead of being
         * removed, so later ids stay valid.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The id is the list size after the add: the first row gets 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private synchronized ContentValues row(Uri uri) {
            int id = (int) ContentUris.parseId(uri);
            // An id out of range, or no id at all, gives null. So does a deleted row.
            return id > 0 && id <= rows.size() ? rows.get(id - 1) : null;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = row(uri);
            return row == null ? null : row.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        /** Deletes the rows where the column of "column=?" holds the argument. */
        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // Only a selection of the form "column=?" works. Without '=' the substring call
            // throws, and only args[0] is used.
            String column = selection.substring(0, selection.indexOf('=')).trim();
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                // Deleted rows are skipped. A row without the column never matches.
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(column))) {
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

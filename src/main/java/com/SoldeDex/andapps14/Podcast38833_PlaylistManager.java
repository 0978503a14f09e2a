/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Callers build intents with the ACTION_
 * and EXTRA_ keys, and listeners match the BROADCAST_ actions. Each step records a PlaylistStatus
 * in a volatile field and in private shared preferences, so other components can poll it through
 * the static getStatus helpers. A successful LOAD or EXPAND makes its playlist the static current
 * playlist, which EXPAND and SAVE then read, so those two need an earlier LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread rather than in
 * the queue.
 */
package com.SoldeDex.andapps14;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38833_PlaylistManager extends IntentService {
    // Intent actions
    private final static String ACTION_PREFIX = "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Intent extras
    private final static String EXTRA_PREFIX = "com.SoldeDex.andapps14.PlaylistManager.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_RES_ID_FILES = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_RES_ID_TITLES = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_RES_ID_DESCRIPTIONS = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_RES_ID_TRACK_TYPES = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // Broadcast actions
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Status
    private static final String SHARED_PREFS_FILENAME = "com.SoldeDex.andapps14.Podcast38833.PlaylistManager";
    public final static String SHARED_PREF_STATUS = "STATUS";
    /**
     * Holds the value last written by setStatus. It is volatile because the worker thread writes
     * it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Reads the persisted status instead of a field, so it works from any context without a
     * service instance. It returns UNKNOWN when the key has never been written. The stored string
     * is the enum's name(), which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsReader = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefsReader != null) {
            if (prefsReader.contains(SHARED_PREF_STATUS)) {
                String statusStr = prefsReader.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading, so a caller waiting for a load also waits while tracks are
     * being added.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Current Playlist
    private static Playlist _sPlaylist = null;

    /**
     * The current playlist is static, so it outlives any one service instance and is shared with
     * every caller in the process. onHandleIntent replaces it only after a successful load or
     * expand.
     */
    static Playlist getCurrentPlaylist() {
        return _sPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        _sPlaylist = playlist;
    }

    // Load, Expand, Save
    private volatile Playlist.PlaylistFileStore loader;
    /**
     * The loader and expander hold the job in progress, so onStartCommand and onDestroy on the
     * main thread can flag it cancelled while the worker thread is running it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so any later LOAD or EXPAND
     * handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Constructor. Names the worker thread after this class.
     */
    public Podcast38833_PlaylistManager() {
        super("Podcast38833_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left untouched, so a save in progress is not
        // marked cancelled when the service is destroyed. Otherwise, a store that is still loading
        // or saving gets the CANCELLED state.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        // A builder that is running or pending is cancelled, and onHandleIntent then reports
        // CANCELLED_EXPANDING instead of publishing its result.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Creates an intent to load a playlist from an internal storage file, whatever the file's age.
     *
     * @param context        The context from which to initiate playlist loader service
     * @param playlistFileName The name of the file from which to load the playlist
     * @return               The intent
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(Podcast38833_PlaylistManager.ACTION_LOAD, null, context, Podcast38833_PlaylistManager.class);
        intent.putExtra(Podcast38833_PlaylistManager.EXTRA_FILE_NAME, playlistFileName);
        // A max age of 0 makes loadPlaylist skip the age test, so this intent loads the file
        // however old it is. Without this extra, onHandleIntent would default to one day.
        intent.putExtra(Podcast38833_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from an internal storage file into the in-memory playlist.
     *
     * @param fileName   The name of the file from which to load the playlist
     * @param maxAgeMillis  If greater than zero, the file is loaded only if it is newer than this. Otherwise, the file is always loaded.
     * @return           The loaded playlist, or null if not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileStore();
        if (loader != null) {
            try {
                // The current time is taken before open, so the age is measured from the moment
                // before the file was opened.
                long nowMillis = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // With maxAgeMillis 86,400,000, a file stamped two hours ago has ageMillis
                    // 7,200,000 and is read. One stamped 25 hours ago has 90,000,000 and becomes
                    // STALE without being read. A future timestamp gives a negative age and is
                    // also STALE. A maxAgeMillis of 0 or less skips the test.
                    if ((maxAgeMillis <= 0L) || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // open can return without throwing yet leave the store cancelled or failed.
                    // These cases map to CANCELLED_LOADING or ERROR_LOADING, and the method
                    // returns null.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so catching it first is what
                // lets a missing file be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit blocks until the value is stored, so the persisted status is already current when the
     * broadcast that follows a status change is sent and a receiver calls getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Write status to shared preferences
        SharedPreferences prefsWriter = this.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefsWriter != null) {
            SharedPreferences.Editor sharedPrefEditor = prefsWriter.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(SHARED_PREF_STATUS, status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoading reports true for the whole
                // job.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name becomes ERROR_LOADING. When the name is null, the error
                // broadcast carries no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The cancel checks after this call apply even when a playlist was read, so a
                // cancel during or before the load discards the result. A cancelled expander left
                // from an earlier EXPAND also turns this load into CANCELLED_LOADING.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // If cancelled, report the cancellation instead of the result
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is the one loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which lets receivers tell a file that is too old from one
                    // that is missing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The resource ids default to 0 when their extras are absent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = playlistToExpand.id;
                int resIdFiles = intent.getIntExtra(EXTRA_RES_ID_FILES, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_RES_ID_TITLES, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_RES_ID_DESCRIPTIONS, 0);
                int resIdTrackTypes = intent.getIntExtra(EXTRA_RES_ID_TRACK_TYPES, 0);
                String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // The save runs only when the extra is true and the name is not the empty string.
                // A null name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(
                                playlistToExpand.id, playlistToExpand.title
                        );
                        if (expander != null) {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                            // The builder starts from the current playlist's id and title and
                            // copies its description, image URL, author and link, so only the
                            // tracks come from the four string-array resources.
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.author = playlistToExpand.author;
                            expander.link = playlistToExpand.link;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel arriving during addTracks or build is seen here. The new playlist is
                // then dropped, and the current playlist stays as it was.
                if ((expander != null) && expander.isCancelled()) {
                    // Cancelled, expanded playlist discarded
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save happens after the EXPANDED broadcast. savePlaylist moves the status
                    // to SAVING and then to SAVED or ERROR_SAVING, sending its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // SAVE writes whichever playlist is current when the intent is dequeued. With
                // none, savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Saves a playlist to an internal storage file
     *
     * @param playlist The playlist to save
     * @param fileName The name of the file to which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, fails before any store is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reassigning loader exposes this save to onDestroy and CANCEL. onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistFileStore(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every failure goes out as the single ERROR action. EXTRA_STATUS carries the current status
     * name so receivers can tell causes apart, and the file name and playlist id are added only
     * when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService passes intents to the worker one at a time, so a CANCEL queued behind a
        // long job would reach onHandleIntent only afterwards. Handling it here, on the main
        // thread, flags the running loader and expander at once. stopSelf then ends the service,
        // and onDestroy repeats the cancel for whatever is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread. It records each
 * step's status in a private SharedPreferences file and reports outcomes through local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file through loadPlaylist and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist through savePlaylist. The resulting playlist lives in a static
 * field that other components read with getCurrentPlaylist, and the static status helpers read the
 * persisted status without binding to the service. Cancellation is taken in onStartCommand on the
 * main thread, so it sets volatile flags and cancels the active helpers at once instead of waiting
 * behind queued intents.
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

public class Podcast1960_PlaylistManager extends IntentService
{
    /**
     * Shared prefix of the action and broadcast names; getActionPrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String TAG_PREFIX = "com.SoldeDex.andapps14.Podcast1960.PlaylistManager.";

    // Constants used in intent extras
    private static final String INTENT_EXTRA_PREFIX = "com.SoldeDex.andapps14.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 turns off the staleness check in loadPlaylist; createLoadIntent always sends 0,
     * and onHandleIntent falls back to 86400000 ms (one day) when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = TAG_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = TAG_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = TAG_PREFIX + "action.SAVE";
    /**
     * Handled in onStartCommand rather than in onHandleIntent.
     */
    private static final String ACTION_CANCEL = TAG_PREFIX + "action.CANCEL";

    // Broadcasts sent by this intent service
    private static final String BROADCAST_ACTION_PREFIX = TAG_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Static instance of current Playlist
    private static Playlist currentPlaylist = null;

    // Status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Helpers for loading, saving and expanding playlists
    private volatile Playlist.PlaylistFileStore playlistLoader;
    /**
     * Both helpers are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set to true only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate and used by every broadcast this service sends.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast1960_PlaylistManager()
    {
        // The name given to the worker thread that runs onHandleIntent.
        super("Podcast1960_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; with max age 0, any file timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast1960_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist, or null after recording the reason (CANCELLED_LOADING,
     * ERROR_LOADING, STALE or NOT_FOUND) with saveStatus, which the caller then copies into its
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFileStore();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before open so that age is measured from when the request started, not
                // from when opening finished.
                long loadStart = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    saveStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // For example, a timestamp 1000 ms before loadStart gives an age of 1000, which a
                // limit of 86400000 accepts; a timestamp later than loadStart gives a negative
                // age, and this is rejected as STALE.
                long age = loadStart - playlistLoader.timestamp;
                if (maxAgeMillis > 0L)
                {
                    if (age < 0 || age > maxAgeMillis)
                    {
                        saveStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // AudioService is told here, before onHandleIntent checks for cancellation and
                // before it replaces the static current playlist.
                playlist = playlistLoader.readPlaylist(this);
                saveStatus(PlaylistStatus.FRESH);

                // Notify AudioService that the playlist loaded is now the current one
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that saveStatus persists in the same preferences file and returns UNKNOWN
     * when nothing is stored; valueOf throws IllegalArgumentException for a stored string that is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.SoldeDex.andapps14.Podcast1960.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    public static String getActionPrefix()
    {
        return TAG_PREFIX;
    }

    /**
     * The field is static, so the playlist outlives this service instance and is shared by every
     * caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws, control
     * falls through to ERROR_SAVING and an ERROR broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            saveStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistFileStore(playlist);
            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);

                saveStatus(PlaylistStatus.SAVED);

                // Broadcast PLAYLIST_SAVED
                Intent broadIntent = new Intent();
                broadIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadIntent);
                // Returning here skips the failure tail below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void saveStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps14.Podcast1960.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers set the failure status first; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_ACTION_ERROR);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Notify errors to the app with a local broadcast
        broadcastManager.sendBroadcast(broadIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, this reads the persisted status, so it can be called without an
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND is in progress, judged from the last status saved.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a SAVE or EXPAND is in progress, judged from the last status saved.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run before any intent is handled, because every broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any pending file operation unless saving
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            {
                // The loader is cancelled by setting its state field directly.
                playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            }
        }
        
        // Cancel any pending expand request
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                //
                // Load the playlist with the given filename
                // and broadcast PLAYLIST_LOADED as soon as it is available and successfully loaded
                //

                saveStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename is reported as an ERROR broadcast, not as
                // PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename))
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation can come from the CANCEL flag or from either helper's state,
                    // and it takes precedence over whatever loadPlaylist returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // Service was cancelled while loading; broadcast
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            // Playlist was not loaded successfully.
                            // Broadcast PLAYLIST_NOT_LOADED with error status and filename extras
                            Intent broadIntent = new Intent();
                            broadIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one set by loadPlaylist, e.g. STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadIntent.putExtra(EXTRA_STATUS, status.name());
                            broadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                // Playlist was loaded; pass it on to the listeners as a broadcast
                                Intent broadIntent = new Intent();
                                broadIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replace current playlist instance
                                setCurrentPlaylist(playlist);

                                broadIntent.putExtra(EXTRA_FILENAME, filename);
                                broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                //
                // Expand an existing playlist (namely, the current one)
                // with the resources specified in the intent extra and broadcast PLAYLIST_EXPANDED
                // when such playlist is available and successfully expanded
                //

                saveStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist existingPlaylist = getCurrentPlaylist();
                String existingPlaylistId = null;

                // EXPAND needs a current playlist, set by an earlier LOAD or by
                // setCurrentPlaylist.
                if (existingPlaylist == null)
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    existingPlaylistId = existingPlaylist.id;

                    final String filename;
                    final boolean saveAfterExpanding;

                    // All four resource ids must be supplied, because 0 is not a valid resource id
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, while a null filename still enables it;
                    // savePlaylist then rejects the null filename and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        // Service was cancelled; broadcast
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Create the expander object
                            playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);

                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the properties of the existing playlist into the expander
                                playlistExpander.author = existingPlaylist.author;
                                playlistExpander.link = existingPlaylist.link;
                                playlistExpander.description = existingPlaylist.description;
                                playlistExpander.imageUrl = existingPlaylist.imageUrl;

                                // Expand existing playlist with the resources in the playlistExpander
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Once building has begun, cancellation is detected only through the
                    // expander's own state.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // Expander was cancelled while expanding; broadcast error
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            // Playlist was not successfully expanded.
                            // Broadcast ERROR
                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);
                        }
                        else
                        {
                            saveStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the existing playlist object, before the
                            // current playlist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(existingPlaylist);

                            if (playlist != null)
                            {
                                // Playlist was successfully expanded; notify listeners with a broadcast
                                Intent broadIntent = new Intent();
                                broadIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Update current playlist instance
                                setCurrentPlaylist(playlist);

                                broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                //
                // Save the current playlist with a given filename
                // and broadcast PLAYLIST_SAVED as soon as the current playlist is successfully saved
                //

                saveStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist the static field holds at this moment; if it is
                // null, savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //
                // Cancellation is handled in onStartCommand
                //
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as startService is called, ahead of any intents still
        // waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats these cancellations.
            stopSelf();
        }

        // The CANCEL intent is still passed to super and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

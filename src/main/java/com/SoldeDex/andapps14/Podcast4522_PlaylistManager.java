/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions are getActionPrefix() plus
 * "broadcast." plus an event name. Each step records a PlaylistStatus in the volatile status field
 * and in a private preferences file, so other components can poll progress through the static
 * helpers without binding to the service. The static currentPlaylist links the three actions: LOAD
 * fills it, EXPAND reads it and replaces it with an expanded copy, and SAVE writes it out, so
 * EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread by marking the active file store and builder cancelled, and
 * the worker checks those marks after loading or expanding.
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

public class Podcast4522_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so events are delivered only inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty; null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last value written by saveStatus; broadcastError reads it to fill the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save; volatile because onStartCommand and onDestroy set its state
     * to CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFileStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Podcast4522_PlaylistManager() {
        super("Podcast4522_PlaylistManager");
    }

    /**
     * Opens the store for filename and then either rejects the data as stale or reads it,
     * recording the outcome in status. It returns null for stale, missing, failed and cancelled
     * cases alike, so the caller tells them apart through status. Example: with maxAgeMillis
     * 86400000 and a file stamped 90000000 ms ago, age exceeds the limit, status becomes STALE and
     * nothing is read. A stamp in the future gives a negative age and is also stale, while
     * maxAgeMillis of 0 or less skips the age check entirely.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistFileStore();

        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.readPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // The audio service is told as soon as the read succeeds, before the
                        // caller checks for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    // open returned normally but flagged a cancel or a failure; a cancel takes
                    // priority in the recorded status.
                    saveStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file gets its own NOT_FOUND status; this catch must stay ahead of the
                // IOException one because FileNotFoundException is a subclass of it.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename on success,
     * returning early so the error tail runs only on failure. A null playlist, a null or empty
     * filename, or an IOException from save all end in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Replaces any store left from an earlier request, so a CANCEL or onDestroy now
            // targets this save.
            playlistLoader = new Playlist.PlaylistFileStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Podcast4522_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the enum name is stored under STATUS with a synchronous
     * commit, so a getStatus call elsewhere sees the new value once this returns.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusSharedPreferences = getSharedPreferences("com.SoldeDex.andapps14.Podcast4522.PlaylistManager", Context.MODE_PRIVATE);
        if (statusSharedPreferences != null) {
            SharedPreferences.Editor editor = statusSharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers record the specific failure
     * before calling. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast4522_PlaylistManager.getActionPrefix() + "broadcast." + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS is set to 0, which turns
     * off the staleness check in loadPlaylist; the one-day default in onHandleIntent applies only
     * to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.SoldeDex.andapps14.Podcast4522.PlaylistManager.action.LOAD",
                null, context, Podcast4522_PlaylistManager.class);
        loadIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME",
                filename);
        loadIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSharedPreferences = contextWrapper.getSharedPreferences("com.SoldeDex.andapps14.Podcast4522.PlaylistManager", Context.MODE_PRIVATE);
        if (statusSharedPreferences != null && statusSharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Podcast4522_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast4522_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * This and the next two checks read the persisted status, so they reflect the last recorded
     * step even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.SoldeDex.andapps14.Podcast4522.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, and every broadcast path dereferences this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a load or save in progress is marked cancelled unless
        // status is SAVING, which leaves a save under way untouched; a pending or running
        // expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SoldeDex.andapps14.Podcast4522.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded first so isLoadingOrExpanding reports true for the whole
                // request, including an empty-filename failure.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, used only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist;

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load: a CANCEL that arrived meanwhile, seen through the flag,
                // the loader state or the builder, turns any result into a CANCELLED_LOADING
                // error, even when the read succeeded.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast4522_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after the cancel check, so a
                            // cancelled load leaves the previous one in place.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without a cancel means stale, missing or unreadable; the
                        // STATUS extra carries which one loadPlaylist recorded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast4522_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.SoldeDex.andapps14.Podcast4522.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion builds a new playlist with the current playlist's id, title,
                // description, image, author and link, and adds tracks from four string-array
                // resources named by the intent.
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // All four resource ids are expected in the intent; 0, the default, is not a
                    // valid resource id.
                    int filesResId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when FILENAME is not the empty string; a missing
                    // FILENAME (null) still reads it, and savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL received before the builder exists stops here without building
                    // anything.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistBuilder builder = playlistExpander;
                                    builder.description = playlist.description;
                                    builder.imageUrl = playlist.imageUrl;
                                    builder.author = playlist.author;
                                    builder.link = playlist.link;
                                    newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during building discards whatever build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast4522_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers calling getCurrentPlaylist see it.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after PLAYLIST_EXPANDED is sent, moving status on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no current playlist fails with neither filename nor id in the
                    // error broadcast.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.SoldeDex.andapps14.Podcast4522.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.SoldeDex.andapps14.Podcast4522.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // CANCEL is handled here on the main thread because onHandleIntent takes queued intents
        // one at a time, so a CANCEL there would run only after the request it should stop. The
        // intent still goes to super, which queues it, and onHandleIntent then does nothing with
        // it.
        if (intent != null && "com.SoldeDex.andapps14.Podcast4522.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }
}

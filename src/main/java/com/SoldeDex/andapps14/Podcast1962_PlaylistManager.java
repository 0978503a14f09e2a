/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences under "STATUS", so readStatus and the is…
 * helpers can check progress from other components. Loading reads a file through PlaylistFileStore
 * and checks its age. Expanding builds a new playlist from the static currentPlaylist plus
 * resource string arrays and can then save it; saving writes currentPlaylist. Cancel intents are
 * handled in onStartCommand before they are queued, and the worker checks the resulting flags
 * after each step.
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

/**
 * An {@link IntentService} subclass for managing a playlist file off the UI thread.
 */
public class Podcast1962_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts share the prefix from getActionPrefix, while the extras below use a
   * separate fixed prefix.
   */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  private static final String EXTRA_FILENAME =
      "com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.SoldeDex.andapps14.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Package-visible extras that callers set on an expand intent: four string-array resource IDs
   * and a flag asking for a save afterwards.
   */
  static final String EXTRA_FILES_RES_ID =
      "com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers inside this app
   * process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  private LocalBroadcastManager broadcastManager;

  /**
   * These are volatile because onStartCommand and onDestroy touch them on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;  // initialized false by default

  /**
   * These hold the operation in progress so that a cancel from the main thread can reach it. Each
   * load or save replaces the loader, and each expand replaces the expander.
   */
  private volatile Playlist.PlaylistFileStore loader;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Static, so it outlives each service instance. Set by a successful load or expand (or
   * setCurrentPlaylist), and read by expand and save.
   */
  private static Playlist currentPlaylist;

  /**
   * Creates an IntentService for managing a playlist file off the UI thread.
   */
  public Podcast1962_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Podcast1962_PlaylistManager");
  }

  /**
   * Max age 0 means no age limit in loadPlaylist; an intent without this extra would instead get
   * the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast1962_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum
    return intent;
  }

  /**
   * Returns a playlist only if the file opened without cancel or failure and is young enough;
   * otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancel without failure
   * sets no status here and leaves LOADING for the caller to detect.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFileStore();
    if (loader != null) {
      try {
        // The time is taken before open, so the time spent opening does not add to the file's age.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long fileAge = now - loader.timestamp;
          // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, fileAge
          // exceeds the limit and the result is STALE and null. Under a limit, a future timestamp
          // (negative age) is also stale; a maxAge of 0 or less skips the check.
          if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before currentPlaylist is updated in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
   * otherwise the file is written and PLAYLIST_SAVED is sent with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // While status is SAVING, onDestroy leaves the loader alone.
    setStatus(PlaylistStatus.SAVING);
    // Write out the playlist.
    loader = new Playlist.PlaylistFileStore(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new status before the
   * next step or broadcast happens.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPref = getSharedPreferences(
        "com.SoldeDex.andapps14.Podcast1962.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so that receivers can tell which stage failed. The filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String intentFileName, String intentPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (intentFileName != null) {
      intent.putExtra(Podcast1962_PlaylistManager.EXTRA_FILENAME, intentFileName);
    }
    if (intentPlaylistId != null) {
      intent.putExtra(Podcast1962_PlaylistManager.EXTRA_PLAYLIST_ID, intentPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix() {
    return "com.SoldeDex.andapps14.Podcast1962.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN if setStatus has never written. The stored name must match a PlaylistStatus
   * constant, because valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
        "com.SoldeDex.andapps14.Podcast1962.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains("STATUS")) {
      readStatus = PlaylistStatus.valueOf(
          sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return readStatus;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus readStatus = readStatus(contextWrapper);
    return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus readStatus = readStatus(contextWrapper);
    return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A destroy during a save lets the write finish. A load is stopped by setting the loader's
    // state field directly to CANCELLED.
    if (status != PlaylistStatus.SAVING) { // Never cancel saving
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day if the extra is absent; createLoadIntent always passes 0.
        long maxAgeMillisecs =
            intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day default
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a playlist read before a cancel arrived
          // is dropped and never becomes current.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          } else if (playlist != null) {
            // Broadcast the loaded playlist.
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending, so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // Broadcast the fact that no playlist was loaded, since no broadcast was done in above code.
            Intent notLoaded = new Intent();
            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded, typically STALE, NOT_FOUND or
            // ERROR_LOADING.
            notLoaded.putExtra(EXTRA_STATUS, status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoaded);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        boolean ok = true;
        if (playlist != null) {
          String playlistId = playlist.id;
          Playlist newPlaylist = null;
          // All four IDs are needed: the 0 default is not a valid resource ID, and getStringArray
          // throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename passes this test, and savePlaylist later rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
              saveAfterExpanding = true;
            }
          }
          // A cancel received before expansion begins ends the request here.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            newPlaylist = null;
            Resources r = getResources();
            if (r != null) {
              // The builder keeps the id and title; link, state, sourceExt and position are copied
              // below so they carry over into the expanded playlist.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (expander != null) {
                // Get the arrays stored in the resources and populate the builder with them.
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] types = r.getStringArray(trackTypesResId);
                expander.link = playlist.link; // Carry over link.
                // Carry over target player status.
                expander.state = playlist.state;
                // Carry over sourceExt.
                expander.sourceExt = playlist.sourceExt;
                // Carry over saved position.
                expander.position = playlist.position;
                // If build() returns null, the branch below treats the expansion as failed.
                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          // Cancellation wins over a built playlist, so a cancelled result is never broadcast or
          // made current.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist from before expansion, because currentPlaylist is
            // replaced only below.
            AudioService.onPlaylistExpanded(playlist);
            // Broadcast the expanded playlist.
            if (newPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // The chained save writes newPlaylist, so the status ends as SAVED or ERROR_SAVING
            // instead of EXPANDED.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            // The expanded playlist was not built; it is not broadcasted.
            ok = false;
          }
          // Only a null build reaches here; the cancel path has already reported.
          if (!ok) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is no id to report, so the error carries neither
          // filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again and rejects a null currentPlaylist or a missing filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
            currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel acts even while the worker is
   * busy. The cancelled flag is never reset, so load and expand intents queued later on this
   * instance also end as cancelled. The cancel intent itself is still queued by super.
   */
  @Override
  public int onStartCommand(
      Intent intent,
      int flags,
      int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It records
 * each phase as a PlaylistStatus, both in a volatile field and in shared preferences, and reports
 * each outcome by local broadcast. LOAD reads a file through PlaylistFileStore. EXPAND builds a
 * new playlist from the current one plus four string-array resources through PlaylistBuilder. SAVE
 * writes the current playlist out. The result of a load or expand goes into a static field, so
 * EXPAND and SAVE rely on an earlier LOAD or on setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
 */
package com.SoldeDex.andapps14;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast1961_PlaylistManager extends IntentService {
    private static final String actionPrefix = "com.SoldeDex.andapps14.Podcast1961.PlaylistManager.";

    private static final String statusKey = "STATUS";
    private static final String sharedPrefs = "com.SoldeDex.andapps14.Podcast1961.PlaylistManager";
    private static final String extraPrefix = "com.SoldeDex.andapps14.PlaylistManager.extra.";
    /**
     * 24*60*60*1000 = 86,400,000, which fits in an int before being widened to long. It is the
     * maximum age a LOAD uses when its intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    final static String ACTION_LOAD = actionPrefix + "action.LOAD";
    final static String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    final static String ACTION_SAVE = actionPrefix + "action.SAVE";
    final static String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    final static String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    final static String EXTRA_FILENAME = extraPrefix + "FILENAME";
    final static String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    final static String EXTRA_STATUS = extraPrefix + "STATUS";

    final static String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    final static String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    
    /**
     * This is written on the worker thread and read on the main thread in onDestroy, hence
     * volatile. broadcastError reports this field, so storeStatus must run before any
     * broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander are kept in fields so that onStartCommand and onDestroy can cancel
     * them from the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistFileStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Once set, nothing in this class clears it. Every later check on this instance then sees a
     * cancel.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so it outlives the service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast1961_PlaylistManager() {
        super("Podcast1961_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
     * is above 0. A file of any age is then accepted, unlike a LOAD intent without the extra,
     * which gets one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast1961_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each failure path stores a status and returns null, so the caller learns the reason from
     * status. On success it stores FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMilliseconds) {
        playlistLoader = new Playlist.PlaylistFileStore();
        
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // This is taken before open, so the time spent opening is not counted in the file's
            // age.
            long timestamp = System.currentTimeMillis();

            playlistLoader.open(this, filename);

            if (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed()) {
                storeStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long ageMilliseconds = timestamp
                    - playlistLoader.timestamp;

            // With a max age of 86,400,000 and a file stamped 90,000,000 ms ago, the age exceeds
            // the limit and the file is STALE. A negative age, meaning the stamp is later than
            // now, is also treated as stale.
            if ((maxAgeMilliseconds > 0)
                    && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
                storeStatus(PlaylistStatus.STALE);

                return null;
            }

            playlist = playlistLoader.readPlaylist(this);

            storeStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
            
            return playlist;
        } catch (FileNotFoundException e) {
            storeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            storeStatus(PlaylistStatus.ERROR_LOADING);
        }      
        
        return playlist;
    }
    
    /**
     * This returns UNKNOWN when no status has been stored yet. Stored values are always written by
     * storeStatus using name(), so valueOf reads them back as the same constant.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context
                .getSharedPreferences(
                        sharedPrefs, 0);

        if ((pref != null)
                && pref.contains(statusKey)) {
            status = PlaylistStatus.valueOf(pref
                    .getString(statusKey,
                            PlaylistStatus.UNKNOWN
                                    .name()));
        }
        
        return status;
    }
    
    public static String getActionPrefix() {
        return actionPrefix;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast1961_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new file store, saved, and SAVED is
     * broadcast along with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            storeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
            return;
        }      

        storeStatus(PlaylistStatus.SAVING);
        
        // This replaces playlistLoader, so a cancel or onDestroy during the save acts on this
        // store rather than on the one used for loading.
        playlistLoader = new Playlist.PlaylistFileStore(
                playlist);

        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            
            storeStatus(PlaylistStatus.SAVED);
            
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(BROADCAST_CATEGORY);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            storeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }        
    }
    
    /**
     * commit() writes synchronously, so a readStatus from another component straight afterwards
     * sees the new value.
     */
    private void storeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(sharedPrefs, 0);

        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();

            if (edit != null) {
                edit.putString(statusKey, newStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name so receivers can tell which phase failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(BROADCAST_CATEGORY);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted value, so they reflect the last phase recorded until the
     * next storeStatus call. Nothing here resets it when the service is destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent,
        // so it is set before first use.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
    }

    @Override
    public void onDestroy() {
        // The store is marked cancelled only while status is not SAVING and it is loading or
        // saving. A pending or running expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) 
                && (playlistLoader != null)
                && (playlistLoader.isLoading()
                        || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }

        if ((playlistExpander != null)
                && (playlistExpander.isRunning()
                        || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                storeStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);

                if ((filename == null) || "".equals(filename)) {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                Playlist playlist = loadPlaylist(
                        filename,
                        maxAgeMilliseconds);

                // Checked after the load because onStartCommand may have set these flags
                // meanwhile. It overwrites whatever status loadPlaylist stored. An expander
                // already cancelled on this instance also makes the load count as cancelled.
                if (cancelled
                        || ((playlistLoader != null)
                                && playlistLoader.isCancelled())
                        || ((playlistExpander != null) 
                                && playlistExpander.isCancelled())) {
                    storeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                // A null result gives NOT_LOADED rather than ERROR, carrying the reason
                // loadPlaylist stored, such as STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(BROADCAST_CATEGORY);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    
                    return;
                }
                
                if (playlist == null) {
                    return;
                }

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(BROADCAST_CATEGORY);
                // Set before sending, so receivers that call getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                storeStatus(PlaylistStatus.EXPANDING);
                
                String playlistId = null;
                // The expansion is built from whatever a previous LOAD or setCurrentPlaylist left
                // here. When it is null, the action fails straight away with ERROR_EXPANDING.
                Playlist source = currentPlaylist;

                if (source != null) {
                    playlistId = source.id;
                } else {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                    return;
                }

                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // This is true only if the flag extra is true and the filename is not "". A null
                // filename still passes, because !"".equals(null) is true, and savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent
                                .getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false));
                
                Playlist playlist;

                // Cancellation is checked once before building and again after build.
                if (cancelled) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The builder takes the source id and title, then copies the author,
                        // language, category and image URL from the source. Tracks come from the
                        // four parallel resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                    source.id,
                                    source.title);

                        if (playlistExpander != null) {
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.author = source.author;
                            expander.language = source.language;
                            expander.category = source.category;
                            expander.imageUrl = source.imageUrl;
                            playlist = expander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                } else {
                    playlist = null;
                }
                
                // A cancel that arrived during build is reported here, and the built playlist is
                // dropped.
                if ((playlistExpander != null)
                        && playlistExpander.isCancelled()) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    storeStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService gets the source playlist, while currentPlaylist is replaced by
                    // the expanded one below.
                    AudioService.onPlaylistExpanded(source);
                } else {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist == null) {
                    return;
                }

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(BROADCAST_CATEGORY);
                // This is replaced before the broadcast so that receivers see the expanded
                // playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
                
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may overwrite SAVING with ERROR_SAVING if currentPlaylist or the
                // filename is missing.
                storeStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore here, handle in onStartCommand
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
            }
            
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}

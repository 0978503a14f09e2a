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

// Handles loading and saving to file, as well as expansion of playlist,
// using an IntentService running on a background thread.
public class Podcast38832_PlaylistManager extends IntentService {

    private static final String pkgName = "com.SoldeDex.andapps14";
    private static final String ACTION_PREFIX = pkgName + ".Podcast38832.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
	public static final String EXTRA_FILENAME = pkgName + ".PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MS = pkgName + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = pkgName + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = pkgName + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = pkgName + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = pkgName + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = pkgName + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = pkgName + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = pkgName + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = pkgName + ".Podcast38832.PlaylistManager"; // PlaylistStatus stored in SharedPrefs

    // Current playlist
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFileStore playlistFile; // Must be volatile so other threads can stop its async tasks
	/**
	 * Both fields are replaced for each request and read by onStartCommand and onDestroy on other
	 * threads, so a cancel reaches whichever task is current.
	 */
	private volatile Playlist.PlaylistBuilder expander; // Must be volatile so other threads can stop its async tasks

    // Used to send messages back to the Activity
    private LocalBroadcastManager broadcaster;
    

	public Podcast38832_PlaylistManager() {
		super("Podcast38832_PlaylistManager");
	}


    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Podcast38832_PlaylistManager.class);
        i.putExtra(Podcast38832_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Podcast38832_PlaylistManager.EXTRA_MAX_AGE_MS, 0l); // 0 disables the age check
        return i;
    }


	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		// Tries to load a playlist from file. Returns null on failure.
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistFileStore();
		if (playlistFile == null) {
			// Cannot proceed.
			return null;
		}
		
        try {
            long nowMS = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A cancelled or failed read falls through with result still null and its status set.
            // The caller then checks the cancel flags.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
            	long age = nowMS - playlistFile.timestamp;
            	// A zero or negative maxAgeMS skips the check. A negative age means the file's
            	// timestamp is in the future, and it is treated as stale too. Example: maxAgeMS
            	// 86400000 with age 90000000 gives STALE.
            	if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
            		// Playlist file is too old to use
            		writeStatus(status = PlaylistStatus.STALE);
            		return null;
            	}

            	result = playlistFile.readPlaylist(this);
            	writeStatus(status = PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the result in currentPlaylist and
                // broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } else {
                writeStatus(status = playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            writeStatus(status = PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();

            writeStatus(status = PlaylistStatus.ERROR_LOADING);
        }
		
		return result;
	}


    static PlaylistStatus readStatus(final ContextWrapper wrapper)
    {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The status lives in preferences so that static callers without a
		// service instance can poll it.
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name is no longer a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
		Podcast38832_PlaylistManager.currentPlaylist = playlist;
    }


    private void savePlaylist(final Playlist playlist, final String filename)
    {
		// Saves the playlist to file and broadcasts the result.
		if (playlist != null && filename != null && !"".equals(filename)) {		
			writeStatus(status = PlaylistStatus.SAVING);
			
			// This field is overwritten, so a cancel that arrives during the save targets this
			// store and not an earlier load.
			playlistFile = new Playlist.PlaylistFileStore(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				// Success!
				writeStatus(status = PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is a bit odd, but we still need to write the status to SharedPrefs in case some other thread is waiting for a change.
		status = PlaylistStatus.ERROR_SAVING;
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }


	private void writeStatus(final PlaylistStatus newStatus)
	{
		// The field is set first, so broadcasts read the new status even if the preferences write
		// fails.
		status = newStatus; // Fail safe: do not rely on successful write to SharedPrefs.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("STATUS", newStatus.name());
	            // commit is synchronous, so pollers on other threads see the value once this
	            // returns.
	            editor.commit();
	        }
		}
	}


    private void broadcastError(final String filename, final String playlistID)
    {
        // Tells receiver that something has gone wrong loading, saving or expanding a playlist.
        // Status stored.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller must call writeStatus before this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);	
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(i);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}


    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach our Activity without reaching outside the current app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
    	// Tries to stop any async tasks currently running.
    	// The file store is not interrupted while the playlist is being saved.
    	if (status != PlaylistStatus.SAVING && playlistFile != null &&
    			(playlistFile.isLoading() || playlistFile.isSaving())) {
    		playlistFile.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }


    @Override
	protected void onHandleIntent(Intent intent) {
		// Handles Intents via IntentService.
		// PRECONDITION This method is NOT called on the GUI thread.
		
        if (intent == null) {
            // Intent must not be null
            return;
        }

        final String action = intent.getAction();

    	if (ACTION_LOAD.equals(action)) {
    		writeStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// An intent without the extra gets a 24-hour limit (24 * 3600000 = 86400000 ms).
        	// createLoadIntent passes 0 to turn the limit off.
        	final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 3600000l);

        	Playlist result = null;

        	if (filename != null && !"".equals(filename)) {
        		result = loadPlaylist(filename, maxAgeMS);
        		// Cancellation wins over a successful load, and nothing is broadcast as loaded.
        		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
        			writeStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        	} else {
        		// This is a bit odd, but we still need to write the status to SharedPrefs in case some other thread is waiting for a change.
        		writeStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}

    		if (result != null) {
				// The parent Activity should be listening for this message so it knows the playlist is updated.
				Intent i = new Intent();
	            i.setAction(BROADCAST_PLAYLIST_LOADED);
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            // The shared static playlist is replaced only on success. A failed load keeps the
	            // previous playlist.
	            currentPlaylist = result;
	            i.putExtra(EXTRA_FILENAME, filename);
	            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	            broadcaster.sendBroadcast(i);
    		} else {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
    		}
    		
        } else if (ACTION_SAVE.equals(action)) {
    		writeStatus(PlaylistStatus.SAVING);
        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_EXPAND.equals(action)) {
    		writeStatus(PlaylistStatus.EXPANDING);
    		// A local reference is taken so that a concurrent setCurrentPlaylist cannot change the
    		// playlist in the middle of expansion.
    		final Playlist currentCopy = currentPlaylist; // Long-running expander tasks should hold their own copy

    		final String currentPlaylistID;
    		Playlist newPlaylist = null;

    		if (currentCopy != null) {
    			currentPlaylistID = currentCopy.id;
    			final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A null filename passes this check, so a save is attempted and savePlaylist then
    			// reports ERROR_SAVING.
    			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    			Resources res = null;
    			String[] files = null, titles = null, descs = null, types = null;

    			if (cancelled) {
    				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, currentCopy.id);
    				return;
    			} else if (currentCopy != null && (res = getResources()) != null) {
    				// Go from encoded playlist to complete playlist
    				this.expander = new Playlist.PlaylistBuilder(currentCopy.id, currentCopy.title);
        			if (expander != null) {
						// A resource ID of 0, which is the default when an extra is absent, makes
						// getStringArray throw Resources.NotFoundException.
						files = res.getStringArray(filesRes);
						titles = res.getStringArray(titlesRes);
						descs = res.getStringArray(descRes);
						types = res.getStringArray(typesRes);
						expander.folder = currentCopy.folder;
						expander.author = currentCopy.author;
						expander.description = currentCopy.description;
						expander.imageUrl = currentCopy.imageUrl;
                        newPlaylist = expander.addTracks(files, titles, descs, types).build();
        			}
    			}

    			if (expander != null && expander.isCancelled()) {
    				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, currentPlaylistID);
    				return;

    			} else if (newPlaylist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    // The pre-expansion copy is passed here, not newPlaylist.
                    AudioService.onPlaylistExpanded(currentCopy);

    				// Indicate that the playlist has been updated
    				if (newPlaylist != null) {
						// The parent Activity should be listening for this message so it knows the playlist is updated.
						Intent i = new Intent();
			            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            currentPlaylist = newPlaylist;
			            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			            broadcaster.sendBroadcast(i);
    				}

    				if (saveAfterExpanding) {
    					// This runs after the EXPANDED broadcast, so the final stored status
    					// becomes SAVED or ERROR_SAVING.
    					savePlaylist(newPlaylist, filename);
    				}

    			} else {
    				writeStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, currentPlaylistID);
					return;
    			}

    		} else {
    			writeStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
        	
        } else if (ACTION_CANCEL.equals(action)) {
    		// Cancelling is handled in onStartCommand, before the request queue is processed.
        }
	}
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Processes startService() calls. Returns how the system should handle service termination.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	// This runs on the main thread right away, whereas onHandleIntent only sees queued
        	// intents in order. The flag is checked between steps of the running request.
        	cancelled = true;
        	if (playlistFile != null) {playlistFile.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;}
        	if (expander != null) {expander.cancel();}
        	stopSelf();
        }
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}

/*
 * Runs playlist jobs (load from file, expand from resource arrays, save to file) one intent at a
 * time on the IntentService worker thread and reports each outcome through local broadcasts. Every
 * step writes a PlaylistStatus to both a field and shared preferences, so other components can
 * poll it through the static readStatus-based getters. The static currentPlaylist is the shared
 * hand-off: LOAD and EXPAND replace it, and EXPAND and SAVE read it. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or builder and stops the
 * service.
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

public class Podcast38834_PlaylistManager extends IntentService {
	
	//
	// Member variables
	//
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError copies this field into its ERROR broadcast, so setStatus must run before each
	 * error broadcast; volatile because onStartCommand and onDestroy read or act beside the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load or save and kept in a field so the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	//
	// Constructors
	//
	
	public Podcast38834_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Podcast38834_PlaylistManager");
	}
	
	//
	// Static methods
	//

	public static String getActionPrefix() {
		// The trailing dot lets action and broadcast suffixes be appended directly; with the dot
		// removed it names the status preferences file.
		return "com.SoldeDex.andapps14.Podcast38834.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context,
			String filename) {
		// Explicit component intent, so only this service receives the LOAD action.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast38834_PlaylistManager.class);
		intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	//
	// Getters
	//
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, not the field, so it reflects the last status written by any
		// instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving below also counts it.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Reads the status persisted in the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been written yet; valueOf throws
		// IllegalArgumentException if the stored name matches no constant.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		
		SharedPreferences status = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length()-1),
				Context.MODE_PRIVATE);
		
		if (status != null && status.contains("STATUS")) {
			st = PlaylistStatus.valueOf(status.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return st;
	}
	
	// private Setters
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so a broadcastError on this thread sees the new value; commit
		// writes synchronously, so a readStatus right afterwards returns it.
		status = newStatus;
		
		SharedPreferences statusStore = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length()-1),
				Context.MODE_PRIVATE);
		
		if (statusStore != null) {
			SharedPreferences.Editor editor = statusStore.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	
	//
	// Methods
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a non-saving store that is loading or saving
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading()
						|| loader.isSaving())) {
			loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
		}
		
		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			String filename;
			String playlistID;
			long maxAge;

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted before the filename check, so a bad request still leaves
				// ERROR_LOADING behind.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
				// always passes 0, which turns the check off.
				maxAge = intent.getLongExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Returns a playlist only when the file was fresh; the STALE, NOT_FOUND and
				// ERROR_LOADING paths return null with the status already set.
				playlist = loadPlaylist(filename, maxAge);
				
				// A cancel wins even if a playlist was read: it is discarded and currentPlaylist
				// keeps its old value.
				if (cancelled
						|| (loader != null
								&& loader.isCancelled())
						|| (expander != null
								&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						broadcast.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status so receivers can tell STALE from NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already in place from a LOAD or setCurrentPlaylist;
				// with none it reports ERROR_EXPANDING with no ID.
				Playlist source = currentPlaylist;
				playlistID = null;
				
				if (source != null) {
					playlistID = source.id;
					
					// Callers must supply all four array IDs, because a missing extra reads as 0.
					int filesResourceID = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceID = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceID = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceID = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Resources resources;
					String[] filenames;
					String[] titles;
					String[] descriptions;
					String[] trackTypesArray;
					playlist = null;
					
					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null
							&& (resources = getResources()) != null) {
						// Index, shuffle, repeat and position are copied from the source so the
						// expanded playlist keeps the current playback state.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						
						if (expander != null) {
							filenames = resources.getStringArray(filesResourceID);
							titles = resources.getStringArray(titlesResourceID);
							descriptions = resources.getStringArray(descriptionsResourceID);
							trackTypesArray = resources.getStringArray(trackTypesResourceID);
							
							expander.currentIndex = source.getCurrentIndex();
							expander.shuffleMode = source.shuffleMode;
							expander.repeatMode = source.repeatMode;
							expander.position = source.position;
							playlist = expander
									.addTracks(filenames, titles, descriptions, trackTypesArray)
									.build();
						}
					}
					
					// A cancel during building takes priority over any playlist that was built.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is passed the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcast.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving runs after the EXPANDED broadcast, and its SAVING then SAVED or
						// ERROR_SAVING statuses overwrite EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still being handled; the CANCEL intent is still queued
		// and later reaches the empty branch.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which repeats the cancel for anything still running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Loads the playlist from the given file unless it is older
	// than maxAge milliseconds (a maxAge of 0 means no limit).
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Published in the field before opening so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistFileStore();
		
		if (loader != null) {
			try {
				// The clock is read before open, so age is measured from that moment. Example:
				// with maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds
				// maxAge, the status is STALE, and null is returned. A timestamp in the future
				// gives a negative age and is also treated as stale.
				long currentTime = System.currentTimeMillis();
				
				loader.open(this, filename);
				// If the store was cancelled without failing, the status stays LOADING and null is
				// returned; the caller's cancel check then reports CANCELLED_LOADING.
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					
					if (maxAge > 0L
							&& (age < 0L
									|| age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename or a null playlist is reported as ERROR_SAVING, without a
		// filename extra when the name is null.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The new store replaces loader, and onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistFileStore(playlist);
		if (loader == null) { return; }
		try {
			loader.save(this, filename);
			
			// SAVED is persisted before the broadcast, so receivers that poll readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the status field rather than taking it as a parameter, so callers set the status
	 * first; filename and ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
}

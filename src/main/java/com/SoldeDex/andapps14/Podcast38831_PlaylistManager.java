/*
 * Loads, expands and saves a playlist in the background. Each request arrives as an intent and is
 * handled one at a time on the service's worker thread. Progress is stored as a PlaylistStatus in
 * shared preferences, so other components can read it through the static status checks. The last
 * loaded or expanded playlist is kept in a static field that later SAVE and EXPAND requests start
 * from. Results go out as local broadcasts. CANCEL is caught in onStartCommand, so it can stop a
 * job that is already running.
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

public class Podcast38831_PlaylistManager
extends IntentService {

	public Podcast38831_PlaylistManager() {
		super("Podcast38831_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0. The staleness check in loadPlaylist only applies
	 * when maxAge > 0, so a file of any age is accepted. An intent without this extra gets the
	 * one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.LOAD", null, ctxt, Podcast38831_PlaylistManager.class);
		intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Opens the file through a new PlaylistFileStore kept in the loader field, so onDestroy and
	 * CANCEL can mark it cancelled mid-load. On success it returns the playlist with status FRESH.
	 * Otherwise it returns null with STALE when the file is too old, NOT_FOUND when it is missing,
	 * or ERROR_LOADING on other I/O errors or when the store reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileStore();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the moment loading began.
				long time = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// reject playlists older than maxAge or dated in the future
					long diff = time - loader.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms earlier, diff 90000000
					// exceeds the limit and the load ends STALE. A timestamp 1000 ms ahead gives
					// diff -1000, which is also STALE.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent publishes it
						// as currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
				// Reached when the store was cancelled or failed during open. The status stays
				// ERROR_LOADING and null is returned, which onHandleIntent turns into a cancel or
				// not-loaded broadcast.
				setStatus(newStatus);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persists, so callers need no reference to the service.
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shPrefs = ctxt.getSharedPreferences("com.SoldeDex.andapps14.Podcast38831.PlaylistManager", 0);
		if (shPrefs != null && shPrefs.contains("STATUS")) {
			// The stored string is a constant name written by setStatus, so valueOf maps it back
			// to the same constant.
			status = PlaylistStatus.valueOf(shPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.SoldeDex.andapps14.Podcast38831.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast38831_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistFileStore and announces the outcome. Success gives
	 * SAVED and a PLAYLIST_SAVED broadcast with the filename; failure gives ERROR_SAVING and an
	 * error broadcast. A null playlist or a null or empty filename skips the write and counts as a
	 * failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// store playlist to file
			loader = new Playlist.PlaylistFileStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);

			Intent dynIntent = new Intent();
			dynIntent.setAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_SAVED");
			dynIntent.addCategory(Intent.CATEGORY_DEFAULT);
			dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(dynIntent);
		} else {
			setStatus(newStatus);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the status both in the volatile field and in shared preferences for getStatus. commit
	 * writes synchronously, so a status read right after this call already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences shPrefs = this.getSharedPreferences("com.SoldeDex.andapps14.Podcast38831.PlaylistManager", 0);
		if (shPrefs != null) {
			SharedPreferences.Editor editor = shPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the status already set, so setStatus must run first. The
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String expanding) {
		Intent dynIntent = new Intent();
		dynIntent.setAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.ERROR");
		dynIntent.addCategory(Intent.CATEGORY_DEFAULT);
		dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
		}
		if (expanding != null) {
			dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", expanding);
		}
		broadcastManager.sendBroadcast(dynIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Podcast38831_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return (com.SoldeDex.andapps14.Podcast38831_PlaylistManager.getStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status through getStatus, not the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus curStatus = com.SoldeDex.andapps14.Podcast38831_PlaylistManager.getStatus(ctxt);
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus curStatus = com.SoldeDex.andapps14.Podcast38831_PlaylistManager.getStatus(ctxt);
		return (curStatus == PlaylistStatus.SAVING|| curStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load or expansion still running when the service is destroyed. The store is left
	 * alone while the status is SAVING, so a save in progress can finish its write.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
	    if (workIntent == null) {
	    	return;
	    }
	    String action = workIntent.getAction();
	    Intent dynIntent = null;

	    if ("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so a missing name still moves the
			// status on to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
			// default maximum age: one day
			long maxAge = workIntent.getLongExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading because CANCEL can arrive on the main thread while
			// loadPlaylist runs; a cancel then outranks whatever loadPlaylist returned.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
			// receivers can tell why nothing loaded.
			if (playlist == null) {
				dynIntent = new Intent();
				dynIntent.setAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				dynIntent.addCategory(Intent.CATEGORY_DEFAULT);
				dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", this.status.name());
				dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(dynIntent);
				return;
			}

			if (playlist != null) {
				dynIntent = new Intent();
				dynIntent.setAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_LOADED");
				dynIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist see the new playlist.
				Podcast38831_PlaylistManager.currentPlaylist = playlist;
				dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
				dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(dynIntent);
			}

			return;
		} else if ("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.EXPAND".equals(action)) {
			// Builds a new playlist with the current playlist's id, title and metadata plus tracks
			// from four string-array resources.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist derivedPlaylist = null;
			Playlist oldPlaylist = Podcast38831_PlaylistManager.currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String expanding = oldPlaylist.id;
			// Resource ids default to 0 when the extra is absent and are passed straight to
			// getStringArray.
			int filesID = workIntent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesID = workIntent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsID = workIntent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesID = workIntent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = workIntent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename still reads the flag and then
			// fails in savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : workIntent.getBooleanExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesID);
						String[] titles = resources.getStringArray(titlesID);
						String[] descriptions = resources.getStringArray(descriptionsID);
						String[] trackTypes = resources.getStringArray(trackTypesID);
						expander.author = oldPlaylist.author;
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.description = oldPlaylist.description;
						expander.link = oldPlaylist.link;
						derivedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The builder can be cancelled from onStartCommand or onDestroy while addTracks runs,
			// so its state is checked before the result is used.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expanding);
				return;
			}
			if (derivedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(oldPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expanding);
				return;
			}

			if (derivedPlaylist != null) {
				dynIntent = new Intent();
				dynIntent.setAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				dynIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced only after EXPANDED is stored and AudioService has been called with the
				// old playlist.
				Podcast38831_PlaylistManager.currentPlaylist = derivedPlaylist;
				dynIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", derivedPlaylist.id);
				broadcastManager.sendBroadcast(dynIntent);
			}
			// The status then moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING, with a
			// second broadcast after the expanded one.
			if (saveAfterExpanding) {
				savePlaylist(derivedPlaylist, filename);
			}
			return;
		} else if ("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Podcast38831_PlaylistManager.currentPlaylist, workIntent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME"));
			return;
		} else if ("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
			return;
		} else {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

		    if ("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
		    }
		}
	    return super.onStartCommand(intent, flags, startId);
	}

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. SAVE and EXPAND start from it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistFileStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
}

package com.SoldeDex.andapps14;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/****************************************************************************
 * 
 * 	Loads, expands and saves playlists.
 * 
 * 	Results are announced with local broadcasts carrying the playlist id; the
 * 	caller then uses the playlist getter to obtain the currently loaded
 * 	playlist instance. The current status is kept in the shared preferences
 * 	and can be read with the static status getters.
 * 
 ***************************************************************************/
public class Podcast1953_PlaylistManager extends IntentService
{
	/**
	 * Reused for both loading and saving; onDestroy and CANCEL flag whichever operation is current
	 * by setting its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistFileStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status set; setStatus also persists it so the static getters can
	 * read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager; 
	
	/**
	 * Shared by all instances and by the static getters; it is replaced only when a load or expand
	 * succeeds, so a failed run keeps the previous playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast1953_PlaylistManager()
    {
        super("Podcast1953_PlaylistManager");
    }

	// Getters/setters for the currently loaded playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast1953_PlaylistManager.currentPlaylist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return "com.SoldeDex.andapps14.Podcast1953.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		// The max age is set to 0, which makes loadPlaylist skip the staleness check; an intent
		// without this extra gets one day instead.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast1953_PlaylistManager.class);
		intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Uses commit() rather than apply() so the stored status is written before the broadcast that
	 * follows, and readers of readStoredStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.SoldeDex.andapps14.Podcast1953.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStoredStatus(wrapper);
		return PlaylistStatus.EXPANDING == status; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStoredStatus(wrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status; 
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStoredStatus(wrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * Falls back to UNKNOWN when no status was ever stored; valueOf throws if the stored text is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.SoldeDex.andapps14.Podcast1953.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/********************************************* 
	 * onCreate()
	 *********************************************/
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/********************************************* 
	 * onDestroy()
	 *********************************************/
	@Override
	public void onDestroy()
	{
		// cancel running operations, except a save in progress
		if (PlaylistStatus.SAVING != this.status)
		{
			if (this.playlistLoader != null && (this.playlistLoader.isLoading() || 
					this.playlistLoader.isSaving()))
				this.playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || 
				this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * onStartCommand() - Called by the system every time a client explicitly 
	 * starts the service by calling startService() with a certain "action".
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, on the calling thread, because onHandleIntent runs queued
		// intents one at a time and would only see it after the current job ends.
		if (null != intent && "com.SoldeDex.andapps14.Podcast1953.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			//we may have to cancel a loading or expanding operation...
			cancelled = true;
			
			if (null != this.playlistLoader)
				this.playlistLoader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			
			if (null != this.playlistExpander)
				this.playlistExpander.cancel();
			
			// The stopSelf call stops the service once the queue is empty, which also runs
			// onDestroy.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * onHandleIntent() - part of the IntentService class. Will be called
	 * asynchronously by the system when we use startService(),handling each
	 * Intent one at a time until the job is done.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if (null == intent)
			return;
				
		// get the action passed to the service
		final String action = intent.getAction();
		
		
		if ("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			// get extras from the Intent.
			String fileName = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
			// Used only when the extra is absent; createLoadIntent always passes 0, which disables
			// the age check.
			long maxAgeMillis = intent.getLongExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);//one day
			
			if (null != fileName && !"".equals(fileName))
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// A cancel from any source (the flag, the loader or the expander) counts, so a
				// playlist read just before the cancel is discarded and not published.
				if (!cancelled && (this.playlistLoader == null || !playlistLoader.isCancelled()) && (this.playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (playlist != null)
					{
						//load succeded
						if (null != playlist)
						{
							// We probably didn't get the task on the main thread.
							// So send a broadcast to the intended recipient letting
							// them know that a playlist has been loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Publish the playlist before broadcasting so that receivers calling
							// getCurrentPlaylist get this instance.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					else
					{
						//load failed
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell the causes apart.
						broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
				else
				{
					//load cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(fileName, null);
				}
			}
			else
			{
				//wrong arguments
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(fileName, null);
			}
		}
		else if ("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// The builder reads fields from this same object, and AudioService is given this same
			// object after expansion.
			Playlist basePlaylist = currentPlaylist;//NOT A COPY!
			if (basePlaylist == null)
			{
				//nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			String basePlaylistId = basePlaylist.id;
			// A missing resource id stays 0, and getStringArray then throws
			// Resources.NotFoundException, which this method does not catch.
			int filesResourceId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
			// A null filename still passes this check; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			if (cancelled)
			{
				//expanding cancelled before we even started
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, basePlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (null != resources)
				{
					// build the expanded playlist from the base one
					playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
					if (null != playlistExpander)
					{
						String[] files = resources.getStringArray(filesResourceId);//MAYBE USE ASSET FILES INSTEAD?
						String[] titles = resources.getStringArray(titlesResourceId);//MAYBE USE ASSET FILES INSTEAD? 
						String[] descriptions = resources.getStringArray(descriptionsResourceId);//MAYBE USE ASSET FILES INSTEAD? 
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);//MAYBE USE ASSET FILES INSTEAD?
						playlistExpander.author = basePlaylist.author;
						playlistExpander.description = basePlaylist.description;
						playlistExpander.imageUrl = basePlaylist.imageUrl;
						playlistExpander.category = basePlaylist.category;
						playlist = playlistExpander.addTracks(files, 
									titles, 
									descriptions, 
									trackTypes).build();
					}
				}
			}
			
			// Checked after building so a cancel that arrives during addTracks/build wins even if
			// a playlist was returned.
			if (null != playlistExpander && playlistExpander.isCancelled())
			{
				//expanding cancelled while working on it
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, basePlaylistId);
			}
			else
			{
				if (null != playlist)
				{
					//expanding succeded
					setStatus(PlaylistStatus.EXPANDED);
	
					// Passes the base playlist, not the expanded one; currentPlaylist is switched
					// only a few lines later.
					AudioService.onPlaylistExpanded(basePlaylist);
					
					if (null != playlist)
					{
						// We probably didn't get the task on the main thread.
						// So send a broadcast to the intended recipient letting
						// them know that a playlist has been expanded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save happens only after the EXPANDED broadcast, so receivers see the
					// expansion before any SAVED or ERROR broadcast.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					//expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, basePlaylistId);
				}
			}
		}
		else if ("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// If nothing is loaded, playlist is null and savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, fileName);
		}
		else if ("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.action.CANCEL".equals(action))
		{
			// handled in onStartCommand()
		}
	}

	/**
	 * Returns null on stale, missing, failed or cancelled reads; the status set here tells which
	 * case happened.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.playlistLoader = new Playlist.PlaylistFileStore();
		if (null == this.playlistLoader)
			return playlist;
		
		try
		{
			long savedMillis = System.currentTimeMillis();
			
			playlistLoader.open(this, fileName);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Example: saved at 1,000 and now 86,401,000 gives an age of 86,400,000, exactly one
			// day, which is still accepted with the default. A negative age (a timestamp in the
			// future) is treated as stale.
			long ageMillis = savedMillis - playlistLoader.timestamp;
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}
			
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader from an earlier load, so a later cancel is aimed at this write.
			this.playlistLoader = new Playlist.PlaylistFileStore(playlist);
			if (null == this.playlistLoader)
				return;
			
			try
			{
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// We probably didn't get the task on the main thread.
				// So send a broadcast to the intended recipient letting
				// them know that a playlist has been saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				//fall through...
			}
		}
		
		// Reached both for bad arguments and for a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status, with the file name and playlist id only when they are known.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1953.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}

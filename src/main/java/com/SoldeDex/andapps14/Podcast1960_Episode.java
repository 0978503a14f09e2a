/*
 * Shows one episode of a podcast playlist with play, pause, seek, download, delete and share
 * controls, and keeps those controls in step with two bound services: AudioService plays audio,
 * and AudioCacheService downloads files and stores a status and a progress position for each URI.
 * onStart binds both services and registers three local broadcast receivers, and onStop unbinds
 * and unregisters them. As a result, the service fields are non-null only between a connection
 * callback and the next onStop. The shown track is trackIndex into the shared playlist, and
 * getCurrentUri turns it into the key for every cache lookup. Broadcasts update the seek bar,
 * status text and menu items only when they concern that URI or track.
 */
package com.SoldeDex.andapps14;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast1960_Episode extends AndromoActivity
{
	/**
	 * -1 means the id is not resolved yet. onCreate fills it once through AppIdentity.getId, and
	 * showTrack uses it to build the analytics category.
	 */
	int activityId = -1;

	/**
	 * Static, so every instance of this activity shares one helper. It is read only by
	 * isParentReachable.
	 */
	private static NavigationHelper parentHelper = new NavigationHelper();

	private int toolbarColor;
	/**
	 * -1 means no track is shown. Only showTrack assigns it, and only when the playlist has an
	 * item at the requested index. onSaveInstanceState saves it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Static flag that gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * May be replaced by the service's own Playlist instance in onServiceConnected when both
	 * describe the same playlist, so that index and state reads match the service.
	 */
	private Playlist playlist;
	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Starts as STREAM and is overwritten in every onStart from PodcastPreferences. It decides how
	 * the play button and the context Play item handle a remote item that is not yet downloaded.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set in onServiceConnected and cleared on disconnect or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set before bindService is called, so that onStart does not bind twice while a connection is
	 * pending, and so that onStop still unbinds when the connection never completed.
	 */
	private boolean serviceBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Flipped on each tick of timeBlinker, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible;
	
	/**
	 * Starting value only. applyTint replaces it in onCreate and again when the toolbar swatch
	 * arrives, and every icon and text tint reads it.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast1960_activity_title);
		
		// Swaps the stub for the episode_controls layout. Passing -1 to setInflatedId leaves the
		// inflated root with the id it has in its own layout. If inflate returns null, the stub is
		// hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(-1);
       	 
			View viewRoot = musicControls.inflate();
			if(viewRoot == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		
		// The buttons live in the inflated controls, so they are looked up only after inflation.
		// Each one is registered for a context menu, so a long press opens the play and download
		// menu built in onCreateContextMenu.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if(activityId == -1)
		{
			activityId = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast1960");
		}
		
		// Restores the shown index after recreation. showTrack runs here only if playlist is
		// already set; otherwise onStart shows the stored index once it has loaded the playlist.
		if(savedInstanceState != null)
		{
			this.trackIndex = savedInstanceState.getInt("Track");
			if((playlist != null) && (this.trackIndex != -1))
			{
				showTrack(this.trackIndex);
			}
		}
		
		// Shows the track from the launching intent only when a playlist is already present and no
		// index was restored. With trackIndex still -1, onStart later reads the same TRACK_INDEX
		// extra.
		if((playlist != null) && (this.trackIndex == -1))
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast1960_PlaylistManager.getCurrentPlaylist();
				
				showTrack(trackIndex);
			}
		}
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// This value is the one applyTint treats as a request to take the text color from the
		// toolbar theme.
		applyTint(0xFFFFFFFF);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast1960_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static NavigationHelper with the "material" key.
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Stops the blink timer that startTimeBlink may have started, before the base class tears
		// the activity down.
		timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before super.onBackPressed, so the activity closes even if the base
		// class would otherwise handle the back press itself.
		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps references to four items so that updateGotoTrackItem and updateCacheMenuItems can
		// toggle their visibility later without a new menu lookup.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is on, the share item is pinned to the toolbar with its own icon; otherwise
		// it is removed from the menu entirely.
		if(shareEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Finishes through the three-argument overload of the base class rather than the standard
		// Activity method.
		return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is requested first, while audioCacheService still holds the bound instance; the
		// cache block below sets it to null.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinds when the service is connected or only requested, then clears both flags and the
		// reference so that the next onStart binds again from scratch.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if(cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		// Each receiver is unregistered and set to null, so onStart builds and registers a fresh
		// one. While the activity is stopped, no broadcast reaches these handlers.
		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// These two cached views are dropped so that they are looked up again with findViewById.
		// The other cached views are kept.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onStart()
	{
		// Order matters here: the playlist and shown track come first, then the play mode, then
		// service binding, then receivers, and last syncSeekBar. The seek bar logic reads the
		// fields that the earlier steps set.
		super.onStart();

		if(playlist == null)
		{
			playlist = Podcast1960_PlaylistManager.getCurrentPlaylist();
		}
		
		if(playlist != null)
		{
			// A trackIndex kept from an earlier start wins over the intent extra. The extra is
			// read only when nothing has been shown yet.
			int trackIndex = -1;
			if(this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		// Binds to the audio service with the START action and player type 2. Type 2 is the same
		// value this activity writes to audioService.playerType and checks in STATE_CHANGED
		// broadcasts.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			
			Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound && !cacheBindRequested)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			cacheBindRequested = true;
			
			Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if(cacheBound && (audioCacheService != null))
		{
			// These two file names are the only ones the LOADED broadcast handler reacts to.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Podcast1960_cache.dat");
		}
		
		if(audioReceiver == null)
		{
			// Playback broadcasts. Their filter, and those below, add CATEGORY_DEFAULT.
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if(downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();

			if(downloadReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		
		if(audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if(audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Does nothing useful until audioService is connected. onServiceConnected calls it again
		// once the binding completes.
		syncSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls see the new extras. The playlist is swapped only
		// when the manager has one, and an index of -1 keeps the current track on screen.
		if(intent != null)
		{
			setIntent(intent);
			Playlist nowPlaylist = Podcast1960_PlaylistManager.getCurrentPlaylist();
			if(nowPlaylist != null)
			{
				playlist = nowPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stores -1 when no track is shown. onCreate then finds -1 and defers to the intent.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		// A swatch of 0xFFFFFFFF is treated as no color, and the panels keep their backgrounds.
		// Any other swatch colors both the controls bar and the episode header.
		if(swatchColor != 0xFFFFFFFF)
		{
			toolbarColor = swatchColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(bodyTextColor);
	}

	/**
	 * With bodyTextColor equal to 0xFFFFFFFF, the text color of the toolbar_theme attribute is
	 * used. If that attribute resolves to 0, tintColor keeps its previous value. Any other color
	 * is used as given. SRC_IN keeps each icon's shape and replaces its pixels with tintColor.
	 */
	private void applyTint(int bodyTextColor)
	{
		if(bodyTextColor == 0xFFFFFFFF)
		{
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeAttr != 0)
			{
				bodyTextColor = ThemeUtils.getThemeTextColor(this, themeAttr);
				tintColor = bodyTextColor;
			}
		}
		else
		{
			tintColor = bodyTextColor;
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if(textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if(textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if(textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the menu from live state. Entries appear only when both the cache service and a
		// playlist exist; otherwise the menu has just its header.
		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if((audioCacheService != null) && (playlist != null))
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			// First branch: the item plays without downloading, because it is missing, not remote,
			// or already downloaded. Second branch: the item is remote and not cached, so
			// download, cancel and stream options apply.
			if((item == null) || (!item.isRemote()) || (audioCacheService.isDownloaded(getCurrentUri())))
			{
				if(audioService == null)
				{
					if((!isCurrentTrackActive() || (!audioService.isPlaying())))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Play is offered unless this track is the service's active one and is
					// playing. Pause is offered only while it plays, and Stop while it plays or is
					// paused.
					if((!isCurrentTrackActive() || (!audioService.isPlaying())))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if(isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				// Download entries need the static flag and a cache state that canDownload
				// accepts, so nothing already queued, downloading, downloaded or playing.
				if(downloadEnabled)
				{
					if(canDownload(getCurrentUri()))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if(isQueued(getCurrentUri()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				// Streaming is offered only when the cache state is none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING and PAUSED. For example, a QUEUED or CANCELLED
				// item can still be streamed.
				boolean canStream = false;
				if(audioCacheService != null)
				{
					CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
					canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
							(cacheState != CacheItem.CacheState.DOWNLOADING) &&
							(cacheState != CacheItem.CacheState.DOWNLOADED) &&
							(cacheState != CacheItem.CacheState.PLAYING) &&
							(cacheState != CacheItem.CacheState.PAUSED);
				}
				if(canStream)
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if(isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			if(seekBar != null)
			{
				// Rewind makes sense only when the bar sits past position 0.
				if(seekBar.getProgress() > 0)
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			
			if(audioCacheService.isDownloaded(getCurrentUri()))
			{
				addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if its id is not already present, because both branches above can add the
	 * same Play, Pause or Stop ids. Order 0 leaves items in the order they were added.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId)
	{
		if(menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, 0, titleResId);
		}
	}

	/**
	 * Ids for the items added in onCreateContextMenu. Any id outside this set falls through to
	 * super.onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12; 
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13; 
	private static final int CONTEXT_MENU_STREAM = 14; 
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Cases that break reach the "Play" analytics event at the end; cases that return skip it.
		// Download-and-play breaks only when the item exists, so only then is it logged as a play.
		Intent intent;
		
		switch(item.getItemId())
		{
			case(CONTEXT_MENU_DOWNLOAD_AND_PLAY):
				if(playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if(playlistItem != null)
					{
						// A fresh request code from RequestCodes.next keeps this PendingIntent
						// separate from others built from a matching intent. The cache service is
						// handed this intent to start playback once the download finishes.
						int playIntentRequestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast1960.createPlayIntent(this, playlist, trackIndex, playlistItem.title, playIntentRequestCode);
						if(audioCacheService != null)
						{
							audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
						}
						else
						{
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD service intent carrying the URI and the autoplay extras.
							intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
							intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return(true);
			case(CONTEXT_MENU_DOWNLOAD):
				if(audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
					startService(intent);
				}
				return(true);
			case(CONTEXT_MENU_CANCEL_DOWNLOAD):
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return(true);
			case(CONTEXT_MENU_STREAM):
				playTrack(PlaybackMode.STREAM);
				break;
			case(CONTEXT_MENU_PLAY):
				playTrack(playMode);
				break;
			case(CONTEXT_MENU_PAUSE):
				if(isCurrentTrackActive())
				{
					pausePlayback();
				}
				return(true);
			case(CONTEXT_MENU_STOP):
				if(isPlaylistActive())
				{
					intent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return(true);
			case(CONTEXT_MENU_REWIND):
				// Seeks the service to 0 and clears the stored progress of the playlist's current
				// item. That item is the one playing, which can differ from the shown track. The
				// bar is reset only when the shown track is the active one.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);

					if((audioCacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if((getSeekBar() != null) && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return(true);
			case(CONTEXT_MENU_DELETE):
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return(true);
			default:
				return(super.onContextItemSelected(item));
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast1960");

		return(true);
	}
	
	/**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Clears only serviceBound and the reference. serviceBindRequested stays set, so onStop
		// still calls unbindService for this connection.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceReference. If that reference is empty,
			// the connection is ignored and serviceBound stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if(audioService == null)
			{
				return;
			}

			serviceBound = true;

			syncSeekBar();

			// Reconciles playlists. An empty service receives this playlist. If the service holds
			// the same playlist, this activity adopts the service's instance. A different playlist
			// is replaced only when it is not preparing, playing or paused, so unrelated audio
			// that is running keeps going.
			if(playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				
				if((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if(playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
					}
					else if((currentPlaylist.state != AudioService.PlaybackState.Preparing) &&
								(currentPlaylist.state != AudioService.PlaybackState.Playing) &&
								(currentPlaylist.state != AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();
				
				// If the service is paused on exactly this track, the time text stops blinking.
				if((audioService != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					AudioItem currentItem = audioService.getCurrentItem();
					if((playlistItem != null) && (playlistItem.isSameAs(currentItem)))
					{
						stopTimeBlink();
					}
				}
			}
			else
			{
				// Without a playlist of its own, the activity takes the service's playlist only if
				// that playlist is non-empty, was set with player type 2, and names this class as
				// its detail activity (or has a matching class name fragment). It then shows the
				// service's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null)
				{
					if((currentPlaylist.size() > 0) && (audioService.playerType == 2))
					{
						String className1 = Podcast1960_Episode.this.getClass().getName();
						String className2 = currentPlaylist.detailActivityClassName;
						if(className1.equals(className2) || className1.contains(currentPlaylist.classNameFragment))
						{
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// cacheBound is set even when the reference is empty; the work below runs only with a
			// live service.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			if(audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestLoad("Podcast1960_cache.dat");
				
				if(playlist != null)
				{
					// Shows the cached status of the shown item. Saved progress is restored only
					// when the audio service is not already on this exact track; otherwise
					// syncSeekBar shows the live position instead.
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null)
					{
						refreshCacheStatus(item.uri);
						
						if((audioService == null) ||
								!playlist.isSamePlaylist(audioService.getPlaylist()) ||
								(audioService.currentTrackIndex != trackIndex))
						{
							restoreSavedProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}
	};
	
	/**
	 * Both listeners are kept as fields so that updatePlayControls can swap which one handles
	 * clicks on the whole buttons area.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	private final class PlayClickListener implements View.OnClickListener
  {
		@Override
		public void onClick(View view)
		{
			// Every click is logged as a play, even when playTrack returns early without starting
			// anything.
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast1960");
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private final class PauseClickListener implements View.OnClickListener
  {
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. It also points the surrounding buttons area
	 * at the matching listener, so a tap anywhere there does what the visible button would do.
	 * Views are found lazily and cached.
	 */
	private void updatePlayControls(boolean playing)
	{
		ImageButton button;

		if(buttonsView == null)
		{
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		button = playButton;
		if(button == null)
		{
			button = (ImageButton)findViewById(R.id.play);
			playButton = button;
		}
		if(button != null)
		{
			button.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		button = pauseButton;
		if(button == null)
		{
			button = (ImageButton)findViewById(R.id.pause);
			pauseButton = button;
		}
		if(button != null)
		{
			button.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void playTrack(PlaybackMode playbackMode)
	{
		// Nothing happens without a playlist or with an index the playlist rejects.
		if((playlist == null) || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		// The service gets this playlist and autoplay before the item checks below, so it is
		// switched even when the branches then start nothing.
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
		{
			return;
		}
		
		// Local files and assets play directly. A remote item goes through the cache when it is
		// remote and not a live stream. It plays from cache when downloaded, streams in STREAM
		// mode, and otherwise is downloaded if the cache allows it.
		if(!item.isLocalFile() && !item.isAsset())
		{
			if(!item.type.isLiveStream() && item.isRemote())
			{
				// Remote items that are not live streams go through the cache. With no cache
				// service, a toast explains this and nothing starts.
				if(audioCacheService == null)
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					
					return;
				}

				// A downloaded item plays from its cached copy. The bar's position is sent as
				// SEEK_TO and stored as cache progress. The status reads STREAMING only if the
				// service is already streaming this same file; otherwise it reads PLAYING.
				if(audioCacheService.isDownloaded(item.uri))
				{
					Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);

					audioCacheService.setProgress(item.uri, seekPosition);
					
					CacheItem.CacheState cacheState = ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

					showCacheStatus(cacheState);
					
					startAudioIntent(intent);
				}
				else if(playbackMode == PlaybackMode.STREAM)
				{
					// In stream mode the same PLAY intent is sent. The status reads PLAYING only
					// when the service already plays this file from cache, and STREAMING
					// otherwise.
					Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);

					audioCacheService.setProgress(item.uri, seekPosition);
					
					CacheItem.CacheState cacheState = ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;

					showCacheStatus(cacheState);
					
					startAudioIntent(intent);
				}
				else if(canDownload(item.uri))
				{
					// In any other mode, the item is downloaded when canDownload allows it; if
					// canDownload rejects it, the tap does nothing. Progress is stored first, and
					// a false result from downloadFile shows the start-download error.
					String url = item.uri;
					if((url != null) && (url.length() > 0))
					{
						// A download starts only when StorageState says storage is writable; otherwise the
						// storage message is shown.
						if(StorageState.isWritable())
						{
							audioCacheService.setProgress(item.uri, getSeekPosition());
							if(!audioCacheService.downloadFile(url, true))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		else
		{
			  // Local files and assets skip the cache check and play at once from the bar's
			  // position, with the status shown as PLAYING.
			  Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			  intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
			  intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);

			  int seekPosition = getSeekPosition();
			  intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);

			  if(audioCacheService != null)
			  {
				  audioCacheService.setProgress(item.uri, seekPosition);
			  }
			  
			  CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING; 

			  showCacheStatus(cacheState);
			  
			  startAudioIntent(intent);
		}
	}

	private void startAudioIntent(Intent intent)
	{
		// The service is always started first. If it is not bound yet, the same intent is used to
		// bind, and onServiceConnected then syncs the bar; if it is bound, the bar syncs now.
		startService(intent);
		
		if(!serviceBound)
		{
			serviceBindRequested = true;
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncSeekBar();
		}
	}

	private void syncSeekBar()
	{
		// The bar is looked up again on every call, because onStop sets the cached reference to
		// null. All further work needs a connected audio service.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null)
			{
				// sameTrack requires the service to hold this playlist and be on the shown index.
				// Only then is the live duration and position trusted over the stored cache
				// progress.
				boolean sameTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
				if(audioService.isPrepared() && sameTrack)
				{
					seekBar.setMax(audioService.getDuration());

					int seekPosition = audioService.getPosition();
					String timeText;
					// A position of 0 or less shows "0:00" and an empty bar. For example, 65000 ms
					// is formatted by TimeFormatter and set as the bar progress.
					if(seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						
						timeText = TimeFormatter.formatTime(seekPosition); 
					}
					else
					{
						seekBar.setProgress(0);

						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					timeText = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";

					setTotalTimeText(timeText);
					
					if(audioService.isPlaying())
					{
						// Starts the one-second polling loop in seekUpdater. It is posted on the
						// bar itself, so it runs on the UI thread.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					// When the service is on another track or not prepared, the bar shows the
					// position stored for this URI by the cache. Without a cache service or item,
					// it shows 0.
					AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
					if((audioCacheService != null) && (item != null))
					{
						String timeText;
						int seekPosition = audioCacheService.getProgress(item.uri);
						if(seekPosition > 0)
						{
							seekBar.setProgress(seekPosition);
							
							timeText = TimeFormatter.formatTime(seekPosition); 
						}
						else
						{
							seekBar.setProgress(0);
							
							timeText = "0:00";
						}
					
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. The service seeks only when it is on this track,
						// but the position is always stored for the shown URI, so a later play
						// starts from there through getSeekPosition.
						if(fromUser && (audioService != null))
						{
							boolean sameTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
							if(sameTrack)
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				// The pause button appears only when the service is playing this exact track.
				updatePlayControls(audioService.isPlaying() && (sameTrack));
			}
		}
	}

	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs while the service plays or is paused, but reposts itself only while playing. A
			// pause therefore ends the loop after one more update.
			if((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean sameTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
				if(sameTrack)
				{
					// The bar moves only for the shown track. For another track the loop keeps
					// polling without touching the bar.
					int seekPosition = audioService.getPosition();
					if(seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition)); 
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
					}
				}

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// STATE_CHANGED drives the controls only when it carries player type 2 and a current
			// item, and the playlist's current index is the shown track with a matching item. Any
			// other state change resets the bar to idle controls with a blinking time.
			if("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
				int playerType = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");

				if((playerType == 2) &&
						(playlist != null) &&
						(currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// state must be the name of a PlaybackState constant; Enum.valueOf throws for
					// any other string.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayControls(playbackState == AudioService.PlaybackState.Playing);

					CacheItem.CacheState cacheState;
					// Playing syncs the bar and prefers the cache's own status for the URI over
					// PLAYING. Stopped resets the bar and prefers it over STOPPED. Paused always
					// shows PAUSED.
					if(playbackState == AudioService.PlaybackState.Playing)
					{
						syncSeekBar();
						startTimeBlink();
					
						String uri = getCurrentUri();
						cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
						showCacheStatus(cacheState);
					}
					else if(playbackState == AudioService.PlaybackState.Paused)
					{
						stopTimeBlink();
						
						cacheState = CacheItem.CacheState.PAUSED;
						showCacheStatus(cacheState);
					}
					else if(playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startTimeBlink();
					
						String uri = getCurrentUri();
						cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
						showCacheStatus(cacheState);
					}
					else if(playbackState == AudioService.PlaybackState.Preparing)
					{
						startTimeBlink();
						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if(item != null)
							{
								// A "buffering" message appears only for a remote item that is not
								// already in the cache, since a cached copy needs no buffering.
								boolean needsBuffering = (item.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)));
								if(needsBuffering)
								{
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						// The "go to current track" item changes only when playback starts.
						updateGotoTrackItem();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayControls(false);
					
					startTimeBlink();
				}
			}
			else if("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action))
			{
				String filePath = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
				// Position updates for other files are ignored. For the shown file the bar and
				// time move, and the position is also stored as cache progress so that it survives
				// leaving the screen.
				if(isCurrentFile(filePath))
				{
					int seekPosition = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);

					if(getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					
					if(audioCacheService != null)
					{
						audioCacheService.setProgress(filePath, seekPosition);
					}
				}
			}
			else if("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);
				// Follows the service to its new track. showTrack leaves the screen unchanged if
				// the index has no item.
				if(trackIndex != Podcast1960_Episode.this.trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if("com.SoldeDex.andapps14.broadcast.ERROR".equals(action))
			{
				if(audioService != null)
				{
					// The error status is shown only while a service is connected.
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each handled action acts only when its FROM_URI equals the shown track's URI.
			String action = intent.getAction();

			if("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if((url != null) && (url.length() > 0) && (url.equals(getCurrentUri())))
				{
					long bytesDownloaded = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0);

					// With a known total size, the status shows "x of y" and the progress bar
					// updates. With an unknown size (0), it shows only the bytes so far and leaves
					// the bar as it is.
					if(totalSize > 0)
					{
						showStatusMessage(TimeFormatter.formatBytesProgress(context, bytesDownloaded, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
							// The byte counts are longs while ProgressBar takes ints, so both go
							// through the same scaleBytes conversion. The bar hides once
							// progress reaches max.
							int progress = TimeFormatter.scaleBytes(bytesDownloaded);
							int max = TimeFormatter.scaleBytes(totalSize);
							
							if(downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							
							if(downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
							}
					}
					else
					{
						showStatusMessage(TimeFormatter.formatBytesProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateCacheMenuItems();
				}
			}
			else if("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Cancellation shows CANCELLED, hides the bar and refreshes the download menu
				// items.
				String url = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if((url != null) && (url.length() > 0) && (url.equals(getCurrentUri())))
				{
					CacheItem.CacheState cacheState = CacheItem.CacheState.CANCELLED;
					
					showCacheStatus(cacheState);
					
					hideDownloadProgress();
					
					updateCacheMenuItems();
				}
			}
			else if("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if((url != null) && (url.length() > 0) && (url.equals(getCurrentUri())))
				{
					String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
					// A message from the downloader is shown inside the error_message string.
					// Without one, the generic ERROR label is shown.
					if((errorMessage != null) && (errorMessage.length() > 0))
					{
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					
					hideDownloadProgress();
					
					updateCacheMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action))
			{
				String filePath = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
				// Reacts only to the two cache files this activity asks the cache service to load.
				if((filePath != null) && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast1960_cache.dat")))
				{
					updateCacheMenuItems();
				}
			}
			else if("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if((url != null) && (url.length() > 0) && (url.equals(getCurrentUri())))
				{
					updateCacheMenuItems();
				}
			}
			else if("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String url = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				// Both actions mean the file is now cached. When the shown track is the one
				// playing, its live position is stored together with DOWNLOADED; otherwise only
				// the status is set.
				if((url != null) && (url.length() > 0) && (url.equals(getCurrentUri())))
				{
							hideDownloadProgress();

							updateCacheMenuItems();
							
							showCacheStatus(CacheItem.CacheState.DOWNLOADED);
							
							if((audioCacheService != null) && (playlist != null))
							{
								int seekPosition = -1;
								if(isCurrentTrackActive())
								{
									seekPosition = audioService.getPosition();
								}
								if(seekPosition != -1)
								{
									audioCacheService.setProgressAndStatus(url, seekPosition, CacheItem.CacheState.DOWNLOADED);
								}
								else
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
								}
							}
				}
			}
			else if("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action))
			{
					final String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
					// Shows a "deleted" message at once. After 4.5 seconds it is replaced by the
					// real state: PLAYING or PAUSED from a connected service, or else the cache's
					// stored status, and the menu items are refreshed.
					if((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
					{
						showStatusMessage(context.getString(R.string.status_deleted));
					
						if(uiHandler != null)
						{
							uiHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if(audioService != null)
									{
										if(audioService.isPlaying())
										{
											showCacheStatus(CacheItem.CacheState.PLAYING);
										}
										else if(audioService.isPaused())
										{
											showCacheStatus(CacheItem.CacheState.PAUSED);
										}
										else if(audioCacheService != null)
										{
											CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri()); 
											
											showCacheStatus(cacheState);
										}
									}
									else if(audioCacheService != null)
									{
										CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri()); 
										
										showCacheStatus(cacheState);
									}

									updateCacheMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast1960_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
			}
			else if("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
				{
					CacheItem.CacheState cacheState = CacheItem.CacheState.CANCELLED;
					
					showCacheStatus(cacheState);
					
					updateCacheMenuItems();
				}
			}
			else if("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action))
			{
					String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
					if((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
					{
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
						if((errorMessage != null) && (errorMessage.length() > 0))
						{
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
					
						updateCacheMenuItems();
					}
			}
			else if("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
					// The STATUS extra must name a CacheState constant; it is parsed with valueOf,
					// then shown, and the menu is refreshed.
					String filePath = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
					if((filePath != null) && (filePath.length() > 0) && filePath.equals(getCurrentUri()))
					{
						String cacheStatusText = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");
						if(cacheStatusText != null)
						{
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(cacheStatusText);
							showCacheStatus(cacheState);
						
							updateCacheMenuItems();
						}
					}
			}
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label from getLabel.
	 */
	private void showCacheStatus(CacheItem.CacheState cacheState)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null)
		{
			if((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY))
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Prefers the cache's status for the URI and uses the fallback only when that status is NONE
	 * or no cache is bound. For example, a DOWNLOADED file reports DOWNLOADED instead of PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState playingState)
	{
		CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		return ((cacheState != CacheItem.CacheState.NONE) ? cacheState : playingState);
	}

	private boolean isCurrentFile(String filePath)
	{
		// Rejects null and empty paths before comparing with the shown URI.
		return (filePath != null) && (filePath.length() > 0) && (filePath.equals(getCurrentUri()));
	}

	/**
	 * True only when the service holds this playlist and sits on the shown index. isPlaylistActive
	 * below drops the index check.
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download. Without a
	 * cache service it is false.
	 */
	private boolean canDownload(String url)
	{
		if(audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState cacheItemState = audioCacheService.getStatus(url);
		return (cacheItemState != CacheItem.CacheState.QUEUED) &&
				(cacheItemState != CacheItem.CacheState.DOWNLOADING) &&
				(cacheItemState != CacheItem.CacheState.DOWNLOADED) &&
				(cacheItemState != CacheItem.CacheState.PLAYING);
	}
	
	/**
	 * QUEUED and DOWNLOADING both count as pending, which is what decides whether cancel is
	 * offered.
	 */
	private boolean isQueued(String url)
	{
		if(audioCacheService == null)
		{
			return false;
		}
		
		CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
		return (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
	}
	
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play requests start from the bar's progress, in the same milliseconds the bar uses. Without
	 * a bar they start from 0.
	 */
	private int getSeekPosition()
	{
		if(getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setCurrentTimeText(String timeText)
	{
		if(timeCurrentText == null)
		{
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		
		if(timeCurrentText != null)
		{
			timeCurrentText.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if(timeTotalText == null)
		{
			TextView textView = (TextView)findViewById(R.id.time_total);
			timeTotalText = textView;
		}
		if(timeTotalText != null)
		{
			timeTotalText.setText(timeText);
		}
	}

	/**
	 * Each tick shows the time if timeVisible is set and hides it otherwise, then flips the flag.
	 * Nothing happens until setCurrentTimeText has cached the view.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentText != null)
			{
				if(timeVisible)
				{
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
					
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Starts only once the time view has been cached, and forces the text visible so each blink
	 * cycle begins from a shown state.
	 */
	private void startTimeBlink()
	{
		if((timeBlinker != null) && (timeCurrentText != null))
		{
			timeBlinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopTimeBlink()
	{
		if(timeBlinker != null)
		{
			timeBlinker.stop();
		}
	}

	private void resetSeekBar()
	{
		// Clears both the bar and the time text.
		if(getSeekBar() != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateGotoTrackItem()
	{
		if(gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			// Hidden without a service, without a shown track, when the service plays another
			// playlist, or when the shown track already is the current one. The menu is rebuilt
			// only when visibility actually changes.
			boolean hideItem = ((audioService == null) || (trackIndex == -1) || (!isPlaylistActive()) || ((playlist != null) && (playlist.getCurrentIndex() == trackIndex)));
			if(visible != !hideItem)
			{
				gotoTrackItem.setVisible(!hideItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void pausePlayback()
	{
		// Acts only for the shown track. The cache records PAUSED before the PAUSE action goes to
		// the service.
		if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))
		{
			if(audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void updateCacheMenuItems()
	{
		// Recomputes the download, cancel and delete items, and rebuilds the menu only if one of
		// them changed, so frequent progress broadcasts do not force a redraw each time.
		boolean changed = false;
		
		if((audioCacheService == null) || (playlist == null))
		{
			if((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		else
		{
			String uri = getCurrentUri();
			
			AudioItem item = playlist.getItem(trackIndex);
			// cacheable means a remote item that is not yet downloaded. Download also needs
			// canDownload, and cancel needs a DOWNLOADING status.
			boolean cacheable = (item != null) && item.isRemote() && !audioCacheService.isDownloaded(uri);
			
			if(downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();

				boolean newVisible = cacheable && canDownload(uri);
				if(visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();

				boolean newVisible = cacheable && (audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
				if(visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if(deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();

				// Delete shows for a remote item whose file is in the cache.
				boolean newVisible = (item != null) && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
				if(visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		
		if(changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void showTrack(int trackIndex)
	{
		AudioItem lastItem;
		String title = "";
		String date = "";
		String description = "";
		
		// An index with no item leaves trackIndex and the screen unchanged. Otherwise the index is
		// stored first, because getCurrentUri and the helpers below read it.
		lastItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
		if(lastItem != null)
		{
			this.trackIndex = trackIndex;

			title = lastItem.title;
			description = lastItem.description;

			if(lastItem.date != null)
			{
				if(lastItem.date.length() > 0)
				{
					// A parsable date shows as a relative span at minute resolution with
					// abbreviated units. An unparsable date is shown as its raw string, and an
					// empty one hides the date view.
					Date pubDateUtc = DateParser.parse(lastItem.date);
					Date now = new Date();
					if(pubDateUtc != null)
					{
						date = DateUtils.getRelativeTimeSpanString(pubDateUtc.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = lastItem.date;
					}
				}
			}
			
			TextView textView = (TextView)findViewById(R.id.title_text);
			if(textView != null)
			{
				textView.setText(title);
			}

			String trackText = "";
			textView = (TextView)findViewById(R.id.track_text);
			if((this.trackIndex != -1) && (playlist != null))
			{
				// Shows a one-based position. For example, trackIndex 0 in a 12-item playlist
				// passes 1 and 12 to the x_of_y string.
				trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				
				if(textView != null)
				{
					textView.setText(trackText);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else if(textView != null)
			{
				textView.setVisibility(View.GONE);
			}

			textView = (TextView)findViewById(R.id.date_text);
			if((date != null) && (date.length() > 0))
			{
				if(textView != null)
				{
					textView.setText(date);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else if(textView != null)
			{
				textView.setVisibility(View.GONE);
			}

			if(description == null)
			{
				description = getString(R.string.no_description);
			}
			
			textView = (TextView)findViewById(R.id.description_text);
			if(textView != null)
			{
				textView.setText(description);
			}

			// With artistLine empty, hasArtistLine is false, so the else branch hides the artist
			// heading, line and text.
			String artistLine = "";
			boolean hasArtistLine = (artistLine.length() > 0);
			
			TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
			View artistLineView = (View)findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)findViewById(R.id.artist_text);
			
			if(hasArtistLine)
			{
				if(artistHeadingTextView != null)
				{
					artistHeadingTextView.setVisibility(View.VISIBLE);
				}
				if(artistLineView != null)
				{
					artistLineView.setVisibility(View.VISIBLE);
				}
				if(artistTextView != null)
				{
					artistTextView.setText(artistLine);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(artistHeadingTextView != null)
				{
					artistHeadingTextView.setVisibility(View.GONE);
				}
				if(artistLineView != null)
				{
					artistLineView.setVisibility(View.GONE);
				}
				if(artistTextView != null)
				{
					artistTextView.setVisibility(View.GONE);
				}
			}
			
			String uri = lastItem.uri;
			refreshCacheStatus(uri);
			
			CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE; 
			// The download bar stays visible only while this URI is downloading.
			if(cacheState != CacheItem.CacheState.DOWNLOADING)
			{
				hideDownloadProgress();
			}
			
			restoreSavedProgress(lastItem.uri);
			
			// Duration is stored in seconds and the bar works in milliseconds. For example, 90
			// becomes 90000, which sets both the bar maximum and the total time text.
			if(lastItem.duration > 0)
			{
				setTotalTimeText(TimeFormatter.formatTime(lastItem.duration * 1000));
				if(getSeekBar() != null)
				{
					seekBar.setMax(lastItem.duration * 1000);
				}
			}

			updateGotoTrackItem();
			updateCacheMenuItems();

			// Mirrors the STATE_CHANGED handling, using the service's current state, so a track
			// opened mid-playback shows matching controls and status at once.
			if(audioService != null)
			{
				updatePlayControls(audioService.isPlaying());
				AudioService.PlaybackState state = audioService.getState();
				if(state == AudioService.PlaybackState.Playing)
				{
					syncSeekBar();
					startTimeBlink();
					
					String uri2 = getCurrentUri();
					cacheState = resolveCacheStatus(uri2, CacheItem.CacheState.PLAYING);
					showCacheStatus(cacheState);
				}
				else if(state == AudioService.PlaybackState.Paused)
				{
					stopTimeBlink();
					
					cacheState = CacheItem.CacheState.PAUSED;
					showCacheStatus(cacheState);
				}
				else if(state == AudioService.PlaybackState.Stopped)
				{
					resetSeekBar();
					startTimeBlink();
					
					String uri2 = getCurrentUri();
					cacheState = resolveCacheStatus(uri2, CacheItem.CacheState.STOPPED);
					showCacheStatus(cacheState);
				}
				else if(state == AudioService.PlaybackState.Preparing)
				{
					startTimeBlink();	
					
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(this.trackIndex);
						if(item != null)
						{
							boolean needsBuffering = (item.isRemote() && ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)));
							if(needsBuffering)
							{
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}

			getActivityTitleForAnalytics();
			// The category includes the app name looked up from activityId, and the label is the
			// episode title.
			Analytics.trackEvent("Podcast (" + AppIdentity.getAppName(this, activityId) + ")", "Show Track", title);
		}
	}

	private void refreshCacheStatus(String uri)
	{
		if(audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getStatus(uri); 
			showCacheStatus(cacheState);
		}
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item. Every
	 * cache lookup and URI comparison is keyed by this value.
	 */
	private String getCurrentUri()
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				String uri = item.uri;
				return uri;
			}
		}
				
		return "";
	}

	private void showStatusMessage(String message)
	{
		// Shares the cached statusText view with showCacheStatus, so the last call of either one
		// decides what the line shows.
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreSavedProgress(String uri)
	{
		if(audioCacheService != null)
		{
			// Only a positive stored position moves the bar. Zero or less leaves the bar where it
			// is.
			int seekPosition = audioCacheService.getProgress(uri);
			if(seekPosition > 0)
			{
				if(getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition)); 
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The "go to current track" item shows only when the service holds this playlist, the
		// playlist has a current index, and that index is not the shown one.
		if(gotoTrackItem != null)
		{
			if((playlist == null) || (audioService == null))
			{
				gotoTrackItem.setVisible(false);
			}
			else
			{
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean hasCurrentTrack = (currentTrack != -1);

				gotoTrackItem.setVisible(isPlaylist && hasCurrentTrack && (currentTrack != trackIndex));
			}
		}

		// Download items need the static flag, a bound cache and a playlist. Without all three,
		// every download item is hidden.
		if(downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			String uri = getCurrentUri();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = (item != null) && item.isRemote() && !audioCacheService.isDownloaded(uri);

			if(downloadItem != null)
			{
				downloadItem.setVisible(cacheable && canDownload(uri));
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(cacheable && isQueued(uri));
			}
			if(deleteItem != null)
			{
				boolean visible = (item != null) && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
				deleteItem.setVisible(visible);
			}
		}
		else
		{
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent;
		
		switch(menuItem.getItemId())
		{
			case R.id.stop:
				if(isPlaylistActive())
				{
					intent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			// Same rewind as in the context menu: the service seeks to 0, the playing item's
			// stored progress resets, and the bar resets only for the active track.
			case R.id.rewind:
				if(isPlaylistActive())
				{
					audioService.seekTo(0);

					if((audioCacheService != null) && (playlist != null))
					{
						AudioItem item = playlist.getCurrentItem();
						if(item != null)
						{
							audioCacheService.setProgress(item.uri, 0);
						}
					}
					
					if((getSeekBar() != null) && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
				
			case R.id.goto_current_track:
				if(playlist != null)
				{
					// Jumps to the playlist's current index. -1 means nothing is current and shows
					// a toast instead.
					int trackIndex = playlist.getCurrentIndex();
					if(trackIndex != -1)
					{
						showTrack(trackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.download:
				if(audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;
			case R.id.delete:
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			case (R.id.share):
			{
				// Builds "title (artist, album, date) uri", including only the parts that exist.
				// For example, an item with a title and artist but no album or parsable date gives
				// "title (artist) uri".
				String nowListeningToText = "";
				String title = getTitle().toString();
				if(playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if(playlistItem != null)
					{
						String itemText = playlistItem.title;
						String pubDate = playlistItem.date;
						
						boolean hasArtist = (playlistItem.artist != null) && (playlistItem.artist.length() > 0);
						boolean hasAlbum = (playlistItem.album != null) && (playlistItem.album.length() > 0);
						boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
						
						if(hasArtist || hasAlbum || hasPubDate)
						{
							itemText += " (";

							if(hasArtist)
							{
								itemText += playlistItem.artist;
								
								if(hasAlbum)
								{
									itemText += ", " + playlistItem.album;
								}
								if(hasPubDate)
								{
									Date pubDateUtc = DateParser.parse(pubDate);
									if(pubDateUtc != null)
									{
										itemText += ", " +
												DateUtils.formatDateTime(this, pubDateUtc.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasAlbum)
							{
								itemText += playlistItem.album;

								if(hasPubDate)
								{
									Date pubDateUtc = DateParser.parse(pubDate);
									if(pubDateUtc != null)
									{
										itemText += ", " +
												DateUtils.formatDateTime(this, pubDateUtc.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasPubDate)
							{
								Date pubDateUtc = DateParser.parse(pubDate);
								if(pubDateUtc != null)
								{
									itemText += DateUtils.formatDateTime(this, pubDateUtc.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							itemText += ")";
						}

						nowListeningToText = itemText + " " + playlistItem.uri;
					}
					// With a playlist but no item, title becomes the empty text, not the activity
					// title.
					title = nowListeningToText;
				}
				
				// Sent as a plain ACTION_SEND text wrapped in the listening_to string.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

				startActivity(intent);
				break;
			}
			default:
				return(super.onOptionsItemSelected(menuItem));
		}
		
		return(true);
	}
}

/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, AudioService for playback and AudioCacheService for downloads and
 * saved positions. onStart takes the playlist from Podcast1961_PlaylistManager and loads the track
 * named by saved state or by the intent. It then binds both services and registers three local
 * broadcast receivers, and onStop undoes all of this in reverse. The screen learns playback state
 * in two ways: by polling the bound service (refreshPlaybackUi, progressUpdater) and from
 * broadcasts. Most handlers first compare the event's URI or track index with the displayed track
 * and ignore events for other tracks. Menu and context-menu entries for download, cancel and
 * delete are rebuilt from the cache service's per-URI status each time a relevant event arrives.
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

/**
 * Detail screen for a single episode. Nearly all state is kept in fields that the service
 * connections, the receivers and the lifecycle callbacks share, all on the main thread.
 */
public class Podcast1961_Episode extends AndromoActivity
{
	/**
	 * Static, so one helper is shared by every instance of this activity; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	/**
	 * Static switch that gates every download entry in the options menu and the context menu,
	 * together with the cache service's per-file status.
	 */
	private static boolean canDownload = true;
	/**
	 * Stays -1 until onCreate resolves it through AppIdentity; loadTrack uses it to build the
	 * analytics category name.
	 */
	int podcastAnalyticsId = -1;

	/**
	 * Intent extra that carries the playlist index of the episode to show; a missing extra reads
	 * as -1.
	 */
	private static final String ARG_TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Bundle key that onSaveInstanceState writes trackIndex under and onCreate reads back.
	 */
	private static final String STATE_LIST_ITEM_POSITION = "Track";
	/**
	 * Index into playlist of the displayed episode, or -1 when none is loaded. loadTrack sets it
	 * only after the playlist yields an item for the index, so a bad index leaves the previous
	 * value in place.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Playlist shown by this screen. When the audio service holds a playlist judged to be the
	 * same, this field is swapped for the service's instance, so that both sides then read and
	 * write one object.
	 */
	private Playlist playlist;

	/**
	 * Chooses how play handles a remote track that is not yet cached (stream or download first).
	 * onStart replaces the STREAM default with the user's preference.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * The binding flags come in pairs. The *Binding flag is set when bindService is requested and
	 * the *Bound flag when the connection arrives. onStop unbinds if either is set, so a bind
	 * still in progress is released too.
	 */
	private boolean serviceBound;
	private boolean audioCacheBound;
	private boolean serviceBinding;
	private boolean audioCacheBinding;
	/**
	 * Flipped by each blink tick; holds the visibility that the next tick will apply to the
	 * current-time text.
	 */
	private boolean blinkVisible;
	/**
	 * Main-thread handler, used only to post the delayed status refresh after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View buttonsView;
	/**
	 * The four menu item fields stay null until onCreateOptionsMenu runs, which is why every
	 * update method checks them for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and the control texts until applyToolbarColor sets a theme or
	 * palette color.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	/**
	 * Both click listeners are kept as fields so that updatePlayPauseButtons can point the shared
	 * buttons area at whichever action fits the current play state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the audio service connects. It works out which playlist object both sides should
	 * use, and it must not take over a playlist the service is busy with.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder's reference can produce null. In that case the connection is ignored and
			// serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
				return;

			serviceBound = true;
			// The seek bar is refreshed at once from the service; the playlist checks below can
			// then change what is shown.
			refreshPlaybackUi();

			if (playlist != null)
			{
				// Compare the service's current playlist with the track's playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				// The service has no playlist, so it gets this one. playerType is set to 2, the
				// same value that AudioServiceReceiver requires before it acts on a state change.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// It's the same as the current playlist - use the service's copy
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
						 currentPlaylist.state != AudioService.PlaybackState.Playing &&
						 currentPlaylist.state != AudioService.PlaybackState.Paused)
				{
					// A different playlist that the service is not playing or preparing,
					// so switch it to this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to run again so that the go-to-current-track item
				// reflects the playlist that was just reconciled.
				supportInvalidateOptionsMenu();

				// If the service is paused on exactly this item, the time text starts blinking to
				// show the paused state on a screen that just opened.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							startBlinking();
					}
				}
			}
			else
			{
				// This screen has no playlist of its own here. It adopts the service's playlist
				// only if that playlist was set with playerType 2 and names this activity, either
				// by its exact class name or by a fragment of the class name. The service's
				// current track is then loaded.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 &&
					audioService.playerType == 2)
				{
					String className = getClass().getName();

					// Take the playlist from the service only if it belongs to this activity
					if (className.equals(currentPlaylist.detailActivityClassName) ||
						className.contains(currentPlaylist.classNameFragment))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The service went away without an unbind. Only the bound state and the reference are
			// cleared here; serviceBinding keeps its value.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service connects. It points the service at its cache files, then shows
	 * the displayed track's status, saved position and menu entries.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// Marked bound even when the reference comes back null; every later use of
			// audioCacheService checks it for null on its own.
			audioCacheBound = true;
			if (audioCacheService != null)
			{
				// The same two calls are made in onStart when the service is already bound, so
				// that this podcast's cache file is loaded on every start.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestLoad("Podcast1961_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshCacheStatus(item.uri);

						// The stored position is applied only if the service is not on this exact
						// track. When it is, refreshPlaybackUi and progressUpdater show the live
						// position, which the stored one would overwrite with an older value.
						boolean isCurrentTrackActive = false;
						if (audioService != null)
						{
							Playlist currentPlaylist = audioService.getPlaylist();
							isCurrentTrackActive =
								(playlist.isSamePlaylist(currentPlaylist) && audioService.currentTrackIndex == trackIndex);
						}
						if (!isCurrentTrackActive)
						{
							restoreCachedPosition(item.uri);
						}
					}
					// Download, cancel and delete could only be judged once the cache service was
					// available, so they are recomputed now.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each tick applies blinkVisible and then inverts it. Starting from false, the ticks give
	 * INVISIBLE, VISIBLE, INVISIBLE, and so on, which makes the current time flash while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once per second. It reposts itself only while the
	 * service reports playing, so a pause or stop ends the loop without a separate cancel.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentTrackActive = false;
				if (playlist != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					isCurrentTrackActive = playlist.isSamePlaylist(currentPlaylist);
				}
				// Only moves the bar when the service plays this playlist and its current index
				// equals trackIndex; for any other track the bar keeps its stored position.
				if (isCurrentTrackActive && audioService.currentTrackIndex == trackIndex)
				{
					int position = audioService.getPosition();
					// A zero or negative position shows as 0:00 rather than going through the
					// formatter.
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Keep updating while the service is playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * The cache status wins unless it is NONE or the cache service is not bound. Example: a
	 * downloaded track that starts playing shows DOWNLOADED, while a track with no cache entry
	 * shows the fallback PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		if (state != CacheItem.CacheState.NONE)
			return state;
		return fallback;
	}

	/**
	 * Looks the view up lazily. onStop clears seekBar, so the first call after a restart finds the
	 * view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Handles cache-service broadcasts. Apart from LOADED, each action matters only when its URI
	 * extra equals the displayed track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A download starting affects only which menu entries are offered.
			if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is
					// hidden, the status reads downloaded and the cache entry is marked
					// downloaded.
					if (uri.equals(getCurrentFileUri()))
					{
						hideDownloadProgress();
						updateDownloadMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							// -1 stands for "no position known" when the service is unbound or on another track.
							// In that case only the DOWNLOADED status is stored, and any saved
							// progress is left unchanged.
							int position = -1;
							// isCurrentTrackActive also checks that audioService is non-null, so
							// the getPosition call runs only while the service is bound.
							if (isCurrentTrackActive())
								position = audioService.getPosition();

							if (position != -1)
							{
								audioCacheService.setProgressAndStatus(uri, position,
																	   CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						// The "deleted" text stays for 4500 ms. After that the status is rebuilt
						// from playback state if the service is bound and playing or paused, and
						// from the cache entry otherwise.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheStatus(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheItem.CacheState.PAUSED);
										else if (audioCacheService != null)
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}
									else if (audioCacheService != null)
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									updateDownloadMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast1961_Episode.this,
									   context.getString(R.string.downloaded_file_deleted),
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						// A non-empty message from the service is shown inside the error string;
						// otherwise the generic ERROR label is used.
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action))
			{
				// LOADED is matched by cache file name instead of URI: a load of either file this
				// screen asked for may change download state, so the menu entries are refreshed.
				String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast1961_cache.dat"))
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the URI in the FILE extra rather than FROM_URI.
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String statusAsString = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");
						if (statusAsString != null)
						{
							// The extra must be the exact name of a CacheState constant, because
							// valueOf throws IllegalArgumentException for any other string.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusAsString);
							showCacheStatus(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts for the displayed track: byte progress, cancel and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						// A total of 0 means the size is unknown. Then only a running byte count
						// is shown and the progress bar is left as it was.
						long bytesRead = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0L);
						long bytesTotal = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0L);
						if (bytesTotal > 0)
						{
							String statusMessage = TimeFormatter.formatBytesProgress(context, bytesRead, bytesTotal,
																				context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(statusMessage);

							// The bar uses the converted units from scaleBytes for both max and
							// progress, so the two stay comparable. It hides itself once progress
							// reaches max.
							int progress = TimeFormatter.scaleBytes(bytesRead);
							int max = TimeFormatter.scaleBytes(bytesTotal);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides once progress reaches max. Because both values
								// pass through scaleBytes, this happens when the scaled downloaded
								// size equals the scaled total.
								downloadProgress.setVisibility(
									progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String statusMessage = TimeFormatter.formatBytesProgress(context, bytesRead,
																					 context.getString(R.string.downloading_x_bytesize));
							setStatusText(statusMessage);
						}
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts from AudioService and maps them onto the controls, the status
	 * text and the blink timer.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");

				// A state change counts only if it came from playerType 2 and the playlist's
				// current index is the displayed track. The broadcast item must also match that
				// playlist entry. Example: the playlist is on index 3 while index 5 is shown, so
				// the controls reset to a stopped look.
				if (playerTypeValue != 2 ||
					playlist == null || (currentItem == null) ||
					(playlist.getCurrentIndex() != trackIndex) ||
					(!currentItem.isSameAs(playlist.getCurrentItem())))
				{
					// The state change is not for the displayed track
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}

				// The STATE extra must name a PlaybackState constant exactly, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
				if (state == AudioService.PlaybackState.Playing)
				{
					refreshPlaybackUi();
					stopBlinking();
					showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					startBlinking();
					showCacheStatus(CacheItem.CacheState.PAUSED);
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					stopBlinking();
					showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							if (item.isRemote() &&
								(audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
							{
								// Buffering is shown only for a remote track that is not in the
								// cache; a downloaded file plays without any network wait.
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				// Once playback begins, the go-to-current-track item may need to show or hide.
				if (state == AudioService.PlaybackState.Playing)
					updateGoToTrackItem();
			}
			else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action))
			{
				// A seek reported by the service moves the bar and also stores the position in the
				// cache, so the episode reopens at that point.
				String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
				if (isCurrentFile(uri))
				{
					int seekPosition = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(uri, seekPosition);
				}
			}
			else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action))
			{
				int displayedTrack = trackIndex;
				// Follows the service when it moves to another track. loadTrack ignores an index
				// for which the playlist yields no item.
				int newTrack = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);
				if (newTrack != displayedTrack)
				{
					loadTrack(newTrack);
				}
			}
			else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action))
			{
				// A playback error is shown only while the service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before onStart so that the receivers registered there have a manager to use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast1961_activity_title);

		// Inflate the episode controls into the placeholder
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The episode controls are inflated into the stub. Setting NO_ID keeps the id from the
		// inflated layout's root; if inflation returns null the stub is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons and the buttons area are cached and registered for the
		// context menu, so a long press on any of them opens the playback actions built in
		// onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (podcastAnalyticsId == -1)
			podcastAnalyticsId = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast1961");

		if (savedInstanceState != null)
		{
			// Only the saved index is restored here. onStart loads the track, because it reuses
			// this.trackIndex whenever it is not -1.
			trackIndex = savedInstanceState.getInt(STATE_LIST_ITEM_POSITION);
			if (playlist != null)
			{
				if (trackIndex != -1)
					loadTrack(trackIndex);
			}
		}

		if (playlist != null)
		{
			// The intent's index is used only when no saved index was restored.
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int itemId = intent.getIntExtra(ARG_TRACK_INDEX, -1);
					playlist = Podcast1961_PlaylistManager.getCurrentPlaylist();
					loadTrack(itemId);
				}
			}
		}

		// Load ads in the content view
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to use the theme's toolbar text color until a palette color
		// arrives in onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
		// -1 means no vibrant color was found, so the controls and the header keep their
		// backgrounds; the text color is still applied.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	private void applyToolbarColor(int textColor)
	{
		// With -1 the color comes from the toolbar_theme attribute, if it resolves to a non-zero
		// resource. If it does not, the previous toolbarIconColor stays.
		if (textColor == -1)
		{
			int themeAttribute = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttribute != 0)
			{
				toolbarIconColor = ThemeUtils.getThemeTextColor(this, themeAttribute);
			}
		}
		else
			toolbarIconColor = textColor;

		// SRC_IN replaces the icon's pixels with the color while keeping the icon's alpha, so both
		// icons take the exact toolbar tint.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarIconColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater actionMenuInflater = getMenuInflater();
		// The four item references are kept so that later state changes can toggle them without
		// waiting for the menu to be rebuilt.
		actionMenuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is enabled, the share action is always shown in the toolbar with its icon;
		// when it is disabled, the item is removed from the menu.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(actionMenuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int itemId = item.getItemId();
		// Share and preferences set intent and break to the startActivity call at the end; every
		// other case returns early.
		switch (itemId)
		{
			case R.id.share:
			{
				String shareText = "";
				String currentTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String dateAsString = currentItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateAsString != null && dateAsString.length() > 0;

						// Builds "title (artist, album, date) uri" from the fields that are
						// present. Example: title "Ep 5", artist "A", no album, a parseable date
						// gives "Ep 5 (A, <abbreviated date>) " followed by the URI. A date that
						// fails to parse is left out.
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
									title += ", " + album;
								if (hasDate)
								{
									Date date = DateParser.parse(dateAsString);
									if (date != null)
									{
										title += ", " +
												 DateUtils.formatDateTime(this, date.getTime(),
																		  DateUtils.FORMAT_SHOW_DATE |
																		  DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date date = DateParser.parse(dateAsString);
									if (date != null)
									{
										title += ", " +
												 DateUtils.formatDateTime(this, date.getTime(),
																		  DateUtils.FORMAT_SHOW_DATE |
																		  DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(dateAsString);
								if (date != null)
								{
									title += DateUtils.formatDateTime(this, date.getTime(),
																	  DateUtils.FORMAT_SHOW_DATE |
																	  DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						shareText = title + " " + currentItem.uri;
					}
					currentTitle = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is placed into the listening_to string, so the plain-text share
				// carries that wording around the episode line.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitle));
				break;
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.goto_current_track:
			{
				// This local shadows the field. The field changes only through loadTrack when the
				// playlist reports a current index.
				int trackIndex = -1;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track,
								   Toast.LENGTH_LONG).show();
					return true;
				}
				Toast.makeText(this, R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.stop:
				// Checks only that the service holds this playlist; the STOP action goes to the
				// service as a start command.
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					// The stored position is reset for the playlist's current item, which is the
					// track the service is on. The seek bar is reset only if that track is the one
					// displayed.
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.download:
			{
				// Downloads go through the bound service when it is available. Otherwise an
				// explicit action intent starts the service with the same URI and autoplay off.
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				else
				{
					intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case R.id.cancel_download:
				// Cancelling needs the bound service; the tap does nothing while it is unbound.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current-track shows only when the service holds this playlist and the playlist's
		// current index is real and not the displayed track. Example: displaying 2 while the
		// playlist is on 4 shows it.
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
				int currentTrackIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isCurrentPlaylist &&
										 currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}
		if (canDownload && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download shows for a remote track that is not yet downloaded whose status still
			// allows a start. Cancel shows while the track is queued or downloading. Delete shows
			// once it is downloaded.
			boolean visible = currentItem != null && currentItem.isRemote() &&
							  !audioCacheService.isDownloaded(uri);

			if (downloadItem != null)
				downloadItem.setVisible(visible && canStartDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(visible && isDownloadPending(uri));
			if (deleteItem != null)
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() &&
									  audioCacheService.isDownloaded(getCurrentFileUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Every entry uses a fixed id from 11 to 19 that onContextItemSelected switches on;
		// nothing is offered until both the cache service and the playlist are available.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				if (canDownload && canStartDownload(getCurrentFileUri()))
				{
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloadPending(getCurrentFileUri()))
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

				// Streaming is offered only when the cache is not already streaming, downloading,
				// playing or pausing this file and does not hold it downloaded.
				CacheItem.CacheState status = audioCacheService != null ?
											  audioCacheService.getStatus(getCurrentFileUri()) :
											  CacheItem.CacheState.NONE;
				boolean allowStream = status != CacheItem.CacheState.STREAMING &&
									  status != CacheItem.CacheState.DOWNLOADING &&
									  status != CacheItem.CacheState.DOWNLOADED &&
									  status != CacheItem.CacheState.PLAYING &&
									  status != CacheItem.CacheState.PAUSED;
				if (allowStream)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind is offered only when the bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

			if (audioCacheService.isDownloaded(getCurrentFileUri()))
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so repeated adds during one build
	 * never create duplicate ids.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResource)
	{
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResource);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// Cases 11, 14 and 15 break to the shared play analytics event at the end; the other cases
		// return without logging it.
		switch (item.getItemId())
		{
			case 11: // download and play
			{
				AudioItem currentItem = playlist != null ?
										playlist.getItem(trackIndex) :
										null;
				if (currentItem == null)
					return true;
				// A fresh request code keeps this PendingIntent from being merged with others
				// built from the same intent, so each autoplay request stays separate.
				int requestCode = RequestCodes.next();
				PendingIntent autoplayIntent =
						Podcast1961.createPlayIntent(this, playlist, trackIndex,
													 currentItem.title, requestCode);
				if (audioCacheService != null)
				{
					// This overload is passed true and the autoplay PendingIntent; when unbound,
					// the same request goes out as intent extras.
					audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
				}
				else
				{
					Intent serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
					serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(serviceIntent);
				}
				break;
			}

			case 12: // download
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentFileUri(), false);
					return true;
				}

				intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}

			case 13: // cancel download
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			}

			case 14: // stream
			{
				playCurrentTrack(PlaybackMode.STREAM);
				break;
			}

			case 15: // play
			{
				playCurrentTrack(playMode);
				break;
			}

			case 16: // pause
			{
				// Pausing acts only when the service is on the displayed track, so a pause from
				// this screen cannot stop another episode.
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			}

			case 17: // stop
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case 18: // rewind
			{
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem plItem = playlist.getCurrentItem();
							if (plItem != null)
								audioCacheService.setProgress(plItem.uri, 0);
						}
					}
					// The display resets only when the rewound track is the one shown; the stored
					// position is reset in any case.
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						return true;
					}
				}
				return true;
			}

			case 19: // delete
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
					return true;
				}

				intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast1961");
		return true;
	}

	/**
	 * Starts the displayed track with one of four outcomes. A local file or asset plays directly.
	 * A remote, non-live track plays from the cache if downloaded, streams in STREAM mode, or
	 * otherwise is downloaded with the autoplay flag.
	 */
	private void playCurrentTrack(PlaybackMode playMode)
	{
		// An index the playlist rejects makes the call a no-op before the service is changed.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			// The service gets this playlist and playerType 2 first, so the TRACK_INDEX extra
			// below refers to this list and the later state broadcasts pass AudioServiceReceiver's
			// filter.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocalFile() || item.isAsset())
		{
			// Local track: play it directly
			Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
									   getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
			// Playback starts at the seek bar's position, which is in milliseconds because
			// loadTrack sets the bar's max to duration times 1000. That position is also stored in
			// the cache.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, seekPosition);
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAndBindAudioService(intent);
		}
		else if (!item.type.isLiveStream() && item.isRemote())
		{
			// Remote track that can go through the audio cache
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache,
							   Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCacheService.isDownloaded(item.uri))
			{
				Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
										   getApplicationContext(), AudioService.class);
				intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
				startAndBindAudioService(intent);
			}
			else if (playMode == PlaybackMode.STREAM)
			{
				// Stream
				Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
										   getApplicationContext(), AudioService.class);
				intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingFromCache() ?
								CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
				startAndBindAudioService(intent);
			}
			else
			{
				// A download already queued, running, finished or playing is not started again.
				if (!canStartDownload(item.uri))
					return;

				String filename = item.uri;
				if (filename == null || filename.length() <= 0)
					return;
				// Downloading needs writable storage; without it the user sees a toast and nothing
				// is stored.
				if (!StorageState.isWritable())
				{
					Toast.makeText(this, R.string.error_external_storage_not_available,
								   Toast.LENGTH_LONG).show();
					return;
				}

				audioCacheService.setProgress(item.uri, getSeekPosition());
				// The true argument is the second downloadFile parameter, which other calls in
				// this class fill with the autoplay flag. A false return only produces a toast.
				if (!audioCacheService.downloadFile(filename, true))
				{
					Toast.makeText(this, R.string.error_unable_to_start_download,
								   Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * True whenever the bound service holds a playlist judged the same as this one, whatever its
	 * playback state.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns false while the cache service is unbound. Example: CANCELLED or ERROR returns true,
	 * so a failed or cancelled download can be retried.
	 */
	private boolean canStartDownload(String uri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheState.QUEUED &&
			   status != CacheItem.CacheState.DOWNLOADING &&
			   status != CacheItem.CacheState.DOWNLOADED &&
			   status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Queued or downloading counts as pending; this decides whether cancel is offered.
	 */
	private boolean isDownloadPending(String uri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheState.QUEUED ||
			   status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * startService keeps the service running on its own after an unbind. A bind is requested only
	 * when not already bound; when bound, the connection callback will not fire again, so the UI
	 * is refreshed here directly.
	 */
	private void startAndBindAudioService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * The three text setters share one pattern: find the view on first use and skip silently when
	 * the layout lacks it.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * Fills every episode field for the given index and then syncs status, position, duration and
	 * controls with both services. It is a no-op when the playlist is null or has no item at that
	 * index, and trackIndex is left unchanged.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		this.trackIndex = trackIndex;
		String title = item.title;
		String description = item.description;
		String dateAsString = "";
		if (item.date != null && item.date.length() > 0)
		{
			Date date = DateParser.parse(item.date);
			Date today = new Date();
			if (date != null)
			{
				// A parseable date becomes a relative span against now, with minute resolution and
				// abbreviated units and months. A string that does not parse is shown as it is.
				dateAsString = DateUtils.getRelativeTimeSpanString(
						date.getTime(),
						today.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateAsString = item.date;
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackInfoText = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// x_of_y gets a one-based index, so index 0 of a 12-item list reads as 1 and 12.
			String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackInfoText != null)
			{
				trackInfoText.setText(trackInfo);
				trackInfoText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackInfoText != null)
			trackInfoText.setVisibility(View.GONE);

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateAsString != null && dateAsString.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(dateAsString);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else if (dateText != null)
			dateText.setVisibility(View.GONE);

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		// artist is the empty string here, so the else branch runs and the artist heading, divider
		// line and text are hidden.
		if (artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// The download bar stays visible only while the cache reports this file downloading; when
		// the cache service is unbound it is always hidden.
		refreshCacheStatus(item.uri);
		if (audioCacheService != null)
		{
			if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
				hideDownloadProgress();
		}
		else
			hideDownloadProgress();

		// Shows the stored position first; the service state below can replace it with live
		// playback values.
		restoreCachedPosition(item.uri);

		if (item.duration > 0)
		{
			// duration is in seconds and the bar works in milliseconds. Example: 1800 s gives a
			// max of 1800000 and the total time formatted from that.
			setTotalTimeText(TimeFormatter.formatTime(item.duration * 1000));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		updateGoToTrackItem();
		updateDownloadMenuItems();
		// Applies the same state-to-controls mapping as AudioServiceReceiver's STATE_CHANGED
		// handling, so a newly loaded track matches the service at once without waiting for a
		// broadcast.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				refreshPlaybackUi();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				if (playlist != null)
				{
					AudioItem plItem = playlist.getItem(this.trackIndex);
					if (plItem != null)
					{
						if (plItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(plItem.uri)))
							setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		getActivityTitleForAnalytics();
		// The analytics category includes the app name resolved from podcastAnalyticsId, and the
		// label is the episode title.
		Analytics.trackEvent("Podcast (" + AppIdentity.getAppName(this, podcastAnalyticsId) + ")",
						"Show Track", title);
	}

	/**
	 * Sets each item only when its visibility actually changes, and invalidates the menu at most
	 * once per call. Without the cache service or a playlist, all three items are hidden.
	 */
	private void updateDownloadMenuItems()
	{
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			String file = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isFile = item != null && item.isRemote() && !audioCacheService.isDownloaded(file);
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isFile && canStartDownload(file);
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, this path shows cancel only for DOWNLOADING and not
				// for QUEUED.
				boolean newVisible = isFile && audioCacheService != null &&
									 audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() &&
									 audioCacheService.isDownloaded(getCurrentFileUri());
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void updateGoToTrackItem()
	{
		if (goToTrackItem != null)
		{
			boolean visible = goToTrackItem.isVisible();
			// Visible only while the service holds this playlist and is not already on the
			// displayed track.
			boolean newVisible = audioService != null &&
								 trackIndex != -1 &&
								 isPlaylistPlaying();
			if (newVisible && playlist != null)
			{
				if (playlist.getCurrentIndex() == trackIndex)
					newVisible = false;
			}
			if (visible != newVisible)
			{
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows exactly one of play or pause, and the surrounding buttons area performs the opposite
	 * of the current state when tapped.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing until the time view has been looked up. When it runs it leaves the time
	 * visible, so a stop in mid-blink never leaves it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Syncs the seek bar with the service. If the service is prepared on the displayed track, the
	 * bar shows live duration and position and starts the one-second updater; otherwise it shows
	 * the cache's stored position. A bound service is required.
	 */
	private void refreshPlaybackUi()
	{
		// Always looks the view up again rather than trusting the cached field, which onStop
		// clears.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean playing = playlist != null &&
						  playlist.isSamePlaylist(audioService.getPlaylist()) &&
						  audioService.currentTrackIndex == trackIndex;
		if (audioService.isPrepared() && playing)
		{
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

			// The updater loop is started only while the service is playing; progressUpdater then
			// keeps itself going.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
		{
			AudioItem currentItem = null;
			if (playlist != null)
				currentItem = playlist.getItem(trackIndex);
			if (audioCacheService != null && currentItem != null)
			{
				int cachedProgress = audioCacheService.getProgress(currentItem.uri);
				if (cachedProgress > 0)
				{
					seekBar.setProgress(cachedProgress);
					setCurrentTimeText(TimeFormatter.formatTime(cachedProgress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}
		// The listener is installed again on every refresh, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags are handled, so the updater's own setProgress calls never send a
				// seek back to the service. For a track that is not playing, the new position is
				// only shown and stored, and a later play starts there through getSeekPosition.
				if (fromUser && audioService != null)
				{
					boolean playlistPlaying = playlist != null &&
											  playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistPlaying && audioService.currentTrackIndex == Podcast1961_Episode.this.trackIndex)
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));

					// Remember the new position in the cache
					if (audioCacheService != null)
						audioCacheService.setProgress(getCurrentFileUri(), progress);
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
		updatePlayPauseButtons(audioService.isPlaying() && playing);
	}

	/**
	 * Pauses only when the service is on the displayed track. The cache entry is marked paused
	 * first, so anything that reads the cache status in the meantime sees PAUSED.
	 */
	private void pausePlayback()
	{
		if (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex)
		{
			// Mark the cache entry as paused before asking the service to pause
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

			Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PAUSE", null,
									   getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * True only when the service is bound, holds this playlist and is on the displayed index; most
	 * calls that need the service's live state check this first.
	 */
	private boolean isCurrentTrackActive()
	{
		if (audioService != null && playlist != null)
		{
			Playlist plsPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(plsPlaylist) &&
				   audioService.currentTrackIndex == trackIndex;
		}
		return false;
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the last status text in place.
	 */
	private void refreshCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status line; every other state shows its label.
			if (status == CacheItem.CacheState.STOPPED ||
				status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * The seek bar's progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void restoreCachedPosition(String uri)
	{
		if (audioCacheService != null)
		{
			// Only a positive stored position is applied; 0 leaves the bar and the time text as
			// they are.
			int position = audioCacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		}
	}

	private boolean isCurrentFile(String uri)
	{
		// The null and empty checks mean an event without a URI never matches, even when no track
		// is loaded.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}

	/**
	 * Returns "" when there is no playlist or item. Receivers first require a non-empty URI extra,
	 * so "" never matches a broadcast.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Puts the bar and the time text back to the start without touching the stored cache position.
	 */
	private void resetProgress()
	{
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * The order matters: the playlist and track come first, then the bindings. The connection
	 * callbacks and receivers compare events against trackIndex, so it must be set before they
	 * run.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast1961_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			int trackIndex;
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra(ARG_TRACK_INDEX, -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		// The preference is read on every start, so a change made in PodcastPreferences applies
		// when the user returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; it is started later by
		// startAndBindAudioService when something is played.
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				final Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.START", null,
												 getApplicationContext(), AudioService.class);
				intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!audioCacheBound)
		{
			if (!audioCacheBinding)
			{
				audioCacheBinding = true;
				final Intent serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				// The cache service is started as well as bound, with BIND_IMPORTANT, so it can
				// keep running after onStop unbinds it.
				startService(serviceIntent);
				bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else if (audioCacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestLoad("Podcast1961_cache.dat");
			}
		}

		// Each receiver is created only if none is registered, and onStop nulls them, so the
		// receivers are registered once per start and stop cycle.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver,
										filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			// Audio cache status broadcasts, handled by AudioCacheServiceReceiver
			final IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver,
										filter);
		}

		// Draws the seek bar from whatever is already known; the bind callbacks refresh it again
		// when they arrive.
		refreshPlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved so that onCreate can restore the displayed episode after the activity is
		// recreated.
		savedInstanceState.putInt(STATE_LIST_ITEM_POSITION, trackIndex);
	}

	@Override
	protected void onDestroy()
	{
		// Stops the blink ticks before teardown so that the runnable no longer touches the time
		// view.
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Reuses this screen for a new episode request. It takes the manager's current playlist if it
	 * has one and loads the intent's index; -1 leaves the shown track unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Process the intent
			setIntent(intent);
			Playlist newPlaylist = Podcast1961_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int itemId = intent.getIntExtra(ARG_TRACK_INDEX, -1);
			if (itemId != -1)
				loadTrack(itemId);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Ask the audio cache to save its state
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from the services
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		// Unregister from broadcasts
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// View references are cleared so that the lazy getters find fresh views after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed()
	{
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Plays the displayed track in the preferred mode and logs a play event, matching context
	 * items 14 and 15.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			playCurrentTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast1961");
		}
	}

	/**
	 * Pauses only when the displayed track is the one the service is on; pausePlayback checks this
	 * itself.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			pausePlayback();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast1961_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The activity class names this screen may return to come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * When ads load late, the banner is loaded again into the same content layout that onCreate
	 * used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}
}

/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it. Playback runs in AudioService and downloads and saved positions in AudioCacheService.
 * The activity binds to both services and listens to their local broadcasts through three
 * receivers, which onStart registers and onStop unregisters. The playlist and trackIndex fields
 * pick the shown item, and getCurrentFileUri turns that item into the uri that every receiver and
 * cache call is keyed on. onStart loads the playlist, shows the track and starts the bindings; the
 * connection callbacks then match the service's playlist and restore the saved position, and
 * onStop saves the cache and releases everything.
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

import com.SoldeDex.andapps14.AudioService.PlaybackState;
import com.SoldeDex.andapps14.CacheItem.CacheState;

import java.util.Date;

/**
 * The screen refreshes itself from three sources: the shown playlist item, the playback service's
 * state and the cache service's per-uri status and position.
 */
public class Podcast38831_Episode extends AndromoActivity {
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38831_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * The widget fields are looked up lazily with findViewById and kept; statusText and seekBar
	 * are set back to null in onStop, so they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private SeekBar seekBar;
	/**
	 * serviceBinding is set when bindService is requested and serviceBound only when the
	 * connection arrives; onStart checks both flags so a bind still in flight is not requested
	 * again, and onStop clears both.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	
	/**
	 * Same pair of flags as serviceBinding and serviceBound, but for the cache service connection.
	 */
	private boolean cacheBinding;
	private boolean cacheBound; 
	
	// Track the blinking animation state
	private boolean blinkVisible;

	// Playlist associated with this activity
	private Playlist playlist;
	
	// Options menu items
	private MenuItem gotoTrackItem;
	/**
	 * Options menu items kept from onCreateOptionsMenu; they stay null until the menu is inflated,
	 * so every update method checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Download progress bar
	private ProgressBar downloadProgress;
	
	// Toolbar background color
	private int toolbarColor;
	
	// Should the share button be shown
	private boolean showShareButton = true;
	
	// ID of this Podcast
	int podcastId = -1;
	
	// Broadcast receivers for messages from services
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only while it is registered; onStart creates and registers
	 * it only when it is null, and onStop unregisters it and nulls it.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver; 
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	// Index of the track shown by this activity (-1 if none)
	private int trackIndex = -1;
	
	/**
	 * Read by onCreateContextMenu and onPrepareOptionsMenu to offer the download entries; no code
	 * in this class assigns it.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance; isParentReachable uses it.
	 */
	private static NavigationHelper helper = new NavigationHelper();

	// Used for registering local broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set from the binder in the connection callbacks and cleared on disconnect and in onStop;
	 * most methods null-check it because playback can be requested before the binding finishes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	// Default play mode
	private PlaybackMode playMode = PlaybackMode.STREAM;

	// Used for posting delayed operations
	private final Handler handler = new Handler();
	
	// Text and icon color of the controls
	private int themeColor = 0xdfffffff;
	
	// Click handlers
	private PlayClickListener playListener = new PlayClickListener();
	/**
	 * The same two listener instances are swapped onto buttonsView by updatePlayPauseButtons, so a
	 * tap on that area toggles play and pause.
	 */
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Plays in the preferred playMode, the same path as the context menu's play entry.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);				
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast38831");				
		}
	}
	
	/**
	 * Goes through pausePlayback, which does nothing unless this screen's track is the one loaded
	 * in the service.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}	

	/**
	 * Handles the playback service's broadcasts; a state change is applied only when it belongs to
	 * player type 2 and to the track this screen shows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every branch compares the action string, so an unknown action falls through without
			// effect.
			if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
				// Audio state changed
				String sState = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
				// A missing player type reads as 0, which fails the check below and sends the
				// screen to the idle branch.
				int playerType = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");

				// Is it our track?
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws if the extra is null or not one of the enum's
					// names.
					PlaybackState state = PlaybackState.valueOf(sState);
					// Update the UI
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						// While playing, the live position and duration are read again and the
						// seek bar polling restarts; resolveCacheState may show a cache status
						// instead of PLAYING, e.g. STREAMING when the cache reports that the file
						// is streaming.
						updateProgressUi();
						stopBlinking();
						CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						showCacheStatus(status);
						updateGotoTrackItem();
					} else if (state == PlaybackState.Paused) {
						// A paused track makes the current-time text blink until another state
						// stops it.
						startBlinking();
						showCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						// A stop resets the seek bar to 0 and shows the cache status if there is
						// one; STOPPED itself is shown as empty text by showCacheStatus.
						resetSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								// Remote track. Is it in the cache?
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
									// Not cached, so it is buffering
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				} else {
					// The change is for another track or another player, so this screen shows idle
					// controls: seek bar at 0, play button, no blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are filtered by uri, so ticks from another file never move this
				// seek bar.
				String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
				if (isCurrentFile(filename)) {
					// Update progress bar
					int seekPosition = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						// Each position tick is also written to the cache, so reopening the
						// episode later restores it through restoreCachedProgress.
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)) {
				// When the service moves to another track, this screen follows it; a missing extra
				// reads as -1, which differs from any shown index and reaches showTrack, which
				// ignores indices with no item.
				int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
				// Playback errors are not filtered by file; any error while the service is
				// connected shows the ERROR status.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Shows download progress for the shown file from the file downloader's broadcasts; broadcasts
	 * for other uris are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				// getCurrentFileUri returns an empty string when no item is shown, so the length
				// check keeps an empty uri from matching.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
					long bytesRead = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0);
					// With a known total size the status reads "x of y" and the progress bar is
					// updated; with a total of 0 only the bytes read so far are shown and the bar
					// is left as it is.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatBytesProgress(context, bytesRead, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize)));					 
						int progressValue = TimeFormatter.scaleBytes(bytesRead);
						int maxValue = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);
							// The bar hides itself once progress reaches its maximum, i.e. when
							// the download is complete.
							downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytesProgress(context, bytesRead, 
								context.getString(R.string.downloading_x_bytesize)));
					}
					// Each progress tick may change which download or cancel items apply, so the
					// options menu is updated as well.
					updateMenuItems();
				}
			} else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
					// A cancelled download shows the CANCELLED status and removes the progress
					// bar.
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
					// A non-empty error message from the downloader is shown in place of the
					// generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Handles the cache service's broadcasts about loading, downloading, deleting and status
	 * changes; each one except LOADED is filtered to the shown uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
				// Audio cache was loaded into memory from the data file
				String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
				if (filename != null) {
					// These two names match the files passed to setCurrentFile and requestLoad
					// when the cache connects, so the menu is refreshed once download states are
					// known.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast38831_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();					
				}
			} else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar goes, the
				// menu is updated and the status becomes DOWNLOADED.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					// Record the downloaded status (and the position, if known) in the cache
					if (audioCacheService != null && playlist != null) {
						// Stays -1 when the player is not connected or holds another track; then
						// only the status is recorded, without a position.
						int currentPos = -1;
						// The live position is used only when the service holds this very track;
						// isCurrentTrackActive checks the playlist and index and implies
						// audioService is not null.
						if (isCurrentTrackActive()) {
							currentPos = audioService.getPosition();							
						}
						
						if (currentPos != -1) {
							audioCacheService.setProgressAndStatus(fromUri, currentPos, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The "deleted" message is temporary; the runnable below replaces it.
					setStatusText(context.getString(R.string.status_deleted));
					
					// Restore status after a delay
					if (handler != null) {
						// After 4500 ms the status is worked out again: playing gives PLAYING,
						// paused gives PAUSED, otherwise the cache's own status for the uri,
						// looked up at that time because the shown track may have changed
						// meanwhile.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}
							
								// The delete item should now be hidden and the download items may
								// reappear, so the menu is refreshed in all cases.
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast is shown at once, independent of the delayed status refresh.
					Toast.makeText(Podcast38831_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// Cache cancellations reset the status but, unlike the downloader's CANCELLED,
					// leave the progress bar as it is.
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();					
				}
			} else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
					// As with the downloader error, a message from the service takes the place of
					// the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					updateMenuItems();					
				}
			} else if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes carry the uri under the FILE extra instead of FROM_URI.
				String fileName = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {
					String sStatus = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");
					if (sStatus != null) {
						// valueOf throws if the status string is not one of the CacheState names.
						CacheState status = CacheState.valueOf(sStatus);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	// Connection to the audio player service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Merges this screen's playlist with the one the service holds, so the service plays what
		// this screen shows without cutting off another playlist that is active.
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder holds the service through serviceReference; if get() yields null, the
			// method returns and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateProgressUi();
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// When both describe the same playlist, the service's instance is adopted so
					// that the current index and state reflect real playback.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Playlist matches the current service playlist
						playlist = currentPlaylist;
					} else {
						// A different playlist replaces the service's only when that one is not
						// preparing, playing or paused, so connecting never interrupts other
						// audio.
						if (currentPlaylist.state != PlaybackState.Preparing &&
							currentPlaylist.state != PlaybackState.Playing &&
							currentPlaylist.state != PlaybackState.Paused) {
							// The service is doing nothing; set the playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// No current playlist in service; set it
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The go-to-current-track item depends on the service's playlist, so the options
				// menu is rebuilt.
				supportInvalidateOptionsMenu();
				
				// Check whether the current track is active in the player
				if (audioService != null) {
					boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
					if (isCurrentTrack) {
						// If the service is paused on this very track, the blinking paused
						// indication resumes, e.g. after the screen is rotated during a pause.
						if (audioService.getState() == PlaybackState.Paused) {
							// Show track as paused
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								if (currentItem.isSameAs(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				}
			} else {
				// No playlist yet; take over the service's playlist if it belongs to this activity
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen takes over the service's playlist only
				// when it was started by player type 2 and names this activity, exactly or by a
				// fragment of the class name.
				if (currentPlaylist != null 
						&& currentPlaylist.size() > 0
						&& audioService.playerType == 2) {
					String playlistClassName = Podcast38831_Episode.this.getClass().getName();
					if (playlistClassName.equals(currentPlaylist.detailActivityClassName) 
							|| playlistClassName.contains(currentPlaylist.classNameFragment)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			} 
		}

		public final void onServiceDisconnected(ComponentName comp) {
			// The reference is dropped so that later calls see no service and fall back to their
			// null branches.
			serviceBound = false;
			audioService = null;
		}
	};
	
	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once the cache is bound, the two cache files are requested and the shown track's status,
		// saved position and menu are brought up to date.
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			// The flag is set before the null check, so onStop still unbinds even if the reference
			// came back empty.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
		
			if (audioCacheService != null) {
				// Load the cache
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestLoad("Podcast38831_cache.dat"); 
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// See if we are downloading this track
						updateCacheStatus(item.uri);
							
						// The saved position is skipped when the service is already on this track,
						// since updateProgressUi and the position broadcasts supply the live one.
						boolean setStatus = true;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.currentTrackIndex == trackIndex) {
									setStatus = false;
								}
							}
						}

						if (setStatus) {
							restoreCachedProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the toolbar title
		setToolbarTitle(R.string.Podcast38831_activity_title);
				
		// The controls layout is inflated into the stub; if inflation yields no view the stub is
		// hidden so it takes no space.
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID leaves the inflated view with the id from its own layout instead of the
			// stub's id.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// Setup the play/pause buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// The play, pause and buttons views all open the same context menu on long press.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1) {
			// Resolved once per instance; showTrack uses it to name the podcast in analytics.
			podcastId = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast38831");
		}

		if (savedInstanceState != null) {
			// The index saved under "Track" by onSaveInstanceState; -1 means no track was shown.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// No track found in Bundle; check intent
		if (playlist != null && trackIndex == -1) {
			// Get data on initial track
			Intent intent = getIntent();
			if (intent != null) {
				// This local index shadows the field; showTrack assigns the field only if the
				// playlist has an item at it.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38831_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		// Enable ads
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Route volume control buttons to the media audio stream
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    // -1 means no swatch color yet, so the toolbar theme's text color is used.
	    applyThemeColor(-1);
	}
	
	/**
	 * Finds the seek bar on first use and keeps it; may still return null if the layout has no
	 * seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	// Add a context menu item only if it hasn't been added yet
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resId);
		}		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);	

		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// This branch is for remote files not yet in the cache; local and already downloaded
			// files take the else branch.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
				// Add download items
				if (downloadEnabled) {
					if (isDownloadable(getCurrentFileUri())) {
						addMenuItem(menu, downloadAndPlay, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, download, R.string.audio_context_menu_download);	
					}
				}
				
				// Cancel is offered while the file is QUEUED or DOWNLOADING, whether or not the
				// download entries above were added.
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, cancelDownload, R.string.audio_context_menu_cancel_download);							
				}				
				
				CacheState streamStatus;
				// Stream is offered only when the file is in none of these five active states,
				// e.g. NONE, QUEUED, CANCELLED or ERROR still get it.
				if (audioCacheService != null
						&& (streamStatus = audioCacheService.getStatus(getCurrentFileUri())) != CacheState.STREAMING
						&& streamStatus != CacheState.DOWNLOADING
						&& streamStatus != CacheState.DOWNLOADED
						&& streamStatus != CacheState.PLAYING
						&& streamStatus != CacheState.PAUSED) {					
					// Add stream mode
					addMenuItem(menu, stream, R.string.audio_context_menu_stream);
				}

				// Pause appears only while the service plays this very track, and stop while it
				// plays or pauses it.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, pause, R.string.audio_context_menu_pause);			
				}
				
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, stop, R.string.audio_context_menu_stop);													
				}					
			} else {
				// Add play mode based on preference setting
				if (audioService == null) {
					// With no service, isCurrentTrackActive is false, so the condition holds and
					// play is added; the || keeps the null service from being called.
					if (!isCurrentTrackActive() || !(audioService.isPlaying())) {
						addMenuItem(menu, play, R.string.audio_context_menu_play);	
					}
				} else {
					if (!isCurrentTrackActive() || !(audioService.isPlaying())) {
						addMenuItem(menu, play, R.string.audio_context_menu_play);	
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, pause, R.string.audio_context_menu_pause);			
					}
					
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, stop, R.string.audio_context_menu_stop);													
					}					
				}
			}

			// Rewind is offered once the seek bar has moved past 0, whether or not this track is
			// loaded in the service.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, rewind, R.string.audio_context_menu_rewind);						
			}
			
			// Delete is offered for any file the cache reports as downloaded.
			if (audioCacheService.isDownloaded(getCurrentFileUri())) {					
				// Allow deleting the file if it's been downloaded
				addMenuItem(menu, delete, R.string.audio_context_menu_delete);
			}
		}
	}

	// Play the current track
	private void playTrack(PlaybackMode playbackMode) {
		// Does nothing unless there is a playlist and trackIndex is valid in it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Load the current item into the service
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// Local files and live streams play directly; remote on-demand files go through
				// the cache checks below.
				if (audioItem.isLocalFile() || audioItem.type.isLiveStream()) {
					Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY",
	    					null, getApplicationContext(), AudioService.class);
					
					intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar's current progress, which is saved to the
					// cache first; e.g. a bar at 90000 sends SEEK_TO 90000 and stores 90000 for
					// this uri.
					int seekPos = getSeekPosition();
					intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekPos);
					}

					showCacheStatus(CacheState.PLAYING);
					startPlaybackService(intent);
				} else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
					// Without the cache service it cannot be told whether the remote file is
					// downloaded, so playback is refused with a toast.
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					if (audioCacheService.isDownloaded(audioItem.uri)) {
						Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY",
	    					null, getApplicationContext(), AudioService.class);

						intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
						int seekPos = getSeekPosition();
						intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPos);
						audioCacheService.setProgress(audioItem.uri, seekPos);

						// Play the file							
						CacheState state = CacheState.PLAYING;
						if (audioService != null) {
							// A downloaded file is normally shown as PLAYING, but STREAMING if the
							// service is already streaming this same file.
							if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								state = CacheState.STREAMING;
							}
						}
						
						showCacheStatus(state);
						startPlaybackService(intent);
					} else {
						// For a remote file not yet downloaded, STREAM mode plays it over the
						// network; any other mode downloads it instead.
						if (playbackMode == PlaybackMode.STREAM) {
							// Stream the file
							Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY",
		    					null, getApplicationContext(), AudioService.class);
	
							intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(audioItem.uri, seekPos);
							
							CacheState state = CacheState.STREAMING;
							if (audioService != null) {
								// Mirror of the case above: if the service already plays this file
								// from the cache, PLAYING is shown instead of STREAMING.
								if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
									state = CacheState.PLAYING;
								}
							}
							
							showCacheStatus(state);
							startPlaybackService(intent);
						} else {
							// Download mode - make sure the file isn't already queued or downloading
							if (isDownloadable(audioItem.uri)) {
								// Make sure we have a valid URL before using it
								String sURL = audioItem.uri;
								if (sURL != null && sURL.length() > 0) {
									if (StorageState.isWritable()) {
										audioCacheService.setProgress(audioItem.uri, getSeekPosition());
										// downloadFile reports whether the download could be
										// started; false leads to a toast.
										if (!audioCacheService.downloadFile(sURL, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void hideDownloadProgress() {
		// Uses the same lazy lookup as the other widget fields; a layout without the bar is
		// tolerated.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Start a playback service
	private void startPlaybackService(Intent intent) {
		// The started service keeps running after this screen unbinds; binding is requested only
		// if no connection exists yet, and onServiceConnected then refreshes the progress.
		startService(intent);
		if (serviceBound) {
			updateProgressUi();
		} else {
			serviceBinding = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);			
		}
	}
	
	private void setStatusText(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);	
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	private boolean isCurrentFile(String filename) {
		// A null or empty name never matches, so when no item is shown no file counts as current.
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()); 
	}

	private CacheState resolveCacheState(String fileName, CacheState status) {
		// A cache status other than NONE wins over the given fallback; e.g. a cache status of
		// DOWNLOADED replaces PLAYING, while NONE or no cache service keeps PLAYING.
		CacheState resolvedStatus = status;
		
		CacheState cacheStatus = CacheState.NONE;
		if (audioCacheService != null) {
			// See if we are streaming/downloading this track
			cacheStatus = audioCacheService.getStatus(fileName);
		}
		if (cacheStatus != CacheState.NONE) {
			resolvedStatus = cacheStatus;
		}
		
		return resolvedStatus;
	}

	// Show either the play or the pause button
	private void updatePlayPauseButtons(final boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The buttons area calls whichever action the visible button stands for.
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null) {
			// Only one of the two buttons is visible at a time.
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);			
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);			
		}
	}

	// See whether a given file is in a state where it can be downloaded
	private boolean isDownloadable(String fileName) {
		// No cache service means the state is unknown, so downloading is not offered.
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(fileName);
		// Any status other than these four allows a download, e.g. NONE, CANCELLED or ERROR.
		return status != CacheState.QUEUED &&
			   status != CacheState.DOWNLOADING &&
			   status != CacheState.DOWNLOADED && 
			   status != CacheState.PLAYING;
	}
	
	// Show a given index in the playlist
	private void showTrack(int index) {
		// Does nothing when the playlist is null or has no item at the index, so trackIndex
		// changes only for a valid item.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String sDate = "";

				if (item.date != null && item.date.length() > 0) {
					// A parseable date becomes relative text at minute resolution with
					// abbreviations; a date that cannot be parsed is shown as given, and an empty
					// date hides the date view.
					Date date = DateParser.parse(item.date);
					Date today = new Date();
					if (date != null) {
						sDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();						
					} else {
						// Date could not be parsed; show it as is
						sDate = item.date;
					}					
				}

				// artist is fixed to an empty string here, so the artist heading, line and text
				// below are always hidden.
				CharSequence artist = "";

				// Set display items
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				
				textView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The index is shown 1-based; e.g. index 0 of a 12-item playlist passes 1 and
					// 12 to the x_of_y string.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = (TextView)findViewById(R.id.date_text);
				if (sDate != null && sDate.length() > 0) {
					if (textView != null) {
						textView.setText(sDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}			

				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description string.
					textView.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}		

				// See if we are downloading this track
				updateCacheStatus(item.uri);	
				
				// Reset download progress
				if (audioCacheService != null) {
					// The progress bar stays visible only while this track is downloading.
					if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
						hideDownloadProgress();
					}
				} else {
					hideDownloadProgress(); // Not downloading
				}

				// Positions of 0 or less are not applied, so the seek bar keeps whatever it showed
				// before.
				restoreCachedProgress(item.uri);
				
				// The duration is scaled by 1000 to the unit of the seek bar and positions;
				// updateProgressUi sets the exact maximum from the service once the track is
				// prepared.
				if (item.duration > 0) {
					String sDuration = TimeFormatter.formatTime(item.duration * 1000);
					setTotalTimeText(sDuration);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000); // Will be updated when play started
					}					
				}

				updateGotoTrackItem();
				updateMenuItems();
					
				// Same state handling as the STATE_CHANGED broadcast, but read from the service
				// directly; these buttons and statuses reflect the service's state even when it is
				// playing another track.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState state = audioService.getState();

					if (state == PlaybackState.Playing) {
						updateProgressUi();
						stopBlinking();
						CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						showCacheStatus(status);
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem pendingItem = playlist.getItem(trackIndex);
							if (pendingItem != null && pendingItem.isRemote()) {
								// Remote track. Is it in the cache?
								if (audioCacheService == null || !audioCacheService.isDownloaded(pendingItem.uri)) {
									// Not cached, so it is buffering
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				// Analytics
				getActivityTitleForAnalytics();
				// The event names the podcast by the app name looked up through podcastId.
				Analytics.trackEvent("Podcast (" +
						AppIdentity.getAppName(Podcast38831_Episode.this, podcastId) + ")",
						"Show Track", title);
			}
		}
	}
	
	// Check whether the current playlist is active in the audio service
	private boolean isPlaylistActive() {
		// True when the service is connected and holds the same playlist as this screen, whichever
		// track it is on.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));		
	}
	
	// Check whether the current file is queued or downloading
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(fileName);
		// Only QUEUED and DOWNLOADING count; no cache service gives false.
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;		
	}
	
	// See if the current track is active in the audio service
	private boolean isCurrentTrackActive() {
		// Requires both the same playlist and the service's currentTrackIndex equal to the shown
		// index.
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			// Pausing is sent only for this screen's own track, so another track playing elsewhere
			// is left alone.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				// Update the cache status right away, then pause
				if (audioCacheService != null) {
					// The cache status is set to PAUSED before the pause intent is sent, without
					// waiting for the service's broadcast.
					audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
				}
				startService(new Intent("com.SoldeDex.andapps14.audio.action.PAUSE", 
					null, getApplicationContext(), AudioService.class));
			}
		}
		
	}

	// Reset the seek position
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The text is reset even when no seek bar is found.
		setCurrentTimeText("0:00");
	}

	private int getSeekPosition() {
		// 0 when the layout has no seek bar, so playback then starts at the beginning.
		int seekPosition = 0;
		
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		
		return seekPosition;
	}	
	
	/**
	 * Polls the service once a second while it plays and moves the seek bar only for this screen's
	 * track; once the service pauses or stops, the chain ends and updateProgressUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// The current track may not be the one in the audio service
					boolean isCurrentTrack = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.currentTrackIndex == trackIndex) {
							isCurrentTrack = true;
						}
					}
					
					if (isCurrentTrack) {
						// Track is playing; updating progress
						int seekPosition = audioService.getPosition();
						// A position of 0 or less is shown as 0:00.
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					// Rescheduling depends only on whether the service plays, so polling continues
					// while another track plays.
					if (audioService.isPlaying()) {
						// Schedule next update
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Brings the seek bar in line with the service: the live position and duration when this track
	 * is prepared in the service, the cached position otherwise. It also installs the drag
	 * listener and updates the buttons. Does nothing until the seek bar and the service are both
	 * present.
	 */
	private void updateProgressUi() {
		// Initialize progress bar and seek position
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex) {
					isCurrentTrack = true;
				}
			}
			// Duration and position are read from the service only when it is prepared and on this
			// track; otherwise they would belong to another file.
			if (audioService.isPrepared() && isCurrentTrack) {
				// Set seek bar and total time text
				seekBar.setMax(audioService.getDuration());
				int seekPosition;
				seekPosition = audioService.getPosition();
				String timeText;
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					timeText = TimeFormatter.formatTime(seekPosition);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int totalTimeInt = audioService.getDuration();
				// A duration of 0 or less is shown as 0:00.
				String totalTimeText =
					(totalTimeInt > 0 ? 
						TimeFormatter.formatTime(totalTimeInt) :
					"0:00"); 
				setTotalTimeText(totalTimeText);

				// Polling starts only while playing; a paused track shows a fixed position.
				if (audioService.isPlaying()) {
					// Schedule periodic progress update reads
					seekBar.postDelayed(progressUpdater, 1000);						
				}
			} else {
				// No track is playing. Restore the seek position if appropriate
				String timeText = "0:00";

				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);					
				}
				// Not playing this track: the position saved in the cache is shown, e.g. 125000 is
				// shown as formatted by TimeFormatter; without a cache or item the bar goes to 0
				// and the time text is left alone.
				if (audioCacheService != null && item != null) {
					int seekPos = audioCacheService.getProgress(item.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						timeText = TimeFormatter.formatTime(seekPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
				} else {
					seekBar.setProgress(0);
				}			
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user count; programmatic setProgress calls also reach this
					// listener and must not seek.
					if (fromUser && audioService != null) {
						boolean isCurrentTrack = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (audioService.currentTrackIndex == trackIndex) {
								isCurrentTrack = true;
							}
						}
						// A drag seeks the service only when it holds this track; the time text
						// and cached position always follow the drag, so a later play starts
						// there.
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {	
				}
				
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// The pause button shows only when the service plays this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack); // If track is playing, show pause button
		}
	}

	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			// Visible when the service is connected, a track is shown, the same playlist is active
			// and its current index is another track.
			boolean shouldBeVisible =
					(audioService != null) &&
					(trackIndex != -1) &&
					isPlaylistActive() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			// The menu is rebuilt only when the visibility really changes.
			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}	
	}
	
	private void setCurrentTimeText(String curTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(curTime);
		}
	}
	private void setTotalTimeText(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}
	
	/**
	 * Works out which download, cancel and delete items apply to the shown file and rebuilds the
	 * menu only if any visibility changed; without the cache service or playlist all three are
	 * hidden.
	 */
	private void updateMenuItems() {
		boolean makeInvalid = false;

		if (audioCacheService != null && playlist != null) {
			// Show download state
			String filename = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// The download and cancel items apply only to remote files not yet downloaded.
			boolean showCachingMenuItems = (item != null) && 
										   item.isRemote() && 
										   !audioCacheService.isDownloaded(filename);

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = showCachingMenuItems && isDownloadable(filename);
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					makeInvalid = true;
				}	
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Here cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
				// shows it for QUEUED.
				boolean shouldBeVisible = showCachingMenuItems &&
										  audioCacheService != null &&
										  audioCacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING;
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					makeInvalid = true;
				}	
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// Delete depends only on whether the cache holds the file, local or remote.
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFileUri());
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					makeInvalid = true;			
				}	
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					makeInvalid = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					makeInvalid = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					makeInvalid = true;			
				}
			}
		}

		if (makeInvalid) {
			supportInvalidateOptionsMenu();
		}
	}

	// Show the cached status of a file
	private void updateCacheStatus(String filename) {
		// Without the cache service the status line is left unchanged.
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(filename));
		}
	}

	private String getCurrentFileUri() {
		// Falls back to an empty string, which every uri comparison in this class treats as no
		// file.
		String filename = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				filename = item.uri;
			}
		}
		return filename;
	}

	// Restore the seek position saved in the cache
	private void restoreCachedProgress(String filename) {
		if (audioCacheService != null) {
			int seekPos = audioCacheService.getProgress(filename);
			// Only positive saved positions move the seek bar.
			if (seekPos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				}
			}
		}			
	}
	
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// STOPPED and READY clear the text; every other status shows its label.
			if (status != CacheState.STOPPED && status != CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}
	
	// Context menu item ids
	private static final int play = 15, 
							 pause = 16,
							 stop = 17,
							 stream = 14, 
							 rewind = 18,
							 download = 12,
							 cancelDownload = 13, 
							 downloadAndPlay = 11, 
							 delete = 19;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Declared here for the stop case only.
		Intent mediaIntent;
		
		switch (item.getItemId()) {
			case downloadAndPlay:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Each download-and-play request gets a fresh request code, so its
						// PendingIntent is built with its own code.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast38831.createPlayIntent(this, playlist,
								trackIndex, audioItem.title, requestCode);
						
						// When the cache service is not bound, the same request is sent as a
						// DOWNLOAD intent, which starts the service if needed.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);								
						} else {							
							Intent download = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

							download.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
							download.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
							download.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(download);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast38831");
					}
				}								
				break;
				
			case download:
				if (audioCacheService != null) {							
					audioCacheService.downloadFile(getCurrentFileUri(), false);			
				} else {							
					Intent download = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);	

					download.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
					download.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);

					startService(download);
				}
				break;
				
			case cancelDownload:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
				
			case play:
				// Play uses the preferred mode, while the stream entry forces STREAM, which plays
				// over the network even in download mode.
				playTrack(playMode);				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast38831");				
				break;		
				
			case stream:
				playTrack(PlaybackMode.STREAM);				
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast38831");				
				break;		

			case pause:
				// pausePlayback repeats this check, so the pause is only sent for this track.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;

			case stop:
				// Stop is sent whenever this playlist is active, even if the service is on another
				// track of it.
				if (isPlaylistActive()) {
					mediaIntent = new Intent("com.SoldeDex.andapps14.audio.action.STOP",
	    					null, getApplicationContext(), AudioService.class);
					startService(mediaIntent);
				}
				break;
				
			case rewind:
				if (isPlaylistActive()) {
					// Rewind seeks the service to 0 and clears the saved position of the
					// playlist's current item; the seek bar is reset only if that item is the
					// shown one.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}						
					}
				}
				break;
				
			case delete:
				if (audioCacheService != null) {
					// Without a bound cache service the deletion goes out as a DELETE intent; the
					// DELETED broadcast later updates the screen.
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {							
					Intent download = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);	

					download.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
					startService(download);
				}
				break;
				
			default:
				// Entries with other ids are passed on; handled ones return true.
				return super.onContextItemSelected(item);
		}
		
		return true;
	}   
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playlistActive) {
					int currentTrack = playlist.getCurrentIndex();
					// Hidden when the playlist has no current track (-1) or when that track is
					// already shown.
					gotoTrackItem.setVisible(currentTrack != -1 && currentTrack != trackIndex);
				} else {
					gotoTrackItem.setVisible(false);
				}
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Same visibility rules as updateMenuItems, but set directly, and only when downloads are
		// enabled.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showCachingMenuItems = (item != null) && 
										   item.isRemote() && 
										   !audioCacheService.isDownloaded(filename);
			if (downloadItem != null) {
				downloadItem.setVisible(showCachingMenuItems && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateMenuItems, cancel is also shown for a QUEUED file.
				cancelDownloadItem.setVisible(showCachingMenuItems && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}			
		} else {
			// Downloading not enabled; don't show the menu items
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);			
			}			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Read back in onCreate under the same key, so the episode survives recreation.
		savedState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// Adds nothing; the saved track is read in onCreate.
		super.onRestoreInstanceState(savedState);
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// A new intent means that the playlist may have changed
			Playlist newPlaylist = Podcast38831_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);	
			}
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
        	// The playlist comes from the manager only once; later starts keep the instance, which
        	// onServiceConnected may have replaced.
        	playlist = Podcast38831_PlaylistManager.getCurrentPlaylist();			
        }
        
        if (playlist != null) {
        	// Track already known; go to it
			int newTrackIndex = -1;
			// A known index, from the saved state or an earlier start, wins over the intent's
			// extra.
			if (this.trackIndex != -1) {
				newTrackIndex = this.trackIndex;
				showTrack(newTrackIndex);
			} else {
				// No track known; get it from the intent
				Intent intent = getIntent();
				if (intent != null) {
					newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);	
					}
				}
			}
		}
        
        // Set the default play mode from the user preference 
		playMode = PodcastPreferences.getPlayMode(this);
        
        // If not already bound to audio service, bind to it
        if (!serviceBound && !serviceBinding) {
        	// The playback service is only bound here, not started; BIND_AUTO_CREATE creates it if
        	// needed, and player type 2 goes with the intent.
        	serviceBinding = true;
		    // Bind to the media service
			Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.START", 
				null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);	
        }

        // Bind to the cache service
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;
        	
		    Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", 
				null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it lives on after onStop unbinds.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    } else if (cacheBound && audioCacheService != null) {
	        // Load the cache
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.requestLoad("Podcast38831_cache.dat"); 
	    }
		
		// Set up a receiver for messages from the audio service
		if (audioServiceReceiver == null) {
			// The filters list the actions each receiver expects; registering with
			// LocalBroadcastManager keeps the broadcasts inside this app's process.
			IntentFilter audioFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();	

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		// Set up a receiver for messages from the file downloader service
		if (fileDownloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();	

			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}
		
		// Set up a receiver for messages from the audio cache service
		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");			
			cacheFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		// This does nothing until the playback service is bound; onServiceConnected calls it
		// again.
		updateProgressUi();			
    }
    
    @Override protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();    	
    }
    
    @Override
    protected void onStop() {
        // The cache is asked to save while the service reference is still set; after that the
        // references are cleared.
        super.onStop();
        
		// Make sure we save the cache file
        AudioCacheService.requestSave(this, audioCacheService);

        // A bind still pending is also released, which cancels it, so a late connection does not
        // reach a stopped screen.
        if (serviceBound || serviceBinding) {
        	unbindService(playbackConnection);
        	serviceBound = false;
        	serviceBinding = false;
            audioService = null;
        }
        
        if (cacheBound || cacheBinding) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheBinding = false;
        	audioCacheService = null;
        }
        
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Dropped so the next start looks these views up again.
		statusText = null;
		seekBar = null;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);				
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);			
		
		// Conditionally show share
		if (showShareButton) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}		
						
			if (shareMenuItem != null) {
			    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);						    
			    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
						
		return super.onCreateOptionsMenu(inflater, menu, true);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {							
					Intent download = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);	

					download.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
					startService(download);
				}
				
				return true;
				
			case R.id.download:
				if (audioCacheService != null) {							
					audioCacheService.downloadFile(getCurrentFileUri(), false);	
				} else {
					Intent download = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);	

					download.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
					download.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
					startService(download);
				}
				
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				
				return true;
				
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent mediaIntent = new Intent("com.SoldeDex.andapps14.audio.action.STOP",
	    					null, getApplicationContext(), AudioService.class);
					startService(mediaIntent);
				}
				
				return true;
				
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}					
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}				
				return true;

			case R.id.goto_current_track:
				if (playlist != null) {

					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();															
				}
				return true;
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;							

			case R.id.share:
				// The shared text is built as title, then artist, album and date in parentheses,
				// then the uri; e.g. title "Ep 5" with artist "A", album "B" and a parseable date
				// gives "Ep 5 (A, B, <date>) <uri>".
				String what = "";
				String title = getTitle().toString();

				if (playlist != null) {
		        	AudioItem audioItem = playlist.getItem(trackIndex);
		        	if (audioItem != null) {
		        		what = audioItem.title;
		        		// If we have more info, include it
		        		String artist = audioItem.artist;
		        		String album = audioItem.album;
		        		String sDate = audioItem.date;
		        		boolean hasArtist = artist != null && artist.length() > 0;
		        		boolean hasAlbum = album != null && album.length() > 0;
		        		boolean hasDate = sDate != null && sDate.length() > 0;
		        		
		        		if (hasArtist || hasAlbum || hasDate) {
		        			what += " (";
		        		}
		        		if (hasArtist) {
			        		what += artist;
			        		if (hasAlbum) {
			        			what += ", " + album;
			        		}
		        			if (hasDate) {
		        				// Dates that cannot be parsed are left out, but the parentheses
		        				// are still added.
		        				Date date = DateParser.parse(sDate);
		        				if (date != null) {
				        			what += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			        			}
		        			}
		        		} else if (hasAlbum) {
		        			what += album;
		        			if (hasDate) {
		        				Date date = DateParser.parse(sDate);
		        				if (date != null) {
				        			what += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			        			}
		        			}
						} else if (hasDate) {
		        			Date date = DateParser.parse(sDate);
		        			if (date != null) {
		        				what += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		        			}
						}
		        		if (hasArtist || hasAlbum || hasDate) {
		        			what += ")";
		        		}
		        		what += " ";
		        		what += audioItem.uri;
		        	}
		        	// When the playlist has no item at trackIndex, what is still empty here and
		        	// replaces the activity title.
		        	title = what; 
		        }
				
				// Send an intent to share what's currently playing
				intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, 
		        	getString(R.string.listening_to, title));
		        startActivity(intent);

				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void startBlinking() {
		// Starts the toggling of the current-time text; it keeps toggling until stopBlinking.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinking() {
		// Stopping also makes the time text visible again, so it never stays hidden on an off
		// phase.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each tick flips the time text between visible and invisible; how often it ticks is up to
	 * BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isParentReachable() {
		// Uses the shared helper with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}		
		}
		
		applyThemeColor(textColor);
	}
	
	private void applyThemeColor(int textColor) {
		// -1 asks for the text color of the toolbar theme; if that theme attribute resolves to 0,
		// themeColor keeps its old value.
		if (textColor == -1) {	
		    // Take the text color from the toolbar theme
		    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		    if (toolbarTheme != 0) {
		    	int defaultTextColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
		    	themeColor = defaultTextColor;	
			}
		} else {
			themeColor = textColor;	
		}	
		
		// Update control icons to match
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN keeps only the icon's shape and fills it with themeColor.
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	@Override
	protected void setContentView() {
		// The layout must hold the music_controls stub and the ids looked up in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The banner is loaded again once the base class reports its delayed ad load.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// Stopped before destruction so no further ticks reach the views of a finished screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}
}

/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and cache options for downloading, cancelling or deleting. onStart binds to AudioService for
 * playback and AudioCacheService for the download cache and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers. Each
 * receiver keeps only broadcasts whose file URI equals the URI of the shown track and then updates
 * the status text, progress bar, buttons or menu items. Requests go to a bound service object
 * directly, or as explicit intents through startService when no service object is held. The
 * playlist and trackIndex fields together pick the shown track, and nearly every helper reads them
 * through getCurrentFileUri or playlist.getItem(trackIndex).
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
 * A detail activity (isDetailActivity returns true) whose layout is audio_episode_main. View
 * references such as the seek bar and status text are looked up lazily and cached in fields;
 * onStop clears some of them so they are found again on the next start.
 */
public class Podcast1962_Episode extends AndromoActivity {

    /**
     * One static instance is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing "material".
     */
    private static NavigationHelper s_parentChecker = new NavigationHelper();

    /**
     * Turns broadcasts from the file downloader into a progress bar and status text for the shown
     * track. The DOWNLOADED action is also in this receiver's filter but matches none of the
     * branches below, so it changes nothing here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show progress
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                // getCurrentFileUri returns "" when no track is shown, so the length test keeps an
                // empty FROM_URI extra from matching that empty value. Null or empty URIs never
                // count as the current file.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // Both byte counts default to 0 when the extra is absent.
                    long progressBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the number of bytes received
                    // so far is shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        // Show download percent
                        setStatusText(TimeFormatter.formatBytesProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Show download progress bar
                        int progress = TimeFormatter.scaleBytes(progressBytes);
                        // Both counts pass through the same TimeFormatter.scaleBytes call before
                        // they reach the int-based ProgressBar, so max and progress use one scale.
                        int total = TimeFormatter.scaleBytes(totalBytes);
                        // The bar is looked up on first use and cached; it may stay null if the
                        // layout has no download_progress view.
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            // The bar hides itself once progress reaches the total, so a final
                            // broadcast where the scaled progress equals the scaled total, such as
                            // 500 of 500, leaves it GONE.
                            downloadProgressBar.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Show downloaded bytes
                        setStatusText(TimeFormatter.formatBytesProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The download, cancel and delete menu items depend on the cache state, which
                    // changes while a download runs.
                    updateCacheMenuItems();
                }
            } else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // A cancelled download shows the CANCELLED label, hides the bar and refreshes
                    // the menu items, in that order.
                    setStatusFromState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // Show the error message, if any
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast is wrapped in the error_message
                    // string; a null or empty message falls back to the generic ERROR label.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Follows the cache service: loading of its cache files, download start and finish, deletion,
     * cancellation, errors and status changes of the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache items have been loaded from storage into memory
                String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
                // LOADED is only acted on for the two cache file names this activity passes to
                // setCurrentFile and requestLoad; loads of any other file are ignored.
                if ((filename != null) && (filename.equals("audio_cache.dat")
                        || (filename.equals("Podcast1962_cache.dat")))) {
                    updateCacheMenuItems();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download starting
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                // A fresh download and a file already in the cache are handled the same way: the
                // bar is hidden, menus refreshed and the status set to DOWNLOADED.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // Hide download progress bar, update cache menu items
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusFromState(CacheState.DOWNLOADED);
                    // Update the cache item status, keeping the playback position if known
                    if ((audioCacheService != null) && (playlist != null)) {
                        // -1 marks an unknown position. It is replaced by the live service
                        // position only when the shown track is the service's current track in the
                        // same playlist, which also holds while paused.
                        int position = -1;
                        if (isCurrentTrackPlaying()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            // With a known position the status and position are stored together;
                            // otherwise only the status changes and the saved position is left as
                            // it was.
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                // A cache file was deleted
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // Update status message
                    setStatusText(context.getString(R.string.status_deleted));

                    // Restore status after a delay
                    if (handler != null) {
                        // After 4500 ms the status is worked out again: playing wins over paused,
                        // and otherwise the cache status of the current URI is used. The task
                        // checks each service for null because onStop may have unbound them in the
                        // meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromState(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        // The URI is read again when the task runs, so if another
                                        // track was shown during the delay its status is the one
                                        // displayed.
                                        setStatusFromState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusFromState(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    // Show toast
                    Toast.makeText(Podcast1962_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Downloading was cancelled
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                // Cancellation from the cache service only updates status and menus; the download
                // bar is left to the downloader's own CANCELLED broadcast.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    setStatusFromState(CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                // Download error
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                // Same message handling as the downloader's error branch, except that the progress
                // bar is not hidden here.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // Show the error message, if any
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromState(CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status change
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
                // STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");
                    if (statusString != null) {
                        // The status string must name a CacheState constant; Enum.valueOf throws
                        // IllegalArgumentException for any other text.
                        CacheState state = CacheState.valueOf(statusString);
                        setStatusFromState(state);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the playback service: state changes, position ticks, track changes and errors. It
     * updates the play and pause buttons, the seek bar, the blinking of the time text and the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                // A missing player type reads as 0. Only type 2 is handled as this player, the
                // same value this activity writes to audioService.playerType and puts in its PLAY
                // intents.
                int playerType = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
                // The broadcast item is compared with the playlist's current item through
                // isSameAs, so a state change for another playlist's item falls to the reset
                // branch below.
                AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");
                // All of these must hold to treat the broadcast as being about the shown track:
                // episode player type, a playlist, an item, the playlist's current index equal to
                // the shown index, and a matching item.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        // Current playlist is playing.
                        refreshPlaybackUi();
                        startBlinking();

                        // Update Status text
                        String fileUri = getCurrentFileUri();
                        // The cache status wins over PLAYING unless it is NONE. For example, a
                        // DOWNLOADED file shows the DOWNLOADED label while it plays, and a file
                        // with no cache entry shows PLAYING.
                        CacheState cacheState = resolveCacheState(fileUri, CacheState.PLAYING);
                        setStatusFromState(cacheState);
                    } else if (playbackState == PlaybackState.Paused) {
                        // Current playlist is paused.
                        stopBlinking();

                        // Update status text
                        setStatusFromState(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // Current playlist is stopped
                        resetSeekBar();
                        // Stopping resets the seek bar to 0 and restarts blinking; only the Paused
                        // branch stops the blink timer.
                        startBlinking();

                        // Update status text
                        String fileUri = getCurrentFileUri();
                        CacheState cacheState = resolveCacheState(fileUri, CacheState.STOPPED);
                        setStatusFromState(cacheState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        // Current playlist is preparing
                        startBlinking();

                        // While the service prepares, "buffering" is shown only for a remote item
                        // that the cache service does not report as downloaded. With no cache
                        // service the item counts as not downloaded.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote()) {
                                if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
                                    // Item is not cached
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto-current-track menu item is refreshed only for Playing, after the
                    // other Playing work above.
                    if (playbackState == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Current playlist/item is stopped. Reset seek bar
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
                // Audio service position changed
                String file = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
                // Position ticks are matched by URI through isCurrentFile, not by playlist index.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The getSeekBar call in the condition has just filled the seekBar field,
                        // so the field is non-null here.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        // Each tick is also stored as the saved position of the file, so reopening
                        // the episode can restore it.
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
                int trackIndex = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the field is read through the outer
                // instance. The track is redrawn only when the service moved to a different index;
                // -1 from a missing extra is passed on too, and showTrack ignores it when the
                // playlist has no item there.
                if (trackIndex != Podcast1962_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the playback service is bound.
                if (audioService != null) {
                    setStatusFromState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Adds an item in group 0 with order 0 unless an item with that id is already in the menu, so
     * repeated calls for the same id add it once.
     */
    private static void addMenuItem(ContextMenu contextMenu, int menuId, int textId) {
        if (contextMenu.findItem(menuId) == null) {
            contextMenu.add(0, menuId, 0, textId);
        }
    }

    /**
     * -1 until onCreate resolves the id through AppIdentity; showTrack uses it to name the app in
     * the analytics category.
     */
    int m_analyticsId = -1;

    /**
     * Set in onCreate and used in onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager m_localBroadcastManager;

    /**
     * The playlist whose item is shown. It may be replaced by the service's own Playlist object
     * when the two match, so both then share state.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the shown track; -1 means no track is shown yet. showTrack changes it
     * only when the playlist has an item at the new index.
     */
    private int trackIndex = -1;

    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an action-bar icon, false removes
     * it from the menu.
     */
    private boolean showShareOption = true;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection delivers a service object. serviceBindStarted
     * becomes true as soon as bindService is called, so onStart and startAudioService do not bind
     * twice while a connection is pending. onStop clears both.
     */
    private boolean serviceBound;
	private boolean serviceBindStarted;

    /**
     * The download bar, seek bar and text views are looked up lazily by their helpers and cached
     * here.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private TextView statusText;

    private TextView totalTimeText;

    private TextView currentTimeText;

    private AudioCacheService audioCacheService;
    /**
     * The same bound and bind-started pair as for the playback service, for the cache service
     * connection.
     */
    private boolean cacheServiceBound, cacheServiceBindStarted;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Filled by onCreateOptionsMenu and null before the options menu exists, so every user checks
     * for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
	/**
	 * When the playback service connects, the activity's playlist and the service's playlist are
	 * reconciled so they play, and are shown, as one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get AudioService object
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Refresh playback UI
            refreshPlaybackUi();

            // When the service binds, see if there's an active playlist or a name match
            if (playlist != null) {
                // We have an active playlist. Check the service for an active playlist as well
                Playlist servicePlaylist = audioService.getPlaylist();
                // Only a service playlist with at least one item is considered; an empty or
                // missing one is replaced outright in the else branch.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Service has a playlist of a non-zero length.
                    // See if the service playlist matches our active playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service playlist match. Link them up.
                        playlist = servicePlaylist;
                    } else {
                        // Playlists don't match. Leave an active service playlist alone.
                        if ((servicePlaylist.state == PlaybackState.Preparing) ||
                                (servicePlaylist.state == PlaybackState.Playing) ||
                                (servicePlaylist.state == PlaybackState.Paused)) {
                            // Do nothing
                        } else {
                            // Playlists don't match and the service playlist is stopped. Replace it
                            audioService.setPlaylist(playlist);
                            // Player type 2 marks the service as driven by this episode player,
                            // the value the receiver's filter checks.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Service has no playlist. Replace it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Update menu items
                supportInvalidateOptionsMenu();

                // If the current track is paused, update the blinking of the current time
                if (audioService != null) {
                    // If the shown track is the one paused in the service, blinking stops so the
                    // time text stays fixed for a paused track.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // We don't have a playlist. Check the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's non-empty
                // playlist only when the service is in episode player mode (type 2).
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.playerType == 2)) {
                    // Service has a non-empty playlist. Compare its name to this activity
                    String activityName = Podcast1962_Episode.this.getClass().getName();
                    // The playlist is adopted when its detail activity class name equals this
                    // class's name, or when this class's name contains the playlist's class name
                    // fragment; its current track is then shown.
                    if (activityName.equals(servicePlaylist.detailActivityClassName)
                            || activityName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference and bound flag are cleared; serviceBindStarted stays set,
            // so onStart does not bind again until onStop has reset it.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Created when the activity is constructed on the main thread, so delayed tasks posted here
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and colour for the time, status, track and date text. It
	 * keeps this initial value until applyToolbarColor stores a colour.
	 */
	private int colorFilter = -536870913;

	/**
	 * One shared instance of each listener; updatePlayPauseButtons swaps them on the buttons
	 * container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on each onStart; PlayClickListener
     * and the context menu Play item use it.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * When the cache service connects, the cache files are requested, and the status, saved
     * position and menu items of the shown track are refreshed.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The current file is set before requestLoad; the LOADED broadcast that follows,
                // for either name, refreshes the cache menu items.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestLoad("Podcast1962_cache.dat");
                if (playlist != null) {
                    // trackIndex may still be -1 here, in which case getItem's null result skips
                    // the per-track work.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Retrieve cache state
                        refreshCacheState(item.uri);

                        // Restore playback position, if available and the track isn't playing
                        boolean currentTrackPlaying = false;
                        // Here "playing" means the service holds the same playlist at the same
                        // index, paused or not. In that case the live position from the service is
                        // kept instead of the saved one.
                        if (audioService != null) {
                            currentTrackPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && (audioService.currentTrackIndex == trackIndex));
                        }
                        if (!currentTrackPlaying) {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    // Update menu items
                    updateCacheMenuItems();
                }
            }
        }

		@Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

	/**
	 * Toggled on each blink tick to alternate the visibility of the current time text.
	 */
	private boolean blinkVisible;
	/**
	 * Each tick sets the current time text to the value of blinkVisible and then flips it, so
	 * consecutive ticks alternate VISIBLE and INVISIBLE. Nothing happens while the text view has
	 * not been looked up yet.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself on the seek bar every 1000 ms while the service is playing. It stops
     * rescheduling once playback pauses or stops, and refreshPlaybackUi starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Check if the current track is playing
                boolean currentTrackPlaying = isPlaylistActive() && (audioService.currentTrackIndex == trackIndex);

                // Update seek bar and current position when playing the current track
                if (currentTrackPlaying) {
                    // Get current track position and update seek bar and current position text
                    int seconds = audioService.getPosition();
                    // Positions of 0 or less show as 0 and "0:00".
                    if (seconds > 0) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.formatTime(seconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Check for playback
                if (audioService.isPlaying()) {
                    // Posting on the seek bar view ties the callback to that view's message queue;
                    // a seek bar cleared in onStop ends the loop at the null check.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Static, so one value is shared by every instance; while false, the context menu offers no
     * download items and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadsAllowed = true;
    /**
     * Background colour last received in onToolbarSwatchReady, applied to the music controls and
     * episode header.
     */
    private int toolbarSwatchColor;

    /**
     * Looks up the seek bar once and caches it. Callers go through this method in their null check
     * and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache status of the URI, or the given fallback when that status is NONE or the
     * cache service is unbound. For example, with a QUEUED file and fallback PLAYING it returns
     * QUEUED; with no cache service it returns PLAYING.
     */
    private CacheState resolveCacheState(String fileUri, CacheState noneFallback) {
        CacheState cacheState = (audioCacheService != null)
                ? audioCacheService.getStatus(fileUri)
                : CacheState.NONE;
        return (cacheState != CacheState.NONE) ? cacheState : noneFallback;

    }

    /**
     * Applies one colour to the player icons and texts. -1 means "use the toolbar theme's text
     * colour"; if the theme attribute does not resolve, colorFilter keeps its previous value.
     */
    private void applyToolbarColor(int toolbarColor) {

        // If no color was supplied, use the current theme toolbar text color
        if (toolbarColor == -1) {
            int idToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (idToolbarTheme != 0) {
                toolbarColor = ThemeUtils.getThemeTextColor(this, idToolbarTheme);
                // Store the color filter
                colorFilter = toolbarColor;
            }
        } else {
            // Store the color filter
            colorFilter = toolbarColor;
        }

        // Play button, pause button, times, status, track and date text
        ImageView imageView;
        TextView textView;
        // SRC_IN keeps each icon's shape and replaces its colour with colorFilter; each view is
        // skipped if absent from the layout.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(colorFilter);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(colorFilter);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(colorFilter);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(colorFilter);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(colorFilter);
    }

    /**
     * Makes the given index the shown track and redraws everything that depends on it: title,
     * position in the list, date, description, artist rows, cache status, saved position,
     * duration, menus, and playback state. Nothing changes, not even trackIndex, when there is no
     * playlist or getItem yields null for the index.
     */
    private void showTrack(int iTrackIndex) {

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(iTrackIndex);
            if (audioItem != null) {
                // Remember the track index this object is showing the contents of
                this.trackIndex = iTrackIndex;

                // Get the details
                String title = audioItem.title;
                String description = audioItem.description;
                String date = audioItem.date;


                // Format the date as a relative time
                if ((date != null) && (date.length() > 0)) {
                    // The raw date string is kept when DateParser cannot parse it.
                    Date dateObj = DateParser.parse(date);
                    Date currentDate = new Date();
                    if (dateObj != null) {
                        // Converts the date to a span relative to now at minute resolution, with
                        // abbreviated relative units and month names.
                        date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }

                // Set the title
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) textView.setText(title);

                // Show track count
                textView = (TextView) findViewById(R.id.track_text);
                // Shown as a 1-based position: index 0 in a 12-item playlist passes 1 and 12 to
                // the x_of_y string.
                if ((trackIndex != -1) && (playlist != null)) {
                    String trackNumberString = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackNumberString);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }

                // Show the date:
                textView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(TextView.GONE);
                    }
                }

                // Show the description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // empty text.
                    textView.setText((description == null) ? getString(R.string.no_description) : description);
                }

                // Show the artist
				String artist = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0 ) {
                    // Show artist information
                    if (artistHeading != null) artistHeading.setVisibility(TextView.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(TextView.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(TextView.GONE);
                }

                // Get cache state and show in status text
                refreshCacheState(audioItem.uri);


                // Reset the download progress bar
                String mediaUrl = audioItem.uri;
                // The download bar stays visible only while this item's cache state is
                // DOWNLOADING; with no cache service the state counts as NONE and the bar is
                // hidden.
                CacheState cacheState = (audioCacheService != null)
                        ? audioCacheService.getStatus(mediaUrl)
                        : CacheState.NONE;
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Restore the playback position
                restoreCachedProgress(audioItem.uri);

                // Set total time text and seek bar duration
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(audioItem.duration * 1000));
                    if ((getSeekBar() != null)) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Update menu items
                updateGotoTrackItem();
                updateCacheMenuItems();

                // Get playback information from the audio service
                if (audioService != null) {
                    // These branches follow the same per-state steps as AudioServiceReceiver for
                    // STATE_CHANGED, using the service's current state instead of a broadcast.
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        // Current track is playing
                        refreshPlaybackUi();
                        startBlinking();

                        // Update Status text
                        String fileUri = getCurrentFileUri();
                        CacheState resolvedState = resolveCacheState(fileUri, CacheState.PLAYING);
                        setStatusFromState(resolvedState);
                    } else if (playbackState == PlaybackState.Paused) {
                        // Current track is paused
                        stopBlinking();

                        // Update status text
                        setStatusFromState(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // Current track is stopped
                        resetSeekBar();
                        startBlinking();

                        // Update status text
                        String fileUri = getCurrentFileUri();
                        CacheState resolvedState = resolveCacheState(fileUri, CacheState.STOPPED);
                        setStatusFromState(resolvedState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        // Current track is buffering
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote()) {
                                if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // Send an analytics event
                getActivityTitleForAnalytics();
                // The category joins "Podcast (" with the app name from AppIdentity for
                // m_analyticsId, and the event is labelled with the episode title.
                String category = "Podcast (" + AppIdentity.getAppName(this, m_analyticsId) + ")";
                Analytics.trackEvent(category, "Show Track", title);
            }
        }

    }

    /**
     * True only for a non-empty URI equal to the shown track's URI; null, "" and other files give
     * false.
     */
    private boolean isCurrentFile(String file) {
        return ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUri()));
    }

    /**
     * Compares only playlist identity and track index, so it also returns true for a paused or
     * prepared track; callers add isPlaying or isPaused where they need more.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * QUEUED and DOWNLOADING count as queued; with no cache service the state is NONE and the
     * result is false.
     */
    private boolean isQueued(String fileUri) {
        boolean queued = false;
        CacheState cacheState = (audioCacheService != null)
                ? audioCacheService.getStatus(fileUri)
                : CacheState.NONE;
        if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING)) {
            queued = true;
        }
        return queued;
    }

    /**
     * Pauses only when the service is on the shown track of the same playlist. The cache status is
     * set to PAUSED before the PAUSE intent is sent through startService; otherwise nothing is
     * done.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)) {
                // Update cache state
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                }

                // Send the intent to the Audio Service
                Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Starts the shown track. The service gets this playlist first, with player type 2 and
     * auto-play. Local files and assets play at once. A remote non-live item plays from the cache
     * when downloaded; otherwise STREAM plays it over the network, and any other mode downloads it
     * when canDownload allows. An invalid index or missing playlist does nothing.
     */
    private void playFromMode(PlaybackMode mode) {

        // Get a valid item
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {

                // Local items are played directly
                if (item.isLocalFile() || item.isAsset()) {
                    // Play the file
                    Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);

                    // Get the current seek position and add it to the intent
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);

                    // Update the save position and status text
                    if (audioCacheService != null) {
                        // The start position is saved before the intent goes out, so the stored
                        // progress matches where playback begins.
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusFromState(CacheState.PLAYING);

                    // Send the intent to the Audio Service
                    startAudioService(intent); // Start the track
                } else {

                    // Remote item
                    if (!item.type.isLiveStream() && item.isRemote()) {

                        // Check for cached download
                        if (audioCacheService == null) {
                            // A remote item cannot be played or downloaded without the cache
                            // service, so only a toast is shown.
                            Toast.makeText(Podcast1962_Episode.this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Service active
                            if (audioCacheService.isDownloaded(item.uri)) {
                                // Play the cached file
                                Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);

                                // Get the current seek position and add it to the intent
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);

                                // Update the save position and status text
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // STREAMING is shown only when the service's current item is this
                                // file and the service reports streaming; every other case shows
                                // PLAYING.
                                CacheState currentTrackPlaying
                                        = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                                && audioService.isStreaming()
                                        ? CacheState.STREAMING
                                        : CacheState.PLAYING;
                                setStatusFromState(currentTrackPlaying);

                                // Send the intent to the Audio Service
                                startAudioService(intent);
                            } else {
                                // Perform a given playback mode action
                                if (mode == PlaybackMode.STREAM) {
                                    // Download is not necessary for streaming
                                    Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY",
                                            null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);

                                    // Get the current seek position and add it to the intent
                                    int seekPosition = getSeekPosition();
                                    intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);

                                    // Update the save position and status text
                                    audioCacheService.setProgress(item.uri, seekPosition);
                                    // The reverse of the cached case: PLAYING only when the
                                    // service already plays this file from the cache, else
                                    // STREAMING.
                                    CacheState currentTrackPlaying
                                            = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                                    && audioService.isPlayingFromCache()
                                            ? CacheState.PLAYING
                                            : CacheState.STREAMING;
                                    setStatusFromState(currentTrackPlaying);
                                    startAudioService(intent); // Stream the track
                                } else {
                                    // Download the file if its cache state allows it
                                    if (canDownload(item.uri)) {
                                        String mediaUrl = item.uri;
                                        if ((mediaUrl != null) && ((mediaUrl.length()) > 0)) {
                                            // The download needs writable external storage;
                                            // otherwise a toast explains why nothing started.
                                            if (StorageState.isWritable()) {
                                                // Update the save position
                                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                                // Download the file
                                                if (!audioCacheService.downloadFile(mediaUrl, true)) {
                                                    Toast.makeText(Podcast1962_Episode.this, R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(Podcast1962_Episode.this, R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar's progress, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Shows the cache status of the URI; does nothing while the cache service is unbound.
     */
    private void refreshCacheState(String fileUri) {
        if (audioCacheService != null) {
            CacheState cacheState = (audioCacheService != null)
                    ? audioCacheService.getStatus(fileUri)
                    : CacheState.NONE;
            setStatusFromState(cacheState);
        }
    }

    /**
     * Syncs the seek bar, time texts and play/pause buttons with the playback service. The seek
     * bar is looked up again on every call instead of using the cached field. The live position is
     * used when the service is prepared and on the shown track; otherwise the saved position from
     * the cache.
     */
    private void refreshPlaybackUi() {

        // Show progress of the selected item from the audio service, if available
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {

            // Check if the current track is playing
            boolean currentTrackPlaying =
                    (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (audioService.currentTrackIndex == trackIndex);

            // Update seek bar progress and current position if the service is loaded and the current track is playing
            if (audioService.isPrepared()
                    && currentTrackPlaying) {
                // The maximum comes from the service's duration, which replaces the one set from
                // the item's duration in showTrack.
                seekBar.setMax(audioService.getDuration());

                // Get current track position and update seek bar and current position text
                int seconds = audioService.getPosition();
                if (seconds > 0) {
                    seekBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormatter.formatTime(seconds));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set total time text
                int currentTrackSeconds = audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total.
                setTotalTimeText((currentTrackSeconds > 0)
                        ? TimeFormatter.formatTime(currentTrackSeconds)
                        : "0:00");

                // Start listening to playback progress
                if (audioService.isPlaying()) {
                    // Starts the once-per-second updater; while the track is paused no updater is
                    // posted.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {

                // getItem may yield null for trackIndex -1, which drops to the plain reset below.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                // Service not loaded or the current track isn't playing.
                // Restore last progress if possible
                if ((audioCacheService != null) && (item != null)) {
                    // A saved position of 0 or less resets both the bar and the time text.
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache service or item only the bar is reset; the time text keeps
                    // its old value.
                    seekBar.setProgress(0);
                }
            }

            // Set on seek bar change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            // Check if the current track is playing
                            boolean currentTrackPlaying = isPlaylistActive()
                                    && (audioService.currentTrackIndex == trackIndex);
                            if (currentTrackPlaying) {
                                // Seek to the new position
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));

                            // Save the file position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Sync play buttons
            currentTrackPlaying = (audioService.isPlaying()) && (
                    (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (audioService.currentTrackIndex == trackIndex));
            updatePlayPauseButtons(currentTrackPlaying);
        }

    }

    /**
     * Puts the bar and the time text back to 0 and "0:00"; the saved position in the cache is left
     * as it is.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only a saved position greater than 0 moves the bar; 0 leaves the bar and time text as they
     * were.
     */
    private void restoreCachedProgress(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Finds the download bar on first use and hides it; does nothing if the layout has none.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String iText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(iText);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from getLabel.
     */
    private void setStatusFromState(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheState == CacheState.STOPPED) || (cacheState == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    private void setStatusText(String iText) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(iText);
        }
    }

    private void setTotalTimeText(String iText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(iText);
        }
    }

    /**
     * startService runs first so the service keeps running after unbinding. If a binding is
     * already live the UI refreshes now; otherwise onServiceConnected refreshes it once the
     * binding is made.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Starts blinking only when the time text has already been looked up by setCurrentTimeText;
     * the text is made visible so the first tick starts from a shown state.
     */
    private void startBlinking() {
        // Only when a blink timer exists and the current time TextView exists
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.start();
                currentTimeText.setVisibility(TextView.VISIBLE);
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Shows either play or pause and gives the buttons container the matching listener, so a tap
     * on the container pauses while the track plays and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean currentTrackPlaying) {

        // Reference the play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Attach a click listener to the view group
        if (buttonsView != null) {
            buttonsView.setOnClickListener(currentTrackPlaying
                    ? pauseClickListener
                    : playClickListener);
        }

        // Set the view visibilities
        if (playButton != null) {
            playButton.setVisibility(currentTrackPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(currentTrackPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the shown track's cache state.
     * flags gets bit 1 whenever any visibility actually changes, and the menu is invalidated only
     * then. Without the cache service or a playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {

        // Check for cache service and playlist
        int flags = 0;
        if ((audioCacheService != null) && (playlist != null)) {

            // Update download menu item
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Cacheable means remote and not yet downloaded; the delete item needs a downloaded
            // remote file instead.
            boolean itemCacheable = ((item != null) && item.isRemote() && !audioCacheService.isDownloaded(fileUri));
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = (itemCacheable && canDownload(fileUri));
                if (oldVisible != newVisible) {
                    flags |= 1;
                    downloadItem.setVisible(newVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = (itemCacheable
                        && (audioCacheService.getStatus(fileUri) == CacheState.DOWNLOADING));
                if (oldVisible != newVisible) {
                    flags |= 1;
                    cancelDownloadItem.setVisible(newVisible);
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = ((item != null) && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
                if (oldVisible != newVisible) {
                    flags |= 1;
                    deleteItem.setVisible(newVisible);
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                flags |= 1;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                flags |= 1;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                flags |= 1;
            }
        }
        if (flags != 0) supportInvalidateOptionsMenu();
    }

    /**
     * Shows the goto-current-track item when the service is bound, a track is shown, the service
     * holds this playlist and its current index differs from the shown one. The menu is
     * invalidated only on a change.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            // Enable or disable the item based on how this activity became active
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = ((audioService != null) && (trackIndex != -1)
                    && isPlaylistActive()
                    && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex))
            );
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the URI of the shown track, or "" when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUri = item.uri;
            }
        }
        return fileUri;
    }

    /**
     * Downloads are refused without the cache service and while the file is queued, downloading,
     * downloaded or playing. NONE, PAUSED and every other state allow one.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheState = audioCacheService.getStatus(fileUri);
        return (cacheState != CacheState.QUEUED)
                && (cacheState != CacheState.DOWNLOADING)
                && (cacheState != CacheState.DOWNLOADED)
                && (cacheState != CacheState.PLAYING);
    }

    /**
     * Tapped pause button or container; pausePlayback does nothing unless the service is on the
     * shown track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays with the mode read from preferences in onStart, then logs a play event.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playFromMode(streamMode);

			// Send an analytics event
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast1962");
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast1962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The string array of class names that count as parents of this screen.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return s_parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before the parent handler.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles items added by onCreateContextMenu under ids 11 to 19. Most cases return true at
     * once. Case 11 breaks out of the switch when it queued a download, and the code after the
     * switch logs a play event and returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent = null;
        switch (menuItem.getItemId()) {
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Each download-and-play request gets a request code from
                        // RequestCodes.next() for its PendingIntent, which starts playback of this
                        // track later.
                        int randomCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast1962.createPlayIntent(this, playlist,
                                trackIndex, item.title, randomCode);

                        if (audioCacheService != null) {
                            // With the cache service bound the request goes straight to it,
                            // passing the PendingIntent that is run once the file is downloaded.
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true, pendingIntent);
                        } else {
                            // Dispatch a cache service download intent
                            intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
                            intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        break;
                    }
                }
            }
            return true;
            // Download without playback: a direct call when bound, else a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                // Download (no play)

                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                    return true;
                }
                // Dispatch a cache service intent to download the current file
                intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                startService(intent);

            }
            return true;
            // Cancel works only through a bound cache service; unbound, the item is consumed
            // without effect.
            case 13: {
                // Cancel download

                // Check cache service
                if (audioCacheService != null) {
                    // Dispatch request to audio cache service
                    audioCacheService.cancelDownload(getCurrentFileUri());
                    return true;
                }
            }
            return true;
            // Streams whatever the preference says, since STREAM is passed explicitly.
            case 14: {
                // Stream
                playFromMode(PlaybackMode.STREAM);

                // Send an analytics event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast1962");

            }
            return true;
            case 15: {
                // Play

                // Play the current track with method defined by preferences.
                playFromMode(streamMode);

                // Send an analytics event
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast1962");

            }
            return true;
            // Pauses only when isCurrentTrackPlaying holds, so the item does nothing for another
            // track.
            case 16: {
                // Pause

                // Check if the current track is playing and pause it
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
            }
            return true;
            // STOP is sent only when the service holds this playlist; it stops the playlist, not
            // one track.
            case 17: {
                // Stop

                // Stop the playlist if it is active
                if (isPlaylistActive()) {
                    // Send the intent to the Audio Service
                    intent = new Intent("com.SoldeDex.andapps14.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

            }
            return true;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which may differ from the shown track. The seek bar is reset only when
            // the shown track is the one in the service.
            case 18: {
                // Rewind

                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Update the save position
                    if ((audioCacheService != null) && (playlist != null)) {
                        // Get the item
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            // Reset the save position
                            audioCacheService.setProgress(item.uri, 0);
                        }
                    }

                    // Set the seek position
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;
            // Delete: a direct call when the cache service is bound, else a DELETE intent carrying
            // the current URI.
            case 19: {
                // Delete

                // Check for audio cache service
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                    return true;
                }

                // Dispatch a cache service intent to delete the current file
                intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Send an analytics event
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast1962");
        return true;
    }

    /**
     * Sets up the toolbar title, controls, context menus, analytics id, saved track index, ads,
     * volume stream and default colours; services and receivers are connected later in onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {

        // Call parent handler and try to get the previous state of this activity
        super.onCreate(savedInstanceState);

		// Reference the broadcast manager
		m_localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast1962_activity_title);

        // Check for the music controls drawer
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // Inflate the new layout
            musicControls.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated episode controls keep the id given in their own
            // layout.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Register buttons for context menu, when available
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The play and pause buttons and their container all open the same context menu on
            // long press.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Set the analytics ID
        if (m_analyticsId == -1) {
            // Resolved once per instance; a later onCreate on the same object keeps the existing
            // id.
            m_analyticsId = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast1962");
        }

        // Restore playback information
        if (savedInstanceState != null) {
            // The track index saved in onSaveInstanceState under "Track"; onStart shows it once a
            // playlist is known.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Get the active playlist, if there is one
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // Get the track and show it
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The track requested by the intent is shown against the playlist manager's
                // current playlist.
                playlist = Podcast1962_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set default color
        applyToolbarColor(-1);
	}

    /**
     * Builds the long-press menu for the play and pause controls. Nothing is added unless both the
     * cache service and a playlist are present. Remote items not in the cache get download, cancel
     * and stream choices. Downloaded or local items get play, pause and stop. Rewind and delete
     * are added by position and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

        // Call parent handler
        super.onCreateContextMenu(menu, view, contextMenuInfo);

        // Check for null menu
        if (menu == null) {
            return;
        }

        // Set the title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Decide which options to show based on the current cache status
        if ((audioCacheService != null) && (playlist != null)) {

            // Get the current track
            AudioItem item = playlist.getItem(trackIndex);

            // Download and stream depends on track support
            if ((item != null) && item.isRemote()) {

                // Files in the cache, and remote items already downloaded, take the
                // play/pause/stop path in the else branch instead.
                if (!audioCacheService.isDownloaded(getCurrentFileUri())) {

                    // File is not in cache
                    if (downloadsAllowed) {
                        // Both download choices appear only when downloads are allowed and
                        // canDownload accepts the state, for example NONE.
                        if (canDownload(getCurrentFileUri())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    // Check for download cancellation
                    if (isQueued(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Show the Stream option
                    String uri = getCurrentFileUri();
                    // Stream is hidden while the file is streaming, downloading, downloaded,
                    // playing or paused; NONE or QUEUED, for example, shows it.
                    CacheState cacheState
                            = (uri != null) && (audioCacheService != null)
                            ? audioCacheService.getStatus(uri)
                            : CacheState.STREAMING;
                    if ((cacheState != CacheState.STREAMING)
                            && (cacheState != CacheState.DOWNLOADING)
                            && (cacheState != CacheState.DOWNLOADED)
                            && (cacheState != CacheState.PLAYING)
                            && (cacheState != CacheState.PAUSED)) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }


                    // Check to see if the track is playing
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {


                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // isCurrentTrackPlaying returns false when audioService is null, so the ||
                        // short-circuits before audioService is read and Play is added.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
            } else {
                if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Show the Rewind option
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Show the Delete option
            if (audioCacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

	/**
	 * Inflates the episode menu and keeps references to the items that updateCacheMenuItems,
	 * updateGotoTrackItem and onPrepareOptionsMenu later show or hide.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the main options menu
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Reference the menu items, if available
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set up the share item
        if (showShareOption) {
            // The share item is forced into the action bar with a share icon when it exists in the
            // menu.
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Create the options menu
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The blink timer is stopped before the activity is torn down so its task no longer
        // touches the time text.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Handles a new launch of an already running instance. setIntent makes later getIntent calls
     * see the new intent. The playlist is replaced only when the manager has one, and a track is
     * shown only when TRACK_INDEX is present.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Handle the playlist and track change
            setIntent(intent);
            Playlist newPlaylist = Podcast1962_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

	/**
	 * Cases that build an intent (share, preferences) break to startActivity below; all others
	 * return true directly or pass to the parent for unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
            case R.id.cancel_download: {

                // Check cache service
                if (audioCacheService != null) {
                    // Dispatch request to audio cache service
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case R.id.delete: {

                // Check for audio cache service
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                    return true;
                }

                // Dispatch a cache service intent to delete the current file
                intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
                return true;
            }
            case R.id.download: {

                // Check cache service
                if (audioCacheService != null) {
                    // Dispatch request to audio cache service
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                    return true;
                }

                // Dispatch a cache service intent to download the current file
                intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            // Jumps to the playlist's current track. -1 means no current track and shows
            // no_current_track; no playlist shows error_no_playlist.
            case R.id.goto_current_track: {
                int trackIndex = -1;
                int messageId;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        // Show the track
                        showTrack(trackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    // Send the intent to the Audio Service which stops playlist playback
                    Intent intentService = new Intent("com.SoldeDex.andapps14.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intentService);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {

                    audioService.seekTo(0);

                    // Update the save position
                    if ((audioCacheService != null) && (playlist != null)) {
                        // Get the item
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            // Reset the save position
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Set the seek position
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // Builds share text of the form title, then artist, album and date in parentheses,
            // then the URI. For example, title "Ep 5" with only an artist "A" gives "Ep 5 (A) "
            // followed by the URI. A date that fails to parse adds nothing, so a track whose only
            // extra is such a date gives "Ep 5 () " and the URI.
            case R.id.share: {

                // Check for an active, compatible playlist
                String description = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {

                    // Get the current track
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // Share the current track

                        // Get the properties
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);


                        // Add the extended properties
                        if (hasArtist || hasAlbum || hasDate) {
                            description += title + " (";
                            if (hasArtist) {
                                description += artist;
                                if (hasAlbum) {
                                    description += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        // Date text uses the short date format with all parts
                                        // abbreviated.
                                        description += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                description += album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        description += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    description += DateUtils.formatDateTime(this, dateObj.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            description += ")";
                        } else {
                            description += title;
                        }
                        description += " ";
                        description += audioItem.uri;
                    }
                } else {

                    // Get the description
                    description = activityTitle;
                }

                // Create the intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, description));
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
	protected void onPause() {

        // Call parent handler
        super.onPause();

    }

    /**
     * Recomputes menu visibility each time the menu is prepared. Goto-current-track needs this
     * playlist in the service and a current index that is neither -1 nor the shown one. Download,
     * cancel and delete also require downloadsAllowed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Enable or disable the item based on how this activity became active
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistActive && (currentTrackIndex != -1)
                        && (currentTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Check cache service
        if (downloadsAllowed && (audioCacheService != null) && (playlist != null)) {

            // Update download menu item
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean itemCacheable = ((item != null) && item.isRemote() && !audioCacheService.isDownloaded(fileUri));
            if (downloadItem != null) {
                downloadItem.setVisible(itemCacheable && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(itemCacheable && (isQueued(fileUri)));
            }
            if (deleteItem != null) {
                // Delete is shown for a remote item that the cache reports as downloaded.
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        } else {

            // Set download/cancel/delete to invisible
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Call parent handler
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
	protected void onResume() {

		// Call parent handler
        super.onResume();

    }

	/**
	 * Only the track index is saved; the playlist is found again from the playlist manager or the
	 * service.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Call parent handler
		super.onSaveInstanceState(outState);

        // Save playback information
        outState.putInt("Track", trackIndex);
    }

	/**
	 * Runs on each start: picks up the playlist, shows the remembered or requested track, reads
	 * the play mode, binds both services, registers the receivers and syncs the UI. showTrack may
	 * run before the services connect; the connection callbacks then update status and position.
	 */
	@Override
    protected void onStart() {

        // Call parent handler
        super.onStart();

        // Update the playlist
        if (playlist == null) {
            playlist = Podcast1962_PlaylistManager.getCurrentPlaylist();
        }

        // Get the selected track index, if available
        if (playlist != null) {
            int newTrackIndex = -1;
            // A remembered index wins over the intent's TRACK_INDEX, so returning to the screen
            // keeps the track last shown.
            if (trackIndex != -1) {
                // Show the remembered track
                newTrackIndex = trackIndex;
                showTrack(newTrackIndex);
            } else {
                // Use the track requested by the intent, if any
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Determine and save the currently selected streaming mode
        streamMode = PodcastPreferences.getPlayMode(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service
        if (!cacheServiceBound && !cacheServiceBindStarted) {
            cacheServiceBindStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            // Reload the cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast1962_cache.dat");
        }

        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                m_localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register for broadcasts from the downloader service
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                m_localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        // Register for cache updates from the cache service
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                m_localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Synchronize the UI to the service playback state, if available
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the cache, unbinds both services, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop() {

        // Call parent handler
        super.onStop();

        // Save the cache
        AudioCacheService.requestSave(this, audioCacheService);

        // Clean up when stopping entirely
        if (serviceBound || serviceBindStarted) {
			// Unbinding also happens when a bind was only started, so a pending connection is
			// released.
			unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindStarted = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindStarted) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindStarted = false;
            audioCacheService = null;
        }

        // Disconnect from notifications
        if (audioServiceReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear transient references
        statusText = null;
        seekBar = null;
    }

    /**
     * A background colour of -1 leaves the backgrounds unchanged. The text colour goes to
     * applyToolbarColor, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // Set toolbar swatch color
        if (backgroundColor != -1) {
            // Save the color
            toolbarSwatchColor = backgroundColor;

            // Set background color
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Apply the color
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}

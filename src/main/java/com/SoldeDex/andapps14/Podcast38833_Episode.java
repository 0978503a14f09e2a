/*
 * Drives the detail screen for one podcast episode: it shows the chosen track of a shared playlist
 * and controls its playback and caching through two bound services, an audio player and an audio
 * cache. onStart loads the playlist, shows the track, binds both services and registers three
 * local broadcast receivers; onStop saves the cache, unbinds, unregisters and clears the service
 * fields. Play, pause, seek, download and delete requests go out as calls on a bound service, or
 * as service intents when it is unbound. The screen is then refreshed from the broadcasts those
 * services send back. trackIndex and playlist are the shared state that every handler compares
 * against, so events about other tracks are ignored.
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

public class Podcast38833_Episode extends AndromoActivity {
    /**
     * Gates the download and download-and-play context items and, in onPrepareOptionsMenu, every
     * download, cancel and delete option. It is static, so one value is shared by every instance
     * of this activity.
     */
    private static boolean cacheEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu. When true,
     * the item is pinned to the toolbar with a share icon.
     */
    private boolean shareEnabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it whether this activity can be
     * reached from its parent.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();

    /**
     * Stays -1 until onCreate resolves it through AppIdentity. showTrack then uses the id to get
     * the app name for its analytics category.
     */
    int podcastId = -1;

    /**
     * Index of the shown track in playlist, or -1 before any track is shown. At run time only
     * showTrack changes it, and only when the playlist has an item at that index.
     * onSaveInstanceState stores it under the key Track so that onCreate can restore it.
     */
    private int trackIndex = -1;
    /**
     * May be swapped for the audio service's own instance when onServiceConnected finds both are
     * the same playlist. getCurrentIndex then reports the track the service is on.
     */
    private Playlist playlist;

    /**
     * Read from the podcast preferences on each onStart. For a remote file that is not yet cached,
     * playTrack streams it when this is STREAM and otherwise starts a download.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters and clears it, so each visible period has one registration.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set from the binder in audioConnection and cleared in onStop and on disconnect. Callers
     * guard it, directly or through isCurrentTrackPlaying or isPlaylistActive, because clicks and
     * broadcasts can arrive before binding completes.
     */
    private AudioService audioService;

    /**
     * audioBinding is set when bindService is called and is cleared only in onStop; audioBound
     * turns true once the connection delivers a service. onStart binds only when both are false.
     * onStop unbinds when either is true, so a binding still in progress is released as well.
     */
    private boolean audioBound;
    private boolean audioBinding;

    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the audio service, driven by cacheConnection and by the bind in
     * onStart.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Looked up lazily by the setters and helpers that use them. onStop clears statusText and
     * seekBar so that their next use finds them again.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Broadcasts from the audio, cache and downloader services arrive through this in-process
     * manager. It is set in onCreate, before onStart registers any receiver on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it. The
     * DELETED handler uses it to restore the status text 4500 ms after showing the deleted
     * message.
     */
    private final Handler handler = new Handler();

    /**
     * When both buttons exist, updatePlayPauseButtons keeps exactly one of them visible and sets
     * the click action of buttonsView to match.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is built. updateGotoTrackItem,
     * updateMenuItems and onPrepareOptionsMenu skip any item that is still null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Background color from the toolbar swatch, applied to the controls and the episode header in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the buttons and texts. applyToolbarColor replaces this initial value with the color
     * it is given or, for -1, with the theme's toolbar text color when that theme attribute
     * resolves.
     */
    private int toolbarTextColor = -536870913;

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Check if this activity is reachable by the parent activity
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Get activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38833_activity_title);
    }

    /**
     * Class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This is a detail type activity
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Use when handling creation of context menus
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, final int titleId) {
        // The id is looked up first, so an item that is already present, for example one added by
        // super.onCreateContextMenu, is not added a second time. New items go into group 0 with
        // order 0.
        final MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Audio cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. When get returns null, cacheBound is
            // still set but no cache file is loaded and the screen is not updated.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is set before the podcast's own cache file is requested,
                // in the same order onStart uses when already bound. The LOADED handler in
                // AudioCacheServiceReceiver accepts either of these two names and refreshes the
                // menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.requestLoad("Podcast38833_cache.dat");
                // With a playlist already known, the status text and the menu items reflect the
                // shown track at once, without waiting for a broadcast.
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        // The saved position is put on the seek bar only when the audio service is
                        // not on this very track of this playlist. When it is, refreshSeekBar and
                        // progressUpdater show the live position instead.
                        boolean isCurrentTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isCurrentTrack) {
                            restoreSavedProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cache-dependent path fall back to its no-cache
            // branch, such as sending service intents or hiding the download items.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     *  Stop blinking
     */
    private void stopBlinking() {
        // Safe to call before the timer exists; the time text keeps whatever visibility the last
        // tick gave it.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     *  Start blinking
     */
    private void startBlinking() {
        // The time text is made visible right after the timer starts, so blinking begins from a
        // shown state. Nothing happens until currentTimeText has been looked up by
        // setCurrentTimeText.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  Action button click listener
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Plays in the mode read from the preferences in onStart, then reports a Play event
            // for this podcast whether or not playback actually started.
            playTrack(playerMode);

            //-- Report playing the podcast.
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast38833");
        }
    }

    /**
     * Pause button click listener
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Only takes effect when the service is on the shown track; otherwise pausePlayback
            // does nothing.
            pausePlayback();
        }
    }

    /**
     * Play / Pause listeners
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Created once and reused, so updatePlayPauseButtons can swap the click action of buttonsView
     * between the two listeners.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Private method to play track
     */
    private void playTrack(final PlaybackMode playbackMode) {
        // Nothing happens without a playlist or for an index the playlist rejects, for example
        // trackIndex -1 before any track is shown.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Handing this playlist to a bound service first makes it the service's active
                // list, so the TRACK_INDEX extra sent below refers to this list. Auto play is
                // switched on here as well.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets need no download. The seek bar position is sent as
                // SEEK_TO and also stored in the cache, so the same spot comes back when this
                // track is shown again.
                if (item.isLocalFile() || item.isAsset()) {
                    final Intent starter = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    starter.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                    starter.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                    final int progress = getSeekPosition();
                    starter.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", progress);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, progress);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(starter);
                } else if (item.type.isLiveStream()) {
                    // Cached-only items are not played from here.
                } else if (item.isRemote()) {
                    // Remote items need the cache service to know whether a copy is on the device,
                    // so without it only an error toast is shown.
                    if (cacheService == null) {
                        Toast.makeText(Podcast38833_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        // Already downloaded: the label is STREAMING only when the service is
                        // currently streaming this same file, and PLAYING otherwise. For example,
                        // tapping play on a cached episode that the service is not playing shows
                        // PLAYING.
                        if (cacheService.isDownloaded(item.uri)) {
                            final Intent starter = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            starter.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                            starter.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                            final int progress = getSeekPosition();
                            starter.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            CacheItem.CacheState cacheStatus;
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                cacheStatus = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheStatus = CacheItem.CacheState.PLAYING;
                            }
                            updateStatusText(cacheStatus);
                            startAudioService(starter);
                        } else { // File not downloaded
                            // Not downloaded and STREAM mode: the label defaults to STREAMING. It
                            // switches to PLAYING only when the service reports that it is playing
                            // this file from the cache.
                            if (playbackMode == PlaybackMode.STREAM) {
                                final Intent starter = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                starter.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                                starter.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                                final int progress = getSeekPosition();
                                starter.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", progress);
                                cacheService.setProgress(item.uri, progress);
                                CacheItem.CacheState cacheStatus;
                                if (audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingFromCache()) {
                                    cacheStatus = CacheItem.CacheState.PLAYING;
                                } else {
                                    cacheStatus = CacheItem.CacheState.STREAMING;
                                }
                                updateStatusText(cacheStatus);
                                startAudioService(starter);
                            } else { // Download File
                                // In any other mode the file is downloaded rather than played.
                                // This needs a status that canDownload accepts, a non-empty uri
                                // and writable storage. The seek position is stored for the file
                                // before downloadFile is called with true, and a failed start
                                // shows a toast.
                                if (canDownload(item.uri)) {
                                    final String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageState.isWritable()) {
                                            cacheService.setProgress(item.uri, getSeekPosition());
                                            final boolean success = cacheService.downloadFile(uri, true);
                                            if (!success) {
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
    }

    /**
     * Private method to pause playback
     */
    private void pausePlayback() {
        // Pauses only when the service is on this track of this playlist. The cache status is set
        // to PAUSED before the PAUSE intent is sent with startService, not through the binder.
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFilePath(), CacheItem.CacheState.PAUSED);
            }
            final Intent pauseIntent = new Intent("com.SoldeDex.andapps14.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Check whether the shown track is the current track of the service's playlist
     */
    private boolean isCurrentTrackPlaying() {
        // The result says nothing about the play state. It is also true for a paused or stopped
        // service whose current track is this one, so callers add an isPlaying or isPaused test.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Check whether the file is the file of the shown track
     */
    private boolean isCurrentFile(String file) {
        // Null and empty input is rejected first, so the empty path that getCurrentFilePath
        // returns when no track is shown never matches.
        return file != null && file.length() > 0 && file.equals(getCurrentFilePath());
    }

    /**
     * Check to see if called file is being downloaded or is in the queue
     */
    private boolean isQueuedOrDownloading(String file) {
        // Always false without the cache service. QUEUED counts as well as DOWNLOADING, which is
        // what the cancel options in the context menu and in onPrepareOptionsMenu depend on.
        boolean result = false;
        if (cacheService != null) {
            final CacheItem.CacheState state = cacheService.getStatus(file);
            result = state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * Get position in song to seek in playback
     */
    private int getSeekPosition() {
        // Returns 0 when the seek bar cannot be found, so SEEK_TO then starts playback at the
        // beginning.
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Check whether the file can be queued for download
     */
    private boolean canDownload(String file) {
        // Refuses a file that is queued, downloading, downloaded or playing, and always returns
        // false without the cache service. Any other status, such as NONE or CANCELLED, allows a
        // new download.
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(file);
            result = status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING;
        }
        return result;
    }

    /**
     * Check if the caller is the playlist resident in the service
     */
    private boolean isPlaylistActive() {
        // Unlike isCurrentTrackPlaying, this ignores which track the service is on. Stop and
        // rewind use it, so they act whenever this playlist is loaded in the service.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Start a service with the passed intent. This results in the service being activated
     * if not resident already, and the service is bound for control. Otherwise the seek bar
     * is refreshed.
     *
     * @param starter intent with setup information for service.
     */
    private void startAudioService(final Intent starter) {
        // The service is started before binding, so it keeps running when onStop later unbinds.
        // When already bound, onServiceConnected will not run again, so the seek bar is refreshed
        // here instead.
        startService(starter);
        if (!audioBound) {
            audioBinding = true;
            bindService(starter, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Media player service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder bundle) {
            // When the binder's reference is null, audioBound stays false and none of the playlist
            // reconciling below takes place.
            audioService = (AudioService) ((ServiceBinder) bundle).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Done before the playlist is reconciled, so the seek bar reflects the service as it
            // was found.
            refreshSeekBar();
            if (playlist != null) {
                // Three cases follow. The service holds the same playlist, and its instance is
                // adopted. It holds another, non-empty one. Or it holds nothing and gets this one.
                final Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;
                    } else {
                        // Another playlist that is preparing, playing or paused is left in place,
                        // so opening this screen does not interrupt it; an idle one is replaced by
                        // this playlist.
                        final AudioService.PlaybackState state = temp.state;
                        final boolean interrupted = state == AudioService.PlaybackState.Preparing
                                || state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Paused;
                        if (!interrupted) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // An empty or missing service playlist is always replaced, so the next PLAY
                    // intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is prepared again so the go-to-current-track item takes the
                // newly bound service into account.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, blinking stops, as the Paused
                // case of the STATE_CHANGED handler does.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    boolean doUpdate = false;
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        stopBlinking();
                    }
                }
            } else {
                // Opened without a playlist: the service's list is adopted only when the service's
                // player type is 2 and the list names this activity, either as its detail class or
                // through a fragment of the class name. Its current track is then shown.
                final Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() > 0) {
                    if (audioService.playerType == 2) {
                        final String className = getClass().getName();
                        if (className.equals(temp.detailActivityClassName) ||
                                className.contains(temp.classNameFragment)) {
                            playlist = temp;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The flags and the field are cleared so that the next onStart binds again and null
            // checks skip the service meanwhile.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Show a track from the playlist, at the passed index position.
     */
    private void showTrack(final int index) {
        // Refreshes every part of the screen for one track: the texts, the cache status, the saved
        // position, the duration, the menus, the play state, and finally an analytics event.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // This is the only place that changes trackIndex, and only for an existing item,
                // so an index with no item leaves the whole screen unchanged.
                trackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parseable date is shown relative to now, abbreviated, with minutes as the
                    // smallest unit. A date that does not parse is shown as its raw text, and an
                    // empty one hides the date view.
                    Date date = DateParser.parse(item.date);
                    Date today = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }
                // The artist is an empty constant here, so the artist heading, line and text are
                // hidden below.
                final String artist = "";

                //-- Show the title, the track/playlist size, date and description.
                // Title
                TextView textView;
                textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                // Track text
                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 0 in a playlist of 12 items formats x_of_y with
                    // 1 and 12.
                    final String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Date text
                textView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description text
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description text, while an empty one is
                    // shown as is.
                    textView.setText(description == null ? getString(R.string.no_description) : description);
                }

                //-- Show the artist heading, artist line, and artist name if there is an artist.
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                //-- Handle download progress and status
                updateCacheStatus(item.uri);
                // The download bar stays only while the cache reports DOWNLOADING. Without a cache
                // service resolveCacheStatus returns the NONE default, so the bar is hidden.
                final CacheItem.CacheState status = resolveCacheStatus(item.uri, CacheItem.CacheState.NONE);
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                //-- Handle seek bar and progress.
                restoreSavedProgress(item.uri);

                //-- Configure seek bar and total time.
                if (item.duration > 0) {
                    // The item duration is multiplied by 1000 before it reaches the seek bar and
                    // TimeFormatter; for example 90 becomes a maximum of 90000. A duration of 0 or
                    // less leaves the previous maximum and total time in place.
                    final String text = TimeFormatter.formatTime(item.duration * 1000);
                    setTotalTimeText(text);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The goto item depends on trackIndex, which was just set, and the download,
                // cancel and delete items depend on the new file path.
                updateGotoTrackItem();
                updateMenuItems();

                //-- Update buttons and status text based on the playback state, if possible.
                CacheItem.CacheState cacheStatus;
                // With a service bound, its state decides the buttons and the status, using the
                // same per-state handling as STATE_CHANGED in AudioServiceReceiver. Without one,
                // the views keep what the earlier steps set.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.PLAYING);
                        updateStatusText(cacheStatus);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped resets the seek bar and time to the start, and the label falls
                        // back to STOPPED, which updateStatusText shows as empty text, when the
                        // cache knows nothing of the file.
                        resetProgress();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.STOPPED);
                        updateStatusText(cacheStatus);

                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, a remote file that is not downloaded, or any remote
                        // file when the cache is unbound, shows the buffering text.
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem cItem = playlist.getItem(trackIndex);
                            if (cItem != null && cItem.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(cItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                //-- Report the shown track
                getActivityTitleForAnalytics();
                // The category includes the app name looked up from podcastId, and the shown title
                // is the label.
                Analytics.trackEvent("Podcast (" + AppIdentity.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Set the total time text field.
     */
    private void setTotalTimeText(String timeString) {
        // Looked up on first use, so calls made before the layout has this view do nothing.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Restore the saved playback position of a file on the seek bar.
     */
    private void restoreSavedProgress(String file) {
        // A saved position of 0 or less is ignored, leaving whatever the seek bar already shows.
        // Nothing is restored while the cache service is unbound.
        if (cacheService != null) {
            final int progress = cacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Show the goto current track option when another track of this playlist is the current one.
     */
    private void updateGotoTrackItem() {
        // Shown when this playlist is active in the service and its current index differs from the
        // shown track. For example, if the service plays track 4 while track 2 is shown, the item
        // appears. The menu is invalidated only when the visibility actually changes.
        if (gotoTrackItem != null) {
            final boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldShow = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                shouldShow = true;
            }
            if (isVisible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Show or hide the download, cancel_download, delete options.
     */
    private void updateMenuItems() {
        // Each item's visibility is compared with what it should be, and the menu is invalidated
        // once at the end if any item changed.
        boolean update = false;
        if (cacheService != null && playlist != null) {
            final String currentFile = getCurrentFilePath();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isVisible;
            // The download and cancel options require a downloadable item that is not yet fully
            // downloaded; delete requires a downloaded one.
            final boolean isDownloadableItem = currentItem != null &&
                    currentItem.isRemote() &&
                    !cacheService.isDownloaded(currentFile);
            // The download item also needs canDownload, so it is hidden while the file is queued,
            // downloading or playing.
            if (downloadItem != null) {
                isVisible = downloadItem.isVisible();
                final boolean shouldShow = isDownloadableItem &&
                        canDownload(currentFile);
                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                isVisible = cancelDownloadItem.isVisible();
                // Cancel is shown here only while the cache reports DOWNLOADING for this file.
                final boolean shouldShow = isDownloadableItem &&
                        cacheService != null &&
                        cacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    update = true;
                }
            }
            // Delete applies only to remote items that already have a downloaded copy.
            if (deleteItem != null) {
                isVisible = deleteItem.isVisible();
                final boolean shouldShow = currentItem != null && currentItem.isRemote() &&
                        cacheService.isDownloaded(getCurrentFilePath());
                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    update = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three cache options are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }
        // One invalidate covers any number of changed items.
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reset the playback progress to the start.
     */
    private void resetProgress() {
        // The seek bar is looked up when it was cleared by onStop, and the time text is set to
        // 0:00 even when the seek bar is missing.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        final String text = "0:00";
        setCurrentTimeText(text);
    }

    /**
     * Handle changes to the seekbar as a thumb control.
     */
    private SeekBar.OnSeekBarChangeListener
            seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only user drags count. The service seeks only when it is on this track; otherwise
            // the position is just shown and stored in the cache, so the next play starts there
            // through getSeekPosition. Nothing happens while the audio service is unbound.
            if (fromUser) {
                if (audioService != null) {
                    boolean startPlaying = (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex);
                    if (startPlaying) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFilePath(), progress);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Refresh the seek bar UI based on current track
     */
    private void refreshSeekBar() {
        // The seek bar is looked up again on every call rather than taken from the field, and
        // nothing is updated while the audio service is unbound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                final boolean isSameAsCurrent =
                        (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex);
                // Prepared and on this track: maximum, position and total time all come from the
                // service. A position or duration of 0 or less shows 0:00.
                if (audioService.isPrepared() && isSameAsCurrent) {
                    seekBar.setMax(audioService.getDuration());
                    String text = "";
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        text = TimeFormatter.formatTime(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Position the seekbar to the saved position for the shown track.
                    final int idx = trackIndex;
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(idx);
                    }
                    if (cacheService != null && item != null) {
                        final int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String text = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(text);
                        } else {
                            seekBar.setProgress(0);
                            String text = "0:00";
                            setCurrentTimeText(text);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // The listener is attached on each refresh. The pause button shows only when the
                // service is playing this track.
                seekBar.setOnSeekBarChangeListener(seekBarChanged);
                final boolean isThisTrackPlaying =
                        audioService.isPlaying() && isSameAsCurrent;
                updatePlayPauseButtons(isThisTrackPlaying);
            }
        }
    }

    /**
     * Update playing time while audio is playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs through the seek bar's post queue. It reposts itself one second later only while
        // playing, so a pause updates the position once and ends the loop, and the seek bar
        // cleared by onStop stops it as well.
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // Another track or playlist in the service keeps the loop going while playing,
                    // but leaves the seek bar alone.
                    boolean isSameAsCurrent = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                    // Position the seekbar to the correct position.
                    if (isSameAsCurrent) {
                        final int progress = audioService.getPosition();
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Hide the download progress bar
     */
    private void hideDownloadProgress() {
        // Looked up on first use; calls made before the view exists in the layout do nothing.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Flipped each time the timer runs the Runnable, so the current time alternates between
     * visible and invisible. It starts false, so the first tick after construction hides the text.
     */
    private boolean blinkOn;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Update the cache status UI
     */
    private void updateCacheStatus(String file) {
        // Shows the cache's own status for the file; nothing changes while the cache service is
        // unbound.
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(file);
            updateStatusText(status);
        }
    }

    /**
     * Update the status of a file being played
     */
    private void updateStatusText(final CacheItem.CacheState status) {
        // STOPPED and READY clear the text, and every other state shows its label from getLabel.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Apply the toolbar text color to the playback controls and texts.
     *
     * @param textColor the color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColor(final int textColor) {
        // For -1 the text color comes from the toolbar theme. When that attribute resolves to 0,
        // the previous toolbarTextColor is kept.
        if (textColor == -1) {
            final int toolbarTEXT = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTEXT != 0) {
                toolbarTextColor = ThemeUtils.getThemeTextColor(this, toolbarTEXT);
            }
        } else {
            toolbarTextColor = textColor;
        }

        ImageView image;
        // Play button
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN paints the icon's opaque pixels in the tint color and keeps its transparent
            // areas.
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        // Current time text
        TextView textViewTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (textViewTimeCurrent != null) {
            textViewTimeCurrent.setTextColor(toolbarTextColor);
        }
        // Status text
        TextView textViewStatus = (TextView) findViewById(R.id.status_text);
        if (textViewStatus != null) {
            textViewStatus.setTextColor(toolbarTextColor);
        }
        // Total time text
        TextView textViewTimeTotal = (TextView) findViewById(R.id.time_total);
        if (textViewTimeTotal != null) {
            textViewTimeTotal.setTextColor(toolbarTextColor);
        }
        // Track text
        final TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }
        // Date text
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Get the current file Uri path
     */
    private String getCurrentFilePath() {
        // Returns an empty string when there is no playlist or no item at trackIndex. The
        // receivers compare incoming URIs with this path to ignore events about other files.
        String result = "";
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Get the cache status of a file
     */
    private CacheItem.CacheState resolveCacheStatus(final String filePath,
                                                                  final CacheItem.CacheState defaultStatus) {
        // The cache's NONE status, and a missing cache service, both fall back to the given
        // default. For example, resolveCacheStatus(path, PLAYING) with the cache unbound yields
        // PLAYING.
        CacheItem.CacheState result;
        if (cacheService != null) {
            result = cacheService.getStatus(filePath);
        } else {
            result = CacheItem.CacheState.NONE;
        }
        if (result == CacheItem.CacheState.NONE) {
            result = defaultStatus;
        }
        return result;
    }

    /**
     * Handle updates from the Audio Service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles state, position, track and error broadcasts from the audio service. Each
            // branch first checks that the event concerns the shown track before changing the
            // screen.
            final String intentAction = intent.getAction();
            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String state = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                final int playerType = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");
                // The broadcast is treated as not about this screen when it comes from another
                // player type, has no item, or the service's current track differs from the shown
                // one. The screen then returns to the idle look at 0:00 with the play button.
                if (playerType != 2 ||
                        playlist == null ||
                        audioItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !audioItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                } else {
                    // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheStatus;
                    if (newState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.PLAYING);
                        updateStatusText(cacheStatus);

                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);

                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.STOPPED);
                        updateStatusText(cacheStatus);

                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem cItem = playlist.getItem(trackIndex);
                            if (cItem != null && cItem.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(cItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only a switch to Playing can make another track current, so only then is the
                    // go-to-current-track item rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
            } else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates for the shown file move the seek bar and are also stored in the
                // cache, so the position survives leaving the screen.
                final String file = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
                if (isCurrentFile(file)) {
                    final int position = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        final String currentPositionText = TimeFormatter.formatTime(position);
                        setCurrentTimeText(currentPositionText);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Not used on this activity
            } else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // When the service moves on to another track, the screen follows it. The same
                // index is ignored to avoid redrawing.
                final int index = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    showTrack(index);
                }
            } else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(intentAction)) {
                // Any audio error replaces the status with the ERROR label, as long as the service
                // is still bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Set the current time text
     */
    private void setCurrentTimeText(String timeString) {
        // Lazy lookup that startBlinking and the blink timer also depend on, since they act only
        // after this field is set.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Get the seek progress bar
     */
    private SeekBar getSeekBar() {
        // Callers use the returned value only for a null check and then read the seekBar field,
        // which this call has filled.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Set the status message
     */
    private void setStatusMessage(String message) {
        // Shares the statusText lookup with updateStatusText, so a raw message and a status label
        // replace each other in the same view.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Update the play/pause buttons and the click handler of the buttons view.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The views are looked up on first use, and each update is skipped while its view is
        // missing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Tapping the area around the buttons does what the visible button does: pause while
            // playing, play otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handle updates from the Cache Service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            // Only loads of the two cache files this screen requests refresh the menu.
            if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast38833_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                // A download that starts for the shown file switches the menu from download to
                // cancel.
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                // A finished download and a file already in the cache end the same way for the
                // shown track: the progress bar is hidden, the menu refreshed and DOWNLOADED
                // shown.
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (fromUri != null && cacheService != null && playlist != null) {
                            // Store the playback position with the status while the service plays this track.
                            boolean startPlaying = isCurrentTrackPlaying();
                            int progress = -1;
                            if (startPlaying) {
                                progress = audioService.getPosition();
                            }
                            // A progress of -1 means the service does not hold this track, so only the
                            // status is stored and any saved position is left untouched.
                            if (progress != -1) {
                                cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // The deleted message stays for 4500 ms. Then the status is recomputed, preferring
                // the service's playing or paused state over the cache status, and the menu is
                // refreshed.
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheItem.CacheState cacheStatus;
                                    if (audioService != null &&
                                            audioService.isPlaying()) {
                                        cacheStatus = CacheItem.CacheState.PLAYING;
                                        updateStatusText(cacheStatus);
                                    } else if (audioService != null &&
                                            audioService.isPaused()) {
                                        cacheStatus = CacheItem.CacheState.PAUSED;
                                        updateStatusText(cacheStatus);
                                    } else if (cacheService != null) {
                                        cacheStatus = cacheService.getStatus(getCurrentFilePath());
                                        updateStatusText(cacheStatus);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast is shown at once, while the status text switches back only
                        // after the delay.
                        Toast.makeText(Podcast38833_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                // A cancel reported by the cache shows CANCELLED and returns the download option
                // to the menu.
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(intentAction)) {
                // A non-empty error message from the cache is shown through the error_message
                // template; otherwise the plain ERROR label is used.
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // The status extra must be the name of a CacheState constant, because valueOf
                // throws for any other name; a missing extra is ignored.
                final String file = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFilePath())) {
                        final String statusString = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");
                        if (statusString != null) {
                            final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle updates from the Downloader Service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Download progress, cancel and error events from the downloader, each filtered to the
            // shown file.
            final String intentAction = intent.getAction();
            if ("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        // Missing byte counts default to 0, and a total of 0 takes the
                        // size-unknown branch below.
                        final long progressBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0);
                        if (totalBytes > 0) {
                            final String progressString = TimeFormatter.formatBytesProgress(context,
                                    progressBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressString);
                            // Both byte counts go through scaleBytes before reaching the progress
                            // bar, whose max and progress take int values while the counts are
                            // long. The bar hides once progress reaches total.
                            final int progress = TimeFormatter.scaleBytes(progressBytes);
                            final int total = TimeFormatter.scaleBytes(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Without a total only the downloaded size is shown, and the progress
                            // bar is left as it is.
                            final String progressString = TimeFormatter.formatBytesProgress(context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progressString);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                // A downloader cancel hides the progress bar as well as setting the CANCELLED
                // label.
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                // Same message rule as the cache ERROR branch, plus hiding the progress bar.
                final String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the controls and wires the buttons here. Showing a track and binding the services
        // are left to onStart, which runs after every onCreate.
        super.onCreate(savedInstanceState);

        // Set before onStart registers any receiver on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38833_activity_title);

        // The controls layout is placed into the music_controls stub at run time.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1, the value of View.NO_ID, keeps the ids from the
            // episode_controls layout instead of giving the inflated root a new id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons also get context menus, so a long press opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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

        // Resolved once per instance from the activity's class name key.
        if (podcastId == -1) {
            podcastId = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast38833");
        }

        // Restore our instance state.
        if (savedInstanceState != null) {
            // Restores the track saved by onSaveInstanceState, which onStart then shows once it
            // has a playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist is already set at this point; onStart loads the playlist and
        // shows the track otherwise.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38833_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // AdManager
        final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this when ads arrive
        // later.
        AdManager.loadBanner(this, parentLayout);

        // Volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the text color from the toolbar theme, until onToolbarSwatchReady supplies a
        // swatch color.
        applyToolbarColor(-1);
    }

    /**
     * Build the playback context menu for the shown track.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        // Items are added by id through addMenuItemIfAbsent. Ids 11 to 19 are the ones
        // onContextItemSelected handles.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu keeps only its header.
        if (cacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);

            // Remote and not yet cached: offers download options, cancel, stream, and pause or
            // stop when the service holds this track.
            if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFilePath())) {
                // Download and download-and-play need the static cache switch and a status
                // canDownload accepts.
                if (cacheEnabled && canDownload(getCurrentFilePath())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFilePath())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Check to see if we are streamable.
                CacheItem.CacheState status;
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; for example NONE or QUEUED allows it.
                boolean streamable = false;
                if (cacheService != null) {
                    status = cacheService.getStatus(getCurrentFilePath());
                    streamable =
                            status != CacheItem.CacheState.STREAMING &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING &&
                                    status != CacheItem.CacheState.PAUSED;
                }
                if (streamable) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Check to see if we are playing.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                // Check to see if we are active.
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Reached for a local, downloaded or missing item while no audio service is bound.
                // isCurrentTrackPlaying is then false, so the play item is added and the right
                // operand is never evaluated.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else { // audioService != null
                // With a service bound, the items depend on whether the service is on this track:
                // play unless it is playing this track, pause while playing it, stop while playing
                // or paused on it.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is only offered when the seek bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Added whatever branch ran above, as long as the seek bar has a position past 0.
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is enabled when this file is cached locally.
            if (cacheService.isDownloaded(getCurrentFilePath())) {
                // cacheService is known to be set here because the enclosing block checked it.
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handle selected context menu items
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Cases that end in break fall through to the Play analytics event below; every case that
        // returns skips it.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Each download-and-play request gets a new request code, so its
                        // PendingIntent is created separately from earlier ones.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent = Podcast38833.createPlayIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (cacheService != null) {
                            // With the cache bound, the download is requested directly, together
                            // with the intent that starts playback.
                            cacheService.downloadFile(getCurrentFilePath(), false, true, playIntent);
                            break;
                        }
                        // Unbound cache: the same request is sent to AudioCacheService as a
                        // DOWNLOAD intent, with the autoplay flag and the play intent as extras.
                        Intent downloadIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFilePath());
                        downloadIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // No playlist or no item at trackIndex: nothing is requested and no event is
                // reported.
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFilePath(), false);
                    return true;
                }
                Intent downloadOnlyIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                downloadOnlyIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFilePath());
                downloadOnlyIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                startService(downloadOnlyIntent);
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            // Id 14 streams whatever the preferred mode is, and id 15 uses the preferred mode.
            case 14:
                playTrack(PlaybackMode.STREAM);
                break;
            case 15:
                playTrack(playerMode);
                break;
            case 16:
                // A second check, since the service can change tracks between opening the menu and
                // choosing the item.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    final Intent stopIntent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Rewind resets the service and the cache entry of the service's current item,
                // while the seek bar is reset only when that item is the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                // Bound cache deletes directly; otherwise a DELETE intent carries the file path to
                // the service.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFilePath());
                    return true;
                }
                Intent deleteIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                deleteIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFilePath());
                startService(deleteIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        //-- Report playing the podcast.
        getActivityTitleForAnalytics();
        // Reached only by case 11 after a download request and by cases 14 and 15.
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast38833");
        return true;
    }

    /**
     * This controls the contents of the option menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The item references are stored for later updates of their visibility;
        // onPrepareOptionsMenu then sets their visibility before the menu is shown.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class finishes building the menu with the inflater and the menu passed along.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Attach the content ad when delayed ads are loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        //-- AdManager
        final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Same banner loading as onCreate, for ads that become available after creation.
        AdManager.loadBanner(this, parentLayout);
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Stops the blink timer so it no longer changes the time text after the activity is gone.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Called with a new intent for this activity; shows the requested track of the current playlist.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // The playlist is replaced by the manager's current one when there is one. An index of -1
        // leaves the shown track unchanged.
        if (intent != null) {
            setIntent(intent);
            final Playlist temp = Podcast38833_PlaylistManager.getCurrentPlaylist();
            if (temp != null) {
                playlist = temp;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Handle selected menu items
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handles the options menu. Delete, download and cancel act on the shown file, while stop
        // and rewind act on the service whenever this playlist is active.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                int errorMessage;
                if (playlist != null) {
                    // Jumps to the service's current track; an index of -1 or a missing playlist
                    // shows an error toast.
                    int positon = playlist.getCurrentIndex();
                    if (positon != -1) {
                        showTrack(positon);
                        return true;
                    }
                    errorMessage = R.string.no_current_track;
                } else {
                    errorMessage = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                // Builds title, details in parentheses, then uri. Example: title Ep 5, artist
                // Host, no album and a parseable date give Ep 5 (Host, date) followed by the uri;
                // that text is then wrapped in listening_to and sent as plain text.
                String trackShareText = "";
                String toShare = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String trackTitle = item1.title;
                        String trackArtist = item1.artist;
                        String trackAlbum = item1.album;
                        String dateString = item1.date;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += trackArtist;
                                if (hasAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += trackAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            // A date alone is added without a leading comma, since nothing
                            // precedes it inside the parentheses.
                            if (hasDate && !hasArtist && !hasAlbum) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += item1.uri;
                        trackShareText = trackTitle;
                    }
                    toShare = trackShareText;
                }
                final String message = getString(R.string.listening_to, toShare);
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                return true;
            case R.id.delete:
                // Bound cache deletes directly; otherwise a DELETE intent carries the file path.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFilePath());
                } else {
                    Intent deleteIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFilePath());
                    startService(deleteIntent);
                }
                return true;
            case R.id.stop:
                // STOP is sent only when this playlist is loaded in the service, whatever track it
                // is on.
                if (isPlaylistActive()) {
                    final Intent stopIntent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                // isPlaylistActive guarantees audioService is set for the seek. The cache entry
                // reset belongs to the service's current item, not necessarily the shown one.
                if (isPlaylistActive()) {
                    // Rewind seekBar
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getCurrentItem();
                            if (item2 != null) {
                                cacheService.setProgress(item2.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }
                }
                return true;
            case R.id.download:
                // Downloads without autoplay, either directly or through a DOWNLOAD intent when
                // the cache is unbound.
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFilePath(), false);
                } else {
                    Intent downloadIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFilePath());
                    boolean autoPlay = false;
                    downloadIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", autoPlay);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Does nothing while the cache service is unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Apply the toolbar swatch colors to the playback controls.
     *
     * @param color     Swatch for the background.
     * @param textColor Swatch for the text.
     */
    @Override
    protected void onToolbarSwatchReady(int color,
                                        int textColor) {
        // A color of -1 leaves both backgrounds unchanged, while the text color is still passed
        // on, where -1 means the theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls;
            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Called after onCreateOptionsMenu(Menu) prior to it being displayed, this allows us to customize the
     * menu contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // The goto item needs this playlist active in the service, a current index other than -1,
        // and a current index different from the shown track.
        if (gotoTrackItem != null) {
            boolean isPlaylistActive = false;
            if (playlist != null && audioService != null) {
                isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                final boolean enable = isPlaylistActive &&
                        currentIndex != -1 &&
                        currentIndex != trackIndex;
                gotoTrackItem.setVisible(enable);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // With the cache switch on and the cache bound, the same rules as updateMenuItems apply,
        // except that cancel also shows while the file is queued.
        if (cacheEnabled) {
            if (cacheService != null && playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                boolean isDownloadableItem = item != null &&
                        item.isRemote() &&
                        !cacheService.isDownloaded(getCurrentFilePath());
                if (downloadItem != null) {
                    boolean enable = isDownloadableItem && canDownload(getCurrentFilePath());
                    downloadItem.setVisible(enable);
                }
                if (cancelDownloadItem != null) {
                    boolean enable = isDownloadableItem && isQueuedOrDownloading(getCurrentFilePath());
                    cancelDownloadItem.setVisible(enable);
                }
                if (deleteItem != null) {
                    boolean enable = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFilePath());
                    deleteItem.setVisible(enable);
                }
            } else {
                // Cache service not available, none of these features are available.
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
        } else {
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

        //-- Return the new menu
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when your activity's state is changed back to what it was before.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Only the base behaviour; the track is restored from the saved bundle in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        // No extra work; onStart does the binding and registration.
        super.onResume();
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
        // No extra work; onStop releases the services and receivers.
        super.onPause();
    }

    /**
     * Called when the state of your activity is about to change to the background.
     *
     * @param outState the bundle containing the saved state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only trackIndex is saved; the playlist is taken again from the playlist manager in
        // onStart.
        super.onSaveInstanceState(outState);
        // Save our activity state
        outState.putInt("Track", trackIndex);
    }

    /**
     * Called when the activity has just been started, bind to the AudioService.
     */
    @Override
    protected void onStart() {
        // Runs on each return to the foreground and reverses everything onStop releases.
        super.onStart();

        // Loaded from the manager only when missing, so a playlist adopted from the service
        // earlier is kept.
        if (playlist == null) {
            playlist = Podcast38833_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Re-read each time so a change made in the preferences screen applies when the user
        // returns.
        playerMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started; it is started when a play request
        // goes through startAudioService.
        if (!audioBound && !audioBinding) { // Bind to the AudioService.
            audioBinding = true;
            Intent starter = new Intent("com.SoldeDex.andapps14.audio.action.START", null, getApplicationContext(), AudioService.class);
            starter.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            bindService(starter, audioConnection, BIND_AUTO_CREATE);
        }

        // Start and bind the AudioCacheService.
        if (!cacheBound && !cacheBinding) {
            // The cache service is started and bound, with BIND_IMPORTANT, so it stays alive after
            // onStop unbinds.
            cacheBinding = true;
            Intent starter = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(starter);
            bindService(starter, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Podcast38833_cache.dat");
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // The downloader receiver also registers for DOWNLOADED, alongside progress, cancel and
        // error.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // The cache receiver covers the download results, status changes, loads, deletes, cancels
        // and errors that the cache service reports.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Finish activation
        refreshSeekBar();
    }

    /**
     * Called when you are no longer visible to the user, the next call will be either onRestart(), or
     * onDestroy() depending on whether this activity is returning to interact with the user or being
     * destroyed.
     */
    @Override
    protected void onStop() {
        // Releases in the reverse order of onStart: the cache is saved, both services are unbound,
        // and then the receivers are unregistered.
        super.onStop();

        // Save persistent data when no longer active.
        AudioCacheService.requestSave(this, cacheService);

        // The save request has already received cacheService before the field is cleared here.
        // Unbinding also covers a binding still in progress.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        // Cache no longer needed
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Unregister when we stop

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next use looks the views up again instead of keeping references across
        // stops.
        statusText = null;
        seekBar = null;
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView() {
        // Called by the base class to set this screen's layout, which holds the music_controls
        // stub and the episode views looked up later.
        setContentView(R.layout.audio_episode_main);
    }
}

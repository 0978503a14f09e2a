/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete or share it. The activity binds to AudioService for playback and
 * AudioCacheService for downloads and saved positions, and three local broadcast receivers keep
 * the play/pause buttons, seek bar, status text and menu items in step with what those services
 * report. onStart picks the playlist and track, binds both services and registers the receivers;
 * onStop saves the cache, unbinds and unregisters, so either service reference can be null at any
 * time and the methods check for it. loadTrack redraws the whole screen for a track index, and
 * trackIndex, read through getCurrentUri, is the state most other methods key on.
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

import com.SoldeDex.andapps14.CacheItem.CacheState;

import java.util.Date;

/**
 * The shown track survives activity recreation through the "Track" key written in
 * onSaveInstanceState and read back in onCreate; onStart then redraws it with loadTrack.
 */
public class Podcast4522_Episode extends AndromoActivity {
    /**
     * Shared by every instance of this screen and read only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Static and not reassigned in this class; onCreateContextMenu and onPrepareOptionsMenu check
     * it before offering the download entries.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * Starts as STREAM and is replaced in each onStart by the value from PodcastPreferences; the
     * play button and context item 15 pass it on to playSelectedTrack.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Default colour for the control texts and icons until applyColors replaces it from the theme
     * or the toolbar swatch.
     */
    private int textColor = -536870913;
    private Playlist playlist;
    /**
     * -1 means no track is shown yet; loadTrack sets it only after the playlist returns an item
     * for the new index.
     */
    private int trackIndex = -1;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private int toolbarColor;
    /**
     * serviceBound turns true once onServiceConnected receives a live service, while
     * serviceBindRequested is set as soon as bindService is called; onStart checks both so it does
     * not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Resolved once in onCreate and passed to AppIdentity.getAppName to build the analytics
     * category in loadTrack.
     */
    int sourceId = -1;
    private LocalBroadcastManager broadcastManager;
    private boolean serviceBindRequested;
    /**
     * Same pairing as serviceBound and serviceBindRequested, but for the cache service connection.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item from the menu.
     */
    private boolean showShareItem = true;
    
    /**
     * Looks the view up lazily; callers check the return value and then use the seekBar field
     * directly. onStop clears the field, so the lookup runs again after a restart.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }
    
    /**
     * The cache service's status wins unless it reports NONE or the service is not bound. Example:
     * while the player is Playing and the cache reports DOWNLOADED, the DOWNLOADED label is shown;
     * if the cache reports NONE, the given PLAYING default is shown.
     */
    private CacheState resolveCacheState(final String uri, final CacheState defaultStatus) {
        CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;

        if(status != CacheState.NONE) {
            return status;
        }

        return defaultStatus;
    }
    
    /**
     * A colour of -1 means "take it from the theme": the toolbar theme attribute is resolved and
     * its text colour used, and if no theme resolves, textColor keeps its previous value. onCreate
     * calls this with -1 and onToolbarSwatchReady with the swatch's title colour. SRC_IN tints
     * only the opaque pixels of the play and pause icons, so their shape is kept.
     */
    private void applyColors(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if(themeId != 0) {
                color = ThemeUtils.getThemeTextColor(this, themeId);
                textColor = color;
            }
        } else {
            textColor = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);

        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.status_text);

        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.track_text);

        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.date_text);

        if(textView != null) {
            textView.setTextColor(textColor);
        }
    }
    
    /**
     * startService comes first so the service keeps running under Android's started-service rules
     * even after this activity unbinds in onStop. If the connection is not up yet, binding
     * triggers onServiceConnected, which refreshes the seek bar; if it is already bound, no new
     * callback arrives, so the seek bar is refreshed here instead.
     */
    private void startAudioService(final Intent audioServiceIntent) {
        startService(audioServiceIntent);

        if(!serviceBound) {
            serviceBindRequested = true;
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
    
    /**
     * onCreateContextMenu can reach the same id from more than one condition, so an id already in
     * the menu is not added a second time.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int stringId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }
    
    /**
     * STOPPED and READY clear the text instead of showing a label; every other state shows its own
     * label.
     */
    private void showCacheStatus(CacheState status) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if(statusText != null) {
            if(status != CacheState.STOPPED && status != CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }
    
    /**
     * Shared by the receivers and the buffering paths to show free text such as download progress
     * or an error message in the same view that showCacheStatus uses.
     */
    private void setStatusText(final String text) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if(statusText != null) {
            statusText.setText(text);
        }
    }

    // Stores the status together with the current playback position when one is known.
    private void storeCacheStatus(final String uri, final CacheState status) {
        // isCurrentTrackActive already checks audioService for null, so the calls that follow run
        // only on a bound service. Position is -1 when the service is on another track or is
        // neither playing nor paused, and then only the status is written.
        if(uri != null && cacheService != null && playlist != null) {
            int position = (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getPosition() : -1;

            if(position != -1) {
                cacheService.setProgressAndStatus(uri, position, status);
                return;
            }

            cacheService.setStatus(uri, status);
        }
    }
    
    /**
     * Decides how to start the shown track, in this order: invalid index or missing item does
     * nothing; a local file or asset plays directly; a live stream does nothing here; a remote
     * item needs the cache service and then plays from cache if downloaded, streams in STREAM
     * mode, or else starts a download. The parameter hides the playerMode field, so context item
     * 14 can force streaming whatever the preference says.
     */
    private void playSelectedTrack(final PlaybackMode playerMode) {
        if(playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The bound service receives this playlist before any PLAY intent is sent, and the intent
        // carries only an index into it; the same player type value goes into the intent extra and
        // is what AudioServiceReceiver and onServiceConnected test for.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if(audioItem == null) {
            return;
        }

        // Local and asset items skip all cache checks; only the start position is recorded in the
        // cache, when the cache service is bound.
        if(audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent audioServiceIntent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            // The seek bar was filled from the cache's saved progress by restoreProgress, so
            // playback resumes there. Example: a seek bar at 90000 sends SEEK_TO 90000 and stores
            // 90000 as the file's progress.
            int seekTo = getSeekPosition();
            audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekTo);

            if(cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekTo);
            }

            showCacheStatus(CacheState.PLAYING);
            startAudioService(audioServiceIntent);
            return;
        }

        if(audioItem.type.isLiveStream()) {
            return;
        }

        if(audioItem.isRemote()) {
            // A remote item cannot be classed as downloaded or not without the cache service, so
            // the user gets a toast and nothing starts.
            if(cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if(cacheService.isDownloaded(audioItem.uri)) {
                Intent audioServiceIntent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekTo);

                cacheService.setProgress(audioItem.uri, seekTo);

                // Plays the downloaded copy; the label reads STREAMING only when the service is
                // already streaming this same file, otherwise PLAYING.
                CacheState newCacheState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
                showCacheStatus(newCacheState);
                startAudioService(audioServiceIntent);
                return;
            }

            if(playerMode == PlaybackMode.STREAM) {
                Intent audioServiceIntent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekTo);

                cacheService.setProgress(audioItem.uri, seekTo);

                // Streams the remote file; the label reads PLAYING when the service is already
                // playing this file from the cache, otherwise STREAMING.
                CacheState newCacheState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheState.PLAYING : CacheState.STREAMING;
                showCacheStatus(newCacheState);
                startAudioService(audioServiceIntent);
                return;
            }

            // Any other play mode downloads instead of playing; canDownload blocks a second
            // request while the file is queued, downloading, downloaded or playing. The current
            // seek position is stored first so a later play of the downloaded file resumes there.
            if(canDownload(audioItem.uri)) {
                final String uri = audioItem.uri;

                if(uri != null && uri.length() > 0) {
                    if(StorageState.isWritable()) {
                        cacheService.setProgress(audioItem.uri, getSeekPosition());
                        boolean success = cacheService.downloadFile(uri, true);

                        if(!success) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    /**
     * When both buttons exist, exactly one is visible: pause while playing, play otherwise. The
     * surrounding buttons view gets the listener of the visible button, so a tap anywhere in that
     * area runs the shown action.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Without the cache service nothing can be downloaded; otherwise any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows a new download, including NONE, ERROR and
     * CANCELLED.
     */
    private boolean canDownload(final String fileName) {
        if(cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(fileName);
        return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
    }
    
    /**
     * Redraws the screen for a track: title, position in playlist, date, description, cache
     * status, saved progress, duration, menu items and play state. When the playlist has no item
     * for the index, nothing changes, trackIndex included, so a -1 from a broadcast or intent is
     * ignored.
     */
    private void loadTrack(final int newTrackIndex) {
        if(playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(newTrackIndex);

        if(audioItem == null) {
            return;
        }

        trackIndex = newTrackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";

        // A parsable date is shown relative to now at minute resolution with abbreviated units and
        // month names; an unparsable one is shown as the raw string from the feed.
        if(audioItem.date != null && audioItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(audioItem.date);
            Date nowDate = new Date();

            if(parsedDate != null) {
                final long resolution = DateUtils.MINUTE_IN_MILLIS;
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), resolution, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = audioItem.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);

        if(textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        String trackIndexOfTotal = "";

        // The shown number is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
        // x_of_y string.
        if(trackIndex != -1 && playlist != null) {
            trackIndexOfTotal = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

            if(textView != null) {
                textView.setText(trackIndexOfTotal);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);

        // An empty or missing date hides the date view rather than leaving a blank line.
        if(date == null || date.length() <= 0) {
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            if(textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);

        if(textView != null) {
            // A null description shows the no_description string; an empty one is shown as it is.
            textView.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View divider = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artist = "";

        if(artist.length() > 0) {
            if(headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }

            if(divider != null) {
                divider.setVisibility(View.VISIBLE);
            }

            if(artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if(headingView != null) {
                headingView.setVisibility(View.GONE);
            }

            if(divider != null) {
                divider.setVisibility(View.GONE);
            }

            if(artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Status is shown before the progress bar check, and the download bar is hidden unless
        // this track is downloading, so a bar left from another track's download does not stay on
        // screen.
        updateCacheStatus(audioItem.uri);
        CacheState status = cacheService != null ? cacheService.getStatus(audioItem.uri) : CacheState.NONE;

        if(status != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreProgress(audioItem.uri);

        // The duration is scaled by 1000 to the unit the seek bar and TimeFormatter use for
        // positions. Example: 1800 becomes a seek bar maximum of 1800000 and a total time
        // formatted from 1800000.
        if(audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatTime(audioItem.duration * 1000));

            if(getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        updateGotoItem();
        updateMenuItems();

        // Applies the service's current state the same way AudioServiceReceiver handles
        // STATE_CHANGED, so a track opened while the service is busy shows the right buttons,
        // status and blink at once.
        if(audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();

            if(state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopTimeBlink();
                String uri = getCurrentUri();
                CacheState fallbackState = CacheState.PLAYING;
                CacheState newCacheState = resolveCacheState(uri, fallbackState);
                showCacheStatus(newCacheState);
            } else if(state == AudioService.PlaybackState.Paused) {
                startTimeBlink();
                CacheState fallbackState = CacheState.PAUSED;
                showCacheStatus(fallbackState);
            } else if(state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopTimeBlink();
                String uri = getCurrentUri();
                CacheState fallbackState = CacheState.STOPPED;
                CacheState newCacheState = resolveCacheState(uri, fallbackState);
                showCacheStatus(newCacheState);
            } else if(state == AudioService.PlaybackState.Preparing) {
                stopTimeBlink();

                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if(item != null) {
                        if(item.isRemote()) {
                            if(cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        // The event category joins the app name resolved for sourceId, and the label is the track
        // title.
        Analytics.trackEvent("Podcast (" + AppIdentity.getAppName(this, sourceId) + ")", "Show Track", title);
    }
    
    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private boolean isDownloading(final String fileName) {
        if(cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(fileName);
        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }
    
    /**
     * Narrower than isPlaylistActive: the service must also be on the very track this screen
     * shows.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }
    
    /**
     * Null or empty names never match, so a missing uri from a broadcast does not count as the
     * shown file.
     */
    private boolean isCurrentFile(final String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()));
    }
    
    /**
     * Does nothing unless the service is on this screen's track. PAUSED is written to the cache
     * before the PAUSE intent goes out, so the cache already holds that state when the service's
     * broadcasts come in.
     */
    private void pausePlayback() {
        boolean isCurrentTrackActive = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

        if(isCurrentTrackActive) {
            if(cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
            }

            startService(new Intent("com.SoldeDex.andapps14.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }
    
    private void setCurrentTime(final String time) {
        if(currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }
    
    /**
     * Falls back to 0 when the seek bar view is missing, so playback then starts from the
     * beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }
    
    private void updateCacheStatus(final String fileName) {
        if(cacheService != null) {
            CacheState status = cacheService.getStatus(fileName);
            showCacheStatus(status);
        }
    }
    
    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the receivers
     * require a non-empty uri before comparing, so that case matches no broadcast.
     */
    private String getCurrentUri() {
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if(audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }
    
    /**
     * Only a positive saved position moves the seek bar; with 0 or no cache service the bar keeps
     * whatever it showed.
     */
    private void restoreProgress(final String fileName) {
        if(cacheService != null) {
            int position = cacheService.getProgress(fileName);

            if(position > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.formatTime(position);
                    setCurrentTime(timeStr);
                }
            }
        }
    }
    
    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    private void setTotalTime(final String totalTimeStr) {
        if(totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeText != null) {
            totalTimeText.setText(totalTimeStr);
        }
    }
    
    /**
     * The goto item is visible when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current index differs from the shown track. The menu is
     * invalidated only when visibility actually changes, which avoids redrawing it on every state
     * broadcast.
     */
    private void updateGotoItem() {
        if(gotoCurrentTrackItem == null) {
            return;
        }

        boolean oldVisible = gotoCurrentTrackItem.isVisible();
        boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));

        if(oldVisible != newVisible) {
            gotoCurrentTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Collects every visibility change in one flag so the options menu is invalidated at most once
     * per call.
     */
    private void updateMenuItems() {
        boolean changed = false;

        // Without the cache service or a playlist no cache action can be checked, so all three
        // items are hidden.
        if(cacheService == null || playlist == null) {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if(changed) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String uri = getCurrentUri();
        AudioItem currentItem = playlist.getItem(trackIndex);

        // Download and cancel require a remote item that is not yet downloaded; delete requires a
        // downloaded one.
        boolean canCache = currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(uri);
        boolean oldVisible;
        boolean newVisible;

        if(downloadItem != null) {
            oldVisible = downloadItem.isVisible();
            newVisible = (canCache && canDownload(uri));

            if(oldVisible != newVisible) {
                downloadItem.setVisible(newVisible);
                changed = true;
            }
        }

        if(cancelDownloadItem != null) {
            oldVisible = cancelDownloadItem.isVisible();
            // Cancel is offered only while the cache reports DOWNLOADING for the shown uri.
            newVisible = (canCache && cacheService != null && cacheService.getStatus(uri) == CacheState.DOWNLOADING);

            if(oldVisible != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                changed = true;
            }
        }

        if(deleteItem != null) {
            oldVisible = deleteItem.isVisible();
            // Delete is offered for remote items that are already in the cache, the opposite
            // condition to download.
            newVisible = (currentItem != null && currentItem.isRemote() && cacheService.isDownloaded(getCurrentUri()));

            if(oldVisible != newVisible) {
                deleteItem.setVisible(newVisible);
                changed = true;
            }
        }

        if(changed) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Sets the field directly instead of calling getSeekBar, then shows 0:00 even when no seek bar
     * is found.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }
    
    /**
     * Ticks once a second while the service plays. It updates the bar only when the service is on
     * the shown track, and it re-posts itself only while the service is still playing, so a pause
     * or stop ends the loop; a pause calls it once more to show the final position.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                if(isCurrentTrackActive) {
                    int position = audioService.getPosition();

                    if(position > 0) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Always looks the seek bar up again, since onStop clears the field. With a prepared service
     * on the shown track it takes duration and position from the service and starts the one-second
     * updater if playing; otherwise it shows the position saved in the cache, or 0 without one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar == null || audioService == null) {
            return;
        }

        String durationStr;
        boolean isCurrentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

        if(audioService.isPrepared() && isCurrentTrackActive) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();

            if(position > 0) {
                seekBar.setProgress(position);
                String timeStr = TimeFormatter.formatTime(position);
                setCurrentTime(timeStr);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            durationStr = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTime(durationStr);

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Here the maximum is not changed, so it stays at the value loadTrack set from the
            // item's duration.
            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if(cacheService != null && audioItem != null) {
                int position = cacheService.getProgress(audioItem.uri);

                if(position > 0) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.formatTime(position);
                    setCurrentTime(timeStr);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is set on every call, replacing any earlier one on the same view.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser || audioService == null) {
                    return;
                }

                boolean isCurrentTrackActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                if(isCurrentTrackActive) {
                    audioService.seekTo(progress);
                }

                String timeStr = TimeFormatter.formatTime(progress);
                setCurrentTime(timeStr);

                if(cacheService != null) {
                    cacheService.setProgress(getCurrentUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Shows pause only when the service is playing the shown track; any other track or state
        // shows play.
        boolean show = (audioService.isPlaying() && isCurrentTrackActive);
        updatePlayPauseButtons(show);
    }
    
    /**
     * Used on Paused states so the blinking time marks playback as paused.
     */
    private void startTimeBlink() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Each tick flips the current time between visible and invisible; the tick does nothing until
     * setCurrentTime has found the view.
     */
    private boolean blinkOn;
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeText != null) {
                int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Stopping also makes the text visible again, so the blink cannot leave the time hidden.
     */
    private void stopTimeBlink() {
        if(blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Both listeners are created once per activity and reused by onCreate and
     * updatePlayPauseButtons, which swaps them on the buttons view.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service; if it yields null, the connection is
            // ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            if(audioService == null) {
                return;
            }

            serviceBound = true;
            updateSeekBar();

            // With a local playlist: if the service holds the same one, its instance is adopted
            // since it carries the live current index and state; if it holds another playlist that
            // is not preparing, playing or paused, ours replaces it; if it holds none or an empty
            // one, ours is given to it.
            if(playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if(newPlaylist != null && newPlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                    } else {
                        AudioService.PlaybackState state = newPlaylist.state;

                        if(state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // Restores the paused blink when the service is paused on the shown track and both
                // sides agree on the current item.
                boolean isCurrentTrackPaused = (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused);

                if(isCurrentTrackPaused) {
                    AudioItem playlistCurrentItem = playlist.getCurrentItem();

                    if(playlistCurrentItem != null) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        if(playlistCurrentItem.isSameAs(serviceCurrentItem)) {
                            startTimeBlink();
                        }
                    }
                }

                return;
            }

            // With no local playlist, the service's playlist is adopted only when it was started
            // for this player type and names this activity class exactly, or a class whose name
            // contains the stored fragment; the screen then shows the service's current track.
            Playlist activePlaylist = audioService.getPlaylist();

            if(activePlaylist == null || activePlaylist.size() <= 0 || audioService.playerType != 2) {
                return;
            }

            String className = getClass().getName();

            if(className.equals(activePlaylist.detailActivityClassName) || className.contains(activePlaylist.classNameFragment)) {
                playlist = activePlaylist;
                loadTrack(playlist.getCurrentIndex());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * The cache is pointed at the shared file and then asked to load this podcast's file; onStart
     * repeats the same pair when the service is already bound, and the LOADED broadcast for either
     * name refreshes the menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            if(cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.requestLoad("Podcast4522_cache.dat");

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // Saved progress is restored only when the audio service is not on this
                        // track, because then the live position comes from the service.
                        boolean same = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        if(!same) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };
    
    /**
     * Translates the audio service's local broadcasts into screen updates; each branch compares
     * the broadcast's track or file with the shown one before changing anything.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                int playerTypeForNotification = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");
                // The state applies only when it comes from this player type, carries a current
                // item, the playlist's current index is the shown track, and that item is the same
                // as the broadcast one. Any other state resets the controls to a stopped look.
                boolean isCurrentTrackActive = (playerTypeForNotification == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()));

                if(isCurrentTrackActive) {
                    // valueOf requires the extra to be exactly the name of a PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    boolean isPlaying = (state == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(isPlaying);

                    if(state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        String uri = getCurrentUri();
                        CacheState fallbackState = CacheState.PLAYING;
                        CacheState newCacheState = resolveCacheState(uri, fallbackState);
                        showCacheStatus(newCacheState);
                    } else if(state == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                        CacheState fallbackState = CacheState.PAUSED;
                        showCacheStatus(fallbackState);
                    } else if(state == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();

                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if(item != null) {
                                if(item.isRemote()) {
                                    if(cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    } else if(state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopTimeBlink();
                        String uri = getCurrentUri();
                        CacheState fallbackState = CacheState.STOPPED;
                        CacheState newCacheState = resolveCacheState(uri, fallbackState);
                        showCacheStatus(newCacheState);
                    }

                    // Only a change to Playing can make the playlist's current track differ from
                    // the shown one, so the goto item is refreshed only then.
                    state = AudioService.PlaybackState.valueOf(stateStr);

                    if(state == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts for other files are ignored; for the shown file the bar, the
                // time text and the cache's saved progress all move to the broadcast position, 0
                // if the extra is missing.
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");

                if(isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(timeStr);
                    }

                    if(cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
            } else if("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable hides the field; the screen reloads only when the service
                // moves to a different index than the one shown.
                int trackIndex = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);

                if(trackIndex != Podcast4522_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if("com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if(audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Mirrors the downloader's progress, cancel and error broadcasts for the shown uri into the
     * status text, the progress bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        final long progress = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0);
                        String text;

                        // With a known total, the byte counts go through TimeFormatter.scaleBytes
                        // before reaching the int-based progress bar, and the bar hides itself
                        // once progress reaches the total. With an unknown total of 0, only the
                        // downloaded byte count is shown as text.
                        if(total > 0) {
                            text = TimeFormatter.formatBytesProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(text);
                            int progressInt = TimeFormatter.scaleBytes(progress);
                            int totalInt = TimeFormatter.scaleBytes(total);

                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if(downloadProgress != null) {
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);
                                downloadProgress.setVisibility((progressInt < totalInt) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            text = TimeFormatter.formatBytesProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(text);
                        }

                        updateMenuItems();
                    }
                }
            } else if("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        showCacheStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");

                        // A non-empty error message from the downloader is shown inside the
                        // error_message string; without one the generic ERROR label is used.
                        if(errorMessage != null && errorMessage.length() > 0) {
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
    }
    
    /**
     * Mirrors the cache service's broadcasts for the shown uri; most branches end in
     * updateMenuItems because the download, cancel and delete items depend on the cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");

                if(fileName != null) {
                    // Only the two cache files this screen asks for in onStart and
                    // onServiceConnected trigger a menu refresh.
                    if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast4522_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled alike: the bar
                // is hidden, the menus refreshed, and DOWNLOADED stored along with the playback
                // position when the service is playing or paused on this track.
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheState.DOWNLOADED);
                        storeCacheStatus(uri, CacheState.DOWNLOADED);
                    }
                }
            } else if("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        setStatusText(context.getString(R.string.status_deleted));

                        // The deleted message stays up for 4.5 seconds, after which the status is
                        // worked out again: PLAYING or PAUSED from the audio service when it is
                        // bound, otherwise the cache's status for the shown uri.
                        if(handler != null) {
                            Runnable statusTask = new Runnable() {
                                @Override
                                public void run() {
                                    CacheState status;

                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            status = CacheState.PLAYING;
                                            showCacheStatus(status);
                                        } else if(audioService.isPaused()) {
                                            status = CacheState.PAUSED;
                                            showCacheStatus(status);
                                        } else if(cacheService != null) {
                                            status = cacheService.getStatus(getCurrentUri());
                                            showCacheStatus(status);
                                        }
                                    } else if(cacheService != null) {
                                        status = cacheService.getStatus(getCurrentUri());
                                        showCacheStatus(status);
                                    }

                                    updateMenuItems();
                                }
                            };

                            handler.postDelayed(statusTask, 4500);
                        }

                        String text = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast4522_Episode.this, text, Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        showCacheStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");

                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in the FILE extra rather than FROM_URI, and the
                // status must be the name of a CacheState constant for valueOf to accept it.
                String fileName = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");

                if(fileName != null && fileName.length() > 0) {
                    if(fileName.equals(getCurrentUri())) {
                        String statusStr = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");

                        if(statusStr != null) {
                            CacheState newStatus = CacheState.valueOf(statusStr);
                            showCacheStatus(newStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast4522_activity_title);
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
     * Candidate parent activities come from the activity_000_classes string array resource.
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
        // Asks the shared helper whether a parent screen can be reached with the "material"
        // argument.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    /**
     * Handles ids 11 to 19, which onCreateContextMenu adds. Cases that break out of the switch (11
     * with an item, 14 and 15) reach the Play analytics event below; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            case 11: {
                // download and play
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        // A fresh request code for each download keeps this auto-play
                        // PendingIntent from being treated as equal to an earlier one, under
                        // Android's PendingIntent matching rules.
                        int rc = RequestCodes.next();
                        PendingIntent autoPlay = Podcast4522.createPlayIntent(this, playlist, trackIndex, audioItem.title, rc);

                        if(cacheService != null) {
                            cacheService.downloadFile(getCurrentUri(), false, true, autoPlay);
                        } else {
                            Intent serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(serviceIntent);
                        }

                        break;
                    }
                }

                return true;
            }
            case 12:
                // download
                if(cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                    return true;
                }

                Intent serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
                serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                startService(serviceIntent);
                return true;
            case 13:
                // cancel download
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                    return true;
                }

                return true;
            case 14:
                // stream
                playSelectedTrack(PlaybackMode.STREAM);
                break;
            case 15:
                // play
                playSelectedTrack(playerMode);
                break;
            case 16:
                // pause
                if(isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }

                return true;
            case 17:
                // stop
                if(isPlaylistActive()) {
                    startService(new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                    return true;
                }

                return true;
            case 18:
                // rewind
                if(isPlaylistActive()) {
                    audioService.seekTo(0);

                    if(cacheService != null && playlist != null) {
                        AudioItem playlistCurrentItem = playlist.getCurrentItem();

                        if(playlistCurrentItem != null) {
                            cacheService.setProgress(playlistCurrentItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }

                return true;
            case 19:
                // delete
                if(cacheService != null) {
                    // Deletion is reported back by the DELETED broadcast, which updates the status
                    // and menus.
                    cacheService.deleteCachedFile(getCurrentUri());
                    return true;
                }

                Intent serviceIntent2 = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent2.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
                startService(serviceIntent2);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast4522");
        return true;
    }
    
    /**
     * Order matters: the ViewStub must be inflated before the play, pause and buttons views can be
     * found. Long-pressing any of those three views opens the context menu built in
     * onCreateContextMenu.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast4522_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated controls keep the id set in their own layout instead of
            // taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);

            View stubInflated = stub.inflate();

            if(stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(sourceId == -1) {
            sourceId = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast4522");
        }

        if(savedInstanceState != null) {
            // Only the saved index is taken here; the playlist is picked in onStart, which then
            // shows this track.
            trackIndex = savedInstanceState.getInt("Track");

            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast4522_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyColors(-1);
    }
    
    /**
     * Entries depend on the shown item: a remote file not yet in the cache gets download, cancel,
     * stream, pause and stop choices as its state allows, while other items get play, pause and
     * stop. Rewind and delete are added below in both cases.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if(contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist the menu shows only its header.
        if(cacheService == null || playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        if(currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
            if(downloadEnabled && canDownload(getCurrentUri())) {
                addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
            }

            if(isDownloading(getCurrentUri())) {
                addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }

            String uri = getCurrentUri();
            boolean canStream = false;

            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            if(cacheService != null) {
                CacheState status = cacheService.getStatus(uri);
                canStream = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED);
            }

            if(canStream) {
                addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
            }

            if(isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
            }

            if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        } else if(audioService == null) {
            if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
            }
        } else {
            if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
            }

            if(isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
            }

            if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered whenever the seek bar sits past 0, whether or not the service is on
        // this track.
        if(seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
        }

        if(cacheService.isDownloaded(getCurrentUri())) {
            addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * The four items are kept in fields so updateGotoItem and updateMenuItems can toggle them
     * without the menu being recreated.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }
    
    /**
     * setIntent makes later getIntent calls see the new intent. A TRACK_INDEX of -1 or a missing
     * one leaves the shown track in place, while a new playlist from the manager is still adopted.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast4522_PlaylistManager.getCurrentPlaylist();

            if(newPlaylist != null) {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if(index != -1) {
                loadTrack(index);
            }
        }
    }
    
    /**
     * Items that return from their case skip the closing return; share breaks out of the switch
     * and reaches it instead.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                // Jumps to the playlist's current track, or shows a toast when it has none or no
                // playlist is loaded.
                if(playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if(index == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        loadTrack(index);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.delete:
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                    return true;
                }

                Intent serviceIntent2 = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent2.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
                startService(serviceIntent2);
                return true;
            case R.id.download:
                if(cacheService != null) {
                    cacheService.downloadFile(getCurrentUri(), false);
                    return true;
                }

                Intent serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentUri());
                serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                startService(serviceIntent);
                return true;
            // Cancel has no intent fallback; with the cache service unbound the item just closes.
            case R.id.cancel_download:
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;
            case R.id.rewind:
                if(isPlaylistActive()) {
                    audioService.seekTo(0);

                    if(cacheService != null && playlist != null) {
                        AudioItem playlistCurrentItem = playlist.getCurrentItem();

                        if(playlistCurrentItem != null) {
                            cacheService.setProgress(playlistCurrentItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                if(isPlaylistActive()) {
                    startService(new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }

                return true;
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // The shared text is the item's title plus the present parts of artist, album and date
            // in brackets, then its uri. Example: title "Ep 5", artist "A", album "B" and a
            // parsable date give "Ep 5 (A, B, <short date>) <uri>"; with no artist it begins "Ep 5
            // (B, ...". Without a playlist, the activity title is shared instead.
            case R.id.share: {
                String shareSubject = "";
                String shareText = getTitle().toString();

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if(audioItem != null) {
                        String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String date = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if(hasArtist || hasAlbum || hasDate) {
                            String extraInfo = title + " (";

                            if(hasArtist) {
                                extraInfo += artist;

                                if(hasAlbum) {
                                    extraInfo += ", " + album;
                                }

                                if(hasDate) {
                                    Date dt = DateParser.parse(date);

                                    if(dt != null) {
                                        // The date is shown in short form with abbreviated month
                                        // and weekday names; an unparsable date is left out.
                                        String dtStr = DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        extraInfo += ", " + dtStr;
                                    }
                                }
                            } else if(hasAlbum) {
                                extraInfo += album;

                                if(hasDate) {
                                    Date dt = DateParser.parse(date);

                                    if(dt != null) {
                                        String dtStr = DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        extraInfo += ", " + dtStr;
                                    }
                                }
                            } else if(hasDate) {
                                Date dt = DateParser.parse(date);
                                if(dt != null) {
                                    String dtStr = DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    extraInfo += dtStr;
                                }
                            }

                            title = extraInfo + ")";
                        }

                        shareSubject = title + " " + audioItem.uri;
                    }

                    shareText = shareSubject;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to string wraps the assembled text before it goes to the system
                // share chooser as plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Runs after every supportInvalidateOptionsMenu call and sets all visibilities afresh; here
     * cancel shows for both QUEUED and DOWNLOADING, through isDownloading.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if(gotoCurrentTrackItem != null) {
            if(playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                // Despite the variable name, this only checks that the service holds this
                // playlist; the item is shown when the playlist has a current track that is not
                // the shown one.
                boolean isCurrentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isCurrentTrackActive && index != -1 && index != trackIndex);
            }
        }

        if(!downloadEnabled || cacheService == null || playlist == null) {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String uri = getCurrentUri();

            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean canCache = currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(uri);

            if(downloadItem != null) {
                downloadItem.setVisible(canCache && canDownload(uri));
            }

            if(cancelDownloadItem != null) {
                boolean downloading = isDownloading(uri);
                cancelDownloadItem.setVisible(canCache && downloading);
            }

            if(deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isDownloaded(getCurrentUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate so the same track is shown after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }
    
    /**
     * Created in onStart and set back to null in onStop, so each start registers a new receiver
     * and each stop unregisters it.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Picks the playlist from the manager if none is loaded, shows the saved track or the intent's
     * TRACK_INDEX, reads the play mode preference, binds both services and registers the three
     * receivers on LocalBroadcastManager, so only broadcasts from this app's process are received.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast4522_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist != null) {
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if(index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getPlayMode(this);

        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.SoldeDex.andapps14.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            // The audio service is bound with a START action but not started here; it is started
            // only when playback begins in startAudioService.
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds.
            Intent serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if(cacheBound) {
            if(cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.requestLoad("Podcast4522_cache.dat");
            }
        }

        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if(cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // On a fresh start the audio service is not connected yet and this returns after finding
        // the view; onServiceConnected does the full refresh.
        updateSeekBar();
    }
    
    /**
     * requestSave runs before the cache reference is cleared so it can still use the bound
     * service. A connection is unbound even if it was only requested, since bindService registered
     * it either way.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if(serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the next onStart looks them up again.
        statusText = null;
        seekBar = null;
    }
    
    /**
     * A primaryColor of -1 leaves the backgrounds as they are; the title text colour goes to
     * applyColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, final int titleTextColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);

            if(headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleTextColor);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Reads playerMode at click time, so a preference change picked up in onStart applies to the
     * next tap.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playSelectedTrack(Podcast4522_Episode.this.playerMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast4522");
        }
    }

    /**
     * Pausing affects only the shown track; pausePlayback ignores the tap while the service plays
     * anything else.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

}

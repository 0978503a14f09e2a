/*
 * Shows one episode of a podcast playlist and drives its playback and download. It binds to an
 * audio playback service and an audio cache service, and keeps a shared playlist, track index and
 * service references. Play, pause, stop, seek, download, cancel and delete are sent as direct
 * service calls or as service intents. Local broadcasts from the player, the downloader and the
 * cache flow into three receivers, which update the seek bar, the status text, the buttons and the
 * menu items. onStart must run before any of this works: it loads the track, binds both services,
 * registers the receivers and syncs the seek bar, and onStop undoes it in reverse.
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
 * Most UI updates funnel through loadTrack, syncSeekBar, showCacheStatus and
 * updateDownloadMenuItems. Each reads trackIndex and the playlist, so those two must be set before
 * any of these helpers is called.
 */
public class Podcast38834_Episode extends AndromoActivity {
    /**
     * Static, so one value is shared by every instance of this screen. onCreateContextMenu and
     * onPrepareOptionsMenu read it to decide whether download entries may appear at all.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static helper consulted only by isParentReachable to decide whether up-navigation has a
     * parent to go to.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set to true in the cache connection callback and cleared in onStop. Together with
     * cacheServiceBinding it stops onStart from binding a second time while a bind is pending or
     * active.
     */
    private boolean cacheServiceBound;
    /**
     * Becomes true as soon as bindService is requested, before any connection arrives. This lets
     * onStop unbind even when the connection never completed.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Flipped by the blink runnable on every tick, so consecutive ticks alternate the current-time
     * text between shown and hidden.
     */
    private boolean blinkVisible;
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * True only after onServiceConnected got a live service. startPlaybackService uses it to
     * choose between binding and an immediate seek-bar sync.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * -1 means not yet resolved. onCreate fills it from AppIdentity.getId, and loadTrack turns it
     * into the analytics label through AppIdentity.getAppName.
     */
    int analyticsIndex = -1;
    /**
     * -1 means no episode is shown. loadTrack changes it only when the playlist returns an item
     * for the index. It is saved under "Track" on instance save and read back in onCreate.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences in every onStart. The play button
     * and context entry 15 pass it to startPlayback, while entry 14 always forces STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Used only to post the delayed status refresh that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Current tint for the player icons and text. applyTintColor overwrites it with either the
     * toolbar theme text color or the color it is given.
     */
    private int tintColor = -536870913;
    /**
     * Both listeners are kept as fields so updatePlayPauseButtons can swap them on the shared
     * buttons area without creating new objects.
     */
    private Podcast38834_Episode.PlayClickListener playClickListener = new Podcast38834_Episode.PlayClickListener();
    private Podcast38834_Episode.PauseClickListener pauseClickListener = new Podcast38834_Episode.PauseClickListener();
    /**
     * Reconciles this screen's playlist with whatever the playback service already holds, so that
     * opening an episode does not interrupt audio that is already playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through a reference. If that reference is already
            // empty, the method returns with serviceBound still false, and serviceBinding stays
            // true until onStop clears it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            // syncSeekBar runs right after binding so the seek bar, the times and the play/pause
            // buttons reflect the live player.
            serviceBound = true;
            syncSeekBar();
            // With a playlist on screen there are three outcomes. If the service holds no
            // playlist, ours is handed over. If it holds the same playlist, its instance is
            // adopted so both share one current index. If it holds another playlist, ours replaces
            // it only while it is not preparing, playing or paused.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's object rather than keeping ours means later calls to
                    // getCurrentIndex see the index the service advances.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    } else if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing
                            && audioServicePlaylist.state != AudioService.PlaybackState.Playing
                            && audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
                        // Player type 2 is the value this screen always sets and always checks, in
                        // play intents and in STATE_CHANGED broadcasts.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-current-track item depends on the service being bound, so the menu is
                // rebuilt now that it is.
                supportInvalidateOptionsMenu();
                // When the service is paused on the very track shown here, blinking stops so the
                // current time stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }

            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // the player type is 2 and the playlist names this activity, either by exact class
                // name or by a name fragment. It then loads the service's current index.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0
                        && audioService.playerType == 2) {
                    String currentClassName = Podcast38834_Episode.this.getClass().getName();
                    if (currentClassName.equals(audioServicePlaylist.detailActivityClassName)
                            || currentClassName.contains(audioServicePlaylist.classNameFragment)) {
                        playlist = audioServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the reference are cleared. serviceBinding keeps its value
            // until onStop unbinds.
            serviceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheServiceBound is set even when the reference comes back null, so onStart will
            // not try to bind again until onStop resets the flags.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and then asks for the podcast-specific one to
                // load. A LOADED broadcast naming either file triggers updateDownloadMenuItems in
                // AudioCacheServiceReceiver.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestLoad("Podcast38834_cache.dat");
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        updateCacheStatus(currentAudioItem.uri);
                        // Saved progress is restored only when the service is not already on this
                        // exact track. When it is, the live position written by syncSeekBar and
                        // progressUpdater must not be overwritten by an older stored value.
                        boolean isSamePlaylistAndIndex = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!isSamePlaylistAndIndex) {
                            restoreSavedProgress(currentAudioItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Drives the blinking of the current-time text. It is started for playing, preparing and
     * stopped states, and stopped for paused and on destroy.
     */
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Both runnables are created in the constructor because they read and write instance fields
     * such as currentTimeText, seekBar and audioService.
     */
    public Podcast38834_Episode() {
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeText != null) {
                    // Alternates between two visibility codes on each tick. The null check skips
                    // ticks that arrive before the view is found or after onStop.
                    int visibility = blinkVisible ? 0 : 4;
                    currentTimeText.setVisibility(visibility);
                    blinkVisible = !blinkVisible;

                }

            }
        });
        // Self-rescheduling loop that moves the seek bar once a second while the service is
        // playing. It stops rescheduling as soon as playback is no longer playing, and syncSeekBar
        // restarts it.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // It runs while the service is playing or paused, but the bar moves only when the
                // service is on this playlist and on trackIndex. Otherwise another episode's
                // position would appear on this screen.
                if (seekBar != null && audioService != null &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int currentPosition = audioService.getPosition();
                        // A position of zero or less is shown as "0:00" rather than passed to the
                        // formatter.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            showCurrentTime(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // The post is made on the seek bar view, and only while playing. A paused
                        // player therefore gets one final update and no further ticks.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Looks the view up lazily. onStop nulls the field, so the next call after a restart finds the
     * view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's own state for the URI over the given default. If the cache service is
     * unbound or reports NONE, the default wins: a NONE item while playing shows PLAYING, while a
     * STREAMING item shows STREAMING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri)
                : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultState;
    }

    /**
     * -1 means no explicit color: the toolbar theme's text color is used instead. If that theme
     * attribute cannot be resolved, the previous tintColor is kept. onCreate calls it with -1, and
     * onToolbarSwatchReady passes the swatch text color.
     */
    private void applyTintColor(int tintColor) {

        if (tintColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                int color = ThemeUtils.getThemeTextColor(this, toolbarThemeAttr);
                this.tintColor = color;
            }
        } else {
            this.tintColor = tintColor;
        }
        ImageView playIcon = findViewById(R.id.play);


        if (playIcon != null) {
            // SRC_IN keeps each icon's shape from its alpha and paints it entirely in the tint.
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = findViewById(R.id.time_current);


        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }

        TextView statusTextView = findViewById(R.id.status_text);

        if (statusTextView != null) {
            statusTextView.setTextColor(this.tintColor);
        }

        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.tintColor);
        }

        TextView trackTextView = findViewById(R.id.track_text);

        if (trackTextView != null) {
            trackTextView.setTextColor(this.tintColor);
        }

        TextView dateTextView = findViewById(R.id.date_text);

        if (dateTextView != null) {
            dateTextView.setTextColor(this.tintColor);
        }

    }

    /**
     * Starting the service before binding lets it keep running after this screen unbinds in
     * onStop. If the screen is already bound, no connection callback will arrive, so the sync is
     * done here instead.
     */
    private void startPlaybackService(Intent serviceIntent) {
        startService(serviceIntent);
        // serviceBinding is raised before bindService, so onStop unbinds even if the connection is
        // still pending.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            bindService(serviceIntent, this.audioServiceConnection, 1);
        } else {
            this.syncSeekBar();
        }

    }

    /**
     * Skips any id already present in the menu, so calling it twice for the same entry leaves a
     * single item.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * The status text view is looked up lazily and cached. onStop clears the cache, so it is found
     * again after a restart.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the text instead of showing a label. Every other state shows
            // its own label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
                return;
            }

            statusText.setText(status.getLabel(this));
        }

    }

    // Plays the current track directly, from the cache, by streaming, or starts a download first
    private void startPlayback(PlaybackMode mode) {
        // Does nothing unless a playlist is loaded and trackIndex is valid. When bound, the
        // service gets this playlist, player type 2 and autoplay before the play path is chosen.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            // Local files and assets go straight to the last branch, where the cache service is
            // optional. Remote items depend on the cache service.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    // Every play path stores the seek position with setProgress before starting,
                    // so the resume point survives if playback fails or the screen closes.
                    if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                        // Only remote, non-live items come in here. Any other item that is neither
                        // local nor an asset reaches no branch and starts nothing. Remote playback
                        // is refused with a toast while the cache service is unbound, because
                        // every path below queries it.
                        if (audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A finished download is played from the cache whatever the play mode is.
                        // STREAMING is shown only when the service is already streaming this same
                        // track, otherwise PLAYING.
                        if (audioCacheService.isDownloaded(audioItem.uri)) {
                            Intent playIntent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
                                    this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                            int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                            showCacheStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING);
                            startPlaybackService(playIntent);
                            return;
                        }

                        // STREAM mode plays the remote URI directly. The label is the reverse of
                        // the downloaded case: PLAYING only if the service already plays this
                        // track from cache, otherwise STREAMING.
                        if (mode == PlaybackMode.STREAM) {
                            Intent playIntent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
                                    this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                            int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                            showCacheStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING
                                    : CacheItem.CacheState.STREAMING);
                            startPlaybackService(playIntent);
                            return;
                        }

                        // Any other mode downloads first, using downloadFile(uri, true). If the
                        // item is queued, downloading, downloaded or playing, the method returns
                        // without starting anything.
                        if (this.isDownloadable(audioItem.uri)) {
                            String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0) {
                                // The seek position is saved before the download starts so
                                // playback can resume from it later. A false return from
                                // downloadFile shows a toast. Storage that cannot be written shows
                                // a different toast and skips the download.
                                if (StorageState.isWritable()) {
                                    audioCacheService.setProgress(audioItem.uri, this.getSeekPosition());
                                    if (!audioCacheService.downloadFile(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }

                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                } else {
                    // Local and asset items are played at once. Progress is stored only when the
                    // cache service happens to be bound, and the status is always PLAYING.
                    Intent playIntent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
                            this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                    int seekPosition = this.getSeekPosition();
                    playIntent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startPlaybackService(playIntent);
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The surrounding buttons area is
     * re-wired so a tap on it does the opposite of the current state: pause while playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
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
     * False when the cache service is unbound. Otherwise any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download; NONE, STREAMING, PAUSED, CANCELLED and ERROR all
     * return true.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
        }
    }

    /**
     * Central refresh for one episode: text, date, position label, cache status, saved progress,
     * duration, menus, and play state taken from the service. An index the playlist has no item
     * for leaves the screen and trackIndex unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // trackIndex must be set first, because getCurrentUri, restoreSavedProgress and
                // the menu updaters all read it.
                trackIndex = index;
                String trackTitle = audioItem.title;
                String description = audioItem.description;
                String dateString = "";
                // A parsed date is shown relative to now with a minimum resolution of one minute,
                // as the 60000 ms argument asks. A date that cannot be parsed is shown as its raw
                // string, and an empty date hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date trackDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (trackDate != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), currentDate.getTime(), 60000L, 327680).toString();
                    } else {
                        dateString = audioItem.date;
                    }
                }

                TextView trackTextView = findViewById(R.id.title_text);
                if (trackTextView != null) {
                    trackTextView.setText(trackTitle);
                }

                trackTextView = findViewById(R.id.track_text);
                String positionText;
                if (trackIndex != -1 && playlist != null) {
                    // The label is 1-based: trackIndex 0 in a 12-item playlist formats the x_of_y
                    // string with 1 and 12.
                    positionText = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(positionText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView textView = findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string. An empty description is
                    // shown as it is.
                    textView.setText(description == null ? this.getString(R.string.no_description) : description);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }


                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }

                }

                // The download bar is hidden unless this track is the one downloading, so a bar
                // left over from another episode disappears when switching tracks.
                this.updateCacheStatus(audioItem.uri);
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(audioItem.uri) :
                        CacheItem.CacheState.NONE;
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                this.restoreSavedProgress(audioItem.uri);
                // The duration is scaled by 1000 before it sets both the total-time label and the
                // seek bar maximum: 1800 becomes 1800000. Zero or a negative duration leaves the
                // previous label and maximum in place.
                if (audioItem.duration > 0) {
                    String durationText = TimeFormatter.formatTime(audioItem.duration * 1000);
                    this.showTotalTime(durationText);
                    if (this.getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                this.updateGoToTrackItem();
                this.updateDownloadMenuItems();
                // Mirrors the service's state. Playing syncs the bar, blinks and shows the cache
                // state defaulting to PLAYING. Paused stops blinking and shows PAUSED. Preparing
                // blinks and shows the buffering text only for a remote item that is not
                // downloaded. Stopped resets the bar and shows the cache state defaulting to
                // STOPPED.
                if (audioService != null) {
                    this.updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getState();
                    String currentUri;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        this.syncSeekBar();
                        this.startBlinking();
                        currentUri = this.getCurrentUri();
                        CacheItem.CacheState playingState = CacheItem.CacheState.PLAYING;
                        CacheItem.CacheState resolvedState = this.resolveCacheState(currentUri, playingState);
                        this.showCacheStatus(resolvedState);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        this.stopBlinking();
                        CacheItem.CacheState pausedState = CacheItem.CacheState.PAUSED;
                        this.showCacheStatus(pausedState);
                    } else if (playbackState != AudioService.PlaybackState.Stopped) {
                        if (playbackState == AudioService.PlaybackState.Preparing) {
                            this.startBlinking();
                            if (playlist != null) {
                                AudioItem currentTrackItem = playlist.getItem(trackIndex);
                                if (currentTrackItem != null && currentTrackItem.isRemote() && (audioCacheService == null ||
                                        !audioCacheService.isDownloaded(currentTrackItem.uri))) {
                                    String bufferingMsg = this.getString(R.string.buffering);
                                    this.showStatusMessage(bufferingMsg);
                                }
                            }
                        }
                    } else {
                        this.resetSeekBar();
                        this.startBlinking();
                        currentUri = this.getCurrentUri();
                        CacheItem.CacheState stoppedState = CacheItem.CacheState.STOPPED;
                        CacheItem.CacheState resolvedState = this.resolveCacheState(currentUri, stoppedState);
                        this.showCacheStatus(resolvedState);
                    }
                }

                // Logs a Show Track event labelled with the app name resolved from analyticsIndex
                // and with the episode title.
                this.getActivityTitleForAnalytics();
                String trackingLabel = AppIdentity.getAppName(this, analyticsIndex);
                Analytics.trackEvent("Podcast (" + trackingLabel + ")", "Show Track", trackTitle);
            }
        }
    }

    /**
     * Matches on the playlist only. isCurrentTrackActive below additionally requires the service
     * to be on trackIndex.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for QUEUED and DOWNLOADING, the two states in which a cancel entry is offered.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }
    }

    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty URIs never match. While no track is loaded, getCurrentUri returns "", so
     * broadcasts without a file name are ignored.
     */
    private boolean isCurrentTrack(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
    }

    /**
     * Acts only when the service is on this playlist and on trackIndex, so pausing from this
     * screen cannot pause a different episode.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackMatch = isPlaylistMatch && audioService.currentTrackIndex == trackIndex;
            if (isTrackMatch) {
                // The cache is marked PAUSED before the PAUSE action is sent, so the stored status
                // is already correct when the resulting broadcasts arrive.
                if (audioCacheService != null) {
                    String currentUri = this.getCurrentUri();
                    CacheItem.CacheState pausedState = CacheItem.CacheState.PAUSED;
                    audioCacheService.setStatus(currentUri, pausedState);
                }

                Intent pauseIntent = new Intent("com.SoldeDex.andapps14.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(pauseIntent);
            }

        }
    }

    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }

    }

    /**
     * Falls back to 0 when the seek bar cannot be found. The value travels as the SEEK_TO extra
     * and is stored as saved progress.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its last value.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
            showCacheStatus(status);
        }
    }

    /**
     * Returns "" when no item exists at trackIndex. Callers compare broadcast URIs against this
     * value, and an empty string never matches in isCurrentTrack.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }

        return "";
    }

    /**
     * Only positive saved positions are applied. A stored 0 or a missing entry leaves the seek bar
     * and the time label untouched.
     */
    private void restoreSavedProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && this.getSeekBar() != null) {
                seekBar.setProgress(progress);
                showCurrentTime(TimeFormatter.formatTime(progress));
            }
        }

    }

    /**
     * The bar is cached after the first lookup. Unlike seekBar and statusText, this field is not
     * cleared in onStop.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * The total-time view is cached after the first lookup and reused, including from syncSeekBar.
     */
    private void showTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }

    }

    /**
     * Shown only when the service is bound, a track is loaded, the service holds this playlist,
     * and the playlist's current index differs from the one shown. For example, a service on index
     * 3 with index 5 on screen shows the item; returning to index 3 hides it.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentVisibility = goToCurrentTrackItem.isVisible();
            boolean newVisibility = false;
            if (audioService != null && trackIndex != -1 && this.isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
                newVisibility = true;
            }

            // The menu is invalidated only when the visibility actually changes, to avoid needless
            // menu rebuilds from broadcasts.
            if (currentVisibility != newVisibility) {
                goToCurrentTrackItem.setVisible(newVisibility);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * The current-time view is cached after the first lookup. The blink timer also toggles this
     * same view.
     */
    private void showCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }

    }

    /**
     * isDownloadable here means the item supports downloading and no finished copy exists yet;
     * delete needs a finished copy instead.
     * Each menu item is compared with its current visibility so the menu is rebuilt at most once,
     * and only on change.
     */
    private void updateDownloadMenuItems() {
        // Collects changes from all three items so at most one invalidate happens at the end.
        boolean menuChanged = false;
        // With the cache service unbound or no playlist, all three items are forced hidden.
        if (audioCacheService != null && playlist != null) {
            String currentUri = this.getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isRemote()
                    && !audioCacheService.isDownloaded(currentUri);
            boolean visibility;
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                visibility = isDownloadable && this.isDownloadable(currentUri);
                if (currentVisibility != visibility) {
                    downloadItem.setVisible(visibility);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                visibility = false;
                // Cancel is offered only while the state is DOWNLOADING and the item is remote and
                // not yet downloaded.
                if (isDownloadable) {
                    CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(currentUri) :
                            CacheItem.CacheState.NONE;
                    if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                        visibility = true;
                    }
                }

                if (currentVisibility != visibility) {
                    cancelDownloadItem.setVisible(visibility);
                    menuChanged = true;
                }
            }

            // Delete depends only on a finished copy of a remote item, independent of the two
            // download items above.
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                if (currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(this.getCurrentUri())) {
                    visibility = true;
                } else {
                    visibility = false;
                }
                if (currentVisibility != visibility) {
                    deleteItem.setVisible(visibility);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                boolean itemVisible = false;
                deleteItem.setVisible(itemVisible);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * Used when the shown track is not the one the service is on, or when playback has stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        showCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop clears it and this runs from onStart and
     * from service callbacks. It re-wires the change listener on every call.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentPlaylistSync = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playlistIndexSync = currentPlaylistSync && audioService.currentTrackIndex == trackIndex;
            String currentTimeStr;
            int duration;
            String totalTimeStr;
            // When the service is prepared and on this track, its duration and position are
            // authoritative. The 1-second progress loop starts here only if audio is actually
            // playing.
            if (audioService.isPrepared() && playlistIndexSync) {
                seekBar.setMax(audioService.getDuration());
                int currentTime = audioService.getPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    currentTimeStr = TimeFormatter.formatTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                    currentTimeStr = "0:00";
                }

                showCurrentTime(currentTimeStr);
                duration = audioService.getDuration();
                totalTimeStr = "0:00";
                if (duration > 0) {
                    totalTimeStr = TimeFormatter.formatTime(duration);
                }

                showTotalTime(totalTimeStr);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Otherwise the saved resume point for the shown item is displayed. If the cache
                // service or the item is missing, the bar goes to 0 without touching the time
                // label.
                AudioItem currentAudioItem = null;
                if (playlist != null) {
                    currentAudioItem = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && currentAudioItem != null) {
                    int progress = audioCacheService.getProgress(currentAudioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        currentTimeStr = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }

                    showCurrentTime(currentTimeStr);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the player only when it is on this track. They always update the
            // time label and the saved progress, so dragging a track that is not playing sets
            // where the next play starts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean match = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (match && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }

                        showCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar1) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar2) {
                }
            });
            // Pause is shown only if the service is playing this exact track. Audio playing
            // another episode still shows play here.
            updatePlayPauseButtons(audioService.isPlaying() && playlistIndexSync);
        }

    }

    /**
     * Safe to call repeatedly. onDestroy calls it so the timer stops before teardown.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

    }

    /**
     * Needs currentTimeText to be resolved already. It makes the view visible when blinking
     * starts, so it never begins in the hidden phase.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Title used in analytics, read from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.SoldeDex.andapps14.R.string.Podcast38834_activity_title);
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
     * Possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return Podcast38834_Episode.this.getResources().getStringArray(com.SoldeDex.andapps14.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Uses the shared NavigationHelper with the "material" key to decide if an up target exists.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * The ids handled here are the ones onCreateContextMenu adds with its own titles, from 11
     * (download and play) to 19 (delete). Ids that fall through with break are logged as a Play
     * event before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent = null;
        int itemId = item.getItemId();
        switch (itemId) {
            // Download and play. A fresh request code from RequestCodes.next gives each
            // PendingIntent its own identity, so an earlier pending play intent is not reused for
            // this one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    String label;
                    if (audioItem != null) {
                        label = audioItem.title;
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast38834.createPlayIntent(this, playlist, trackIndex, label, requestCode);
                        // Called directly when the cache service is bound. Otherwise the same
                        // request goes out as a DOWNLOAD intent with FROM_URI, AUTOPLAY and the
                        // play intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(this.getCurrentUri(), false, true, playIntent);
                        } else {
                            serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", this.getCurrentUri());
                            serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(serviceIntent);
                        }
                        break;
                    }
                }
                // With no playlist or no item, it returns true without downloading and without the
                // Play event.
                return true;
            // Plain download with autoplay off, direct or by intent depending on whether the cache
            // service is bound.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(this.getCurrentUri(), false);
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", this.getCurrentUri());
                    serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                    this.startService(serviceIntent);
                }

                return true;
            // Cancel works only while bound. There is no intent fallback, so an unbound tap does
            // nothing.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(this.getCurrentUri());
                }

                return true;
            // 14 always streams, while 15 follows the preferred playMode. Both break out so the
            // Play event is logged.
            case 14:
                this.startPlayback(PlaybackMode.STREAM);
                break;
            case 15:
                this.startPlayback(playMode);
                break;
            // Pause is sent only when the service plays this track, matching the condition under
            // which the entry is offered.
            case 16:
                if (!this.isCurrentTrackActive()) {
                    return true;
                }

                this.pausePlayback();
                return true;
            // Stop needs only the same playlist, not the same track.
            case 17:
                if (this.isPlaylistActive()) {
                    serviceIntent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(serviceIntent);
                }

                return true;
            // Rewind seeks the service to 0 and clears saved progress for the playlist's current
            // item, which is the one the service plays. The seek bar here resets only if that is
            // also the shown track.
            case 18:
                if (this.isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        this.showCurrentTime("0:00");
                        return true;
                    }
                }

                return true;
            // Delete removes the cached copy, directly when bound or through a DELETE intent
            // otherwise.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(this.getCurrentUri());
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", this.getCurrentUri());
                    this.startService(serviceIntent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through break, from entries 11, 14 and 15.
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast38834");
        return true;
    }

    /**
     * Sets up the view and listeners. Track loading here happens only when a playlist is already
     * held; normally onStart loads the track after fetching the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleResId = R.string.Podcast38834_activity_title;
        this.setToolbarTitle(titleResId);
        // The stub is replaced by the episode controls layout. Setting NO_ID as the inflated id
        // lets the inflated root keep the id from its own layout.
        ViewStub playerStub = findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.episode_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflatedView = playerStub.inflate();
            if (inflatedView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Each control gets a context menu, so a long press opens the menu built in
        // onCreateContextMenu while a tap plays or pauses.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        // Resolved once per instance and reused by loadTrack's analytics label.
        if (analyticsIndex == -1) {
            analyticsIndex = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast38834");
        }

        // Bundle.getInt returns 0 when "Track" is missing. The restored index is loaded only if a
        // playlist is already present.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // When a playlist is held but no index was restored, the playlist is refreshed from the
        // manager and the intent's TRACK_INDEX is loaded.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38834_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // The banner is loaded here and again in onDelayedAdLoad.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        this.setVolumeControlStream(3);
        // -1 makes applyTintColor use the toolbar theme's text color.
        this.applyTintColor(-1);
    }

    /**
     * Built on each long press from the current cache and player state. Without a bound cache
     * service or a playlist, the menu has only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Remote items that are not downloaded get download entries if downloads are
                // enabled and allowed, cancel while queued or downloading, stream unless already
                // streaming, downloading, downloaded, playing or paused, and pause/stop from the
                // service state.
                if (audioItem != null && audioItem.isRemote()
                        && !audioCacheService.isDownloaded(this.getCurrentUri())) {
                    if (downloadsEnabled && this.isDownloadable(this.getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isDownloading(this.getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String currentUri = this.getCurrentUri();
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(currentUri);
                        canStream = cacheState != CacheItem.CacheState.STREAMING
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING
                                && cacheState != CacheItem.CacheState.PAUSED;
                    }

                    if (canStream) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (this.isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Without a service, isCurrentTrackActive is false, so play is always offered
                    // and the service is never dereferenced.
                    if (audioService == null) {
                        if (!this.isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // For local or downloaded items, play is offered unless this track is
                        // playing. Pause and stop appear only for this track. A downloaded track
                        // paused here shows play, stop and delete.
                        if (!this.isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (this.isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (this.isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind appears only when the shown position is past zero. Delete appears
                // whenever a cached copy exists.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (audioCacheService.isDownloaded(this.getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }

        }
    }

    /**
     * Keeps references to the menu items so the update helpers can toggle them without inflating
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.SoldeDex.andapps14.R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the item is pinned to the toolbar with its icon. Otherwise it
        // is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Finishes through the base class's three-argument variant after this screen's items are
        // in place.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * The blink timer is stopped before the base teardown.
     */
    @Override
    protected void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Replacing the intent makes later getIntent calls, including the one in onStart, see the new
     * extras. The playlist is taken from the manager only when it has one, and -1 skips loading.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast38834_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                this.loadTrack(trackIndex);
            }

        }
    }

    /**
     * Toolbar actions. Preferences and share fall through to a single startActivity call; every
     * other branch returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent = null;
        Intent startIntent = null;
        switch (item.getItemId()) {
            // Cancel and delete behave as their context menu counterparts. Cancel has no fallback
            // while unbound, and delete falls back to a DELETE intent.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(this.getCurrentUri());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(this.getCurrentUri());
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", this.getCurrentUri());
                    this.startService(serviceIntent);
                }

                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(this.getCurrentUri(), false);
                } else {
                    serviceIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", this.getCurrentUri());
                    serviceIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                    this.startService(serviceIntent);
                }

                return true;
            // Jumps to the playlist's current index. A toast names the reason when there is no
            // playlist or the current index is -1.
            case R.id.goto_current_track: {
                int messageResId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }

                    messageResId = R.string.no_current_track;
                } else {
                    messageResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();

                return true;
            }
            case R.id.preferences:
                startIntent = new Intent(this, PodcastPreferences.class);
                break;
            // Same effect as rewind in the context menu: the seek bar here resets only when the
            // shown track is the one playing.
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        this.showCurrentTime("0:00");
                        return true;
                    }
                }

                return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts. Title T with
            // only album B gives "T (B) uri". A lone date that fails to parse gives "T () uri".
            case R.id.share:
                String trackShareText = "";
                // Without a playlist, the activity title is shared. With a playlist but no item at
                // trackIndex, the shared text becomes "".
                String toShare = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem currentTrackForShare = playlist.getItem(trackIndex);
                    if (currentTrackForShare != null) {
                        String trackTitle = currentTrackForShare.title;
                        String trackArtist = currentTrackForShare.artist;
                        String trackAlbum = currentTrackForShare.album;
                        String trackDate = currentTrackForShare.date;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean hasDate = trackDate != null && trackDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle = trackTitle + " (";
                            Date date;
                            if (hasArtist) {
                                trackTitle = trackTitle + trackArtist;
                                if (hasAlbum) {
                                    trackTitle = trackTitle + ", " + trackAlbum;
                                }

                                if (hasDate) {
                                    date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle = trackTitle + trackAlbum;
                                if (hasDate) {
                                    date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(trackDate);
                                if (date != null) {
                                    trackTitle = trackTitle + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }

                            trackTitle = trackTitle + ")";
                        }

                        trackTitle = trackTitle + " ";
                        trackTitle = trackTitle + currentTrackForShare.uri;
                        trackShareText = trackTitle;
                    }
                    toShare = trackShareText;
                }

                // The text is wrapped in the listening_to string and sent as a plain-text SEND
                // intent.
                startIntent = new Intent("android.intent.action.SEND");
                startIntent.setType("text/plain");
                startIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, toShare));
                break;
            // Stop, like the context entry, needs only the service to hold this playlist.
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    serviceIntent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(serviceIntent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        this.startActivity(startIntent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every time the menu is shown, including download gating by downloadsEnabled,
     * which updateDownloadMenuItems does not check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to-current appears for the same playlist when the current index exists and
                // differs from the shown one.
                goToCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUri = this.getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isRemote()
                    && !audioCacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && this.isDownloadable(currentUri));
            }

            if (cancelDownloadItem != null) {
                // Cancel is offered for QUEUED as well as DOWNLOADING here, through isDownloading.
                cancelDownloadItem.setVisible(isDownloadable && this.isDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(this.getCurrentUri()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores trackIndex under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", this.trackIndex);
    }

    /**
     * Fetches the playlist if none is held, reloads the track, reads the play mode, binds both
     * services, registers the receivers and finally syncs the seek bar. The binding flags and null
     * receiver fields make each onStart and onStop pair register once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast38834_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex;
            // An already known index is reloaded, which refreshes the views after the screen was
            // stopped. Otherwise the intent's TRACK_INDEX is used, and -1 loads nothing.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                this.loadTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.loadTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);
        Intent intent;
        // The playback service is bound with a START action but not started here.
        // startPlaybackService starts it when play is pressed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.SoldeDex.andapps14.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, 1);
        }

        // The cache service is both started and bound. If it is still bound from earlier, only its
        // cache files are reloaded.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            bindService(intent, cacheServiceConnection, 65);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast38834_cache.dat");
        }

        IntentFilter intentFilter;
        // Each receiver is registered through LocalBroadcastManager, so it receives only
        // broadcasts sent in-process through that manager. Re-creation depends on onStop nulling
        // the field.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            intentFilter = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            intentFilter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Runs last so the seek bar uses the playlist and track just loaded. It does nothing until
        // the service connects.
        this.syncSeekBar();
    }

    /**
     * Saving the cache comes first while audioCacheService is still set, since the unbinding below
     * clears it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding happens once a bind was requested, connected or not. The bound, binding and
        // service fields are cleared together so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are cleared so their lookups find fresh views after the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 leaves the backgrounds alone. The text color is always forwarded, and -1
     * there falls back to the theme color inside applyTintColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }

        }
        applyTintColor(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.SoldeDex.andapps14.R.layout.audio_episode_main);
    }

    /**
     * Tapping pause delegates to pausePlayback, which ignores the tap unless the service plays
     * this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preferred mode and logs the same Play event as the context menu.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast38834");
        }
    }

    /**
     * Every action except LOADED is filtered to the shown episode, by FROM_URI or, for
     * STATUS_CHANGE, by FILE. LOADED is accepted for either cache file name that this screen
     * requests.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38834_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else {
                final String fromUri;
                // Only the menu is refreshed on DOWNLOADING. The progress text and bar come from
                // FileDownloaderReceiver.
                if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                } else if (!"com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    // Shows the deleted message and a toast. After 4500 ms the status is restored
                    // from the player (PLAYING or PAUSED) or else from the cache, and the menu is
                    // refreshed.
                    if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                        String fromUri1 = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                        if (fromUri1 != null && fromUri1.length() > 0 && fromUri1.equals(getCurrentUri())) {
                            showStatusMessage(context.getString(R.string.status_deleted));
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        CacheItem.CacheState status;
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                status = CacheItem.CacheState.PLAYING;
                                                showCacheStatus(status);
                                            } else if (audioService.isPaused()) {
                                                status = CacheItem.CacheState.PAUSED;
                                                showCacheStatus(status);
                                            } else if (audioCacheService != null) {
                                                status = audioCacheService.getStatus(getCurrentUri());
                                                showCacheStatus(status);
                                            }
                                        } else if (audioCacheService != null) {
                                            status = audioCacheService.getStatus(getCurrentUri());
                                            showCacheStatus(status);
                                        }

                                        updateDownloadMenuItems();
                                    }
                                }, 4500L);
                            }
                            Toast.makeText(Podcast38834_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)) {
                        // A cancelled cache download shows CANCELLED and refreshes the menu.
                        // Hiding the progress bar is left to the downloader's own CANCELLED
                        // broadcast.
                        fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                            showCacheStatus(CacheItem.CacheState.CANCELLED);
                            updateDownloadMenuItems();
                        }
                    } else {
                        String errorMessage;

                        // An error text, when given, is shown through the error_message format.
                        // Otherwise the generic ERROR label is used.
                        if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                            fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                                errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    showStatusMessage(context.getString(R.string.error_message, errorMessage));
                                } else {
                                    showCacheStatus(CacheItem.CacheState.ERROR);
                                }

                                updateDownloadMenuItems();
                            }
                        } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                            // STATUS must be the exact name of a CacheState constant, since
                            // Enum.valueOf throws for any other string. A null STATUS is skipped.
                            String file = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
                            if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                                String statusString = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");
                                if (statusString != null) {
                                    CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                                    showCacheStatus(status);
                                    updateDownloadMenuItems();
                                }
                            }
                        }
                    }
                } else {
                    // Handles both DOWNLOADED and ALREADY_IN_CACHE. The service's current position
                    // is saved with the new state, and -1 marks "not this track", in which case only
                    // the status is written.
                    fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                    // The progress bar is hidden and the menu refreshed before DOWNLOADED is
                    // shown, so delete replaces download at once.
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            int position;
                            if (isCurrentTrackActive()) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * Applies player broadcasts to the shown episode. NOW_PLAYING_TEXT_CHANGED is ignored, and
     * ERROR marks the status only while the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED is applied only for player type 2 when the sent item is the playlist's
            // current item and that index is the one shown. Any mismatch, such as another episode
            // of the same playlist starting, resets this screen to a not-playing look.
            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                int playerType = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
                AudioItem itemParcel = intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && itemParcel != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        itemParcel.isSameAs(playlist.getCurrentItem())) {

                    // STATE must name a PlaybackState constant exactly, or valueOf throws. The
                    // branches match those in loadTrack.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    CacheItem.CacheState cacheState;
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
                        cacheState = resolveCacheState(uri, defaultState);
                        showCacheStatus(cacheState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state != AudioService.PlaybackState.Stopped) {
                        if (state == AudioService.PlaybackState.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                AudioItem itemFromPlaylist = playlist.getItem(trackIndex);
                                if (itemFromPlaylist != null && itemFromPlaylist.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.isDownloaded(itemFromPlaylist.uri))) {
                                    String bufferingMsg = getString(R.string.buffering);
                                    showStatusMessage(bufferingMsg);
                                }
                            }
                        }
                    } else {
                        resetSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
                        cacheState = resolveCacheState(uri, defaultState);
                        showCacheStatus(cacheState);
                    }
                    // Go-to-current is re-evaluated only when playback is running.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }
            } else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
                // FILE must equal the shown URI. The position moves the seek bar and is also
                // saved, so the resume point follows the player.
                String fileName = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");
                if (isCurrentTrack(fileName)) {
                    int seekPosition = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String durationFormatted = TimeFormatter.formatTime(seekPosition);
                        showCurrentTime(durationFormatted);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }

            } else if (!"com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // TRACK_CHANGED reloads only when the new index differs from the shown one, which
                // avoids redrawing the same episode.
                int trackIndex;
                if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)) {
                    trackIndex = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);
                    if (trackIndex != Podcast38834_Episode.this.trackIndex) {
                        loadTrack(trackIndex);
                    }
                } else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action) && audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }

        }
    }

    /**
     * Handles byte progress, cancellation and errors from the downloader for the shown episode.
     * Broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long downloadBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows "x of y" and the bar runs on scaled
                    // values. When the total is 0 or less, only the downloaded amount is shown as
                    // text.
                    if (totalBytes > 0L) {
                        Context context1 = context;
                        String downloadSizeFormatted = TimeFormatter.formatBytesProgress(context1, downloadBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(downloadSizeFormatted);
                        // Both counts go through the same scaleBytes call, so the bar's max and
                        // its progress use one scale and can be compared.
                        int progress = TimeFormatter.scaleBytes(downloadBytes);
                        int max = TimeFormatter.scaleBytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, so a finished
                            // download leaves no bar even before DOWNLOADED arrives.
                            int visibility = progress < max ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        Context context2 = context;
                        String downloadSizeFormatted = TimeFormatter.formatBytesProgress(context2, downloadBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(downloadSizeFormatted);
                    }

                    updateDownloadMenuItems();
                }

            } else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED, hides the bar and refreshes the menu so
                // download is offered again.
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }

            } else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same error display as the cache receiver, plus hiding the progress bar.
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }

        }
    }
}

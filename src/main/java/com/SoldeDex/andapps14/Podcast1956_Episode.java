/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, delete or share it. The activity binds to a playback service and a
 * download-cache service in onStart and drops both bindings and all three local broadcast
 * receivers in onStop, so every service call is guarded by a null check on the bound reference.
 * trackIndex names the episode on screen, which may differ from the track the playback service is
 * on; most helpers compare the two through isSamePlaylist and currentTrackIndex before touching
 * playback. Broadcasts about playback state, position, track changes, download progress and cache
 * status reach the receivers, which refresh the seek bar, status text, play/pause buttons and menu
 * item visibility. Play positions are saved per episode URI in the cache service and shown in the
 * seek bar whenever the viewed episode is not the one playing.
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

import java.util.Date;

/**
 * Overrides of the base activity's hooks for the toolbar, analytics, parent navigation and layout
 * appear near the end of the class, after the playback and download logic.
 */
public class Podcast1956_Episode
extends AndromoActivity {
    /** Request download of files? */
    private static boolean downloadEnabled = true;
    
    /** Show Share item? */
    private boolean shareEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

    /**
     * -1 means the id has not been looked up yet; onCreate fetches it once, and loadTrack passes
     * it to AppIdentity.getAppName for the analytics category.
     */
    int analyticsId = -1;

    /** Index of track being viewed, not playing */
    private int trackIndex = -1;

    /**
     * Starts as the playlist manager's current playlist, but when the bound service already holds
     * an equal playlist this field is switched to the service's own instance, so getCurrentIndex
     * then follows real playback.
     */
    private Playlist playlist;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, which is why every user
     * checks it for null first.
     */
    private MenuItem gotoCurrentTrackItem;

    /**
     * These three items are shown and hidden by onPrepareOptionsMenu and updateDownloadMenuItems
     * rather than by rebuilding the menu.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /** Play mode from the podcast preferences. */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Only written when onToolbarSwatchReady receives a value other than -1, and then used as the
     * background of the controls and header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the control texts; applyToolbarColor replaces it with
     * the theme's text color or the swatch's font color.
     */
    private int colorValue = 0xdfffffff;

    /**
     * These view fields are looked up lazily on first use, so each helper that reads one repeats
     * the findViewById fallback.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Both listeners are created once and reused, because updatePlayPauseButtons swaps them on the
     * whole buttons area as playback starts and stops.
     */
    private Podcast1956_Episode.PlayClickListener playClickListener = new Podcast1956_Episode.PlayClickListener();
    private Podcast1956_Episode.PauseClickListener pauseClickListener = new Podcast1956_Episode.PauseClickListener();

    /**
     * Flipped on each blink tick, so the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Drives the blinking of the current-time text while the viewed episode is paused. Because
     * blinkVisible starts false, the first tick hides the text and the next one shows it again;
     * the null check skips ticks before the text view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible
                    ? View.VISIBLE
                    : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reference to the bound playback service; null whenever the binding is absent or the binder
     * returned no live service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true only after onServiceConnected obtains a service, while
     * serviceBinding is set as soon as bindService is requested; onStart checks both to avoid
     * binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receives the playback service once bindService succeeds and reconciles this activity's
     * playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through a reference that can come back empty; in that
            // case the method returns early and serviceBound stays false.
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;
            
            serviceBound = true;

            // The service's state can now be read, so the seek bar, times and play/pause buttons
            // are refreshed straight away.
            updateSeekAndControls();

            if (playlist != null) {
                // If we have a playlist of our own, make sure the service uses it if it's not playing anything
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no playlist or an empty one simply receives ours, marked
                // with the same player type that onStart puts in the bind intent.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 2 is the player type that the STATE_CHANGED handler also requires
                    // before it updates this screen, so the service's broadcasts for this playlist
                    // are accepted.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                    playlist = servicePlaylist;
                else if (servicePlaylist.state != PlaybackState.Preparing &&
                        servicePlaylist.state != PlaybackState.Playing &&
                        servicePlaylist.state != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-current-track item depends on which playlist the service holds, so the
                // menu is re-evaluated after the reconciliation above.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the viewed episode is the service's paused track, blinking is resumed
                    // here, since otherwise it only starts from a STATE_CHANGED broadcast or from
                    // loadTrack.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.getState() == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();

                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            startBlink();
                    }
                }
            }
            else {
                // No playlist of our own: adopt the service's episode playlist if it belongs to this activity.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Without a playlist of its own, the activity adopts the service's playlist only
                // when it is non-empty, was set with player type 2, and names this class either
                // exactly or through the class-name fragment it contains.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    String activeClassName = Podcast1956_Episode.this.getClass().getName();

                    if (activeClassName.equals(servicePlaylist.detailActivityClassName) ||
                            activeClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;

                        // Shows the service's current track, so reopening the screen lands on the
                        // episode being played.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays registered and serviceBinding is left set, so onStop still
            // calls unbindService for it.
            serviceBound = false;
            audioService = null;
        }
    };

    /** Service for downloading and caching audio episodes. */
    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested is set when onStart asks to bind, cacheConnected once the connection
     * arrives; onStop clears both after unbinding.
     */
    private boolean cacheBindRequested;
    private boolean cacheConnected;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Receives the cache service, selects the shared cache file, asks for the per-podcast cache
     * file to be loaded, and then refreshes the viewed episode's status, saved position and
     * download items.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheConnected = true;

            if (audioCacheService != null) {
                // The LOADED broadcast is answered for either of these two file names, so this
                // pair must stay in step with the names checked in AudioCacheServiceReceiver.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestLoad("Podcast1956_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // The saved position is applied only when the viewed episode is not the
                        // one the service is on; otherwise updateSeekAndControls already shows the
                        // live position, and the stored one would overwrite it.
                        boolean isCurrentPlaylistPlaying = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;

                        if (!isCurrentPlaylistPlaying)
                            updateCacheProgress(item.uri);
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every later cache call fall back to its null branch,
            // such as sending a start-service intent instead of a direct call.
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Created on the thread that builds the activity; used only to post the delayed status restore
     * after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the three receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast1956_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 equals View.NO_ID, so the inflated root keeps the id from the episode_controls
            // layout instead of taking the stub's id.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Registering the buttons for a context menu makes a long press open onCreateContextMenu,
        // which offers download, stream, pause, stop, rewind and delete options.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The lookup runs only while the id still holds its -1 sentinel.
        if (analyticsId == -1)
            analyticsId = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast1956");

        if (savedInstanceState != null) {
            // The restored index is kept in the field so that onStart reloads this same episode
            // once it has fetched the playlist, rather than the one in the launch intent.
            trackIndex = savedInstanceState.getInt("Track");
            
            if (playlist != null) {
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    playlist = Podcast1956_PlaylistManager.getCurrentPlaylist();
                    loadTrack(trackIndex);
                }
            }
        }

        // A banner is requested at creation, and again by onDelayedAdLoad once delayed ad loading
        // happens.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this activity is in front,
        // even before anything plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyToolbarColor(-1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the new intent matters because onStart reads TRACK_INDEX from getIntent when
            // no episode has been chosen yet.
            setIntent(intent);

            Playlist currentPlaylist = Podcast1956_PlaylistManager.getCurrentPlaylist();

            // The manager's playlist replaces ours only when it exists, so a null result keeps the
            // episode list already on screen.
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // -1 is the default for a missing TRACK_INDEX extra and leaves the current view
            // unchanged.
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast1956_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // An index already chosen, by a saved state or an earlier loadTrack, wins over the
            // intent extra, so returning to the activity keeps the episode the user was viewing.
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Read on every start, so a play mode changed in PodcastPreferences takes effect when the
        // user comes back from that screen.
        playbackMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Marked before bindService is called so that a second onStart cannot request another
            // binding before the first connection arrives.
            serviceBinding = true;

            Intent audioIntent = new Intent("com.SoldeDex.andapps14.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            // The player type extra tells the service which kind of player is binding; the same
            // value 2 is checked in the broadcasts it later sends.
            audioIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);

            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start up service for downloading and caching audio episodes
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null,
               getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound; a started service keeps running after
            // onStop unbinds, so a download in progress can continue.
            startService(intent);
    
            // BIND_IMPORTANT asks the system to treat the bound cache service with the same
            // importance as this foreground activity.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && audioCacheService != null) {
            // When the connection survived, the same file selection and load request as in
            // onServiceConnected are repeated so the cache reflects current data.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast1956_cache.dat");
        }

        // Start receiving Android broadcasts from the service

        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null and cleared again in onStop,
            // so broadcasts reach this screen only while it is started and are never registered
            // twice.
            IntentFilter broadcastFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, broadcastFilter);
        }

        // Refreshes the controls with whatever the playback service already reports, in case it
        // was still bound from before.
        updateSeekAndControls();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored under the "Track" key, which onCreate reads back to restore the viewed episode.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Asks the cache service to persist its data before the reference is cleared below; it is
        // passed even if the cache service never connected and is still null.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding happens whenever a bind was requested, even if the connection never arrived,
        // since bindService registered the connection either way.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Disconnect from service for caching/downloading audio

        if (cacheConnected || cacheBindRequested) {
            unbindService(audioCacheConnection);

            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Disconnect from Android broadcast receiver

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

        // Only these two view references are cleared, which also ends the seek bar progress
        // polling because progressRunnable stops once seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        // Stopped before the base class tears down, so no further blink tick touches the
        // current-time text afterwards.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so that later state changes can toggle their visibility
        // without inflating the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the share item is always shown in the toolbar with its share icon;
        // otherwise the item is removed from the menu entirely.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item shows only when the service holds this playlist, has a
        // current track and that track differs from the viewed one; for example, viewing index 2
        // while index 5 plays makes it visible.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isPlaylistPlaying &&
                    playingTrackIndex != -1 &&
                    playingTrackIndex != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        // Download is offered for a remote episode not yet downloaded whose cache status is none
        // of queued, downloading, downloaded or playing; cancel is offered when the status is
        // queued or downloading; delete only when a downloaded copy exists.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null &&
                item.isRemote() &&
                !audioCacheService.isDownloaded(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(fromUri));
            }

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueued(fromUri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index is the service's track once the playlist has
                    // been shared with the service; -1 means nothing is current and leads to the
                    // toast below.
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        // The break skips the no-current-track toast once the current track has
                        // been loaded.
                        break;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	    }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	    break;

            case R.id.rewind:
    		    // Rewind works on the service's track, which may not be the viewed one, so the
    		    // saved progress reset below uses the playlist's current item, not trackIndex.
    		    if (isPlaylistActive()) {
    		        audioService.seekTo(0);

                    // Reset the saved progress of the current item too
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // The seek bar and time text are reset only when the viewed episode is the one
                    // being rewound; otherwise they keep showing the viewed episode's own saved
                    // position.
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
		        }
    		    break;

            case R.id.download:
                // When bound, the download is requested directly; otherwise a DOWNLOAD intent
                // starts the cache service with the episode URI and AUTOPLAY set to false.
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                else {
                    Intent downloadIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }
                break;

            case R.id.cancel_download:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                break;

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());

                    startService(deleteIntent);
                }
                
                break;

    		case R.id.stop:
    		    // Stop is sent as an intent to the playback service, and only when that service
    		    // holds this activity's playlist.
    		    if (isPlaylistActive()) {
                    intent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
		        }
    		    break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
    		    break;

            case R.id.share:
                // Builds the share text as the title followed by artist, album and a formatted
                // date in parentheses and then the episode URI; for example title T, artist A and
                // a parseable date give "T (A, date) uri". An unparseable date is silently left
                // out, and with no playlist the activity title is shared instead.
                String name = "";

                String trackTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        name = currentItem.title;

                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateString = currentItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = dateString != null && dateString.length() > 0;

                        // The parenthesised part is added only when at least one of artist, album
                        // or date is non-empty; with only a date that does not parse, the text
                        // becomes "T () uri".
                        if (haveArtist || haveAlbum || haveDate) {
                            name += " (";

                            if (haveArtist) {
                                name += artist;
                                if (haveAlbum)
                                    name += ", " + album;

                                Date date;
                                if (haveDate) {
                                    date = DateParser.parse(dateString);
                                    if (date != null)
                                        name += ", " + DateUtils.formatDateTime(Podcast1956_Episode.this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveAlbum) {
                                name += album;
                                if (haveDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null)
                                        name += ", " + DateUtils.formatDateTime(Podcast1956_Episode.this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            else if (haveDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null)
                                    name += DateUtils.formatDateTime(Podcast1956_Episode.this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            name += ")";
                        }

                        name += " ";
                        name += currentItem.uri;
                    }
                }
                else
                    name = trackTitle;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
    		    // The assembled text is inserted into the listening_to string resource and sent as
    		    // plain text through the system share chooser.
    		    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(intent);

    		    break;

            default:
                // Items not handled here, including those added by the base class, go to the base
                // implementation.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /** Handle closing the activity with the Back button.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string array resource, which the base class uses
        // for navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return False.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return True, since this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared NavigationHelper with the "material"
        // argument.
        return navigationChecker.isReachable(this, "material");
    }

    /**
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return An identifier for this type of activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * @return The title for this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast1956_activity_title);
    }

    /**
     * Listener for the play button.
     */
    private final class PlayClickListener
    implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Plays the viewed episode in the play mode read from preferences in onStart, then
            // records a play event for analytics.
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast1956");
        }
    }

    /**
     * Listener for the pause button.
     */
    private final class PauseClickListener
    implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Pausing has an effect only when the viewed episode is the one the service is on;
            // pausePlayback checks this itself.
            pausePlayback();
        }
    }

    /**
     * Receiver for Android broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                int playerType = intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.SoldeDex.andapps14.extra.CURRENT_ITEM");

                // State changes apply only when the broadcast comes from player type 2, the
                // playlist's current index is the viewed track and the broadcast item matches the
                // playlist's current item; any other broadcast resets the controls to a
                // not-playing look.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold the exact name of a PlaybackState constant, since
                    // Enum.valueOf throws for any other string.
                    PlaybackState state = PlaybackState.valueOf(stateValue);

                    // First update play/pause controls
                    updatePlayPauseButtons(state == PlaybackState.Playing);

                    CacheItem.CacheState cacheState;

                    if (state == PlaybackState.Playing) {
                        updateSeekAndControls();
                        stopBlink();
                        // The cache's recorded state wins over PLAYING when it is not NONE, so a
                        // downloaded episode keeps its cache label while playing.
                        cacheState = getCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                    }
                    else if (state == PlaybackState.Paused) {
                        startBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    }
                    else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        cacheState = getCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                    }
                    else {
                        // Preparing shows "buffering" only for a remote episode that has no
                        // downloaded copy. The return skips setStatusText, because no cache state
                        // was chosen, and any other state returns the same way without changes.
                        if (state == PlaybackState.Preparing) {
                            stopBlink();

                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(trackIndex);

                                if (currentItem != null) {
                                    if (currentItem.isRemote() &&
                                            (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)))
                                        setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        return;
                    }

                    setStatusText(cacheState);

                    // Then update the go-to-current-track menu item
                    if (state == PlaybackState.Playing) {
                        // The go-to-current-track item is rechecked only once playback has really
                        // started.
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");

                // Position updates for other files are ignored; for the viewed file the position
                // is shown and also saved in the cache, so reopening the episode resumes from it.
                if (isCurrentFile(file)) {
                    int progress = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
    
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        // The progress value is in the same unit as the seek bar maximum, which
                        // updateSeekAndControls sets from the service's duration.
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
    
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, progress);
                }
            }
        	else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for now-playing text changes
            }
            else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; loadTrack does nothing when the playlist
                // has no item at the index, as with the -1 default.
                int newIndex = intent.getIntExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex)
                    loadTrack(newIndex);
            }
            else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
                AudioService service = Podcast1956_Episode.this.audioService;
                // Errors are shown only while the playback service is bound.
                if (service != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receiver for Android broadcasts from FileDownloaderService.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0);

                    // With a known total size the bar is shown; both byte counts are scaled by
                    // TimeFormatter.scaleBytes into the range the ProgressBar uses, and the bar
                    // hides itself once progress reaches the maximum, for example when progress
                    // equals total.
                    if (total > 0) {
                        String text = TimeFormatter.formatBytesProgress(context, progress, total,
                            context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusMessage(text);

                        int downloadProgress = TimeFormatter.scaleBytes(progress);
                        int downloadMax = TimeFormatter.scaleBytes(total);

                        if (Podcast1956_Episode.this.downloadProgress == null)
                            Podcast1956_Episode.this.downloadProgress =
                                (ProgressBar)findViewById(R.id.download_progress);

                        if (Podcast1956_Episode.this.downloadProgress != null) {
                            Podcast1956_Episode.this.downloadProgress.setMax(downloadMax);
                            Podcast1956_Episode.this.downloadProgress.setProgress(downloadProgress);
                            Podcast1956_Episode.this.downloadProgress.setVisibility(
                                downloadProgress < downloadMax ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // With an unknown total only the number of bytes received so far is shown,
                        // and the progress bar is left as it is.
                        String text = TimeFormatter.formatBytesProgress(context, progress,
                            context.getString(R.string.downloading_x_bytesize));

                        setStatusMessage(text);
                    }

                    // The download status may have changed, so the download, cancel and delete
                    // items are rechecked.
                    updateDownloadMenuItems();
                }
            }
        	else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");

                    // A non-empty error message from the downloader is shown through the
                    // error_message resource; otherwise the generic error label of the cache state
                    // is used.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                        setStatusText(CacheItem.CacheState.ERROR);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Receiver for Android broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED is answered only for the two cache files selected in the cache
                // connection, since only those can change the viewed episode's status.
                String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast1956_cache.dat"))
                        updateDownloadMenuItems();
                }
            }
        	else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                    updateDownloadMenuItems();
            }
        	else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    // A file that was already cached is treated exactly like a fresh download, so
                    // the status shows downloaded in both cases.
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                	// We've downloaded a file, so record the state for this uri,
                	// and the play progress in the service
                    if (audioCacheService != null && playlist != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;

                        // A position of -1 means the service is not bound or holds another track.
                        // In that case only the DOWNLOADED status is recorded and the saved
                        // progress is left alone.
                        int position = -1;
        			    // isCurrentPlaying is true only while audioService is non-null, so
        			    // getPosition is never called on a missing service.
        			    if (isCurrentPlaying()) {
        				    position = audioService.getPosition();
        			    }

                        if (position != -1)
                            audioCacheService.setProgressAndStatus(fromUri, position, state);
                        else
                            audioCacheService.setStatus(fromUri, state);
                    }
                }
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // The deleted message stays visible for 4.5 seconds before the runnable below
                    // replaces it with the current status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the delay the status follows playback first: playing or
                                // paused from the service, otherwise the cache status of the
                                // viewed episode, which by then reflects the deletion.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }

                                updateDownloadMenuItems();
                    	    }
                        }, 4500);
                    }

                    // The toast gives a longer-lasting confirmation alongside the temporary status
                    // message.
                    Toast.makeText(Podcast1956_Episode.this, context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                // Cache errors follow the same rule as download errors, showing the supplied
                // message when it is non-empty and the generic error label otherwise.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file in the FILE extra rather than FROM_URI, and the
                // STATUS extra must be an exact CacheState constant name, since Enum.valueOf
                // throws for any other string.
                String file = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.SoldeDex.andapps14.extra.STATUS");

                    if (statusString != null) {
                        CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(statusString);

                        setStatusText(newStatus);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Connect to the UI widgets that show the current playback position and duration.
     * @return The SeekBar widget.
     */
    private SeekBar getSeekBar() {
        // The field is cleared in onStop, so this lookup runs again after the activity restarts.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /** Current seek bar position, or 0 if there is no seek bar. */
    private int getSeekProgress() {
        // Used as the SEEK_TO value when playback starts, so playback begins at whatever position
        // the seek bar shows.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Display the total duration of the current item.
     * @param time The total duration time.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(time);        
    }

    /**
     * Display a message in the status area.
     * @param message The message to display.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * STOPPED and READY clear the status line rather than showing a label, so a stopped or merely
     * available episode shows no status at all.
     */
    private void setStatusText(CacheItem.CacheState cacheState) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Writes the elapsed-time text; the same view also blinks while paused.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(time);        
    }

    /**
     * Applies the same rule as onPrepareOptionsMenu, plus a check that an episode is viewed, but
     * changes the item and invalidates the menu only when its visibility actually flips, which
     * avoids needless menu rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null &&
                trackIndex != -1 && isPlaylistActive() &&
                playlist != null && playlist.getCurrentIndex() != trackIndex;

            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three download items and invalidates the menu at most once, only if some
     * visibility changed; the invalidation makes the framework call onPrepareOptionsMenu, which
     * recomputes the same items with its own rules.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null &&
                item.isRemote() &&
                !audioCacheService.isDownloaded(fromUri);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloadable(fromUri);

                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // Here cancel is shown only for the DOWNLOADING status, whereas
                // onPrepareOptionsMenu also shows it for QUEUED.
                boolean newVisible = isDownloadable && audioCacheService != null &&
                        audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;

                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());

                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private void hideDownloadProgress() {
        // The progress bar is looked up lazily like the other views, because download broadcasts
        // can arrive before it has ever been shown.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void startBlink() {
        // Started on pause, whether from a STATE_CHANGED broadcast, from loadTrack or when the
        // service connects.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer only once the time text has been found, and then forces the text visible so
     * it is never left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Start playing the current track.
     */
    private void playTrack(PlaybackMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service receives this playlist with autoplay enabled before the PLAY intent
                // arrives, so the TRACK_INDEX in that intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // Local items are played directly
                    Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                    intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                    // The seek bar position is both saved in the cache and sent as SEEK_TO; with
                    // the bar at 90000, playback resumes at 90000 and the saved progress matches.
                    int position = getSeekProgress();
                    intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", position);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, position);
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                }
                else if (!item.type.isLiveStream() && item.isRemote()) {
                    // Remote playback needs the cache service to know whether a downloaded copy
                    // exists, so without it the user gets a toast and nothing starts.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCacheService.isDownloaded(item.uri)) {
                        // Play the downloaded copy
                        Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                        intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                        int position = getSeekProgress();
                        intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", position);
                        audioCacheService.setProgress(item.uri, position);
                        // The label reads STREAMING only if the service is already on this file
                        // and is streaming it; in every other case it reads PLAYING.
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAndBindAudio(intent);
                    }
                    else if (playMode == PlaybackMode.STREAM) {
                        Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                        intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                        int position = getSeekProgress();
                        intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", position);
                        audioCacheService.setProgress(item.uri, position);
                        // The label reads PLAYING when the service is already on this file and
                        // plays it from the cache; otherwise it reads STREAMING.
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAndBindAudio(intent);
                    }
                    else if (isDownloadable(item.uri)) {
                        // Download first; the cache service starts playback when done
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            // Downloading needs writable external storage; the saved position is
                            // stored first so playback resumes there after the download, and a
                            // false result from downloadFile is reported with a toast.
                            if (StorageState.isWritable()) {
                                audioCacheService.setProgress(item.uri, getSeekProgress());
                                if (!audioCacheService.downloadFile(uri, true))
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
    	}
    }

    /**
     * startService delivers the play intent; if the activity is not yet bound it also binds, and
     * the connection callback then refreshes the controls, whereas an existing binding refreshes
     * them straight away.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekAndControls();
        }
    }

    /** Is a playlist loaded and active? */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Is the current file playing? */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex;
    }

    /** Is the given Uri the one of the file currently being viewed? */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Pause a track that's currently playing.
     */
    private void pausePlayback() {
        // Pausing applies only when the viewed episode is the service's current track; in every
        // other case the method does nothing.
        boolean isCurrentPlaylistPlaying = audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex;

        if (isCurrentPlaylistPlaying) {
            // Toggle playback from playing to paused
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

            Intent playIntent = new Intent("com.SoldeDex.andapps14.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
            startService(playIntent);
        }
    }

    /**
     * Show or hide the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Always looks the seek bar up again. When the service is prepared and on the viewed track, it
     * shows the live duration and position and starts one-second polling if playing; otherwise it
     * shows the viewed episode's saved progress from the cache. A new listener replaces the
     * previous one on each call.
     */
    private void updateSeekAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylistPlaying = playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;

            String time;
            int progress;

            if (audioService.isPrepared() && isCurrentPlaylistPlaying) {
                int duration = audioService.getDuration();

                seekBar.setMax(duration);

                progress = audioService.getPosition();
                // A position of zero or less is shown as "0:00" with the bar at the start.
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.formatTime(progress);
                }
                else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Starts the polling chain in progressRunnable, which repeats every second while
                // the service keeps playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) :
                    null;

                if (audioCacheService != null && currentItem != null) {
                    progress = audioCacheService.getProgress(currentItem.uri);

                    // Make sure we show the previous play position
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                }
                else
                    seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Dragging seeks the service only when the viewed episode is the one playing,
                    // but it always updates the time text and the saved progress, so dragging a
                    // stopped episode sets where playback will later start.
                    if (fromUser && audioService != null) {
                        if (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            });

            // The pause button shows only when the service is playing and the viewed episode is
            // its current track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentPlaylistPlaying);
        }
    }

    /**
     * Updates the seek bar from the service once a second. It reschedules itself only while
     * playing, so pausing or stopping ends the chain until updateSeekAndControls starts it again,
     * and it also ends once onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused())) {
                boolean ok = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

                // The bar is touched only when the service's track is the viewed one, so a track
                // change in the service cannot write another episode's position here.
                if (ok) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Shows the episode at the given index. trackIndex changes only when the playlist returns an
     * item for that index, so an invalid index leaves the screen as it was.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String artist = null;

                String dateString = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parseable date is shown as a relative time span with minute resolution and
                    // abbreviated units and months; an unparseable date is shown as the raw
                    // string, and an empty one hides the date view.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();

                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                             DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                        dateString = item.date;
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                String trackText = null;
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position text is one-based, so trackIndex 0 in a playlist of 10 gives
                    // the arguments 1 and 10.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null)
                        trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                // A null description falls back to the no_description string.
                if (descriptionText != null)
                    descriptionText.setText(description != null ? description :
                        getString(R.string.no_description));

                TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (artistHeadingText != null)
                        artistHeadingText.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null)
                        artistHeadingText.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // The cache status and saved position are applied before playback state, so the
                // state handling below can overwrite them when this episode is the one playing.
                updateCacheStatus(item.uri);

                CacheItem.CacheState status = getCacheState(item.uri, CacheItem.CacheState.NONE);
                // The download bar stays visible only while the episode is downloading; for any
                // other status it is hidden.
                if (status != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                updateCacheProgress(item.uri);

                if (item.duration > 0) {
                    // The item's duration is in seconds and is scaled to milliseconds, so 95 gives
                    // a seek bar maximum of 95000.
                    setTotalTime(TimeFormatter.formatTime(item.duration * 1000));

                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                updateGotoTrackItem();
                updateDownloadMenuItems();

                // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so the newly viewed
                // episode shows the same controls and status a broadcast would produce.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Playing) {
                        updateSeekAndControls();
                        stopBlink();

                        CacheItem.CacheState cacheState = getCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);

                    	setStatusText(cacheState);
                    }
                    else if (state == PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        CacheItem.CacheState cacheState = getCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);

                        setStatusText(cacheState);
                    }
                    else if (state == PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null) {
                                if (currentItem.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                // Each shown episode is logged under a category built from the app name that
                // analyticsId resolves to.
                Analytics.trackEvent("Podcast (" + AppIdentity.getAppName(this, analyticsId) + ")",
                    "Show Track", title);
            }
        }
    }

    /**
     * Used when playback stops or a broadcast does not concern the viewed episode, so the bar and
     * time go back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * NONE from the cache, or an unbound cache, counts as having no information and yields the
     * given default; for example, a DOWNLOADED status wins over the PLAYING default.
     */
    private CacheItem.CacheState getCacheState(String fromUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE)
            return status;
        return defaultState;
    }

    /**
     * Only a positive saved position is applied; zero leaves the seek bar as it is, and a missing
     * seek bar leaves both the bar and the time untouched.
     */
    private void updateCacheProgress(String fromUri) {
        if (audioCacheService != null) {
        	int progress = audioCacheService.getProgress(fromUri);

        	if (progress > 0) {
                if (getSeekBar() != null) {
            		seekBar.setProgress(progress);
            		setCurrentTime(TimeFormatter.formatTime(progress));
        		}
        	}
        }
    }

    /**
     * Without the cache service the status line is left unchanged.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fromUri);

            setStatusText(status);
        }
    }

    /** Get the Uri for the file currently being viewed, not necessarily playing. */
    private String getCurrentFileUri() {
        // Returns an empty string when nothing is viewed; the receivers reject empty URIs, so no
        // broadcast matches in that case.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Return true if a file can be downloaded now.
     *
     */
    private boolean isDownloadable(String fromUri) {
        // False when the cache service is unbound; otherwise every status except queued,
        // downloading, downloaded and playing counts as downloadable, including NONE.
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);

        return status != CacheItem.CacheState.QUEUED &&
            status != CacheItem.CacheState.DOWNLOADING &&
            status != CacheItem.CacheState.DOWNLOADED &&
            status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Return true if a file is queued for download.
     *
     */
    private boolean isQueued(String fromUri) {
        // False when the cache service is unbound; otherwise both waiting and active downloads
        // count as queued.
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);

        return status == CacheItem.CacheState.QUEUED || 
            status == CacheItem.CacheState.DOWNLOADING;
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the episode layout, which holds the views looked
        // up throughout this activity.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int fontColor) {
        // -1 means no toolbar color is available, so the previous color and the existing
        // backgrounds are kept.
        if (toolbarColor != -1)
            this.toolbarColor = toolbarColor;

        if (toolbarColor != -1) {
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(this.toolbarColor);
        }

        // The font color is applied whether or not a toolbar color arrived; -1 here makes
        // applyToolbarColor fall back to the theme.
        applyToolbarColor(fontColor);
    }

    private void applyToolbarColor(int fontColor) {
        // With -1 the text color comes from the theme's toolbar_theme attribute; a resource id of
        // 0 means the attribute did not resolve, and colorValue then keeps its previous value.
        if (fontColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                fontColor = ThemeUtils.getThemeTextColor(this, resId);

                colorValue = fontColor;
            }
        }
        else
            colorValue = fontColor;

        // The views are looked up afresh on every call, so this also works before the lazily
        // cached fields have been filled.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);

        TextView currentTimeTextValue = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextValue != null)
            currentTimeTextValue.setTextColor(colorValue);

        TextView statusTextValue = (TextView)findViewById(R.id.status_text);
        if (statusTextValue != null)
            statusTextValue.setTextColor(colorValue);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(colorValue);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(colorValue);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(colorValue);
    }

    /**
     * Builds the long-press menu only while the cache service is bound and a playlist exists. A
     * remote episode without a downloaded copy gets download, cancel and stream choices; otherwise
     * play, pause and stop are offered according to playback state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
                if (downloadEnabled &&
                        isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueued(getCurrentFileUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                // Offer streaming if this episode isn't already streaming, downloading or playing
                boolean canAutoplay = audioCacheService != null;
                CacheItem.CacheState cacheState = null;
    
                if (canAutoplay) {
                    String fromUri = getCurrentFileUri();
    
                    cacheState = audioCacheService.getStatus(fromUri);

                    canAutoplay = cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING &&
                        cacheState != CacheItem.CacheState.PAUSED;
                }
    
                if (canAutoplay)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
    
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                // With the playback service unbound, isCurrentPlaying is false, so the play entry
                // is always added in this branch.
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
    
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the seek bar shows a position above zero; the field may
            // be null after onStop, which hides the entry.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever a downloaded copy exists, whichever branch ran above.
            if (audioCacheService.isDownloaded(getCurrentFileUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

	/**
	 * Cases that break fall through to the play analytics event at the end, while cases that
	 * return, and download-and-play without a viewed item, skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

		switch (item.getItemId()) {
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent from being matched to an
                        // earlier one built from an equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                            Podcast1956.createPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        if (audioCacheService != null) {
                            // With the cache service bound, the download is requested with
                            // autoplay and the PendingIntent that starts playback once the file is
                            // ready.
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true,
                                pendingIntent);
                            break;
                        }

                        // Without the cache service, the same request goes out as a DOWNLOAD
                        // intent carrying the URI, the autoplay flag and the PendingIntent.
                        intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
                        intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", pendingIntent);

                        startService(intent);
                        break;
                    }
                }

                return true;
            }
            case 12: { // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            }
            case 13: { // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }
			case 14: { // Stream
                // Streaming always uses STREAM mode, whatever play mode the preferences set.
                playTrack(PlaybackMode.STREAM);

				break;
			}
            case 15: { // Play
                // Play uses the preference play mode read in onStart, the same as the play button.
                playTrack(playbackMode);

                break;
            }
            case 16: { // Pause
                if (isCurrentPlaying())
                    pausePlayback();

                return true;
            }
            case 17: { // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.SoldeDex.andapps14.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
		        }

                return true;
            }
            case 18: { // Rewind
                if (isPlaylistActive()) {
        		    // As in the options menu, rewind acts on the service's current item and resets
        		    // the seek bar only if that item is the viewed one.
        		    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
        	    }

                return true;
            }
            case 19: { // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else {
                    intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast1956");

		return true;
	}

    /**
     * Adds an item only if its id is not already present, so each context menu id appears at most
     * once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
    	if (menu.findItem(id) == null)
    		menu.add(0, id, 0, textId);
    }

    /**
     * Show the content ad once delayed ad loading happens.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content banner into the same layout used in onCreate once the base class
        // reports delayed ad loading.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}

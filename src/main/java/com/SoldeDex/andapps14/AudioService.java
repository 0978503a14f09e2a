package com.SoldeDex.andapps14;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the shared Playlist for every podcast screen, which start it, bind it and
 * listen to its local broadcasts. A remote track is streamed from its URL, a file on the device
 * is played from its path and an asset through its AssetFileDescriptor. The service keeps the
 * playlist's state and current index in step with the player, and stays in the foreground with
 * a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "com.SoldeDex.andapps14.audio.action.START";
    static final String ACTION_PLAY = "com.SoldeDex.andapps14.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.SoldeDex.andapps14.audio.action.PAUSE";
    static final String ACTION_STOP = "com.SoldeDex.andapps14.audio.action.STOP";
    static final String ACTION_NEXT = "com.SoldeDex.andapps14.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.SoldeDex.andapps14.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.SoldeDex.andapps14.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.SoldeDex.andapps14.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "com.SoldeDex.andapps14.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps14.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.SoldeDex.andapps14.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.SoldeDex.andapps14.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.SoldeDex.andapps14.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.SoldeDex.andapps14.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "com.SoldeDex.andapps14.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.SoldeDex.andapps14.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.SoldeDex.andapps14.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.SoldeDex.andapps14.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.SoldeDex.andapps14.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.SoldeDex.andapps14.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, which the playlist managers tell about the playlists they load. */
    private static volatile AudioService instance;

    /** Set by the screens; sent back in every state broadcast so a screen knows its own player. */
    public int playerType;
    /** Index in the playlist of the track the player holds, -1 when none. */
    public int currentTrackIndex = -1;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Main-thread handler: position ticks and the playlist managers' callbacks all run on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * True only between onPrepared and releasePlayer; every call that needs a prepared player
     * checks it.
     */
    private boolean prepared;
    /**
     * Set only when a remote track plays from its URL; releasePlayer clears it.
     */
    private boolean streaming;
    /**
     * Off until a screen calls setAutoPlay, and while off onCompletion stops after each track.
     */
    private boolean autoPlay;
    /** Where the track being prepared starts, in ms; -1 for its beginning. */
    private int startPosition = -1;
    /** A PLAY that waits for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;

    /**
     * Broadcasts once a second while playing, and stops rescheduling on any other state.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                // Reschedules itself; the removeCallbacks in setState and releasePlayer keep a
                // single chain alive.
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist. A PLAY
     * that waited for this playlist is carried out now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the service seen here is the one posted to even if instance changes.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any other playlist, or one arriving after the wait was dropped, is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        // The pending id is cleared first, so setPlaylist does not play too and
                        // the track starts once.
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex, service.pendingSeekTo);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded,
     * before the expanded copy replaces it. The service lets go of that unexpanded copy unless it
     * plays from it; the screen hands over the expanded one.
     */
    static void onPlaylistExpanded(final Playlist unexpanded) {
        final AudioService service = instance;
        if (service != null && unexpanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a stopped service lets go; one playing or paused keeps the copy it
                    // plays from.
                    if (service.playlist == unexpanded && service.state == PlaybackState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static callbacks can reach this service at once.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nowPlayingText = getString(R.string.no_track);

        // Channels exist only from Android 8; IMPORTANCE_LOW shows the player without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ticker before the player is released, so no tick reads a released player.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        // A newer service may already have taken instance; it is not cleared then.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Bound with the START or a PLAY intent alike: the action is handled by onStartCommand. */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not call onStartCommand, so a screen that binds must also start the service
        // with its intent.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_START.equals(action)) {
            // Keeps the old player type when the extra is missing.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index, the playlist's current one, or 0 when there is no playlist.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // -1 means no seek: the current track goes on, a new one starts at its beginning.
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // Without an id the current playlist is played.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's playlist: its manager loads it, and onPlaylistLoaded plays.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingSeekTo = seekTo;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the PLAY waits until setPlaylist or onPlaylistLoaded
                // brings the playlist.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The wait is dropped, so a later load of this playlist does not start
                        // playing.
                        pendingPlaylistId = null;
                        broadcastError(getString(R.string.audio_player_error_no_playlist));
                    }
                }
            } else {
                play(trackIndex, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // Not sticky: after the process is killed the service stays down until a screen starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index: a paused or playing track that is already the current one goes
     * on from where it is (or from seekTo, when that is 0 or more), any other track starts anew.
     */
    private void play(int index, int seekTo) {
        // With no playlist or no item at the index the request is ignored.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Index and item must both match, so a playlist whose items moved starts the track anew;
        // the empty item never matches.
        if (prepared && index == currentTrackIndex && item.isSameAs(currentItem)) {
            // 0 rewinds; only a negative value keeps the position.
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            // Resumes a paused track; a playing one only seeks.
            if (state != PlaybackState.Playing) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /** Opens the track at index in a new player and prepares it; onPrepared starts it. */
    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // Unlike play, a missing track here stops the player.
            stop();
            return;
        }
        // The old player is released first; its listeners are this service and would still fire.
        releasePlayer();
        // Index and item are set before preparing, so fail() and the broadcasts name the new
        // track.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        // Used in onPrepared, which seeks only to values above 0.
        startPosition = seekTo;
        // Sent even when preparing then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setNowPlayingText(item.title);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; it needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // e.g. folder "p1" and uri "a.mp3" open "p1/a.mp3"; with no folder the uri is
                // opened as it is.
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closed right after setDataSource.
                descriptor.close();
            } else {
                // A remote track is played from its downloaded copy when the cache holds one,
                // else streamed from its URL; a file on the device is read from its path.
                AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
                // Only the map of "audio_cache.dat" is looked at; a local file or live stream
                // never uses the cache here.
                String path = cache != null && item.isRemote() && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : null;
                // A pinned entry whose file is gone falls back to the URL.
                if (path != null && new File(path).exists()) {
                    player.setDataSource(path);
                } else {
                    player.setDataSource(item.uri);
                    // A LOCAL_FILE track is read from its path and not counted as streaming.
                    streaming = item.isRemote();
                }
            }
            // Preparing is broadcast before prepareAsync, so Playing from onPrepared always comes
            // after it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // 0 and -1 both start at the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track: the same track again when repeating one track, else the next one by
     * the playlist's shuffle and repeat modes when auto play is on, else the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Starts again from 0 in a fresh player rather than seeking the old one.
            startTrack(currentTrackIndex, 0);
        } else if (autoPlay && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        fail();
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem still names the failed track after the release.
        broadcastError(getString(R.string.audio_player_error_playing, currentItem.title));
    }

    private void pause() {
        // Ignored while preparing, paused or stopped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Sends the position once, since the ticker ends with Playing.
            broadcastPosition(getPosition());
        }
    }

    private void stop() {
        // currentItem and the index are kept; a later PLAY starts the track again from the
        // beginning.
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
    }

    private void next() {
        // Does nothing when next reports no move.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex(), 0);
        }
    }

    private void previous() {
        if (playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentIndex(), 0);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so getPosition and getDuration give -1 afterwards.
        prepared = false;
        streaming = false;
    }

    /** The service's state, in the shared playlist too, broadcast and shown in the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Kept in the shared playlist so screens reading it see the service's state.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));

        if (newState == PlaybackState.Playing) {
            // Foreground only while playing, so the system may stop a paused service.
            startForeground(R.id.audio_player_notification, buildNotification());
            handler.removeCallbacks(positionTicker);
            // Restarts the ticker at once instead of adding a second chain.
            positionTicker.run();
        } else if (newState == PlaybackState.Paused) {
            // false keeps the notification, which is then reposted with the pause icon.
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // Preparing changes neither the foreground nor the notification.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(state == PlaybackState.Playing)
                .setShowWhen(false)
                .build();
    }

    private void setNowPlayingText(String text) {
        // null or unchanged text sends no broadcast; listeners read the text through
        // getNowPlayingText.
        if (text != null && !text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, position)
                .putExtra(EXTRA_FILE, currentItem.uri));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // ---- Called by the bound screens ----

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Gives the service the screen's playlist. A copy of the playlist the service plays takes
     * over its current track and state. A PLAY that waits for this playlist is carried out.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The new copy takes the current index and state only when it is a different object of the
        // same playlist and a track is playing, paused or preparing.
        if (newPlaylist != null && newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist)
                && state != PlaybackState.Stopped) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
            newPlaylist.state = state;
        }
        playlist = newPlaylist;
        // An empty playlist leaves the PLAY waiting.
        if (newPlaylist != null && newPlaylist.size() > 0 && newPlaylist.id != null
                && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            play(pendingTrackIndex, pendingSeekTo);
        }
    }

    /** Whether the player goes on to the next track when one ends. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track is played from its URL. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether the current remote track is played from its downloaded copy. */
    public boolean isPlayingFromCache() {
        // Also true for a cached track that is paused or preparing; false after a stop.
        return player != null && currentItem.isRemote() && !streaming;
    }

    /** The track the player holds; AudioItem.empty() when none, never null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the current track in ms, -1 when no track is prepared. */
    public int getPosition() {
        // -1 also while preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else {
            // Kept for onPrepared, which seeks only to values above 0.
            startPosition = millis;
        }
    }

    /** Whether a track is playing, paused or being prepared. */
    public boolean hasNowPlaying() {
        return state != PlaybackState.Stopped;
    }

    /** The current track's title, or the no-track text when the player is stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Lost when there is no playlist; it is not kept for the next one.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}

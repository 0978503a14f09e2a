/*
 * Runs a podcast episode list screen that binds to an audio playback service and an audio cache
 * service, and keeps one shared playlist between them. The playlist comes either straight from
 * resource arrays or from a playlist manager service, which is driven by intents and answers with
 * local broadcasts; onCreate picks the path and PlaylistManagerReceiver takes the answers. Each
 * loaded or expanded list is pointed at the service's current item, handed to the service and
 * shown through a PlaylistAdapter. onStart binds both services and registers three receivers, and
 * onStop saves, cancels the cache pass, unbinds and unregisters, so broadcasts are handled only
 * between those two calls. After each service connects or a cache file loads, CacheSyncTask
 * reconciles cache entries with disk and playback state on a background thread. Sound requests
 * pass through a write-settings screen and a storage permission, with pendingRequestType and
 * pendingTrackIndex carrying the request across those round trips.
 */
package com.SoldeDex.andapps14;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast 38832's episode list with playback, caching, track info and ringtone actions. The list
 * comes from Podcast38832_PlaylistManager. It has no episode screen: a row tap plays the episode.
 * Dialog ids: 2 shows track info, 3 shows the "getting track info" progress.
 */
public class Podcast38832 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not looked up yet; onCreate fills it from AppIdentity.getId, and the share action
     * uses it for the app-name fallback text.
     */
    int themeIndex = -1;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * onPrepareDialog scrolls the description to this offset after filling the dialog;
     * showTrackInfo resets it to 0 so each new lookup starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo and read by onPrepareDialog;
     * showTrackInfo sets artist, album and year to empty strings, so their rows are hidden when
     * the dialog is filled from it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup started for the progress dialog; cancelling that dialog or destroying the
     * activity cancels it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item chosen with the track info menu entry; onPrepareDialog for dialog 3 reads it to
     * pick and start a lookup, and a null value posts the error runnable instead.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * hasHtmlChanged compares a live stream's URI with this value; when they are equal the remote
     * lookup is skipped and empty stream info is shown at once.
     */
    volatile String lastBadHtml;

    /**
     * Request code for the system write-settings screen; it lies outside 1 to 3, the codes used
     * for the storage permission requests, so onActivityResult and onRequestPermissionsResult
     * cannot confuse the two.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; null until that
     * dialog has been created once.
     */
    private View trackInfoView;
    /**
     * -1 means no sound request is waiting; the request type (1 to 3) and row index are stored
     * here so they survive the permission dialogs and the trip to the system settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created lazily and reused, so successive mode messages update one toast instead of queueing
     * several.
     */
    private Toast messageToast = null;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBindRequested is set
     * as soon as bindService is called, so onStart and playTrack do not bind a second time while
     * the connection is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The context handler acts on groups 1, 2 and 3 only while the matching flag is true; all
     * three start false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Obtained in onCreate; all three receivers register with it, so they get only broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep
     * each one registered at most once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Same pattern as serviceBound and serviceBindRequested, for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Computed in onCreate from the track type and file arrays; when true the list is saved on
     * stop, reloaded or expanded again on restart, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Looked up lazily by showTrackTitle and reset in onStop, so a restarted activity looks the
     * view up again.
     */
    private TextView trackTitleView;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * then starts the spinner.
     */
    private boolean refreshProgressing;
    private MenuItem refreshMenuItem;
    /**
     * Set in onServiceConnected and cleared in onDestroy; many handlers check it for null before
     * use.
     */
    private AudioService audioService;
    /**
     * The list shown and played; replaced by each loaded or expanded list, and by the service's
     * own instance when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;
    /**
     * Looked up lazily on the first position update.
     */
    private TextView timeCurrentView;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread; showTrackInfo and the lookup error paths use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Both are set in onCreate; refreshList and the goto-current-track action scroll through
     * layoutManager, and savePreferences reads its first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onServiceConnected and set to null in onStop after unbinding; CacheSyncTask copies it
     * at the start of its pass.
     */
    private AudioCacheService audioCacheService;
    /**
     * The latest cache pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Binds the playback service and brings it and this screen onto one playlist object. The three
     * cases below are: the service has no list, so ours is handed over; the service holds the same
     * playlist, so its instance replaces ours and keeps the service's current index and state; or
     * it plays another list, and nothing is handed over.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service is reached through the binder's serviceReference; the null check below
            // handles the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // playlist may still be null here when loading has not finished;
            // PlaylistManagerReceiver then hands the list over through syncWithService once it
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Initialize the service with the current playlist
                    audioService.setPlaylist(playlist);
                    // Every place that hands this list to the service sets the same player type,
                    // and the play intents carry it as PLAYER_TYPE.
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service is already running with a playlist compatible with ours.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    // The adapter must show the service's instance too, or its rows would mark a
                    // different current item than the service plays.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs a cache pass now that the service's current item and state can be read, so
                // the rows show playing, paused or streaming states.
                startCacheSync();
            }
            // The goto-current-track item is visible only when the service holds this playlist, so
            // the menu is rebuilt after connecting.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, asks it to load this screen's cache files and makes it the
     * adapter's source of cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The LOADED broadcast for either of these two file names is what
            // AudioCacheServiceReceiver waits for before running another pass.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast38832_cache.dat");

            // When the service already plays this playlist, autoplay is turned back on for it.
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setAutoPlay(true);
            }

            // The adapter reads download and playback states for its rows from the cache service
            // from here on.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(audioCacheService);
            }
            // A pass started here may run before the cache files have loaded; the LOADED broadcast
            // starts another one afterwards.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter is cut off from the service so its rows no longer read cache states from
            // it; the audioCacheService field itself is left as is.
            cacheServiceBound = false;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource((CacheStatusSource) null);
            }
        }
    };

    /**
     * Handles five playback broadcasts: state and track changes redraw the rows, position updates
     * set the time text, and now-playing text or error messages replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED,
            // NOW_PLAYING_TEXT_CHANGED and ERROR.
            final String action = intent.getAction();

            // Broadcasts from the audio service are ignored while it plays some other playlist.
            // Without this, position and error updates from another screen would drive this time
            // and title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A whole-list redraw is used because a track change touches two rows, the old and the
            // new current one.
            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)
                    || "com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)) {
                // The rows show which episode plays and how.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra shows position 0.
                setCurrentTimeText(TimeFormatter.formatTime(
                        intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0)));
            } else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text is read from the service, not from the intent.
                showTrackTitle(audioService.getNowPlayingText());
            } else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title as it was.
                String message = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's replies: a loaded or expanded list becomes the shown list and
     * is handed to the service, a failed load starts an expansion, and an expansion error only
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A loaded saved file is written back at once with savePlaylist; an expanded list is
            // not, since expandPlaylist already asks the manager to save after expanding.
            if ("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decide if we need to load the service
                boolean mustLoad = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat and shuffle are read from the old list before it is replaced, so the
                // user's choices carry over; for example, with shuffle on, a reloaded list gets
                // SHUFFLE as well.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager hands the list over through its static current-playlist slot; a null
                // slot leaves the screen unchanged.
                Playlist newPlaylist = Podcast38832_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService carries the service's current index and state into the new
                    // list before the rows are drawn.
                    syncWithService(playlist);

                    refreshList();

                    savePlaylist();

                    // mustLoad was computed against the old list, so the service is reloaded when
                    // it had no list or held this same playlist.
                    if (mustLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The menu is rebuilt so goto-current-track reflects the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so expand the playlist from the resources.
                expandPlaylist();
            } else if ("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Computed before playlist is replaced, as in the loaded branch.
                boolean serviceMustLoad = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast38832_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the playing row marked in the freshly expanded list.
                    syncWithService(playlist);

                    refreshList();

                    if (serviceMustLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist stops whether or not a list came back.
                stopRefreshProgress();
            } else if ("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is read with the shared PlaylistManager extra key, not the
                // screen-specific action prefix.
                String statusName = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error has a visible effect, ending the refresh spinner;
                    // load and save errors leave the screen as is.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service: status changes redraw the rows, a deleted file of this playlist
     * shows a toast, a load of this screen's cache files starts a pass, and errors are shown as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Row states come from the cache service, so any status change redraws every row.
            if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI is an item of this playlist;
                // indexOfUri returns -1 for a URI that is not in it.
                String url = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)
                        && (playlist != null) && (playlist.indexOfUri(url) != -1)) {
                    Toast.makeText(Podcast38832.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two files named in cacheServiceConnection start a pass; loads
                // of other files are ignored.
                String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat")
                        || (filename.equals("Podcast38832_cache.dat")))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows nothing.
                String message = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast38832.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles the cache state of each playlist item with the files on disk and
     * with what the audio service is currently playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread and reads the playlist and audioService fields as they are
         * at each step. Returns whether any cache entry was changed, which decides the redraw in
         * onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // A local copy, so the pass keeps working with the service it started with.
            final AudioCacheService audioCacheService = Podcast38832.this.audioCacheService;
            // Set by every branch that changes a cache entry's pin or status.
            boolean isChanged = false;
            // With no playlist or no cache service, the pass returns false and nothing is redrawn.
            if ((playlist != null) && (audioCacheService != null)) {
                // Storage is checked once so that every item in one pass sees the same state.
                final boolean storageReadable = StorageState.isReadable();
                final boolean storageWritable = StorageState.isWritable();
                // With a playback service, the pass also writes the live state of the current item
                // and stops stale playing states; without one, the loop below only reconciles
                // pins.
                if (audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is compared instead, and
                    // isCurrentItem is used only together with isServicePlaylist.
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int len = playlist.size();
                    // The cancel check lets onStop end a long pass between items.
                    for (int i = 0; (i < len) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(url)) {
                                // getItem is called only after isCached confirms an entry for this
                                // URL.
                                final CacheItem cacheItem = audioCacheService.getItem(url);
                                // A pinned entry keeps its pin only while storage is readable
                                // and its file is still on disk. Otherwise the pin is dropped.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setPinned(url, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                // The state is read from the same CacheItem object fetched above.
                                CacheItem.CacheState state = cacheItem.status;
                                // A queued entry has its download started again only when storage
                                // is writable and the item is a remote file that is not a live
                                // stream.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    // Our service isn't playing this file, so it is stopped.
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The service's current item gets its live state: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, and
                            // paused gives PAUSED.
                            if (isServicePlaylist && isCurrentItem) {
                                CacheItem.CacheState playingState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped: the entry
                                    // keeps the status set above.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, playingState);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only pins are reconciled, with the same rules as
                    // in the loop above.
                    final int len = playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isCached(url)) {
                                final CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReadable && cachedFileExists(cacheItem.fileName)) {
                                        // A pinned entry whose file is still readable needs no
                                        // change.
                                        continue;
                                    }
                                    audioCacheService.setPinned(url, false);
                                } else {
                                    // Unpinned entries in any state other than DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return Boolean.valueOf(isChanged);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean isChanged = (Boolean) o;
            if (!isCancelled() && isChanged && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called from the cache pass on a background thread, so the field is copied once. Null or
     * empty names count as missing; otherwise the service maps the name to a path, which is
     * checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        final AudioCacheService cacheService = audioCacheService;
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * An AsyncTask runs only once, so each call creates a new task; calls come from both service
     * connections and from the cache LOADED broadcast.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * The order and repeat mode of the list shown, which a reloaded or refreshed list keeps; the
     * service's order before any list is shown.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * OFF with no list; unlike the shuffle order, the service is not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Layouts without a time view ignore position updates.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Creates a PendingIntent that starts the AudioService playing an item of the
     * given playlist, for example once a download has finished.
     *
     * @param context    the context to create the PendingIntent with
     * @param playlist   the playlist whose id is passed to the service
     * @param trackIndex the index of the track to play
     * @param trackTitle the title of the track to play
     * @param requestId  the request code of the PendingIntent
     * @return the PendingIntent that plays the track
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle, int requestId) {
        // An explicit service intent, so the PendingIntent reaches AudioService directly.
        Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager's action prefix travels with the play request.
        String prefix = Podcast38832_PlaylistManager.getActionPrefix();
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if ((trackTitle != null) && !trackTitle.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps14.extra.TITLE", trackTitle);
        }
        // A nested PendingIntent that asks the playlist manager to load this screen's saved
        // playlist file; RequestCodes.next() gives it its own request code, so it is not merged
        // with other PendingIntents built from an equal intent.
        Intent loadIntent =
                Podcast38832_PlaylistManager.createLoadIntent(context, "Podcast38832_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        // The caller's requestId likewise keeps separate play intents, one per episode, from
        // replacing each other.
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * The "listening to" share text of an item: its title, with its artist, album and date in
     * brackets where it has them, then its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String details = "";
        // An unparsable or missing date leaves it out of the brackets.
        Date date = DateParser.parse(item.date);
        String dateText = (date != null) ? DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : null;
        // Empty parts are skipped. For example, artist "A", no album and a date shown as "Jan 5"
        // give "A, Jan 5", and title "Ep" becomes "Ep (A, Jan 5)" followed by the URI.
        for (String part : new String[]{item.artist, item.album, dateText}) {
            if ((part != null) && (part.length() > 0)) {
                details = (details.length() > 0) ? details + ", " + part : part;
            }
        }
        String title = (item.title != null) ? item.title : "";
        if ((title.length() > 0) && (details.length() > 0)) {
            title = title + " (" + details + ")";
        }
        // With no title the details are dropped and only the URI fills the listening_to text.
        return getString(R.string.listening_to, (title.length() > 0) ? title + " " + item.uri : item.uri);
    }

    /**
     * Asks with Yes and No; No or a cancel drops the pending sound request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        // Both buttons go to the same listener, so it must check which one was pressed.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling by back or outside touch drops the request like No does.
                        clearPendingRequest();
                    }
                })
                .create()
                .show();
    }

    /**
     * -1 in both fields means no request; onActivityResult checks both before resuming.
     */
    private void clearPendingRequest() {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once the storage
     * permission is granted, asking for it first if needed.
     *
     * @param requestType 1 for ringtone, 2 for notification, 3 for alarm
     * @param trackIndex  the index of the playlist track to use
     */
    private void startSetAsSoundWithPermission(int requestType, int trackIndex) {
        // Stored first, so the rationale dialog and the permission result callback can find the
        // request.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Asks again only on the positive button, so a stale request cannot run later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // pendingRequestType is read at click time and becomes the
                                    // permission request code, which onRequestPermissionsResult
                                    // maps back to a sound type.
                                    ActivityCompat.requestPermissions(Podcast38832.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                } else {
                                    clearPendingRequest();
                                }
                            }
                        });
            } else {
                // The request type 1, 2 or 3 is the request code, so onRequestPermissionsResult
                // knows which sound to set.
                ActivityCompat.requestPermissions(Podcast38832.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // The permission is already granted, so the sound is set at once and the pending
            // request cleared.
            setAsSound(trackIndex, getSoundType(requestType));
            clearPendingRequest();
        }
    }

    /**
     * The RingtoneManager type of a sound request: 1 ringtone, 2 notification, 3 alarm.
     */
    private static int getSoundType(int requestType) {
        switch (requestType) {
            case 2:
                return RingtoneManager.TYPE_NOTIFICATION;
            case 3:
                return RingtoneManager.TYPE_ALARM;
            default:
                // Request type 1 and any value other than 2 or 3 give the ringtone type.
                return RingtoneManager.TYPE_RINGTONE;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file.
     *
     * @param maxAgeMillis the maximum age of the saved playlist file to accept
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; NOT_LOADED then starts an expansion.
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.action.LOAD",
                null, Podcast38832.this, Podcast38832_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME",
                "Podcast38832_playlist.json");
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * False for null; while lastBadHtml is null, any non-null value counts as changed.
     */
    private boolean hasHtmlChanged(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Called with the result of a track info lookup, possibly from a background thread. The task
     * fields are cleared at once, and the dialog work is posted to the UI thread, where the
     * progress dialog is removed, the trackInfo fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3, not just dismissing it, makes the next lookup build a new
                    // progress dialog.
                    removeDialog(3);
                    // The identity check against StreamInfo.empty() treats the empty result like
                    // null: only the item's own title is shown.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String shoutcast = "";
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream's current song is appended after a blank line; for example,
                        // title "Ep 1" and song "Live set" give "Ep 1", an empty line, then "Live
                        // set".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status gives the online text, followed by listener counts,
                        // peak, maximum and bitrate, one per line.
                        shoutcast = getString(
                                (info.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description row is hidden when the item has none.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once through onCreateDialog and then fills it
                    // through onPrepareDialog on each show.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Points the given playlist at the item the audio service is currently playing
     * and hands the playlist to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service still holds our current instance, its current index already is
                // ours and only the state is copied.
                if (servicePlaylist != playlist) {
                    // The service plays another playlist, so the new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, the service plays index 3, but a refreshed feed has added an
                    // episode at the top; item 3 of the new list differs, the playing item is
                    // found at index 4 and the new list points there.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the new list holds the item actually
                    // playing there. Otherwise the item is looked up in the new list, first by instance
                    // and then by URI.
                    if ((index == -1)
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Not found by instance, try by URI instead.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a missing or unmatched item, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the context menu, which reads playlist.state, offers the right play,
                // pause and stop entries.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Marks the row as current even without a service, then hands the list to the service and
     * starts the PLAY action with the row index and any saved resume position.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; without an adapter or service nothing plays.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast38832.this, audioService.getClass());
            intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // The cache service's saved progress for the URI is the resume point; any value of
                // 0 or more is sent, so 0 starts from the beginning.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if ((seekPosition >= 0)) {
                    intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
                }
            }
            // Started before binding, so the service keeps playing after this screen unbinds in
            // onStop.
            startService(intent);

            // Binds with the same play intent when no connection exists yet; serviceBindRequested
            // keeps onStart from binding again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-live item and telephony
     * for ringtones; the first failing check is shown as a toast and nothing is set. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        // A null TelephonyManager skips the telephony check.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String errorMessage = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        } else if (playlist == null) {
            errorMessage = getString(R.string.error_no_playlist);
        } else if (item == null) {
            errorMessage = getString(R.string.error_could_not_get_selected_item);
        } else if (item.type.isLiveStream()) {
            errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
        } else if ((type == RingtoneManager.TYPE_RINGTONE) && (telephonyManager != null)
                && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            // A ringtone can only be set on a device with telephony.
            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
        }
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Throws IllegalArgumentException for any type but the three RingtoneManager types; the types
     * passed in come from getSoundType, which yields only those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Puts an empty list with this screen's id and current modes into the manager's static slot,
     * then asks the manager to fill it from the resource arrays, save it to the playlist file and
     * broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38832_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38832/podcast_playlist_195350_57219_38832";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        // The slot is set before the service starts, as the list travels there and not in the
        // intent.
        Podcast38832_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38832_track_files);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38832_track_titles);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38832_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38832_track_types);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME",
                "Podcast38832_playlist.json");
        // This saving is why the EXPANDED branch in PlaylistManagerReceiver does not call
        // savePlaylist.
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR with ERROR_EXPANDING status, or
        // onStop.
        updateRefreshProgress();
    }

    /**
     * The list travels through the manager's static slot and not in the intent, so the slot is set
     * before the SAVE service call.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.SoldeDex.andapps14.Podcast38832.PlaylistManager.action.SAVE",
                null,
                Podcast38832.this,
                Podcast38832_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME",
                "Podcast38832_playlist.json");
        Podcast38832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps the list into it afterwards, then scrolls
     * back to the row saved by savePreferences, or to row 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The cache service may still be null here; its connection sets it on the adapter
            // later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast38832));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service keeps the adapter's current source.
                if (audioCacheService != null) {
                    adapter.setCacheStatusSource(audioCacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int prevListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prevListIndex);
            }
        }
    }

    /**
     * Both service and list get the mode, so it holds whether the service is playing or not; a
     * null text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        showMessage(text);
    }

    /**
     * The service plays this list itself, so the list's order decides what plays next.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        showMessage(text);
    }

    /**
     * Null or empty text shows nothing, which the options menu paths use to switch modes silently.
     */
    private void showMessage(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (messageToast == null) {
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            messageToast.setText(text);
            messageToast.show();
        }
    }

    /**
     * Layouts without a title view ignore title updates.
     */
    private void showTrackTitle(String text) {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With no episode screen, a tap plays the row's episode. In the "download" play mode an
     * episode not yet downloaded is downloaded first and then played from its file.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        // An invalid track index was given.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // In the "download" play mode, a remote, non-live item not yet downloaded is downloaded,
        // and the play intent built by createPlayIntent starts it afterwards; every other case
        // plays at once.
        AudioItem item = playlist.getItem(trackIndex);
        if ((PodcastPreferences.getPlayMode(this) == PlaybackMode.DOWNLOAD)
                && (audioCacheService != null) && item.isRemote() && !item.type.isLiveStream()
                && !audioCacheService.isDownloaded(item.uri)) {
            audioCacheService.downloadFile(item.uri, false, true,
                    createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
        } else {
            playTrack(trackIndex);
        }
        // The play event is recorded in both cases, including when playback waits for the
        // download.
        Analytics.trackEvent("Podcast", "Play", "Podcast38832");
    }

    /**
     * Each entry's group id is the action code and its item id the row index;
     * onContextItemSelected reads both back. Track info (6) and share (4) are offered for every
     * valid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            menu.setHeaderTitle(item.title);

            // Without a cache service, no playback or cache items are offered at all.
            if (audioCacheService != null) {
                // True only when the service holds this playlist and the row is its current item.
                boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
                // This branch is for remote, downloadable items not yet on disk. Play, pause and
                // stop come from the service's live state. Local or downloaded items fall to the
                // branch that uses the list's stored state.
                if (item.isRemote()
                        && !item.isLocalFile()
                        && !audioCacheService.isDownloaded(item.uri)) {
                    // Item file is not cached.
                    String url = item.uri;
                    CacheItem.CacheState state = audioCacheService.getStatus(url);
                    // For example, state NONE offers download and play, download, and stream;
                    // STREAMING offers download only; QUEUED and DOWNLOADING offer only cancel.
                    if ((state != CacheItem.CacheState.QUEUED)
                            && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED)
                            && (state != CacheItem.CacheState.PLAYING)) {
                        if (state != CacheItem.CacheState.STREAMING) {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                    // A queued download can be cancelled as well as a running one.
                    if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if ((state != CacheItem.CacheState.STREAMING)
                            && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED)
                            && (state != CacheItem.CacheState.PLAYING)) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent already implies a non-null audioService.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current item while playing or paused; rewind appears
                    // when it has a position, or for other rows when a resume point is saved.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // The list's stored state comes from syncWithService; play is offered unless
                    // this row is current and playing.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // A saved resume point exists for this item.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for rows whose file is downloaded.
                    if (audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the shared helper whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes array resource.
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38832_activity_title);
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service; previous and next go to
     * the service only when it holds this list and otherwise move the list's own cursor; shuffle
     * and repeat cycle their modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The shown list is handed to the service before each play, so the button
                    // plays this screen's list even when another one was loaded there.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast38832.this,
                            audioService.getClass());
                    // With no current episode yet, the first one plays.
                    int trackIndex = (playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0;
                    intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.trackEvent("Podcast", "Play", "Podcast38832");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast38832.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast38832.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Outside the service, only the list's cursor moves and the rows redraw; nothing
                // plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast38832.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast38832.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row index set in onCreateItemContextMenu, and the group id the
     * action; an id of -1 belongs to no row and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Only stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
        // the lookup.
        if (groupId == 6) {
            // Track details
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(index);
                if (item1 != null) {
                    pendingTrackInfoItem = item1;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
            case 2:
            case 3:
                // Ringtone, notification or alarm sound
                if ((groupId == 1) ? ringtoneMenuEnabled
                        : (groupId == 2) ? notificationMenuEnabled : alarmMenuEnabled) {
                    // Two steps: the write-settings screen first when needed, then the storage
                    // permission in startSetAsSoundWithPermission.
                    if (canWriteSettings()) {
                        startSetAsSoundWithPermission(groupId, index);
                    } else {
                        requestWriteSettingsPermission(groupId, index);
                    }
                }
                return true;
            case 4:
                // Share
                AudioItem sharedItem = (playlist != null) ? playlist.getItem(index) : null;
                if (sharedItem != null) {
                    share(buildNowPlayingText(sharedItem));
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case 11:
            case 12:
                // Download, then play (11) or download only (12). The menu offers these only
                // while the cache service is bound.
                AudioItem downloadItem = (playlist != null) ? playlist.getItem(index) : null;
                if ((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream()
                        && (audioCacheService != null)) {
                    // Download and play passes a play intent for the service to start after the
                    // download; the play event is recorded only for that choice.
                    if (groupId == 11) {
                        audioCacheService.downloadFile(downloadItem.uri, false, true,
                                createPlayIntent(this, playlist, index, downloadItem.title, RequestCodes.next()));
                        Analytics.trackEvent("Podcast", "Play", "Podcast38832");
                    } else {
                        audioCacheService.downloadFile(downloadItem.uri, false);
                    }
                }
                return true;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Stream or play
                playTrack(index);
                Analytics.trackEvent("Podcast", "Play", "Podcast38832");
                return true;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Podcast38832.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Podcast38832.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind
                if ((audioService != null) && (playlist != null)) {
                    boolean updateList = false;
                    // For the current row, the service seeks to 0 and the saved progress is
                    // zeroed; for other rows only the saved progress is zeroed, which removes the
                    // resume point playTrack would use.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the downloaded file
                if ((playlist != null) && (audioCacheService != null) && playlist.isValidIndex(index)) {
                    audioCacheService.deleteCachedFile(playlist.getUri(index));
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: a granted right resumes the stored
        // request, which then asks for the storage permission; a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1)
                        && (pendingTrackIndex != -1)) {
                    startSetAsSoundWithPermission(pendingRequestType,
                            pendingTrackIndex);
                }
            } else {
                // Permission to modify settings was not granted.
                clearPendingRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, since onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast38832_activity_title);

        // setHasFixedSize tells the RecyclerView that content changes do not change its size,
        // which spares relayouts on the frequent full redraws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance.
        if (themeIndex == -1) {
            themeIndex = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast38832");
        }
        // When the manager is already loading or expanding, no new load is started; its result
        // arrives as a broadcast once onStart has registered the receiver.
        if (!(Podcast38832_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                    R.array.Podcast38832_track_types,
                    R.array.Podcast38832_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms, or 24 hours: an older saved playlist is not accepted; the feed is
                // expanded again instead.
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
            } else {
                // All items are resource files, so the playlist is built right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38832/podcast_playlist_195350_57219_38832";
                builder = builder.addTracks(this, R.array.Podcast38832_track_files,
                        R.array.Podcast38832_track_titles,
                        R.array.Podcast38832_track_descriptions,
                        R.array.Podcast38832_track_types);
                builder.expansionMode = Playlist.ExpansionMode.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = getRepeatMode();
                        // A list built here appears at once, without any manager round trip.
                        playlist = builder.build();
                refreshList();
            }
        } else {
            // Only the flags are set here; the spinner is restarted when an expansion is running.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38832_track_types,
                    R.array.Podcast38832_track_files);
            needRefreshAction = playlistExpandable;
            if (Podcast38832_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Volume keys then control the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad layout.
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * The write-settings right exists only from API 23 (M) on; older versions count as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Stores the request, then after Yes opens the system write-settings screen for this package;
     * onActivityResult resumes or drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.SoldeDex.andapps14"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            clearPendingRequest();
                        }
                    }
                });
    }

    /**
     * True when the service holds a playlist that is the same as ours, whether or not it is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The banner is loaded again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Binds the playback service with the START action and the cache service, then registers the
     * three receivers; the flags keep repeated onStart calls from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playerIntent = new Intent("com.SoldeDex.andapps14.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it outlives this binding;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START",
                    null, Podcast38832.this.getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast38832_cache.dat");
        }
        // Registers the receiver for the four cache broadcasts.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Registers the receiver for the five playback broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Registers the receiver for the five playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast38832.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
    }

    /**
     * Releases everything onStart set up: saves the list, cancels the cache pass, unbinds both
     * services, unregisters the receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saved only when the manager is not already saving or expanding.
        if (playlistExpandable
                && (!Podcast38832_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter is detached before the cache service is unbound and the field set to null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource((CacheStatusSource) null);
        }
        // The cache state is saved before unbinding.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the view up again.
        trackTitleView = null;

        stopRefreshProgress();
    }

    /**
     * For expandable lists, the manager's stored status decides the action: EXPANDED expands
     * again, SAVED loads the saved file if it is at most a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // A new ad session starts each time the screen comes back.
            AdManager.resetSession();

            PlaylistStatus status = Podcast38832_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24); // 1 day
            }
        }
    }

    /**
     * Cancels a running track info lookup and drops references before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the refresh item only for expandable lists and restarts a spinner that was asked for
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressing) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu with the inflater and a flag of true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlayingThis = (playlist != null) && (audioService != null);
            if (isPlayingThis) {
                isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                isPlayingThis = isPlayingThis && (currentTrack != -1);
            }
            item.setVisible(isPlayingThis);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the handled items; unknown items, and repeat items with no list, go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean isSelected = true;

        if (id == R.id.goto_current_track) {
            boolean isPlayingThis = false;
            int currentTrack = -1;
            if ((playlist != null) && (audioService != null)) {
                isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                isPlayingThis = isPlayingThis && (currentTrack != -1);
            }
            // The current row is scrolled to the top of the list.
            if (isPlayingThis) {
                // With no episode screen, the list scrolls to the playing row.
                layoutManager.scrollToPositionWithOffset(currentTrack, 0);
            } else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Podcast38832.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                isSelected = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                isSelected = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                isSelected = false;
            }
        } else if (id == R.id.share) {
            // Share text is built in order of preference. With the service's now-playing text, it
            // is listening_to with that text unless empty or equal to no_track, followed by the
            // current item's URI. With no now-playing, the list's current item is used through
            // buildNowPlayingText; as the last fallback the app name.
            String product = "";
            if ((audioService != null)
                    && audioService.hasNowPlaying()) {
                String title = audioService.getNowPlayingText();
                if (title != null) {
                    if ((title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        product = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (product.length() > 0) {
                        product += " ";
                    }
                    product += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                product = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (product.length() == 0) {
                product = getString(R.string.listening_to, AppIdentity.getAppName(this, themeIndex));
            }
            share(product);
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is replaced.
            savePreferences();
            expandPlaylist();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast38832");
        } else if (id == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        } else {
            isSelected = false;
        }

        if (!isSelected) {
            return super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    /**
     * Sends plain text through ACTION_SEND to any app that takes it.
     */
    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * Codes 1 to 3 are the sound requests made by startSetAsSoundWithPermission; a grant sets the
     * sound for the stored row, and a denial only clears the request. Every other code goes to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode >= 1) && (requestCode <= 3)) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, getSoundType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs for every request code, so any result ends a pending sound request.
        clearPendingRequest();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields on every show, so updated values
        // appear. An empty artist, album, year, shoutcast or description field hides its heading,
        // line and text.
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                String text = trackInfoTitle;
                // A missing or empty title shows the track_has_no_title text.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.track_has_no_title);
                }
                title.setText(text);
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // The saved scroll offset is applied only when the description row is shown.
                if (showTrackInfoRow(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription)) {
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the scroll runs after the ScrollView has laid out the new text.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasHtmlChanged(item.uri)) {
                        pendingTrackInfoItem = item;
                        Podcast38832ResultListener streamListener
                                = new Podcast38832ResultListener(Podcast38832.this, item);
                        RemoteInfoTask infoTask
                                = new RemoteInfoTask(streamListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Podcast38832InfoCallback trackListener = new Podcast38832InfoCallback(Podcast38832.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask infoTask
                                = new AssetInfoTask(trackListener);
                        trackInfoTask = infoTask;
                        try {
                            String url = item.uri;
                            String prefix = playlist.folder;
                            String filename = url;
                            // An asset path joins the playlist folder and the item URI; for
                            // example, folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
                            if ((prefix != null) && !"".equals(prefix)) {
                                filename = prefix + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the task fields and posts the
                            // empty-info runnable instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Podcast38832EmptyInfoRunnable(Podcast38832.this, item));
                            }
                        }
                    } else {
                        IcyMetadataTask infoTask
                                = new IcyMetadataTask(trackListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item was stored, so the error runnable is posted instead of a lookup.
                if (uiHandler != null) {
                    uiHandler.post(new Podcast38832ErrorRunnable(Podcast38832.this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Keeps a reference to the inflated view, which onPrepareDialog fills. Both dialog
            // exits clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(Podcast38832.this);
            return builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            // The spinner of the track info lookup. Cancelling it cancels the running task, clears
            // the fields and removes the dialog, so the next lookup builds a new one; with no task
            // running, a cancel does nothing.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInter) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Shows one row of the track info dialog with its value, or hides it when there is none.
     *
     * @return whether the row is shown
     */
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, line and text; a shown row gets the value.
        boolean shown = (value != null) && (value.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView field = (TextView) trackInfoView.findViewById(textId);
        field.setVisibility(visibility);
        if (shown) {
            field.setText(value);
        }
        return shown;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex" in
     * this activity's private preferences.
     */
    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }
        int prevListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (prevListIndex == -1) {
            prevListIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", prevListIndex);
                // commit writes synchronously before the method returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * A request made before the menu exists waits in refreshProgressing.
     */
    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            // The expanded action view of the refresh item is the spinner; the pending flag is
            // cleared once it shows.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressing = false;
        } else {
            refreshProgressing = true;
        }
    }

    /**
     * Collapses the spinner when the menu item exists and clears the pending flag in any case, so
     * a later menu build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressing = false;
    }
}

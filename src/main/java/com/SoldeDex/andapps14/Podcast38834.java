/*
 * Drives a podcast episode list: a RecyclerView of playlist rows with transport buttons, per-row
 * context menus, a track-info dialog and share, download, delete and rewind actions. The activity
 * binds to AudioService for playback and to AudioCacheService for download state in onStart, and
 * unbinds in onStop; the `playlist`, `audioService` and `cacheService` fields hold the shared
 * state those connections fill. The list either comes straight from resource arrays or is loaded
 * and expanded by Podcast38834_PlaylistManager, whose broadcasts replace `playlist` and push it
 * into the adapter and the service. CacheSyncTask checks cache records against stored files and
 * playback state after each bind or cache load.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, episode-click and context-menu listener; updateList passes `this`
 * three times when it builds the PlaylistAdapter, so row taps and long-presses come back to the
 * methods below.
 */
public class Podcast38834 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created in onCreate; updateList swaps the adapter's playlist and cache source on it, and the
     * broadcast receivers call notifyDataSetChanged on its adapter to redraw rows.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and updateList can scroll back to
     * it.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track, tagged
     * with player type 2 and this activity's playlist-manager prefix. It also nests a second
     * PendingIntent that starts the manager's load of the saved playlist JSON. The
     * download-and-play menu action hands the result to the cache service, so playback can begin
     * later, after this activity may be gone.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String notificationTitle, int requestCode) {
        Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
        // A null playlist only omits the id extra; the track index and the other extras are still
        // set.
        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_ID", playlist.id);
        }

        // Prefix identifying this activity's playlist manager
        String pmID = Podcast38834_PlaylistManager.getActionPrefix();
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_MANAGER_PREFIX", pmID);

        // The title extra is added only when it has text, so null and "" both leave it out.
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps14.extra.TITLE", notificationTitle);
        }

        // The load intent names the same JSON file that loadPlaylistFile and savePlaylist use.
        Intent loadIntent = Podcast38834_PlaylistManager.createLoadIntent(context, "Podcast38834_playlist.json");

        // The nested intent takes its own request code from RequestCodes.next(), so it is not
        // matched with another pending intent that has the same request code and an equal intent.
        intent.putExtra(
                "com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        loadIntent,
                        0));
        // With flags 0, Android returns an existing PendingIntent as it is when the request code
        // and the intent match one already created; callers therefore pass a fresh request code
        // for each call.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Category passed to Analytics.trackEvent for every event here; getAnalyticsEvent turns it
     * into "podcast_event".
     */
    private static final String ANALYTICS_EVENT_ACTIVITY = "Podcast";
    private static final String ANALYTICS_ACTION_PLAY = "Play";
    private static final String ANALYTICS_ACTION_REFRESH = "Refresh";

    /**
     * Preference key for the saved first visible row; saveListState writes it and updateList reads
     * it, defaulting to 0.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    /**
     * Despite its name, this key stores the playlist's current track index (see saveListState).
     */
    private static final String EXTRA_PLAY_MODE = "currentTrack";

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes them and onCreate reads them
     * back so the track-info dialog and its text survive recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * These three keys keep the refresh-progress and playlist-expansion flags across recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_ITEM_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STORED_PLAYLIST_IS_EXTENDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra holding a track to start when the activity opens; -1 or absent means none.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Group ids tell onContextItemSelected which action was chosen; the item id of each menu entry
     * is the row position, so one pair carries both the action and the track.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOADED = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_CONTEXT_PLAY = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE = 16;
    private static final int MENU_GROUP_CONTEXT_STOP = 17;
    private static final int MENU_GROUP_CONTEXT_RESET = 18;
    private static final int MENU_GROUP_CONTEXT_DELETE = 19;

    /**
     * Ids for the managed dialogs: showDialog builds them through onCreateDialog and then runs
     * onPrepareDialog each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * The refresh entry from the options menu, or null before the menu exists or when refresh is
     * removed; showRefreshProgress and hideRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the menu existed, so onCreateOptionsMenu must start the
     * progress display once the entry is available.
     */
    private boolean hasStartedProgress;
    /**
     * Shared by every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * The list shown in the RecyclerView; null until it is built from resources or the playlist
     * manager broadcasts a loaded or expanded list. After the audio service connects it can become
     * the service's own instance.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expansion by the playlist manager; it decides whether
     * onCreate loads the JSON, onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh entry.
     */
    private boolean refreshNeeded;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, so posted
     * runnables run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop; a
     * non-null field means it is registered, which stops a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Asks for the first track to play once both the playlist and the audio service are ready.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * A track index to play once playback can start, or -1; onServiceConnected or updateList
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private CacheStatusSource cacheSource;
    /**
     * Bound cache service, or null before binding and after onStop; isCachedFileAvailable and
     * CacheSyncTask read it from a background thread.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBindRequested stops onStart from binding again while a bind is still pending.
     */
    private boolean cacheBound, cacheBindRequested;

    /**
     * Gates the download entries in the row context menu.
     */
    private static boolean showCacheActions = true;

    private AudioService audioService;
    /**
     * audioBound means the connection callback has fired; audioBindRequested stops a repeat bind
     * between bindService and that callback.
     */
    private boolean audioBound = false, audioBindRequested = false;

    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * True while the track-info dialog should be visible; saved with the instance state so
     * onCreate can reopen it.
     */
    boolean trackInfoShowing;
    /**
     * Text shown in the track-info dialog; an empty or null section is hidden by onPrepareDialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear,
            trackShoutcast, trackDescription;
    /**
     * The item whose track info is being fetched, and the task fetching it; both are cleared when
     * the result arrives, on cancel, and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a value written on any thread is visible to the next read in hasNewHtml on the
     * UI thread.
     */
    volatile String lastErrorHtml;

    /**
     * -1 means not yet looked up; onCreate fills it from AppIdentity, and share texts use it for
     * the app-name fallback.
     */
    int themeColor = -1;
    /**
     * The seek bar and time views are looked up lazily or left null; onStop resets them so the
     * next screen lookup starts fresh.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private int toolbarColor;
    /**
     * One Toast reused by the shuffle and repeat toggles, so a quick series of taps replaces the
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * With these flags false, the set-ringtone, notification and alarm menu groups do nothing in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;



    /**
     * Connection to the playback service. On connect it reconciles playlists: if the service
     * already holds a non-empty copy of the same playlist, that instance is adopted so the list
     * and the service share one current index and state; if it holds nothing or an empty list,
     * this activity's playlist is handed over. A different playlist in the service is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; the null check below covers
            // the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            isLoggingEnabled();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on `playlist` and the service's playlist are the same object,
                        // so index changes made by either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        // isNotificationEnabled() returns true, so autoplay is switched on here.
                        audioService.setAutoPlay(isNotificationEnabled());
                        isNotificationEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isNotificationEnabled());
                }
                isNotificationEnabled();

                // A new task each time, because an AsyncTask instance can run only once.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track from the launching intent wins over the pending request to
                // play track 0; both are consumed so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // entry now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service: it loads the shared and the per-podcast cache record files,
     * gives the adapter the service as its cache status source so rows can show download state,
     * and runs a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Ensure that the cache service is loaded with our cached-file list
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Podcast38834_cache.dat");
            isNotificationEnabled();

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Autoplay is switched on only when the audio service is already playing from this
                // same playlist.
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Takes the cache status source away from the adapter so rows stop asking a service that
        // is gone.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSource = null;
            isNotificationEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource((CacheStatusSource) null);
            }
        }
    };


    // Blinks the current-time view
    private boolean blinkVisible = false;
    /**
     * Each tick applies the current flag and then flips it; starting from false, the first tick
     * hides the time view, the second shows it, and so on.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update progress bar
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position: -1 shows "0:00", any other value moves the seek bar and
        // formats the time. While the service reports playing, it re-posts itself on the seek bar
        // every 1000 ms; it stops once playback stops or the seek bar is null.
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        String timeText = getTimeString(seekPosition);
                        Podcast38834.this.setTimeText(timeText);
                    } else {
                        progressBar.setProgress(seekPosition);
                        Podcast38834.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // If it's still playing, update the progress again in a little while
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Fixed switches: logging, now-playing text and autoplay-on-load return false, notification
     * returns true.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isNotificationEnabled() {
        return true;
    }

    private static boolean isAutoPlayOnLoad() {
        return false;
    }

    /**
     * Formats a playback position for the time view through TimeFormatter.
     */
    private static String getTimeString(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists. The field is copied to a local first because CacheSyncTask calls this off
     * the UI thread while onStop may set the field to null.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Builds the share line "title (artist, album, date) uri" inside the listening_to string,
     * leaving out parts that are empty. Example: title "Ep 3", artist "Host", album "Show", no
     * date gives "Ep 3 (Host, Show) " plus the URI. Without a title only the URI is used, and with
     * neither the placeholder gets "".
     */
    private String describeItem(AudioItem item) {
        String what = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String year = item.date;
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        // The date string is parsed by DateParser and shown as an abbreviated date
                        // after a comma; without an artist or album there is no leading comma.
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String dateDescription = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            name += ", " + dateDescription;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String dateDescription = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            name += ", " + dateDescription;
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        String dateDescription = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        name += dateDescription;
                    }
                    name += ")";
                }
                if (name.length() > 0) {
                    what = name + " ";
                }
                what += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    what += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, what);
    }

    /**
     * Runs a set-as-sound request once external storage write permission is held. The request code
     * and item index go into fields first, because a grant arrives later in
     * onRequestPermissionsResult, which only carries the code. When permission is already held,
     * the sound is set at once and the fields are reset.
     */
    private void playWithStoragePermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed, then ask again if the user agrees
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes asks the system using the stored request code, so the result
                                // returns to the matching case of onRequestPermissionsResult; no,
                                // or any other button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast38834.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps each permission code to its RingtoneManager type; any other code does nothing.
            switch (requestCode) {
                case PERMISSION_FOR_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_FOR_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_FOR_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // File stuff done
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Request codes shared by the permission request and the write-settings retry; 1 to 3 stay
     * apart from REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which is 50.
     */
    private static final int PERMISSION_FOR_RINGTONE = 1;
    private static final int PERMISSION_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_FOR_ALARM = 3;

    /**
     * -1 in both fields means no permission request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * A grant for one of the three sound codes sets the stored item as that sound type; an empty
     * result array (the request was cancelled) or a denial does nothing. The pending fields are
     * reset on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // File stuff done
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the maximum age
     * the caller accepts. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver; the second one starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.action.LOAD", null, this, Podcast38834_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38834_playlist.json");
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the result of a track-info lookup. The pending fields are cleared right away so
     * onSaveInstanceState stops saving the item, and the dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo loadResult) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, so the next lookup rebuilds it and
                    // runs its prepare step again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Without stream data the dialog shows only the item title. With data, the
                    // title is followed by a blank line and the current song, and the stats text
                    // lists online status, current and unique listeners, peak, maximum and bitrate
                    // on separate lines.
                    if (loadResult == null || loadResult == StreamInfo.empty()) {
                        trackTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackTitle = loadResult.getSongTitle().length() > 0 ? item.title + newline + newline + loadResult.getSongTitle() : item.title;
                        shoutcast = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, loadResult.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }

                    trackShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections,
                    // and the scroll offset restarts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist and stores its name under
     * REPEAT_MODE with commit, which writes synchronously. A toast shows only when a message is
     * given; the options-menu entries pass null, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save as last used
        SharedPreferences pref = getSharedPreferences("com.SoldeDex.andapps14.SoundBoardActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener gets both yes and no and tells them apart by the `which` argument;
     * dismissing with back or a tap outside calls only the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True for any non-null URI that differs from lastErrorHtml; while lastErrorHtml is null,
     * every non-null URI counts as new.
     */
    private boolean hasNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastErrorHtml));
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it; the title view is
     * looked up again after playTrack or onStop set it to null.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The first step for devices that need the write-settings grant: yes opens the system
     * write-settings screen for this package, and onActivityResult then goes on to the
     * storage-permission step with the stored code and index. No, another button or cancel clears
     * the pending request.
     */
    private void requestWriteSettingsThenPlay(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SoldeDex.andapps14"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Request code for the system write-settings screen opened from the confirm dialog.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Starts a track: moves the playlist's current index, gives the playlist to the service with
     * autoplay on, and sends a play intent with the index. If the cache service holds a saved
     * position of 0 or more it rides along as SEEK_TO; -1 leaves it out so playback starts
     * normally. Nothing plays if the adapter has no item at that index or the service is not
     * connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);

                // Resume from the saved position, if any
                if (cacheService != null) {
                    int savedPosition = cacheService.getProgress(item.uri);
                    if (savedPosition >= 0) {
                        intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", savedPosition);
                    }
                }
                startService(intent);
                // Cleared so setStatusText looks the title view up again.
                trackTitleView = null;

                // The play intent doubles as the bind intent when the connection has dropped, so
                // onServiceConnected runs again.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private int seekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Checks these in order, each with its own error toast: external storage mounted, a playlist,
     * an item at the index, not a live stream, and, for ringtones only, a telephony-capable
     * device. It then hands the item, its folder and the type to SetRingtoneService, whose outcome
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Podcast38834.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony can't take a ringtone
                        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone; only a device
                        // reporting PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE, so
                        // notification and alarm sounds still go through.
                        boolean hasPhone = phoneManager == null
                                || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    Podcast38834.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Podcast38834.this, SetRingtoneService.class);
                            intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            Podcast38834.this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            Podcast38834.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast38834.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Podcast38834.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String soundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * Lower-cases the category and appends a suffix: "Podcast" becomes "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_EVENT_ACTIVITY.toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion: a playlist with the fixed id and modes and no tracks is put in the
     * manager as its current playlist, and the EXPAND intent carries the resource ids of the file,
     * title, description and type arrays with a request to save the result to the JSON.
     * PLAYLIST_EXPANDED or an ERROR broadcast later hides the progress started here.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38834_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38834/podcast_playlist_195350_57219_38834";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast38834_Episode";
        Playlist tempPlaylist = builder.build();

        // Set before the intent is sent, so the manager already holds this playlist when the
        // expand request starts.
        Podcast38834_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        expandIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38834_track_files);
        expandIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38834_track_titles);
        expandIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38834_track_descriptions);
        expandIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38834_track_types);
        expandIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38834_playlist.json");
        expandIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the RecyclerView: the first call creates the adapter, later calls swap
     * its playlist and cache source. It scrolls back to the saved row, then serves any pending
     * autoplay request.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast38834));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }

        // Activity-private preferences written by saveListState; with no saved value the list
        // starts at row 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise the request stays for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isPlaylist): a stopped service always
                // starts the track, a paused one only when paused on another playlist, so a paused
                // episode of this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode for newly built playlists and for each playlist loaded or expanded
     * by the manager; the local starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            if (shuffleMode == null) {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Repeat mode applied to each loaded or expanded playlist, so a reloaded list starts with
     * repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's private preferences. Called from onPause and before a refresh so
     * updateList can scroll back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example before layout or with an
            // empty list; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                // the view hasn't created the list yet
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        String id = playlist.state.name();
                        editor.putString("playerState", id);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt(EXTRA_PLAY_MODE, trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one; playback
     * may still be stopped. It gates the audio broadcasts and the prev/next forwarding.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the time view up only once and keeps it; a layout without it leaves the text unset.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Hands a newly loaded playlist to the service without losing the track that is playing. When
     * the service holds another instance of the same playlist, its current track is found in the
     * new list and made current there; a different playlist in the service stops the method before
     * anything changes. The service's playback state is copied onto the new list, which then
     * becomes the service's playlist.
     */
    private void syncPlaylistToService(Playlist patchPlaylist) {
        if (audioService != null) {
            if (patchPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    if (servicePlaylist != playlist) {
                        if (!servicePlaylist.isSamePlaylist(patchPlaylist)) {
                            return;
                        }

                        int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                        // Example: the service is at index 2 playing episode X, and after a
                        // refresh X sits at index 3. The item at 2 no longer matches, indexOf
                        // finds 3, and the new list's current index becomes 3. If indexOf fails, a
                        // URI match is tried, and an index that is still invalid is not applied.
                        if (servicePlaylistIndex == -1
                                || !AudioItem.areSame(patchPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                            // Different track playing, try to set it's index
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                servicePlaylistIndex = patchPlaylist.indexOf(serviceItem);
                                if (servicePlaylistIndex == -1) {
                                    servicePlaylistIndex = patchPlaylist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                servicePlaylistIndex = -1;
                            }
                        }

                        if (patchPlaylist.isValidIndex(servicePlaylistIndex)) {
                            patchPlaylist.setCurrentIndex(servicePlaylistIndex);
                        }
                    }
                    patchPlaylist.state = audioService.getState();
                }

                audioService.setPlaylist(patchPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Expands the refresh entry's action view when the menu exists; otherwise it records the
     * request in hasStartedProgress so onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            hasStartedProgress = false;
        } else {
            hasStartedProgress = true;
        }
    }

    /**
     * Collapses the refresh entry, if any, and clears the deferred request so a later menu rebuild
     * does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        hasStartedProgress = false;
    }

    /**
     * Sends a SAVE request for the playlist JSON; the playlist is set as the manager's current one
     * before the intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.action.SAVE", null, this, Podcast38834_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38834_playlist.json");
        Podcast38834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a row's context menu from the item's cache and playback state; every entry's id is
     * the row position. A remote item that is not stored locally and not downloaded gets download,
     * cancel and stream choices; any other item gets play, pause, stop, rewind and delete. Without
     * a cache service only share and track info appear, and an invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isUrl = false;
                if (item != null) {
                    isUrl = item.isRemote();
                }

                // isUrl is true only when item is non-null, so item is not dereferenced here
                // without one.
                if (isUrl && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (showCacheActions) {
                        String url = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(url);
                            // Downloading is offered only when the item is not queued,
                            // downloading, downloaded or playing. While it streams, plain download
                            // is still offered but download-and-play is not.
                            canDownload = (state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload) {
                            boolean isStreaming = (cacheService.getStatus(item.uri) == CacheItem.CacheState.STREAMING);
                            if (!isStreaming) {
                                menu.add(MENU_GROUP_DOWNLOADED, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.uri;
                    boolean isDownloading = false;
                    if (cacheService != null) {
                        isDownloading = (cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
                    }
                    if (isDownloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String url2 = item.uri;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(url2);
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        canStream = (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isThisPlaylist = false;
                    if (audioService != null) {
                        isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    // For the current track of this playlist, pause appears only while playing,
                    // stop while playing or paused, and rewind once the position is past 0. Other
                    // rows get rewind when the cache service has a saved position above 0.
                    boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        int resumePosition = 0;
                        if (audioService != null) {
                            resumePosition = audioService.getPosition();
                        }
                        if (resumePosition > 0) {
                            menu.add(MENU_GROUP_CONTEXT_RESET, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int cachedPosition = cacheService.getProgress(item.uri);
                        if (cachedPosition > 0) {
                            menu.add(MENU_GROUP_CONTEXT_RESET, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    // Play item
                    boolean isCurrentItem = false;
                    if (audioService != null) {
                        isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    boolean isCurrentTrack = isCurrentItem && playlist.isCurrentIndex(position);
                    // Stored downloads and local files use the playlist's own playback state,
                    // which syncPlaylistToService copies from the service. Play appears unless
                    // this row is the current one and Playing; pause appears for Playing or
                    // Preparing; stop appears unless Stopped.
                    AudioService.PlaybackState trackState = playlist.state;
                    if (!isCurrentTrack || trackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    // Pause, stop, reset item
                    if (isCurrentTrack) {
                        if (trackState == AudioService.PlaybackState.Playing ||
                                trackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (trackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        int resumePosition = 0;
                        if (audioService != null) {
                            resumePosition = audioService.getPosition();
                        }
                        if (resumePosition > 0) {
                            menu.add(MENU_GROUP_CONTEXT_RESET, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int cachedPosition = cacheService.getProgress(item.uri);
                        if (cachedPosition > 0) {
                            menu.add(MENU_GROUP_CONTEXT_RESET, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete item
                    if (item != null) {
                        // Delete appears only when the cache service reports a downloaded copy of
                        // the URI.
                        boolean isDownloaded = cacheService.isDownloaded(item.uri);
                        if (isDownloaded) {
                            menu.add(MENU_GROUP_CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            if (contextShareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Track info is handled in onContextItemSelected and offered here.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Hooks the base activity uses for analytics, window colour, navigation and toolbar settings.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38834_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_ACTIVITY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared NavigationHelper, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if the setting is now granted and a request is
     * still pending, the flow goes on to the storage-permission step; if it is still not granted,
     * the pending request is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    playWithStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opens the episode detail screen for a row; negative positions, such as a row's "no position"
     * value, are ignored. The playlist is shared through the manager's current playlist, and the
     * launch goes through AdManager.showInterstitial wrapped in ActivityLaunchAction instead of
     * starting directly. FLAG_ACTIVITY_CLEAR_TOP clears activities above an episode screen already
     * in the task.
     */
    @Override
    public void onEpisodeClick(int position) {
        // Open the episode's detail screen
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38834_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38834_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Handles the transport buttons by view id. Play, pause and stop go to the service as intents;
     * prev and next go to the service only when it holds this playlist, and otherwise just move
     * the local index and redraw the rows. Shuffle and repeat toggle modes with a short toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast38834.this, audioService.getClass());
                // With no playlist the service is asked for track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_EVENT_ACTIVITY, ANALYTICS_ACTION_PLAY, "Podcast38834");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Podcast38834.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Podcast38834.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast38834.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast38834.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Podcast38834.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast38834.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE; the new mode goes to this playlist and
            // also to the service's copy when it is playing this playlist.
            Playlist.ShuffleMode shuffleMode = playlist != null && playlist.shuffleMode != null
                    ? playlist.shuffleMode : getShuffleMode();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (isPlayingThisPlaylist() && audioService.getPlaylist() != null) {
                audioService.getPlaylist().shuffleMode = shuffleMode;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode counts as
            // OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the answer is true; from M on
     * the system decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Dispatches a row context-menu choice: the item id is the row position and the group id is
     * the action. An id of -1 and unknown groups go to the base class; every known group returns
     * true, even when its feature flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the lookup.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Sound actions check the write-settings grant first, then storage permission, and
            // only then call setAsSound.
            case MENU_GROUP_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(PERMISSION_FOR_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenPlay(PERMISSION_FOR_RINGTONE, trackIndex);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(PERMISSION_FOR_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsThenPlay(PERMISSION_FOR_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(PERMISSION_FOR_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsThenPlay(PERMISSION_FOR_ALARM, trackIndex);
                    }
                }
                break;
            }

            // Shares describeItem's text through ACTION_SEND as plain text, with the listening_to
            // string around the app name as a fallback when the text is empty.
            case MENU_GROUP_SHARE: {
                if (contextShareEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String messageText = describeItem(item1);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Download-and-play works only for remote items that are not live streams. The play
            // PendingIntent gets a fresh request code and goes to the cache service together with
            // the autoplay flag, either by direct call or, when not bound, through a DOWNLOAD
            // intent with the same values.
            case MENU_GROUP_DOWNLOADED: {
                // Download it and then play after it's downloaded
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (!item1.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = createPlayIntent(
                                        Podcast38834.this,
                                        playlist,
                                        trackIndex,
                                        item1.title,
                                        requestCode);
                                // A null PendingIntent shows an error toast instead of starting
                                // the download.
                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(
                                                item1.uri,
                                                false,
                                                true,
                                                playIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, Podcast38834.this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item1.uri);
                                        cacheIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent(ANALYTICS_EVENT_ACTIVITY, ANALYTICS_ACTION_PLAY, "Podcast38834");
                                } else {
                                    Toast.makeText(Podcast38834.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Plain download goes through the same two paths as download-and-play, with autoplay
            // false and no play intent.
            case MENU_GROUP_DOWNLOAD: {
                // Download it
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (!item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(
                                            item1.uri,
                                            false);
                                } else {
                                    Intent cacheIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, Podcast38834.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent path for it.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            // Both the stream entry and the play entry go through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_CONTEXT_PLAY: {
                int playIndex = trackIndex;
                playTrack(playIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_EVENT_ACTIVITY, ANALYTICS_ACTION_PLAY, "Podcast38834");
                break;
            }

            // Pause and stop act only when the row is the service's current track in this
            // playlist, so a long-press on another row cannot pause the episode that is playing.
            case MENU_GROUP_CONTEXT_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast38834.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_CONTEXT_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast38834.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Rewind: the current track is moved to 0 in the service and its saved cache position
            // set to 0; any other row only has its saved position set to 0, which needs the cache
            // service. Rows are redrawn only when something was reset. Both paths need a bound
            // audio service.
            case MENU_GROUP_CONTEXT_RESET: {
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isThisPlaylist && playlist.isCurrentIndex(trackIndex);
                    boolean reset = false;

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the stored download directly or through a DELETE intent; the DELETED
            // broadcast then shows a toast in AudioCacheServiceReceiver.
            case MENU_GROUP_CONTEXT_DELETE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, Podcast38834.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list and layout manager, brings back the track-info dialog state from a saved
     * bundle, reads an autoplay track from the launching intent, and then gets the playlist. If
     * the manager is not already loading, an expandable playlist is loaded from the saved JSON,
     * while a plain one is built from the resource arrays and shown at once. If it is loading,
     * only the flags are set and progress is shown during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38834_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast38834");
        }

        boolean needBlankPlaylistView = false;
        if (savedInstanceState != null) {
            // A blank playlist view is needed when the bundle shows the info dialog was open or a
            // lookup was running; in that case the load below passes an age limit of 0.
            needBlankPlaylistView = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoShowing = needBlankPlaylistView;
            lastErrorHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needBlankPlaylistView = true;
            }

            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Status text is restored through setStatusText so the title view shows it again.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            hasStartedProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_ITEM_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_STORED_PLAYLIST_IS_EXTENDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        // Autoplay of the first track stays off; only an explicit track from the intent can start
        // playback on open.
        autoPlayPending = false;

        // Get playlist
        if (!Podcast38834_PlaylistManager.isLoading(this)) {
            // Haven't expanded yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38834_track_types, R.array.Podcast38834_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits well below
                // the int limit before it widens to long.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                if (trackInfoShowing || needBlankPlaylistView) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylistFile(maxAgeMillisecs);
            } else {
                // The non-expandable playlist is built from the same id and modes as
                // refreshPlaylist, but with tracks added from the resource arrays directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38834/podcast_playlist_195350_57219_38834";
                builder = builder.addTracks(
                        this,
                        R.array.Podcast38834_track_files,
                        R.array.Podcast38834_track_titles,
                        R.array.Podcast38834_track_descriptions,
                        R.array.Podcast38834_track_types);
                builder.expansionMode = Playlist.ExpansionMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast38834_Episode";
                playlist = builder.build();
                updateList();
            }
        } else {
            // Already downloaded & expanded
            if (savedInstanceState == null) {
                // On a fresh start the expansion flags are worked out again; after recreation they
                // came from the bundle above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38834_track_types, R.array.Podcast38834_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast38834_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs, which the framework keeps until removeDialog. The info dialog's
     * OK and cancel both clear trackInfoShowing, so it is not restored after recreation.
     * Cancelling the progress dialog stops a running lookup and removes the dialog so the next
     * request builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. When share is enabled it is forced onto the toolbar with its
     * icon, otherwise removed. Refresh is kept only when refreshNeeded; in that case the entry is
     * stored for showRefreshProgress and a deferred progress request is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (hasStartedProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * After the base class's delayed ad step, the banner is loaded into the content ad layout
     * again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running lookup and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. handled stays false for entries this switch does not finish, so
     * the base class also gets them; the shuffle entries change the mode and still pass through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent pref = new Intent(this, PodcastPreferences.class);
                startActivity(pref);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast38834.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Opens the episode screen only when the service holds this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (!isThisPlaylist || currentTrack == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast38834_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast38834_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            case R.id.share: {
                String messageText = "";
                // Prefers the service's now-playing text, unless it equals the no-track string,
                // followed by the current item's URI. Example: text "News" with URI u gives
                // listening_to("News") + " " + u. Without now-playing info the current playlist
                // item is described instead.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = describeItem(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the refresh so updateList can scroll back to
                // it.
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_EVENT_ACTIVITY, ANALYTICS_ACTION_REFRESH, "Podcast38834");
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For track info, each section (artist, album,
     * year, stream stats, description) shows its heading, divider and text only when its text is
     * non-empty, and the title falls back to a no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content; an offset restored from the bundle then brings back the
                                // reader's place.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the metadata lookup for pendingItem. Live streams are queried remotely, but a
            // URL that failed before is not tried again (lastErrorHtml). Assets are read through a
            // file descriptor built from the playlist's audio folder. Everything else goes through
            // IcyMetadataTask. With no pending item, the dialog is removed on the next loop, since
            // it cannot be removed while it is being prepared.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            // The helper remembers a failing URL in lastErrorHtml, so reopening
                            // the dialog shows the empty result instead of retrying.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Podcast38834ResultListener(this, item));
                            pendingTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final InfoCallback refreshListener = new Podcast38834InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(refreshListener);
                            pendingTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3";
                                // a null or empty folder uses "ep1.mp3" as is.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            IcyMetadataTask task = new IcyMetadataTask(refreshListener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and the playlist has a
     * current index; the service connection and the playlist broadcasts call
     * supportInvalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showGotoMenu = false;
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isThisPlaylist && currentTrack != -1) {
                    showGotoMenu = true;
                }
            }
            item.setVisible(showGotoMenu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Back from the background, an expandable playlist follows the manager's stored status:
     * EXPANDED runs a fresh expansion, SAVED reloads the JSON with a one-day age limit, and any
     * other status does nothing. The ad session is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetSession();
            PlaylistStatus status = Podcast38834_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAgeMillisecs);
            }
        }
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
     * Called when the activity is recreated for a configuration change; the flag stays set until
     * the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the info dialog and flags: the pending lookup item, the
     * last error URI, dialog text, refresh flags and status text. The scroll offset is read from
     * the live dialog only while it is showing; otherwise the key is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastErrorHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_ITEM_READY, hasStartedProgress);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(KEY_STORED_PLAYLIST_IS_EXTENDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Bundle key for the status text shown in the title view.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Reads the play mode, binds to the audio service, then starts and binds the cache service,
     * and registers the four local receivers. The cache service is started as well as bound, so it
     * keeps running after onStop unbinds it. If it is still bound, only the cache files are
     * requested again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so a bind still waiting for its callback is not requested twice.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.START", null, Podcast38834.this, AudioService.class);
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important as this
            // foreground activity.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Ensure that the cache service is loaded with our cached-file list
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Podcast38834_cache.dat");
        }

        // Receivers use LocalBroadcastManager, so they only get broadcasts sent inside this app's
        // process.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }
    }

    /**
     * Undoes onStart. Order matters: the playlist is saved before the service links go;
     * AudioCacheService.requestSave gets the cache service before the field is set to null below;
     * the adapter drops its cache source before the unbind. Receivers are then removed, lazy views
     * cleared and refresh progress hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Podcast38834_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource((CacheStatusSource) null);
        }

        // Ask the cache storage to save to a file
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * Records the toolbar's primary colour, ignoring -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int background) {
        if (primary != -1) {
            toolbarColor = primary;
        }
    }

    /**
     * Supplies the layout for the base class's content-view step.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles audio service broadcasts, but only while the service holds this playlist; broadcasts
     * for other playlists are ignored. A state change redraws the rows, a position change moves
     * the seek bar and time text (0 when the extra is absent), and an error message goes to the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);

                // Update the item views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    String timeText = getTimeString(seekPosition);
                    Podcast38834.this.setTimeText(timeText);
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            } else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: status changes redraw the rows, a deletion shows a toast
     * only when the URI belongs to this playlist, a finished load of either cache file runs a sync
     * pass and redraws, and a non-empty error message shows as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNotificationEnabled();

            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filenameURI = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (filenameURI != null && filenameURI.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(filenameURI);
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast38834.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast38834_cache.dat")) {
                        // A new task is needed because each AsyncTask instance can run only once.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        // Redraw rows with the loaded cache status
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38834.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist, reset repeat to OFF and reapply shuffle, sync it to the service and rebind the
     * adapter; LOADED also saves it back, while EXPANDED hides the refresh progress. NOT_LOADED
     * starts an expansion, and ERROR hides the progress only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isAudioStarted = false;
                // Checked against the old playlist before the field is replaced, since afterwards
                // the comparison would use the new list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isAudioStarted = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast38834_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    updateList();
                    savePlaylist();

                    if (isAudioStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoad();
                    isLoggingEnabled();
                    isNotificationEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it
                refreshPlaylist();
            } else if ("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioStarted = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isAudioStarted = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast38834_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    updateList();

                    if (isAudioStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isNotificationEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SoldeDex.andapps14.Podcast38834.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SoldeDex.andapps14.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks cache records against the files on disk and the current playback, off the UI thread.
     * For each item with a cache record: a pinned item whose file is gone, or whose storage is
     * unreadable, is unpinned; an unpinned DOWNLOADED item is pinned when its file exists and
     * reset to NONE when it does not. With the audio service bound it also starts queued downloads
     * and corrects playing states.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() { }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Read once, since onStop clears the field on the main thread.
            AudioCacheService cacheService = Podcast38834.this.cacheService;
            boolean result = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageState.isReadable();
                boolean canAutoQueue = StorageState.isWritable();
                if (audioService != null) {
                    boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty(), and isThisTrack also gates every use of isCurrentTrack.
                    AudioItem currentItem = isThisTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        cacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                                        if (isDownloaded) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // With writable storage, a QUEUED remote item that is not a live
                                // stream starts downloading; this does not count as a change for
                                // the redraw.
                                if (canAutoQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.downloadFile(item.uri, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isThisTrack || !isCurrentTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (isThisTrack && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    cacheService.setStatus(uri, state);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        cacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = storageAvailable && isCachedFileAvailable(cacheItem.fileName);
                                        if (isDownloaded) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else  if (playlist != null) {
                if (cacheService != null) {
                    result = true;
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; rows are redrawn only when the task was not cancelled and changed
         * at least one record.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Shows one podcast's episode list and drives its playback, downloads and per-episode actions
 * through a bound audio service, a bound cache service and a playlist manager service. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Podcast1961_PlaylistManager. The manager's results come back as local broadcasts that replace
 * the playlist field, hand it to the audio service and redraw the list. onStart binds both
 * services and registers four broadcast receivers, and onStop saves state and undoes those
 * bindings and registrations, so service callbacks and broadcasts reach the activity only while it
 * is started. Context and options menu choices become service intents, while CacheSyncTask brings
 * each episode's cache entry in line with storage and the player, and the track info dialogs keep
 * their contents across recreation through the saved bundle.
 */
package com.SoldeDex.andapps14;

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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own list click and context-menu listener, so refreshList passes this for
 * both when it creates the PlaylistAdapter; taps on the player buttons arrive in onClick instead.
 */
public class Podcast1961 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Gates the download and download-and-play entries of the item context menu; cancel, stream,
     * playback and info entries do not depend on it.
     */
    private static boolean downloadsEnabled = true;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Left at -1 until onCreate looks it up through AppIdentity; the share paths later pass it to
     * AppIdentity.getAppName for their fallback text.
     */
    int themeColor = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The started flags record that onStart has already asked for a binding, so a second onStart
     * before the connection arrives does not bind twice; onStop resets both pairs of flags after
     * unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog: setTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the same dialog can be shown again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info lookup is in progress; a non-null value is saved under GettingTrackInfo
     * and makes onCreate treat the info dialog as being restored.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears the reference once a result is being shown.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with episode uris by isDifferentFromLastError and kept across recreation under the
     * LastBad7Html bundle key.
     */
    volatile String lastErrorHtml;
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the audio connection starts track 0 once the list and the service
     * are both ready, then resets it to false.
     */
    private boolean playFirstTrackOnLoad;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh was requested before the refresh menu item existed; onCreateOptionsMenu
     * then shows the progress, and the value is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo displays dialog 2 until its OK button or cancel clears
     * it; onPrepareDialog fills that dialog only while this is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusSource cacheStatusSource;
    private SeekBar seekBar;
    private TextView elapsedTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Sound request waiting for a permission answer: the menu sound type 1 to 3 and the track
     * index; -1 in either field means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int intentFlagsMask = -536870913;
    private int pendingFlagsMask = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it takes priority over
     * playFirstTrackOnLoad and is cleared once it has been tried.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast1961.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast1961.this.audioServiceBound = true;
            hasPlayerControls();
            if (Podcast1961.this.playlist != null && Podcast1961.this.audioService != null) {
                Playlist currentList = Podcast1961.this.audioService.getPlaylist();
                // A non-empty service list with the same identity is adopted, so the current index
                // and state shown are those of what is playing; an absent or empty service list is
                // replaced by this playlist, and a non-empty list for another playlist is left
                // alone.
                if (currentList != null && currentList.size() != 0) {
                    if (Podcast1961.this.playlist.isSamePlaylist(currentList)) {
                        Podcast1961.this.playlist = currentList;
                        Podcast1961.this.audioService.playerType = 2;
                        Podcast1961.this.audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast1961.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    Podcast1961.this.audioService.setPlaylist(Podcast1961.this.playlist);
                    Podcast1961.this.audioService.playerType = 2;
                    Podcast1961.this.audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // The cache sync runs after the playlist is settled, so it marks the right episode
                // as playing, streaming or paused.
                Podcast1961.this.startCacheSync();
                // A requested start track wins over playFirstTrackOnLoad; both are cleared so a
                // later reconnect does not start playback again.
                if (Podcast1961.this.autoPlayTrack >= 0) {
                    Podcast1961.this.playTrack(Podcast1961.this.autoPlayTrack);
                    Podcast1961.this.autoPlayTrack = -1;
                    Podcast1961.this.playFirstTrackOnLoad = false;
                } else if (Podcast1961.this.playFirstTrackOnLoad) {
                    Podcast1961.this.playTrack(0);
                    Podcast1961.this.playFirstTrackOnLoad = false;
                }
            }
            // Rebuilding the options menu lets onPrepareOptionsMenu show the go-to-current-track
            // item now that the service is known.
            Podcast1961.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast1961.this.audioServiceBound = false;
        }
    };
    /**
     * Binding loads both the shared cache file and this podcast's own cache file; the LOADED
     * broadcast for either name makes AudioCacheServiceReceiver run a fresh cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast1961.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast1961.this.cacheServiceBound = true;
            Podcast1961.this.cacheService.setCurrentFile("audio_cache.dat");
            Podcast1961.this.cacheService.requestLoad("Podcast1961_cache.dat");
            isAutoPlayEnabled();
            // Autoplay is switched on in the service only when it already plays from this same
            // playlist.
            if (Podcast1961.this.audioService != null && Podcast1961.this.playlist != null
                    && Podcast1961.this.playlist.isSamePlaylist(Podcast1961.this.audioService.getPlaylist())) {
                Podcast1961.this.audioService.setAutoPlay(true);
            }
            // The adapter reads each episode's download state through the CacheStatusSource given
            // here; onServiceDisconnected and onStop detach it again.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast1961.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource(Podcast1961.this.cacheService);
            }
            Podcast1961.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cacheService reference itself is kept on disconnect; only onStop clears that
            // field.
            Podcast1961.this.cacheServiceBound = false;
            Podcast1961.this.cacheStatusSource = null;
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast1961.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusSource((CacheStatusSource) null);
            }
        }
    };
    /**
     * Each tick shows or hides the elapsed-time view and flips blinkVisible, so successive ticks
     * make it blink; nothing happens while that view has not been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast1961.this.elapsedTimeView != null) {
                Podcast1961.this.elapsedTimeView.setVisibility(Podcast1961.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast1961.this.blinkVisible = !Podcast1961.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and elapsed time, then reposts itself on the
     * seek bar every 1000 ms while the service plays, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast1961.this.audioService != null) {
                if (Podcast1961.this.seekBar != null) {
                    int position = Podcast1961.this.audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time, while the bar still
                    // receives the -1.
                    if (position != -1) {
                        Podcast1961.this.seekBar.setProgress(position);
                        Podcast1961.this.setElapsedTime(formatTime(position));
                    } else {
                        Podcast1961.this.seekBar.setProgress(position);
                        Podcast1961.this.setElapsedTime("0:00");
                    }
                    if (Podcast1961.this.audioService.isPlaying()) {
                        Podcast1961.this.seekBar.postDelayed(Podcast1961.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Builds the PendingIntent that the download-and-play menu entry hands to the cache service as
     * its autoplay intent: an AudioService PLAY action carrying the track index, player type,
     * playlist id when a playlist is given, the manager's action prefix and, when non-empty, the
     * title.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_MANAGER_PREFIX", Podcast1961_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.SoldeDex.andapps14.extra.TITLE", title);
        }
        // The nested PendingIntent carries a load request for Podcast1961_playlist.json; it takes
        // a fresh code from RequestCodes.next(), so it stays distinct from the outer
        // PendingIntent, which uses the caller's requestCode.
        Intent loadIntent = Podcast1961_PlaylistManager.createLoadIntent(context, "Podcast1961_playlist.json");
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share text for one episode: title with optional artist, album and date in
     * parentheses, then the uri, all wrapped in the listening_to string; without a title only the
     * uri is used, and with neither the wrapped text is built from an empty description.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or date is
                // present; the date string goes through DateParser and is formatted by DateUtils.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    Date date;
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            date = DateParser.parse(year);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            date = DateParser.parse(year);
                            text = text + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = text + ")";
                }
                // Example: title Ep 5, artist Ann, album Live, no date and uri u give Ep 5 (Ann,
                // Live) u; with only the album it becomes Ep 5 (Live) u.
                description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is held; the
     * request is parked in the pending fields because the permission answer arrives later in
     * onRequestPermissionsResult, which needs the track index.
     */
    private void requestSetAsSound(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission nothing is written yet; either a rationale dialog is shown
        // first, or the permission is requested directly with the sound type as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2: {
                                Podcast1961.this.pendingSoundType = -1;
                                Podcast1961.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1:
                                // The stored sound type serves as request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Podcast1961.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast1961.this.pendingSoundType);
                                return;
                            default: {
                                Podcast1961.this.pendingSoundType = -1;
                                Podcast1961.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast1961.this.pendingSoundType = -1;
                        Podcast1961.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // Menu sound type 3 becomes ringtone type 4 here; onRequestPermissionsResult repeats the
        // same mapping, and 1, 2 and 4 are the only values getSoundTypeName accepts.
        switch (soundType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The pending request is cleared after it was carried out or after an unknown type was
        // ignored.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis as its
     * maximum age extra; the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver answers with refreshPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.action.LOAD", null, this,
                Podcast1961_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast1961_playlist.json");
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog, fills
     * the info fields, resets the scroll offset to the top and opens the info dialog; it is also
     * the fallback when an asset cannot be opened.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast1961.this.removeDialog(3);
                    Podcast1961.this.setTrackInfo(item, info);
                    Podcast1961.this.trackInfoScrollY = 0;
                    Podcast1961.this.showingTrackInfo = true;
                    Podcast1961.this.showDialog(2);
                    Podcast1961.this.isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, stores it, and shows text as a
     * short toast; the options menu passes null text, so only the repeat indicator cycle produces
     * a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode's name is stored with commit, which writes synchronously, under REPEAT_MODE in
        // the SoundBoardActivity preferences file.
        SharedPreferences sharedPreferences = getSharedPreferences("com.SoldeDex.andapps14.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0 && text != null && text.length() > 0) {
            // One Toast is created on first use and reused afterwards, so quick repeated changes
            // replace its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the info dialog fields from an episode and, for live streams, from the stream status;
     * a null or empty StreamInfo leaves only the episode title and no stream section.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title gets two line breaks between the parts, so
            // episode title Radio and song title Tune show as Radio, a blank line, then Tune.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The stream section has five lines joined by the system line separator: online or
            // offline status from a non-zero status value, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, which makes onPrepareDialog hide their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers closing by back press or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    /**
     * False without a cache service or with a null or empty path; otherwise the cache service
     * turns the stored file name into a path, which is checked on storage.
     */
    private boolean cacheFileExists(String path) {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
    }

    // True when the uri is not the one whose metadata lookup failed last.
    private boolean isDifferentFromLastError(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * Asks, through a confirmation dialog, for the system permission to change settings, parking
     * the sound request so onActivityResult can resume it once the user returns from the settings
     * screen.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2: {
                        Podcast1961.this.pendingSoundType = -1;
                        Podcast1961.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        // The system write-settings screen for this package is opened with request
                        // code 50, which onActivityResult checks for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.SoldeDex.andapps14"));
                        Podcast1961.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Podcast1961.this.pendingSoundType = -1;
                        Podcast1961.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast1961.this.pendingSoundType = -1;
                Podcast1961.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track if it plays from it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized is called before the comparison below relies on
                // Playlist's shared state.
                Playlist.ensureInitialized();
                // When the service already holds the same instance as the playlist field, the
                // index recovery below is skipped and only the state is copied.
                if (servicePlaylist != playlist) {
                    // A service list for some other playlist ends the hand-over here, so that
                    // playlist keeps playing undisturbed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays index 3, but the new list has one episode
                    // inserted at the top; the item at 3 no longer matches, so indexOf, or failing
                    // that indexOfUri, finds the episode at 4, and only a valid index is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so later reads of the playlist's state,
                // such as in the context menu and saveListState, reflect the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looking that
     * view up on first use; when the layout has no such view only the stored text changes.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean hasNowPlayingView() {
        return false;
    }

    /**
     * Starts playback of one episode through the audio service, resuming from the cache service's
     * stored progress, and binds the service if no binding exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index is set before the playlist is handed to the service, so
            // the service sees the chosen track as current.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item is taken from the adapter, so nothing is played before refreshList has
            // created one.
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
            // Only a stored progress of 0 or more is sent as SEEK_TO, so the episode resumes where
            // it was left.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropping the cached view makes setTrackTitle look it up again.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind, and audioServiceStarted stops
            // onStart from binding a second time.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks that the chosen episode can become a system sound and hands it to SetRingtoneService;
     * each failed check ends with a long toast: no mounted external storage, no playlist, no item
     * at that index, a live stream, or a ringtone on a device without phone.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
                    // A missing TelephonyManager counts as having a phone; only a phone type of 0
                    // refuses ringtone type 1, while notification and alarm sounds are still
                    // allowed.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
                    if (!hasPhone && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the ringtone type;
                    // it reports back through the RINGTONE_SET or ERROR broadcasts that onStart
                    // registers for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private static boolean isAutoPlayEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Names the sound kind for toast texts: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value, including the menu's type 3, throws IllegalArgumentException, so callers pass
     * the mapped value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean hasPlaylistHeader() {
        return false;
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action and shows
     * refresh progress until the result broadcast arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast1961_PlaylistManager.class);
        // The manager's current playlist is reset to one built without tracks, carrying this
        // podcast's fixed id, modes and episode activity, so the expansion fills it from the
        // arrays passed below.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast1961/podcast_playlist_195350_57219_1961";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast1961_Episode";
        Podcast1961_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast1961_track_files);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast1961_track_titles);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast1961_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast1961_track_types);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast1961_playlist.json");
        // The expansion is asked to save afterwards, which is why the PLAYLIST_EXPANDED branch of
        // the receiver, unlike PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // PlaylistManagerReceiver hides the progress again on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position, and then carries out any pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast1961));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheStatusSource(cacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // The position saved by saveListState under listIndex is reapplied, starting at the
            // top when none is stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service the autoplay request waits for onServiceConnected, which handles the
        // same two fields.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // By operator order playback starts when the service is stopped, or when it is
                // paused on another playlist; anything playing, or paused on this playlist, is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrackOnLoad) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            playFirstTrackOnLoad = false;
        }
    }

    /**
     * Yields SEQUENTIAL, the order applied by onCreate, refreshPlaylist and each playlist the
     * manager delivers.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshList to restore, together with the playlist's
     * state name and current index; onPause and the refresh menu item call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, as with an empty list, and is stored as
            // 0.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the elapsed-time view up on first use and is skipped when the layout has no such view.
     */
    private void setElapsedTime(String text) {
        if (elapsedTimeView == null) {
            elapsedTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(text);
        }
    }

    /**
     * True only when the service holds a list with the same identity as this playlist; the audio
     * receiver and the previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API level 23 changing system settings needs the user's explicit permission; on older
     * versions it is always treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With the refresh menu item present its action view is expanded at once; otherwise
     * refreshInProgress stays true until onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Each call starts a new task and keeps a reference only to the latest, which is the one
     * onStop cancels; AsyncTask.execute runs tasks one after another on its default serial
     * executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not through the intent, which
     * carries only the same file name that loadPlaylistWithMaxAge reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.action.SAVE", null, this,
                Podcast1961_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast1961_playlist.json");
        Podcast1961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast1961_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast1961_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent = true;
                // Remote episodes not yet downloaded get download, stream and player entries;
                // local files and downloaded episodes take the other branch, with play, pause,
                // stop, rewind and delete.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState status;
                        boolean canDownload;
                        // Download is offered only while the episode is not queued, downloading,
                        // downloaded or playing in the cache.
                        if (cacheService != null && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            // Download-and-play is hidden while the episode streams, leaving plain
                            // download.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download of this episode runs.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState status;
                    boolean canStream;
                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    if (cacheService != null && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only when the service plays this playlist and this
                    // position is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and a service-side rewind need the current row to be playing or paused;
                    // any other row offers rewind only when the cache service stores progress for
                    // it.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // In this branch the playlist's stored state, not the service's query methods,
                    // decides which of play, pause and stop appear.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        // Play is offered for every row except the current one while it is
                        // Playing.
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is shown while Playing or Preparing, stop in any state but
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for episodes whose file the cache service has
                    // downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info, which onContextItemSelected handles.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast1961_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // without a playlist; nothing happens until the service is connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast1961");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves tracks itself; otherwise only the
                // playlist's own cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips the playlist's order and says which it now is.
                if ((playlist != null ? playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null)
                        playlist.shuffleMode = shuffleMode;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current mode, or OFF without a playlist.
                Playlist.RepeatMode repeatMode =
                        playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a
                // toast through setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 act only when their enable flag is set: without write-settings
            // permission they ask for it first, otherwise they go on to the storage permission
            // check in requestSetAsSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // The share text comes from buildTrackDescription, with the app name in the
                // listening_to string as fallback for an empty description; a missing playlist or
                // item shows an error toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String description = buildTrackDescription(item);
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog
                // for that dialog reads pendingInfoItem and launches the matching task.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download-and-play applies only to remote episodes that are not live streams; the
                // PendingIntent from createPlayIntent lets the cache service start playback once
                // the file is in place.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayIntent(this, playlist, itemId, item.title, requestCode);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an explicit DOWNLOAD intent starts the service with the
                            // same uri and autoplay intent.
                            cacheService.downloadFile(item.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item.uri);
                            intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
                            intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast1961");
                        return true;
                    }
                }
                break;
            case 12:
                // Plain download follows the same two routes with autoplay off and no play intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri, false);
                            return true;
                        }
                        Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item.uri);
                        intent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Stream and play share playTrack, which decides from the cache service whether to
            // resume at a stored position.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast1961");
                return true;
            case 16:
                // Pause and stop act only on the current row of the playlist the service is
                // playing; for any other row the command falls through to return true with no
                // effect.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // For the current row, rewinding seeks the player to 0 and also resets the stored
                // progress; any other row only has its stored progress reset, and the list is
                // redrawn so the row reflects it.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletion goes to the bound cache service, or to a DELETE intent when it is not
                // bound; the DELETED broadcast then shows a toast.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast1961_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast1961");
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a lookup was running, so the info dialog counts as being
            // restored even if it was not yet showing.
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrackOnLoad = false;
        // Only an idle manager is asked for a load; while it is loading or expanding, its
        // broadcast delivers the playlist later.
        if (!Podcast1961_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1961_track_types,
                    R.array.Podcast1961_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A load with a maximum age of 86400000 ms, one day, is requested normally, and
                // one with 0 while the info dialog is being restored.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the same id, modes and episode activity that refreshPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast1961/podcast_playlist_195350_57219_1961";
                Playlist.PlaylistBuilder addResources = playlistBuilder.addTracks(this, R.array.Podcast1961_track_files,
                        R.array.Podcast1961_track_titles,
                        R.array.Podcast1961_track_descriptions,
                        R.array.Podcast1961_track_types);
                addResources.expansionMode = Playlist.ExpansionMode.MANUAL;
                addResources.shuffleMode = getPlaybackOrder();
                addResources.repeatMode = Playlist.RepeatMode.OFF;
                addResources.detailActivityClassName = "com.SoldeDex.andapps14.Podcast1961_Episode";
                playlist = addResources.build();
                refreshList();
            }
        } else {
            // Only a fresh start computes expandability here; a restored instance keeps the saved
            // value.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1961_track_types,
                        R.array.Podcast1961_track_files);
            }
            if (Podcast1961_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast1961.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast1961.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and discards the dialog,
                // so a later request builds it afresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast1961.this.infoTask != null) {
                            Podcast1961.this.infoTask.cancel(true);
                            Podcast1961.this.infoTask = null;
                            Podcast1961.this.pendingInfoItem = null;
                            Podcast1961.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // The episode screen opens only when the service plays this playlist and it has a
                // current index; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (matches && currentIndex != -1) {
                        intent = new Intent(this, Podcast1961_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast1961_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.refresh:
                // The scroll position is saved before refreshing, because refreshList restores it
                // once the expanded playlist arrives.
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast1961");
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is preferred, followed by the current item's uri;
                // without it the playlist's current episode is described, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle menu items set the order the service advances through this list.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle items only change the playlist's order field and show no toast, unlike
                // the shuffle indicator button.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    return true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title is shown as the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field controls its heading, divider line and text together: a
                // non-empty value shows all three with the text, an empty one hides all three with
                // GONE so they take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after the dialog has
                        // been laid out, so the saved position is reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast1961.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the lookup by episode kind: live streams query stream status, assets and
            // remote files are read for tags, and each task's listener receives the item.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri failed last time skips the lookup and shows the
                    // dialog with empty stream info.
                    if (isDifferentFromLastError(item.uri)) {
                        pendingInfoItem = item;
                        // A failing uri is remembered by the listener, so the next request for it
                        // skips the lookup.
                        RemoteInfoTask.ResultListener streamListener = new Podcast1961ResultListener(this, item);
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(streamListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingInfoItem = item;
                // The tags fill artist, album and year; the item gives title and description.
                InfoCallback metadataListener = new Podcast1961InfoCallback(this, item);
                // Assets are opened through the asset manager and read by AssetInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder audio and uri ep1.mp3 give audio/ep1.mp3; an empty or
                        // null folder leaves ep1.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast1961.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote files are read from their uri by IcyMetadataTask.
                IcyMetadataTask remoteTask = new IcyMetadataTask(metadataListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch; the progress dialog is removed in a
            // posted runnable, after the current showDialog call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast1961.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (matches && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer, including a denial.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetSession();
            PlaylistStatus storedStatus = Podcast1961_PlaylistManager.readStatus(this);
            if (storedStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (storedStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog's current scroll offset is read only while it is showing; otherwise the
            // last stored value is not written.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound with a START intent, not started.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Podcast1961_cache.dat");
        }
        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register twice.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SoldeDex.andapps14.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast1961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter is detached from the cache service before that reference is dropped, so it
        // no longer reads download states from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusSource((CacheStatusSource) null);
        }
        // The cache state is saved through the static requestSave before the binding is released.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so setTrackTitle and the position updates look them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears refreshInProgress.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SoldeDex.andapps14.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the field and goes
     * to the service and list, a failed load starts an expansion, and an expansion error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepServicePlaylist = false;
            if ("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the field is
                // replaced: it has no list, or its list matches the old playlist.
                if (Podcast1961.this.audioService != null
                        && (Podcast1961.this.audioService.getPlaylist() == null || Podcast1961.this.audioService.getPlaylist().isSamePlaylist(Podcast1961.this.playlist))) {
                    keepServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playbackOrder = Podcast1961.this.getPlaybackOrder();
                Playlist currentPlaylist = Podcast1961_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist gets the default repeat mode and the current playback
                    // order before it is synced, shown and used.
                    Podcast1961.this.playlist = currentPlaylist;
                    Podcast1961.this.playlist.repeatMode = repeatMode;
                    Podcast1961.this.playlist.shuffleMode = playbackOrder;
                    Podcast1961.this.syncServicePlaylist(Podcast1961.this.playlist);
                    Podcast1961.this.refreshList();
                    // A loaded playlist is saved again, which an expanded one does not need
                    // because its expansion request already asked for a save.
                    Podcast1961.this.savePlaylist();
                    if (keepServicePlaylist) {
                        Podcast1961.this.audioService.setPlaylist(Podcast1961.this.playlist);
                        Podcast1961.this.audioService.playerType = 2;
                    }
                    hasPlaylistHeader();
                    hasPlayerControls();
                    isAutoPlayEnabled();
                    Podcast1961.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // A failed load falls back to expanding from the resource arrays.
            if ("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast1961.this.refreshPlaylist();
                return;
            }
            if ("com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast1961.this.audioService != null
                        && (Podcast1961.this.audioService.getPlaylist() == null || Podcast1961.this.audioService.getPlaylist().isSamePlaylist(Podcast1961.this.playlist))) {
                    keepServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playbackOrder = Podcast1961.this.getPlaybackOrder();
                Playlist currentPlaylist = Podcast1961_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast1961.this.playlist = currentPlaylist;
                    Podcast1961.this.playlist.repeatMode = repeatMode;
                    Podcast1961.this.playlist.shuffleMode = playbackOrder;
                    Podcast1961.this.syncServicePlaylist(Podcast1961.this.playlist);
                    Podcast1961.this.refreshList();
                    if (keepServicePlaylist) {
                        Podcast1961.this.audioService.setPlaylist(Podcast1961.this.playlist);
                        Podcast1961.this.audioService.playerType = 2;
                    }
                    isAutoPlayEnabled();
                    Podcast1961.this.supportInvalidateOptionsMenu();
                }
                // The refresh progress ends even when the manager has no playlist to deliver.
                Podcast1961.this.hideRefreshProgress();
                return;
            }
            if (!"com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SoldeDex.andapps14.Podcast1961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status name is turned into the enum with valueOf, which throws
                    // IllegalArgumentException for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Podcast1961.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts by redrawing the list, showing toasts, or resyncing after
     * a cache file load.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
            String action = intent.getAction();
            // Any status change of a download redraws the list, because rows show each episode's
            // cache state.
            if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast1961.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A deletion shows a toast only for an episode of this playlist.
                if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
                    if (stringExtra != null && stringExtra.length() > 0 && Podcast1961.this.playlist != null
                            && Podcast1961.this.playlist.indexOfUri(stringExtra) != -1) {
                        Toast.makeText(Podcast1961.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Only loads of the shared cache file or this podcast's own file start a resync;
                // other cache files are ignored.
                if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
                    if (stringExtra != null
                            && (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast1961_cache.dat"))) {
                        Podcast1961.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast1961.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // Cache errors show their message, when non-empty, as a long toast.
                if (!"com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                    if (stringExtra != null && stringExtra.length() > 0) {
                        Toast.makeText(Podcast1961.this, stringExtra, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String stringExtra = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
            if (stringExtra != null && stringExtra.length() > 0 && Podcast1961.this.playlist != null) {
                Podcast1961.this.playlist.indexOfUri(stringExtra);
            }
        }
    }

    /**
     * Updates the list and player views from audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // playback does not touch this screen.
            if (!Podcast1961.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast1961.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates drive the seek bar and elapsed time only while the seek bar exists.
            if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast1961.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
                    Podcast1961.this.seekBar.setProgress(seekPosition);
                    Podcast1961.this.setElapsedTime(formatTime(seekPosition));
                    return;
                }
                hasPlayerControls();
                return;
            }
            if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingView();
                return;
            }
            // An error message replaces the track title text, and onSaveInstanceState keeps it as
            // StatusText.
            if (!"com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Podcast1961.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {}

        /**
         * Walks the playlist in the background and returns whether any cache entry changed; with
         * the audio service known it also sets the current episode's playing state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // A local copy, so the pass keeps working with the service it started with.
            AudioCacheService cacheService = Podcast1961.this.cacheService;
            Playlist currentPlaylist = Podcast1961.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageReadable = StorageState.isReadable();
                boolean storageWritable = StorageState.isWritable();
                if (Podcast1961.this.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(Podcast1961.this.audioService.getPlaylist());
                    // Outside the service's playlist the current item is the empty item, which the
                    // later isSameAs comparison is measured against.
                    AudioItem currentItem = isCurrentPlaylist ? Podcast1961.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked for each episode, so the cancel in onStop ends the
                    // pass part way.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned entry is unpinned when storage is unreadable or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && Podcast1961.this.cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is pinned when its file exists,
                                    // or reset to NONE when storage is unreadable or the file is
                                    // gone.
                                    if (storageReadable && Podcast1961.this.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued downloads are restarted only while storage is writable,
                                // and only for remote episodes that are not live streams.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A playing or streaming mark on any episode that is not the
                                    // service's current one is reset to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current episode gets STREAMING or PLAYING while it
                            // plays, by whether the service streams, or PAUSED while paused; in
                            // any other state it is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (Podcast1961.this.audioService.isPlaying()) {
                                    if (Podcast1961.this.audioService.isStreaming()) {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Podcast1961.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and file checks run; no playing
                    // states are touched.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReadable && Podcast1961.this.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && Podcast1961.this.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast1961.this.playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The Boolean result tells onPostExecute whether the list needs a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast1961.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast1961.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

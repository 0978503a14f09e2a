/*
 * Runs a podcast episode list: a Playlist shown in a RecyclerView, played by a bound AudioService
 * and downloaded or resumed through a bound AudioCacheService. The list is either built from
 * resource arrays or loaded, expanded and saved by Podcast38831_PlaylistManager, whose local
 * broadcasts make PlaylistManagerReceiver replace the playlist field, hand it to the service and
 * redraw. onStart binds both services and registers four receivers; onStop saves, cancels the sync
 * task, unbinds and unregisters. PlaylistSyncTask reconciles cache states with files on disk and
 * with the player. Row menus encode the action as group id and the row as item id for
 * onContextItemSelected.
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
import android.support.v7.app.AlertDialog;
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

public class Podcast38831 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	// Navigation
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches it to resume the pending
     * set-as-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not looked up yet; onCreate then fills it from AppIdentity.getId, and the share
     * fallback text passes it to AppIdentity.getAppName.
     */
    int themeColor = -1;
    /**
     * Updated only by onToolbarSwatchReady, and only for colours other than -1.
     */
    private int toolbarColor;
    /**
     * True when the track resources describe a list that Podcast38831_PlaylistManager must load or
     * expand rather than one built in place; it is saved in the bundle and decides whether
     * onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshPlaylistView plays track 0 and then clears
     * it; autoPlayTrack takes precedence over it in both places.
     */
    private boolean startFromBeginning;
    private boolean retainedForConfigChange;
    
    /**
     * Static switch shared by all instances; when false the row menu leaves out the download
     * entries (groups 11 and 12).
     */
    private static boolean allowDownloads = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    private CacheStatusSource cacheSnapshot;
    /**
     * Taken from the binder in audioServiceConnection; null until that callback runs and again
     * after onDestroy, so code tests it before use.
     */
    private AudioService audioService;
    /**
     * Null until cacheServiceConnection connects and again after onStop unbinds; while null,
     * several context actions fall back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Built in the constructor and bound from both onStart and playTrack; serviceBindRequested
     * keeps the two from binding twice.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * These four receivers are created and registered with localBroadcastManager in onStart and
     * unregistered and set to null in onStop, so a non-null field means the receiver is
     * registered.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * startPlaylistSync stores a fresh task here on each call, and onStop cancels whichever task
     * the field holds at that point.
     */
    private PlaylistSyncTask playlistSyncTask;
    /**
     * The list on screen. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it, and on
     * service connection it may be swapped for the service's own instance when both describe the
     * same list.
     */
    private Playlist playlist;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; the first
     * service connection or refreshPlaylistView that runs with both a playlist and a service plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    // UI elements
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private BlinkTimer refreshBlinker;
    /**
     * Last text given to setStatusText; saved as StatusText and shown again in onCreate after a
     * restart.
     */
    private String statusText;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
     */
    private boolean refreshAvailable;
    /**
     * Null until the options menu is built, and stays null when the refresh item is removed; the
     * animation methods test it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Flipped on each blink tick to alternate the time view between shown and hidden.
     */
    private boolean blinkOn;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by applyRepeatMode, so quick repeat-mode changes replace the shown text
     * instead of queuing new toasts.
     */
    private Toast toast;
    /**
     * Created in the constructor with no explicit Looper, so it posts to the thread that
     * constructed the activity; showTrackInfo and onPrepareDialog post their dialog changes
     * through it.
     */
    private final Handler handler;
    /**
     * Shows the service position on the seek bar and reposts itself every 1000 ms while the
     * service is playing.
     */
    private Runnable seekBarUpdater;

    // Settings
    private boolean serviceBound;
    /**
     * Set when a bind of the audio service is started and cleared in onStop; it keeps onStart and
     * playTrack from issuing a second bindService before onServiceConnected arrives.
     */
    private boolean serviceBindRequested;
    /**
     * Same pair for the cache service: the bound flag is set by the connection callback, the
     * requested flag by onStart, and onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * All three start false in the constructor; each gates one of the set-as-sound groups 1, 2 and
     * 3 in onContextItemSelected.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    /**
     * allowSharing gates the share row item (group 4); showShareAction decides whether the options
     * menu keeps its share action.
     */
    private boolean allowSharing;
    private boolean showShareAction;

    /**
     * The track and request code of a set-as-sound request survive the permission dialogs and the
     * settings screen here; -1 means nothing pending, and the ends of the flow reset both.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;

    // Track Info
    
    boolean showingTrackInfo;
    /**
     * These strings are the contents of track info dialog 2, written by setTrackInfo or the
     * asset-failure fallback and read by onPrepareDialog; an empty or null value hides that
     * section. showingTrackInfo above is true while that dialog is meant to be on screen and is
     * cleared by its OK or cancel.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after onPrepareDialog fills the description.
     */
    int trackInfoScrollY;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; onContextItemSelected sets it
     * before showDialog(3), onPrepareDialog reads it, and it is saved as GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml; volatile makes a write from any thread
     * visible to readers on other threads.
     */
    volatile String lastBadHtml;
    
    private int dialogPosition = -536870913;
    private int dialogPositionAlt = -536870913;

    /**
     * Sets defaults and builds the two service connections, the blink runnable and the seek bar
     * runnable before onCreate runs, so they capture this instance's fields.
     */
    public Podcast38831(){
        toast = null;
        serviceBound = false;
        serviceBindRequested = false;
        canSetRingtone = false;
        canSetNotificationSound = false;
        canSetAlarmSound = false;
        allowSharing = true;
        showShareAction = true;
        blinkOn = false;
        handler = new Handler();
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder){
                // Binding is in-process: the binder is cast to ServiceBinder and the service
                // object is read from its serviceReference.
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioService = (AudioService)servicebinder.serviceReference.get();
                serviceBound = true;
                isStatusLoggingEnabled();
                // With no playlist yet, for example while it is still loading, only the service
                // reference is recorded; the later load broadcast hands the list over.
                if(playlist != null && audioService != null)
                {
	                Playlist servicePlaylist = audioService.getPlaylist();
	                // A service holding nothing gets this activity's list with player type 2.
	                if(servicePlaylist == null || servicePlaylist.size() == 0) { 
	                	audioService.setPlaylist(playlist);
	                	audioService.playerType = 2;
	                	audioService.setAutoPlay(isCachingEnabled());
	                }
	                else if (playlist.isSamePlaylist(servicePlaylist)) {
	                	playlist = servicePlaylist;
	                	audioService.playerType = 2;
	                	audioService.setAutoPlay(isCachingEnabled());
	                	isCachingEnabled();
	                    PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if(playlistadapter != null)
	                        playlistadapter.setPlaylist(servicePlaylist);
	                }
	                isCachingEnabled();
	                // The player state is now known, so cache states are reconciled against it.
	                startPlaylistSync();
	                // The launching intent's track wins over startFromBeginning; both are cleared
	                // after use so a later reconnect does not start playback again.
	                if(autoPlayTrack >= 0) { 
	                	playTrack(autoPlayTrack); 
	                	autoPlayTrack = -1;				
	                	startFromBeginning = false;
	                } else if(startFromBeginning) { 
	                	playTrack(0); 
	                	startFromBeginning = false; 
	                }
                }
                // The goto-current-track item depends on the service, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname){
                // Only the flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }

        };
        cacheServiceConnection = new ServiceConnection() {        	        	

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder){
                ServiceBinder servicebinder = (ServiceBinder)ibinder;
                audioCacheService = (AudioCacheService)servicebinder.serviceReference.get();
                audioCacheBound = true;
                // The shared cache file name is set before the per-screen file is requested;
                // AudioCacheServiceReceiver starts a sync when a LOADED broadcast names either
                // file.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestLoad("Podcast38831_cache.dat");
                isCachingEnabled();
                // When the service is already playing this list, it is told to auto play.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setAutoPlay(true);
                // The adapter reads per-row download state from the cache service through the
                // CacheStatusSource it is given here.
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(playlistadapter != null)
                    playlistadapter.setCacheStatusSource(audioCacheService);
                startPlaylistSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname){
                // On disconnect the adapter is detached from the cache so rows stop reading a
                // service that is gone.
                audioCacheBound = false;
                cacheSnapshot = null;
                isCachingEnabled();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(playlistadapter != null)
                    playlistadapter.setCacheStatusSource((CacheStatusSource)null);
            }             

        };
        refreshBlinker = new BlinkTimer(new Runnable() {
        	
            @Override
            public final void run(){
                // Each tick sets the time view to VISIBLE (0) when blinkOn and INVISIBLE (4)
                // otherwise, then flips blinkOn, so successive ticks alternate. INVISIBLE keeps
                // the view's space, so the layout does not shift.
                if(timeCurrentView != null)
                {
                    TextView textview = timeCurrentView;
                    int visibility;
                    if(blinkOn)
                        visibility = 0;
                    else
                        visibility = 4;
                    textview.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }
            }
        });
        seekBarUpdater = new Runnable() {
        	
            @Override
            public final void run(){
                // Without a service or without a seek bar nothing is updated and the runnable does
                // not repost itself.
                if(audioService != null)
                {
                    if(seekBar != null) {	
                    	int position = audioService.getPosition();
	                    // A position of -1 is still written to the bar but shown as 0:00; any
	                    // other value is shown as progress and formatted time.
	                    if(position != -1) {
	                        seekBar.setProgress(position);
	                        setTimeText(formatTime(position));
	                    } else {
	                        seekBar.setProgress(position);
	                        setTimeText("0:00");
	                    }
	                    // Reposting only while playing ends the updates once the service pauses or
	                    // stops.
	                    if(audioService.isPlaying())
	                        seekBar.postDelayed(seekBarUpdater, 1000L);
	                    return;
                    }
                    isStatusLoggingEnabled();
                }
            }

        };
    }

    /**
     * Builds the share line as "title (details) uri" wrapped in the listening_to string. Details
     * are artist, album and date in that order, comma-separated, each only when non-empty; the
     * date is parsed with DateParser and formatted with DateUtils. Example: title "Ep 1", artist
     * "A", no album, a date → "Ep 1 (A, <date>) " followed by the uri. With no title only the uri
     * is used, and with neither the format is filled with an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if(hasArtist || hasAlbum || hasDate)
                {
                    // The opening parenthesis is added only when at least one detail exists, so a
                    // bare title gets no empty "()".
                    String titleWithDetails = (new StringBuilder()).append(title).append(" (").toString();
                    if(hasArtist)
                    {
                        titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(artist).toString();
                        if(hasAlbum)
                            titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(", ").append(album).toString();
                        if(hasDate)
                            titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(", ").append(DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304)).toString();
                    } else
                    if(hasAlbum)
                    {
                        titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(album).toString();
                        if(hasDate)
                            titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(", ").append(DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304)).toString();
                    } else
                    if(hasDate)
                        titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304)).toString();
                    // Closes the parenthesis opened above; the space added next separates the
                    // title part from the uri.
                    title = (new StringBuilder()).append(titleWithDetails).append(")").toString();
                }
                if(title.length() > 0)
                    title = (new StringBuilder()).append(title).append(" ").toString();
                text = (new StringBuilder()).append(title).append(item.uri).toString();
            } else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * Builds the PendingIntent that starts AudioService's PLAY action for one track, carrying the
     * index, player type 2, the playlist id when a list is given, the manager's action prefix and
     * an optional title. A second PendingIntent that starts the manager's load of
     * Podcast38831_playlist.json is nested under PLAYLIST_LOAD_INTENT. Group 11 in
     * onContextItemSelected hands the result to the cache service as the action to run after a
     * download.
     */
    static PendingIntent createPlayIntent(Context context, Playlist targetPlaylist, int trackIndex, String title, int requestCode)
    {
        Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
        if(targetPlaylist != null)
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_ID", targetPlaylist.id);
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_MANAGER_PREFIX", Podcast38831_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) 
            intent.putExtra("com.SoldeDex.andapps14.extra.TITLE", title);
        
        // createLoadIntent gets the same file name that startPlaylistLoad and savePlaylistState
        // use.
        Intent loadIntent = Podcast38831_PlaylistManager.createLoadIntent(context, "Podcast38831_playlist.json");
        // RequestCodes.next() gives the nested load PendingIntent a code of its own.
        intent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        
        // The caller passes its own request code requestCode, so PendingIntents for different tracks stay
        // separate.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Storage step of set-as-sound, reached once system settings are writable: it records the
     * request, then shows a rationale dialog, asks directly, or, with permission already held,
     * acts at once. A prompted request finishes in onRequestPermissionsResult with the same code.
     * Codes map to ringtone types 1→1, 2→2 and 3→4; for example an alarm request (code 3) ends in
     * setAsRingtone(index, 4).
     */
    private void requestStoragePermissionAndSave(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // checkSelfPermission returns PERMISSION_GRANTED (0) when the permission is held, so any
        // other value means it must be requested.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
	        if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
	            String message = getString(R.string.file_save_permission_request);
	            DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
	
	                @Override
	                public final void onClick(DialogInterface dialoginterface, int which){
	                    // which is -1 for the positive (yes) button, which requests the permission
	                    // with the stored code; -2 (no) and any other value drop the pending
	                    // request.
	                    switch(which)
	                    {
	                    default:
	                        permissionRequestCode = -1;
	                        pendingTrackIndex = -1;
	                        break;
	
	                    case -1:
	                        ActivityCompat.requestPermissions(Podcast38831.this, new String[] {
	                            "android.permission.WRITE_EXTERNAL_STORAGE"
	                        }, permissionRequestCode);
	                        break;
	
	                    case -2:
	                        permissionRequestCode = -1;
	                        pendingTrackIndex = -1;
	                        break;
	                    }
	                }
	
	            };
	            // Backing out of the dialog drops the pending request the same way as "no".
	            android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {
	
	                @Override
	                public final void onCancel(DialogInterface dialoginterface){
	                    permissionRequestCode = -1;
	                    pendingTrackIndex = -1;
	                }
	
	            };
	            showConfirmDialog(message, onclicklistener, oncancellistener);
	        }
	        else {
	            // No explanation is needed, so the system prompt is shown directly; the pending
	            // fields stay set until onRequestPermissionsResult.
	            ActivityCompat.requestPermissions(this, new String[] {
	                "android.permission.WRITE_EXTERNAL_STORAGE"
	            }, requestCode);
	        }
        }
        else {
	        // Permission is already held: act on the stored request now and clear it.
	        switch(requestCode)
	        {
	        case 1:
	            setAsRingtone(trackIndex, 1);
	            break;
	
	        case 2:
	            setAsRingtone(trackIndex, 2);
	            break;
	
	        case 3:
	            setAsRingtone(trackIndex, 4);
	            break;

	        default:
	            break;
        	}
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Podcast38831_PlaylistManager to load the saved list from Podcast38831_playlist.json
     * with the given maximum age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter makes PlaylistManagerReceiver expand the list from resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.LOAD", null, this, Podcast38831_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38831_playlist.json");
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishing point of a track info lookup: it clears the pending task and item, then, through
     * the handler, replaces progress dialog 3 with info dialog 2 filled from the item and stream
     * info. Posting lets a caller on any thread end with the dialog work done on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // removeDialog drops the managed progress dialog so the next showDialog(3)
                    // builds a fresh one.
                    Podcast38831.this.removeDialog(3);
                    setTrackInfo(item, info);
                    // A new lookup starts the description at the top rather than at an older saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
    }

    /**
     * Fills the dialog fields from the item and, when a real StreamInfo is given, from the stream.
     * The check against StreamInfo.empty() is by reference, so only that exact instance counts as
     * no info. With info, the title gets the song title after two line separators and
     * trackInfoShoutcast gets status, listener counts, peak, maximum and bitrate on separate
     * lines; without it that block is empty, which onPrepareDialog hides. Artist, album and year
     * are cleared, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        if(info != null && info != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0)
                trackInfoTitle = (new StringBuilder()).append(item.title).append(separator).append(separator).append(info.getSongTitle()).toString();
            else
                trackInfoTitle = item.title;
            String onlineStatus;
            // A non-zero status is reported as online, zero as offline.
            if(info.status != 0)
                onlineStatus = getString(R.string.metadata_status_online);
            else
                onlineStatus = getString(R.string.metadata_status_offline);
            shoutcastText =
            		(new StringBuilder()).append(onlineStatus).append(separator)
            		.append(getString(R.string.metadata_current_listeners, new Object[] { 
            			Integer.valueOf(info.currentListeners),
            			Integer.valueOf(info.uniqueListeners)
            		})).append(separator)
            		.append(getString(R.string.metadata_peak_listeners, new Object[] {
            			Integer.valueOf(info.peakListeners)
            		})).append(separator)
            		.append(getString(R.string.metadata_max_listeners, new Object[] { 
            			Integer.valueOf(info.maxListeners)
            		})).append(separator)
            		.append(getString(R.string.metadata_bitrate, new Object[] { 
            			Integer.valueOf(info.bitrate)
            		})).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist and the preferences
     * file, where it is stored under REPEAT_MODE by name and committed synchronously. A null or
     * empty message shows no toast, which is how the options menu path stays silent.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getSharedPreferences("com.SoldeDex.andapps14.SoundBoardActivity", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            if(message != null && message.length() > 0)
            {
                // Created lazily and then reused, so only one toast object exists for repeat
                // messages.
                if(toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if(toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a yes/no dialog whose two buttons share one listener; the listener tells them apart by
     * its which value.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this))
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, onclicklistener)
        .setNegativeButton(android.R.string.no, onclicklistener)
        .setOnCancelListener(oncancellistener)
        .create()
        .show();
    }

    private static boolean isStatusLoggingEnabled()
    {
        return false;
    }

    /**
     * True only when a cache service exists, the name is non-empty and a file exists at the path
     * the cache gives for it; a null or empty name returns false before any disk access.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(audioCacheService.getFilePath(fileName))).exists();
    }

    /**
     * Same check against an explicit cache, which lets PlaylistSyncTask use the service reference
     * it read once at the start of its run.
     */
    private boolean isCachedFileAvailable(AudioCacheService cache, String fileName)
    {
        return cache != null && fileName != null && fileName.length() > 0 && (new File(cache.getFilePath(fileName))).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to decide whether a live stream is queried remotely or shown with
     * empty stream info.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean isNew = false;
        if(uri != null && !uri.equals(lastBadHtml))
            isNew = true;
        return isNew;
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * Asks for consent to write system settings. It records the request, asks first, and on yes
     * opens the system screen for this package with REQUEST_WRITE_SETTINGS; onActivityResult then
     * continues to the storage permission step with the recorded code and track. No or cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex){
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which){
                switch(which)
                {
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.SoldeDex.andapps14"));
                    // The pending fields stay set while the settings screen is open, because
                    // onActivityResult needs them.
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case -2:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        };
        android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface){
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        showConfirmDialog(message, onclicklistener, oncancellistener);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens; a service that has no playlist yet gets
        // the new list directly.
        if(audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.ensureInitialized();
                // When the service holds a different instance, the new copy's current index is
                // realigned to the playing item. The service's index is kept when the new list has
                // the same item there; otherwise the playing item is looked up by item and then by
                // uri. Example: service at index 3 playing X, new copy has an added episode at the
                // top so X sits at 4: areSame(new[3], X) fails, indexOf finds 4 and the new list's
                // index becomes 4.
                if(current != playlist)
                {
                    // A different list is left alone and the service keeps playing what it has.
                    if(!current.isSamePlaylist(newPlaylist))
                        return;
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so row states in the new list reflect what the
                // service is doing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for state saving and finds the title view lazily; playTrack and onStop reset
     * the cached view so the next call looks it up again.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    /**
     * Starts playback of a row: marks it current, reads the item through the adapter, hands the
     * playlist to the service and sends its play action with the index. A stored resume position
     * from the cache is passed as SEEK_TO when it is zero or more. startService keeps the service
     * running by itself, and bindService connects it when no bind is active. Nothing is sent
     * without an adapter, an item or a service.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item;
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(playlistadapter != null)
            item = (AudioItem)playlistadapter.getItem(trackIndex);
        else
            item = null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
            if(audioCacheService != null)
            {
                // Resume position for this uri; only a non-negative value is sent.
                int progress = audioCacheService.getProgress(item.uri);
                if(progress >= 0)
                    intent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", progress);
            }
            startService(intent);
            // Makes setStatusText look the title view up again on its next call.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has phone capability; each
     * failure shows a long toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type. ringtoneType must be 1, 2 or 4, because ringtoneTypeLabel
     * throws for anything else on the failure paths.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] {
                            ringtoneTypeLabel(ringtoneType)
                        });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // A missing TelephonyManager counts as having a phone; otherwise
                        // PHONE_TYPE_NONE (0) means none.
                        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
                        boolean hasPhone;
                        if(telephonymanager == null || telephonymanager.getPhoneType() != 0)
                            hasPhone = true;
                        else
                            hasPhone = false;
                        // Only the ringtone (type 1) needs phone capability; notification (2) and
                        // alarm (4) sounds go ahead without it.
                        if(hasPhone || ringtoneType != 1)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String ringtoneTypeStr = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                ringtoneTypeLabel(ringtoneType)
            });
            Toast.makeText(this, ringtoneTypeStr, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCachingEnabled()
    {
        return true;
    }

    private static Playlist.RepeatMode getRepeatModeForLoad()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a ringtone type to its label resource: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, for example 3 gives "Invalid type: 3",
     * which is why request code 3 is turned into type 4 before reaching here.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        int resId;
        switch(ringtoneType)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());

        case 1:
            resId = R.string.ringtone;
            break;

        case 2:
            resId = R.string.notification_sound;
            break;

        case 4:
            resId = R.string.alarm_sound;
            break;
        }
        return getString(resId);
    }

    private static boolean isAutoPlayOnLoadEnabled()
    {
        return false;
    }

    /**
     * Returns "podcast_event": the literal is lowercased before the suffix is added.
     */
    private static String getAnalyticsEventName()
    {
        return (new StringBuilder()).append("Podcast".toLowerCase()).append("_event").toString();
    }

    /**
     * Asks Podcast38831_PlaylistManager to rebuild the list from the resource arrays and save it
     * afterwards. The template playlist (id, manual expansion, order, repeat off, detail activity)
     * is published with setCurrentPlaylist before the EXPAND intent, which carries only resource
     * ids, the file name and the save flag. The refresh animation starts here and stops on
     * PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38831_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        // Same id string as the list onCreate builds in place.
        playlistbuilder.id = "Podcast38831/podcast_playlist_195350_57219_38831";
        playlistbuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
        playlistbuilder.shuffleMode = getPlaybackOrder();
        playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistbuilder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast38831_Episode";
        Podcast38831_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38831_track_files);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38831_track_titles);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38831_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38831_track_types);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38831_playlist.json");
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only given the new list
     * and cache source, and the saved scroll index is restored. Then a pending autoPlayTrack or
     * startFromBeginning starts playback only if the service is stopped, or paused on another
     * list. Example: launched with AutoPlayTrack 2 while the service is paused on this same list:
     * nothing plays, autoPlayTrack becomes -1, and the paused episode keeps its position.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38831));
        }
        else {
	        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if(playlistadapter != null) {
	        	playlistadapter.setPlaylist(playlist);
	            if(audioCacheService != null)
	                playlistadapter.setCacheStatusSource(audioCacheService);
	        }
        }

        // getPreferences(0) is the private per-activity file where saveListPosition writes
        // listIndex; 0 is the default when nothing was saved.
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null) {
	        int listIndex = sharedpreferences.getInt("listIndex", 0);
	        if(layoutManager != null)
	            layoutManager.scrollToPosition(listIndex);
        }
        
        if(playlist != null && audioService != null) {
        	if(autoPlayTrack >= 0) {
	        	boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
	        	// The autoPlayTrack request is consumed even when playback is not started.
	        	if( audioService.isStopped() || (audioService.isPaused() && !playingSame) ) playTrack(autoPlayTrack);
        		autoPlayTrack = -1;
        	} else if(startFromBeginning) {
        		boolean playingSame2 = playlist.isSamePlaylist(audioService.getPlaylist());
        		if( audioService.isStopped() || (audioService.isPaused() && !playingSame2) ) playTrack(0);
        	} else 
        		return;
        		
        	// Reached only after one of the two playback branches ran.
        	startFromBeginning = false;
        }
    }

    /**
     * Shuffle mode given to lists built in onCreate, to loaded and expanded lists, and to the
     * shuffle toggle when no playlist exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else if(audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Saves the scroll position, and the playlist's player state name and current index when a
     * list exists, to this activity's preferences with a synchronous commit. It runs in onPause
     * and before a refresh so refreshPlaylistView can restore the position.
     */
    private void saveListPosition()
    {
        if(layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // instance on an empty list; that is stored as 0.
        if(listIndex == -1)
            listIndex = 0;
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setTimeText(String text)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * True only when the service is bound and holds the same list as this screen; controls and
     * broadcasts use it to tell this list's playback from another's.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the user grants write-settings access explicitly, so it is checked; older
     * platforms allow it.
     */
    private boolean canWriteSystemSettings()
    {
        if(android.os.Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records
     * refreshSpinning so onCreateOptionsMenu replays the request once the item is available.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and clears any deferred request, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Starts a fresh PlaylistSyncTask; it is called on each service connection, cache connection
     * and matching cache LOADED broadcast.
     */
    private void startPlaylistSync()
    {
        playlistSyncTask = new PlaylistSyncTask();
        if(playlistSyncTask != null)
            playlistSyncTask.execute(new Void[0]);
    }

    /**
     * Publishes the playlist with setCurrentPlaylist and then sends SAVE with only the file name,
     * so the list has to be set before the intent is started.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.action.SAVE", null, this, Podcast38831_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38831_playlist.json");
        Podcast38831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode detail screen for a row; negative indexes are ignored. The playlist is
     * published with setCurrentPlaylist before the launch, TRACK_INDEX names the row, and the
     * launch goes through AdManager.showInterstitial wrapped in an ActivityLaunchAction.
     */
    @Override
    public final void onEpisodeClick(int trackIndex)
    {
        if(trackIndex < 0)
            return;
        Intent intent = new Intent(this, Podcast38831_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast38831_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds a row's context menu; each entry's group id names the action and its item id is the
     * row, which onContextItemSelected reads back. Without a cache service only track info and, if
     * allowed, share are offered. Remote items not yet downloaded get download, cancel and stream
     * choices; local or downloaded items get play and, when downloaded, delete. Both kinds get
     * pause, stop and rewind depending on whether the row is the service's current track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
                contextmenu.setHeaderTitle(item.title);
            else
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            if(audioCacheService != null)
            {
                // This branch covers remote, non-local items the cache has not downloaded.
                if(item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
                {
                    if(allowDownloads) {
                        CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        boolean canDownload;
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is further held back while it
                        // streams.
                        if(status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) 
                            canDownload = true;
                        else
                            canDownload = false;
                        if(canDownload) {
                            if(audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                contextmenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            contextmenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean isDownloading;
                    // Cancel appears only while the cache reports DOWNLOADING.
                    if(audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)
                        isDownloading = true;
                    else
                        isDownloading = false;
                    if(isDownloading)
                        contextmenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    String streamUri = item.uri;
                    CacheItem.CacheState streamStatus;
                    boolean canStream;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if(audioCacheService != null && (streamStatus = audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING)
                        canStream = true;
                    else
                        canStream = false;
                    if(canStream)
                        contextmenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    boolean isCurrent;
                    // A row is current only when the service holds this same list and the row is
                    // its current index.
                    if((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
                        isCurrent = true;
                    else
                        isCurrent = false;
                    if(isCurrent && audioService.isPlaying())
                        contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    // Stop needs the player to be playing or paused on this row; rewind needs a
                    // position above 0. A row that is not current is offered rewind when the cache
                    // remembers progress above 0.
                    if(isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        boolean canRewind;
                        if(audioService != null && audioService.getPosition() > 0)
                            canRewind = true;
                        else
                            canRewind = false;
                        if(canRewind)
                            contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getProgress(item.uri) > 0)
                        contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else
                {
                    boolean isCurrent;
                    if((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
                        isCurrent = true;
                    else
                        isCurrent = false;
                    // Local rows read the state stored on the playlist, which syncServicePlaylist
                    // copies from the service, instead of asking the service.
                    AudioService.PlaybackState playbackstate = playlist.state;
                    boolean isPlaying;
                    if(isCurrent && playbackstate == AudioService.PlaybackState.Playing)
                        isPlaying = true;
                    else
                        isPlaying = false;
                    // Play is offered unless this row is current and already playing.
                    if(!isPlaying)
                        contextmenu.add(15, position, 0, R.string.audio_context_menu_play);
                    if(isCurrent)
                    {
                        // Pause appears while Playing or Preparing, stop in any state other than
                        // Stopped.
                        if(playbackstate == AudioService.PlaybackState.Playing || playbackstate == AudioService.PlaybackState.Preparing)
                            contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if(playbackstate != AudioService.PlaybackState.Stopped)
                            contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        boolean canRewind;
                        if(audioService != null && audioService.getPosition() > 0)
                            canRewind = true;
                        else
                            canRewind = false;
                        if(canRewind)
                            contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getProgress(item.uri) > 0)
                        contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    // Delete is offered for items with a downloaded file.
                    if(item != null && audioCacheService.isDownloaded(item.uri))
                        contextmenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Track info, which onContextItemSelected handles (6).
            contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Share is added last, after track info, when allowSharing is set.
            if(allowSharing)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Podcast38831_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return Podcast38831.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, the flow continues with the storage permission step; if writing is still refused,
     * the pending request is dropped. The result is passed to super in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
        	boolean canWriteSettings = canWriteSystemSettings();
        	if(canWriteSettings) {
	            if(permissionRequestCode != -1 && pendingTrackIndex != -1)
	                requestStoragePermissionAndSave(permissionRequestCode, pendingTrackIndex);
        	} else {
            	permissionRequestCode = -1;
            	pendingTrackIndex = -1;
        	}
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id. Play, pause
     * and stop go to the service as intents; previous and next go to the service only when it
     * plays this list, and otherwise move this list's index and redraw. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE on the playlist alone, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * through applyRepeatMode with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                // Play needs a bound service; the current index, or 0 without a list, is sent as
                // TRACK_INDEX.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast38831");  
                }
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if(id == R.id.prev)
            {
                // When the service plays another list, the button moves only this screen's
                // selection and redraws the rows.
                if(isServicePlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next)
            {
                if(isServicePlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shufflemode = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
                // Any mode other than SEQUENTIAL turns shuffle off.
                if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shufflemode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else
                {
                    shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
                if(playlist != null)
                    playlist.shuffleMode = shufflemode;
            } else
            if(id == R.id.indicator_repeat)
            {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatmode)
                {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches row menu choices: the group id picks the action and the item id is the row index.
     * Item id -1 and unknown groups go to super; handled groups return true even when their checks
     * lead to nothing. Groups 1 to 3 start the set-as-sound chain: write-settings consent first
     * where needed, then storage permission, then setAsRingtone.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if(itemId == -1) {
        	return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();

        switch(groupId) {
        case 1:
        	// Example: group 1 on API 23 without write access calls
        	// requestWriteSettingsPermission(1, row); after the settings screen, onActivityResult
        	// calls requestStoragePermissionAndSave(1, row), and a granted permission ends in
        	// setAsRingtone(row, 1).
        	if(canSetRingtone) {
	            if(canWriteSystemSettings())
	                requestStoragePermissionAndSave(1, itemId);
	            else
	            	requestWriteSettingsPermission(1, itemId);
        	}
        	break;
        case 2:
        	if(canSetNotificationSound) {
	            if(canWriteSystemSettings())
	                requestStoragePermissionAndSave(2, itemId);
	            else
	            	requestWriteSettingsPermission(2, itemId);
        	}
	        break;
        case 3: 
        	if(canSetAlarmSound) {
	            if(canWriteSystemSettings())
	            	requestStoragePermissionAndSave(3, itemId);
	            else
	                requestWriteSettingsPermission(3, itemId);
        	}
	        break;
        	
        case 4:
        	// Share sends the row's now-playing line as plain text; a missing playlist or item
        	// shows an error toast instead.
        	if(allowSharing) {
        		Intent shareIntent = null;
    			if(playlist != null) {
    				AudioItem item = playlist.getItem(itemId);
    				if(item != null) {
    					String shareText = buildNowPlayingText(item);
    					// An empty line is replaced by the listening_to string filled with the app
    					// name.
    					if(shareText.length() == 0)
    						shareText = getString(R.string.listening_to, new Object[] {
    							AppIdentity.getAppName(this, themeColor)
    						});
    					shareIntent = new Intent("android.intent.action.SEND");
    					shareIntent.setType("text/plain");
    					shareIntent.putExtra("android.intent.extra.TEXT", shareText);
    				} else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    			if(shareIntent != null)
    				startActivity(shareIntent);
        	}
	        break;

        case 6:
        	if(playlist != null) {
	        	AudioItem item = playlist.getItem(itemId);
	        	if(item != null) {
	        		item.type.isLiveStream();
	        		// pendingItem must be set before showDialog(3), because onPrepareDialog for id
	        		// 3 reads it to start the lookup.
	        		pendingItem = item;
	        		showDialog(3);
	        	}
        	}
	        break;
	    
        // Download and play: remote, non-live items only. The PendingIntent built here is given to
        // the cache service, directly when bound, or inside a DOWNLOAD intent with AUTOPLAY true
        // when not.
        case 11:
        	if(playlist != null) {
        		AudioItem item = playlist.getItem(itemId);
        		if(item != null && item.isRemote() && !item.type.isLiveStream())
        		{
        			// A new request code per download is passed into createPlayIntent.
        			int requestCode = RequestCodes.next();
        			PendingIntent pendingintent = createPlayIntent(this, playlist, itemId, item.title, requestCode);
        			// A null PendingIntent ends the action with an error toast.
        			if(pendingintent == null) {
        				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        				return true;
        			}
        			if(audioCacheService != null) {
        				audioCacheService.downloadFile(item.uri, false, true, pendingintent);
        			}
        			else {  
        				Intent downloadIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        				downloadIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item.uri);
        				downloadIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
        				downloadIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", pendingintent);
        				startService(downloadIntent);
        			}
        			getAnalyticsEventName();
        			getActivityTitleForAnalytics();
        			Analytics.trackEvent("Podcast", "Play", "Podcast38831");
        		}
        	}
        	break;
    		
        // Plain download uses the same remote, non-live check without a play action.
        case 12: 
        	if(playlist != null) {
        		AudioItem item = playlist.getItem(itemId);
        		if(item != null && item.isRemote() && !item.type.isLiveStream())
        		{
        			if(audioCacheService != null) {
        				audioCacheService.downloadFile(item.uri, false);
        			}
        			else {
        				Intent downloadIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        				downloadIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item.uri);
        				downloadIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
        				startService(downloadIntent);
        			}
        		}
        	}
        	break;
        	
        // Cancelling needs a bound cache service; there is no intent fallback here.
        case 13: 
        	if(playlist != null && audioCacheService != null) {
        		AudioItem item = playlist.getItem(itemId);
        		if(item != null) {
        			audioCacheService.cancelDownload(item.uri);
        		}
    		}
        	break;
	        		
        // Stream (14) and play (15) both go through playTrack.
        case 14: 
        case 15: 
    		playTrack(itemId);
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast", "Play", "Podcast38831");
        	break;
        // Pause and stop act only on the row the service is playing from this list; other rows do
        // nothing but the choice is still consumed.
        case 16:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        	break;
        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        	break;
        // Rewind: for the service's current row it seeks to 0 and clears the stored progress; for
        // any other row it clears the stored progress when the cache is bound, so the next
        // playTrack sends SEEK_TO 0. Rows are redrawn only when something was reset.
        case 18:
        	if(audioService != null && playlist != null)
            {
                boolean rewound = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	                audioService.playerType = 2;
	                audioService.setAutoPlay(true);
	                audioService.seekTo(0);
	                if(audioCacheService != null)
	                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
	                rewound = true;
	            } else if(audioCacheService != null) {
	                audioCacheService.setProgress(playlist.getUri(itemId), 0);
	                rewound = true;
	            }
                if(rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        	break;
        // Delete goes straight to the cache when bound, otherwise through a DELETE intent with the
        // uri.
        case 19:
        	if(playlist != null) {
        		AudioItem item = playlist.getItem(itemId);
        		if(item != null) {
        			if(audioCacheService != null)
        				audioCacheService.deleteCachedFile(item.uri);
        			else {
        				Intent deleteIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        				deleteIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", item.uri);
        				startService(deleteIntent);
        			}
        		}
        	}
        	break;
        default:
        	return super.onContextItemSelected(menuitem);
        }
    	return true;
    }
    
    /**
     * Sets up the list, restores saved dialog and refresh state, reads the launch intent, and then
     * gets a playlist: it leaves a manager job already in progress to finish, asks the manager to
     * load an expandable list, or builds a fixed list from resources and shows it at once.
     * Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        // Must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38831_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeColor == -1)
            themeColor = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast38831");
        // A non-null bundle means a restart; the saved dialog, refresh and status values come back
        // from it.
        if(bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when track info was showing or being fetched before the restart.
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Re-shows the saved status line in the title view.
            if(statusText != null)
                setStatusText(statusText);
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;
        // A load or expand already running is not repeated; PlaylistManagerReceiver takes the list
        // from its result broadcast. On a fresh start the expandable flags are computed here, and
        // the animation resumes if an expand is running.
        if(Podcast38831_PlaylistManager.isLoadingOrExpanding(this)) {
        	boolean hasBundle = bundle != null;
            if(!hasBundle) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38831_track_types, R.array.Podcast38831_track_files);
                refreshAvailable = playlistExpandable;
            }
            if(Podcast38831_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38831_track_types, R.array.Podcast38831_track_files);
            if(playlistExpandable)
            {
                refreshAvailable = true;
                long maxAgeMillis;
                // A max age of 0 is passed instead of the fixed limit while track info is showing
                // or being restored; otherwise the fixed limit is used.
                if(!showingTrackInfo && !restoringTrackInfo)
                    maxAgeMillis = 0x5265c00L;
                else
                    maxAgeMillis = 0L;
                startPlaylistLoad(maxAgeMillis);
            } else
            {
                // A list that needs no expansion is built straight from the four resource arrays
                // with the same id expandPlaylist uses, and shown right away.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Podcast38831/podcast_playlist_195350_57219_38831";
                Playlist.PlaylistBuilder tracksBuilder = playlistbuilder.addTracks(this, R.array.Podcast38831_track_files, R.array.Podcast38831_track_titles, R.array.Podcast38831_track_descriptions, R.array.Podcast38831_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast38831_Episode";
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream (AudioManager.STREAM_MUSIC is 3) while this screen
        // is in front.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Records the display rotation in lastRotation; a null display ends onCreate here, as this
        // is its last step.
        Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay == null) return;
        lastRotation = defaultDisplay.getRotation();
    }

    /**
     * Builds managed dialogs: id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; id 3 is an indeterminate progress
     * dialog shown during a lookup. OK or cancel on dialog 2 clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        switch(id)
        {
        default:
        	return super.onCreateDialog(id);

        case 2:
        	LayoutInflater layoutinflater = LayoutInflater.from(this);
        	trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
        	return (new AlertDialog.Builder(this))
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which){
                        showingTrackInfo = false;
                    }

                }
)
                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface){
                        showingTrackInfo = false;
                    }

                }
).create();

        case 3:
        	ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface){
                    // Cancelling the progress dialog stops the lookup, clears the pending item and
                    // removes the dialog, so a new lookup gets a fresh one; with no task running
                    // nothing happens.
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;
        }
    }

    /**
     * Inflates the options menu, keeps the share action in the bar with its icon when
     * showShareAction is set, and keeps the refresh item only when refreshAvailable. A refresh
     * animation requested before the menu existed is started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(showShareAction)
        {
            android.view.MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
                menuitem.setShowAsAction(2);
                if(menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the item and the service reference; the bindings
     * themselves are released in onStop.
     */
    @Override
    protected void onDestroy(){
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles goto current track, preferences, refresh, repeat and shuffle choices, share and
     * stop. Repeat and shuffle choices need a playlist; without one they fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
    	switch(menuitem.getItemId())
    	{
    	case R.id.goto_current_track:
    		// Opens the detail screen only when the service plays this list and an index is
    		// current; otherwise no_current_track is toasted.
    		if(playlist != null && audioService != null)
    		{
    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
    			if(isCurrentPlaylist && currentIndex != -1)
    			{
    				Intent intent = new Intent(this, Podcast38831_Episode.class);
    				intent.addFlags(67108864);
    				intent.putExtra("TRACK_INDEX", currentIndex);
    				Podcast38831_PlaylistManager.setCurrentPlaylist(playlist);
    				startActivity(intent);
    				return true;
    			}
    		}
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		return true;

    	case R.id.preferences:
    		startActivity(new Intent(this, PodcastPreferences.class));
    		return true;

    	case R.id.refresh:
    		// The scroll position is saved first so refreshPlaylistView can restore it once the
    		// expanded list is shown.
    		saveListPosition();
    		expandPlaylist();
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
    		Analytics.trackEvent("Podcast", "Refresh", "Podcast38831");
    		return true;

    	case R.id.repeat_mode_all:
    		if(playlist != null)
    		{
    			Playlist.RepeatMode repeatmode = Playlist.RepeatMode.ALL_TRACKS;
    			// A null message applies the mode without a toast.
    			applyRepeatMode(repeatmode, null);
    			return true;
    		}
    		break;

    	case R.id.repeat_mode_off:
    		if(playlist != null)
    		{
    			Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
    			applyRepeatMode(repeatmode, null);
    			return true;
    		}
    		break;

    	case R.id.repeat_mode_single:
    		if(playlist != null)
    		{
    			Playlist.RepeatMode repeatmode = Playlist.RepeatMode.ONE_TRACK;
    			applyRepeatMode(repeatmode, null);
    			return true;
    		}
    		break;

    	case R.id.share:
    	{
    		String text = "";
    		// Share prefers the service's now-playing text, skipped when it equals no_track,
    		// followed by the current item's uri; without a service that has something playing,
    		// the playlist's current item is formatted by buildNowPlayingText. Example:
    		// now-playing text equal to no_track leaves text empty, so the uri alone is shared.
    		if(audioService != null && audioService.hasNowPlaying()) {
    			String nowPlayingText = audioService.getNowPlayingText();
    			if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
    				text = getString(R.string.listening_to, new Object[] {
    					nowPlayingText
    				});
    			AudioItem currentItem = audioService.getCurrentItem();
    			if(currentItem != null)
    			{
    				if(text.length() > 0)
    					text = (new StringBuilder()).append(text).append(" ").toString();
    				text = (new StringBuilder()).append(text).append(currentItem.uri).toString();
    			}
    		} else
    		if(playlist != null && playlist.getCurrentIndex() != -1)
    		{
    			text = buildNowPlayingText(playlist.getCurrentItem());
    		}
    		String shareText = text; 
    		if(shareText.length() == 0)
    			shareText = getString(R.string.listening_to, new Object[] {
    				AppIdentity.getAppName(this, themeColor)
    			});
    		Intent intent = new Intent("android.intent.action.SEND");
    		intent.setType("text/plain");
    		intent.putExtra("android.intent.extra.TEXT", shareText);
    		startActivity(intent);
    		return true;
    	}

    	case R.id.shuffle_mode_off:
    		if(playlist != null)
    		{
    			// Only the playlist's mode is changed; the service is not told here.
    			playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    			return true;
    		}
    		break;

    	case R.id.shuffle_mode_on:
    		if(playlist != null)
    		{
    			playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    			return true;
    		}
    		break;

    	case R.id.stop:
    		if(audioService != null)
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		// Stop is consumed even when no service is bound.
    		return true;

    	default:
    		break;
    	}
    	return super.onOptionsItemSelected(menuitem);
	}

    @Override
    protected void onPause(){
        super.onPause();
        // Saved on every pause so a later refreshPlaylistView can restore it.
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Fills dialogs just before they show. For id 2, each section (artist, album, year, stream
     * info, description) has a heading, a divider line and a text view that are shown together
     * (VISIBLE, 0) when its value is non-empty and hidden together (GONE, 8) otherwise. For id 3,
     * it starts the info lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
	        if(showingTrackInfo && trackInfoView != null) {
	        	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
	        	if(titleView != null)
	            {
	            	String title;
	            	// An empty or null title falls back to track_has_no_title.
	            	if(trackInfoTitle != null && trackInfoTitle.length() > 0)
	            		title = trackInfoTitle;
	            	else
	            		title = getString(R.string.track_has_no_title);
	            	titleView.setText(title);
	            }
	        	
	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
	                if(artistHeading != null)
	                    artistHeading.setVisibility(0);
	                if(artistLine != null)
	                    artistLine.setVisibility(0);
	                if(artistText != null)
	                {
	                    artistText.setText(trackInfoArtist);
	                    artistText.setVisibility(0);
	                }
	            } else
	            {
	                if(artistHeading != null)
	                    artistHeading.setVisibility(8);
	                if(artistLine != null)
	                    artistLine.setVisibility(8);
	                if(artistText != null)
	                    artistText.setVisibility(8);
	            }
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
	                if(albumHeading != null)
	                    albumHeading.setVisibility(0);
	                if(albumLine != null)
	                    albumLine.setVisibility(0);
	                if(albumText != null)
	                {
	                    albumText.setText(trackInfoAlbum);
	                    albumText.setVisibility(0);
	                }
	            } else
	            {
	                if(albumHeading != null)
	                    albumHeading.setVisibility(8);
	                if(albumLine != null)
	                    albumLine.setVisibility(8);
	                if(albumText != null)
	                    albumText.setVisibility(8);
	            }
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if(trackInfoYear != null && trackInfoYear.length() > 0)
	            {
	                if(yearHeading != null)
	                    yearHeading.setVisibility(0);
	                if(yearLine != null)
	                    yearLine.setVisibility(0);
	                if(yearText != null)
	                {
	                    yearText.setText(trackInfoYear);
	                    yearText.setVisibility(0);
	                }
	            } else
	            {
	                if(yearHeading != null)
	                    yearHeading.setVisibility(8);
	                if(yearLine != null)
	                    yearLine.setVisibility(8);
	                if(yearText != null)
	                    yearText.setVisibility(8);
	            }
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	                if(shoutcastHeading != null)
	                    shoutcastHeading.setVisibility(0);
	                if(shoutcastLine != null)
	                    shoutcastLine.setVisibility(0);
	                if(shoutcastText != null)
	                {
	                    shoutcastText.setText(trackInfoShoutcast);
	                    shoutcastText.setVisibility(0);
	                }
	            } else
	            {
	                if(shoutcastHeading != null)
	                    shoutcastHeading.setVisibility(8);
	                if(shoutcastLine != null)
	                    shoutcastLine.setVisibility(8);
	                if(shoutcastText != null)
	                    shoutcastText.setVisibility(8);
	            }
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	                if(descriptionHeading != null)
	                    descriptionHeading.setVisibility(0);
	                if(descriptionLine != null)
	                    descriptionLine.setVisibility(0);
	                if(descriptionText != null)
	                {
	                    descriptionText.setText(trackInfoDescription);
	                    descriptionText.setVisibility(0);
	                    // The saved offset is applied in a posted runnable, so it runs after this
	                    // method returns and the new text is set.
	                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if(scrollView != null)
	                        scrollView.post(new Runnable() {

	                            @Override
	                            public final void run(){
	                                scrollView.scrollTo(0, trackInfoScrollY);
	                            }

	                        });
	                }
	            } else
	            {
	                if(descriptionHeading != null)
	                    descriptionHeading.setVisibility(8);
	                if(descriptionLine != null)
	                    descriptionLine.setVisibility(8);
	                if(descriptionText != null)
	                    descriptionText.setVisibility(8);
	            }
	        }
	    }
        else if(id == 3) {
            // Lookup choice: a live stream whose uri is new gets a RemoteInfoTask reporting to
            // TrackLoadListener, while a live stream matching lastBadHtml is shown at once with
            // empty stream info. A bundled asset is read through AssetInfoTask from an asset file
            // descriptor; anything else is queried with IcyMetadataTask on its uri. Each started
            // task is kept in pendingTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if(item != null) {
	            if(item.type.isLiveStream()) {
		            if(isNewBadHtml(item.uri)) {
		            	pendingItem = item;
		            	RemoteInfoTask.ResultListener remoteCallback = new TrackLoadListener(this, item);
			            RemoteInfoTask remoteinfotask = new RemoteInfoTask(remoteCallback);
			            pendingTask = remoteinfotask;
			            remoteinfotask.execute(new String[] {
			                item.uri
			            });
			            return;
		            }
	                showTrackInfo(item, StreamInfo.empty());
	                return;
	            }
	            pendingItem = item;
	            InfoCallback callback = new Podcast38831TrackInfoCallback(this, item);
	            if(item.isAsset()) {
	                AssetInfoTask assetinfotask = new AssetInfoTask(callback);
	                pendingTask = assetinfotask;
	                try
	                {
	                    String uri = item.uri;
	                    String folder = playlist.folder;
	                    // The asset path joins the playlist folder and the uri: folder "audio" and
	                    // uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder leaves the
	                    // uri alone.
	                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	                    AssetFileDescriptor assetfiledescriptor = getAssets().openFd(assetPath);
	                    assetinfotask.execute(new AssetFileDescriptor[] {
	                        assetfiledescriptor
	                    });
	                }
	                catch(IOException ioexception)
	                {
	                    // An unreadable asset still ends in the info dialog: the posted runnable
	                    // removes the progress dialog and fills the fields with the item's title
	                    // and description, leaving the other sections empty.
	                    ioexception.printStackTrace();
	                    pendingTask = null;
	                    pendingItem = null;
	                    if(handler != null)
	                    {
	                        handler.post(new Runnable() {

	                            @Override
	                            public final void run(){
	                                removeDialog(3);
	                                trackInfoTitle = item.title;
	                                trackInfoShoutcast = "";
	                                trackInfoArtist = "";
	                                trackInfoAlbum = "";
	                                trackInfoYear = "";
	                                trackInfoDescription = item.description;
	                                trackInfoScrollY = 0;
	                                showingTrackInfo = true;
	                                showDialog(2);
	                            }

	                        });
	                    }
	                }
	                return;
	            }
	            IcyMetadataTask icymetadatatask = new IcyMetadataTask(callback);
	            pendingTask = icymetadatatask;
	            icymetadatatask.execute(new String[] {
	                item.uri
	            });
	            return;
            }
            // With no pending item the progress dialog is removed in a posted runnable, after
            // onPrepareDialog returns.
            if(handler != null) {
            	handler.post(new Runnable() {
	                @Override
	                public final void run(){
	                    removeDialog(3);
            		}
        		});
    		}
        }
    }

    /**
     * Shows goto-current-track only when the service holds this list and it has a current index,
     * the same condition onOptionsItemSelected checks; the service connection invalidates the menu
     * so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        android.view.MenuItem menuitem = menu.findItem(R.id.goto_current_track);
        if(menuitem != null)
        {
            boolean isCurrentPlaylist;
            boolean visible;
            if(playlist != null && audioService != null)
            {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                visible = false;
                if(isCurrentPlaylist)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    visible = false;
                    if(currentIndex != -1)
                        visible = true;
                }
            } else
            {
                visible = false;
            }
            menuitem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones requestStoragePermissionAndSave asks with; a grant calls
     * setAsRingtone with the stored track, mapping 3 to alarm type 4. An empty grantResults array,
     * as after an interrupted request, counts as denied. The pending request is cleared afterwards
     * whatever the outcome, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsRingtone(pendingTrackIndex, 1);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsRingtone(pendingTrackIndex, 2);
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setAsRingtone(pendingTrackIndex, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back after a stop, an expandable list is refreshed from the manager's status:
     * EXPANDED starts a new expand, SAVED a load with the fixed maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.resetSession();
            PlaylistStatus playliststatus = Podcast38831_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
            	if(playliststatus == PlaylistStatus.SAVED) {
                    long maxAgeMillis = 0x5265c00L;
                    startPlaylistLoad(maxAgeMillis);
            	}
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back under the same keys. The pending item is stored only
     * while a lookup runs, and the scroll offset is read from the live dialog and written only
     * while track info shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Connects this screen to its services and broadcasts. The audio service is only bound, with a
     * START intent and player type 2; the cache service is started and bound, and when it is
     * already bound the cache files are requested again. Each of the four receivers is registered
     * unless it already is. The requested flags stop a second bind while one is pending.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The play mode preference is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.SoldeDex.andapps14.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, 1);
        }
        if(!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent cacheIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, 65);
        } else {
        	if(audioCacheBound && audioCacheService != null) {
	            audioCacheService.setCurrentFile("audio_cache.dat");
	            audioCacheService.requestLoad("Podcast38831_cache.dat");
        	}
        }
        if(audioCacheReceiver == null) {
	        IntentFilter intentfilter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
	        intentfilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
	        intentfilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentfilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
	        intentfilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
	        intentfilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
	        intentfilter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
	        intentfilter.addCategory("android.intent.category.DEFAULT");
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if(audioCacheReceiver != null)
	        {
	            localBroadcastManager.registerReceiver(audioCacheReceiver, intentfilter);
	        }
        }
        if(audioServiceReceiver == null) {
	        IntentFilter intentfilter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
	        intentfilter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentfilter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
	        intentfilter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
	        intentfilter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
	        intentfilter.addCategory("android.intent.category.DEFAULT");
	        audioServiceReceiver = new AudioServiceReceiver();
	        if(audioServiceReceiver != null)
	        {
	            localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
	        }
        }
        if(ringtoneReceiver == null) {
	        IntentFilter intentfilter = new IntentFilter("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET");
	        intentfilter.addAction("com.SoldeDex.andapps14.SetRingtoneService.ERROR");
	        intentfilter.addCategory("android.intent.category.DEFAULT");
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if(ringtoneReceiver != null)
	        {
	            localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
	        }
        }
        if(playlistManagerReceiver == null) {
	        IntentFilter intentfilter = new IntentFilter("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentfilter.addAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentfilter.addAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentfilter.addAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentfilter.addAction("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.ERROR");
	        intentfilter.addCategory("android.intent.category.DEFAULT");
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if(playlistManagerReceiver != null)
	        {
	            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
	        }
        }
    }

    /**
     * Undoes onStart and saves state: the list is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, the audio service is unbound, the adapter loses its
     * cache source, a cache save is requested, the cache service is unbound and released, the
     * receivers are unregistered, cached views are dropped and the refresh animation stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Podcast38831_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();
        if(playlistSyncTask != null)
        {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        if(serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing the requested flag lets the next onStart bind again.
            serviceBindRequested = false;
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(playlistadapter != null)
            playlistadapter.setCacheStatusSource((CacheStatusSource)null);
        // Runs before audioCacheService is set to null below, so the save request still gets the
        // bound service.
        AudioCacheService.requestSave(this, audioCacheService);
        if(audioCacheBound)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if(audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor){
        if(color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void setContentView(){
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(!"com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SoldeDex.andapps14.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to Podcast38831_PlaylistManager results. LOADED and EXPANDED adopt the manager's
     * current playlist, apply the repeat and shuffle modes, sync it with the service and redraw;
     * LOADED also saves it, while EXPANDED relies on the save requested with the expand.
     * NOT_LOADED falls back to expanding from resources. An ERROR broadcast whose status is
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the new list
                // when it holds none or holds the same list as the old one.
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatModeForLoad();
                Playlist.ShuffleMode shufflemode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast38831_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistState();
                    if(serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoadEnabled();
                    isStatusLoggingEnabled();
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if("com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatModeForLoad();
                Playlist.ShuffleMode shufflemode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast38831_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the manager returned no list.
                stopRefreshAnimation();
                return;
            }
            if(!"com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SoldeDex.andapps14.Podcast38831.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
                    switch(playliststatus)
                    {
                    case ERROR_SAVING: 
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: STATUS_CHANGE redraws the rows, DELETED toasts only when the uri
     * is in this playlist, LOADED for either cache file starts a sync and redraws, and ERROR
     * toasts a non-empty message. CANCELLED leads to no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            isCachingEnabled();
            String action = intent.getAction();
            if("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if(adapter != null)
	                adapter.notifyDataSetChanged();
            	return;
            }
            if(!"com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action)) {
                	String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
    	            if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
    	                Toast.makeText(Podcast38831.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                	return;
                }
                if("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action)) {
    	            String fileName = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
    	            // Only the two file names used by this screen, set in the connection callback
    	            // and in onStart, trigger a sync.
    	            if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38831_cache.dat")))
    	            {
    	                startPlaylistSync();
    	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	                if(adapter != null)
    	                    adapter.notifyDataSetChanged();
    	            }
                	return;
                }
                if(!"com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action)) {
                	String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
    	            if(errorMessage != null && errorMessage.length() > 0) {
    	                Toast.makeText(Podcast38831.this, errorMessage, Toast.LENGTH_LONG).show();
    	            }
                }
                return;
            }
            String uri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && playlist != null)
            {
                playlist.indexOfUri(uri);
            }
        }
    }
    
    /**
     * Reacts to player broadcasts only while the service plays this list, so another list's
     * playback leaves this screen untouched. STATE_CHANGED redraws rows, POSITION_CHANGED moves
     * the seek bar and time text when a seek bar exists, and ERROR puts the message in the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(!isServicePlayingPlaylist())
            {
                return;
            }	
            if("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action)) {
            	intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
	            intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if(adapter != null)
	                adapter.notifyDataSetChanged();
            	return;
            }           
            if("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action)) {
            	if(seekBar != null) {
	                int seekPosition = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                setTimeText(formatTime(seekPosition));
	                return;
            	}
            	isStatusLoggingEnabled();
            	return;
            }                 
            if("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                return;
            }
            if(!"com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SoldeDex.andapps14.broadcast.ERROR".equals(action)) {
            	String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
	            if(errorMessage != null) {
	                setStatusText(errorMessage);
	            }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state
    final class PlaylistSyncTask extends AsyncTask {

        public PlaylistSyncTask(){
        }

        /**
         * Each item's cache entry is reconciled: a pinned entry whose file is missing or whose
         * storage is unreadable is unpinned; an unpinned DOWNLOADED entry is pinned when its file
         * exists, otherwise reset to NONE. With a bound service, QUEUED remote non-live items are
         * downloaded again when storage is writable, and PLAYING or STREAMING entries other than
         * the current item become STOPPED. The loop checks isCancelled before each item, so
         * onStop's cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object params[]){
            // The playlist and the cache service are read once here, so a playlist swapped or a
            // service released on the UI thread during the run does not mix lists.
            Playlist current = playlist;
            AudioCacheService cache = audioCacheService;
            boolean changed = false;
            if(current != null && cache != null) {
		        boolean storageReadable = StorageState.isReadable();
		        boolean storageWritable = StorageState.isWritable();
		        if(audioService != null) {
		        	boolean isCurrentPlaylist = current.isSamePlaylist(audioService.getPlaylist());
		            // isCurrentItem is only acted on together with isCurrentPlaylist, so the empty
		            // item used for another list never leads to a status change.
		            AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
		            int size = current.size();
		            changed = false;
		            for(int j = 0; j < size && !isCancelled(); j++) {
	                    AudioItem item = current.getItem(j);
	                    if(item != null) {
		                    String uri = item.uri;
		                    boolean isCurrentItem = item.isSameAs(currentItem);
		                    if(cache.isCached(uri)) {
		                        CacheItem cacheItem = cache.getItem(uri);
		                        if(cacheItem.pinned)
		                        {
		                            // The storage check comes first, so with unreadable storage no
		                            // file is looked up and the pin is dropped.
		                            if(!(storageReadable && isCachedFileAvailable(cache, cacheItem.fileName))) {
		                                cache.setPinned(uri, false);
		                                changed = true;
		                            }
		                        } else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED)
		                        {
		                            if(storageReadable && isCachedFileAvailable(cache, cacheItem.fileName))
		                                cache.setPinned(uri, true);
		                            else
		                                cache.setStatus(uri, CacheItem.CacheState.NONE);
		                            changed = true;
		                        }
		                        CacheItem.CacheState status = cacheItem.status;
		                        if(storageWritable && status == CacheItem.CacheState.QUEUED)  {
		                            if(item.isRemote() && !item.type.isLiveStream())
		                                cache.downloadFile(item.uri, false);
		                        } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
		                            cache.setStatus(uri, CacheItem.CacheState.STOPPED);
		                            changed = true;
		                        }
		                    }
		                    // The service's current item gets STREAMING or PLAYING while playing,
		                    // PAUSED while paused, and is left as is when neither. Example: three
		                    // items, item 1 current and the player paused: item 1 is set PAUSED
		                    // and changed becomes true.
		                    if(isCurrentPlaylist && isCurrentItem)
		                    {
		                        CacheItem.CacheState newStatus;
		                        if(audioService.isPlaying())
		                        {
		                            if(audioService.isStreaming())
		                                newStatus = CacheItem.CacheState.STREAMING;
		                            else
		                                newStatus = CacheItem.CacheState.PLAYING;
		                        } else {
		                            if(!audioService.isPaused())
		                                continue;
		                            newStatus = CacheItem.CacheState.PAUSED;
		                        }
		                        cache.setStatus(uri, newStatus);
		                        changed = true;
		                    }
	                    }
		            }
		        } else {
		            // Without a bound service only the pin and DOWNLOADED reconciliation runs;
		            // playback states are not touched.
		            int size = current.size();
		            changed = false;
		            for(int j = 0; j < size && !isCancelled(); j++) {
		                AudioItem item = current.getItem(j);
		                if(item != null) {
		                    String uri = item.uri;
		                    if(cache.isCached(uri)) {
		                        CacheItem cacheItem = cache.getItem(uri);
		                        if(cacheItem.pinned) {
		                            if(storageReadable && isCachedFileAvailable(cache, cacheItem.fileName))
		                                continue;
		                            cache.setPinned(uri, false);
		                        } else {
		                            if(cacheItem.status != CacheItem.CacheState.DOWNLOADED)
		                                continue;
		                            if(storageReadable && isCachedFileAvailable(cache, cacheItem.fileName))
		                                cache.setPinned(uri, true);
		                            else
		                                cache.setStatus(uri, CacheItem.CacheState.NONE);
		                        }
		                        changed = true;
		                    }
		                }
		            }
		        }
            }
            // The Boolean result tells onPostExecute whether any status or pin changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled(){
        }

        /**
         * Redraws rows on the UI thread only when the run was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result){
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

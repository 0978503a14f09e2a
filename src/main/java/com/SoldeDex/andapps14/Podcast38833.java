/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks, and AudioCacheService tracks downloads and saved
 * progress. The playlist is built directly from resource arrays, or loaded, expanded and saved by
 * the Podcast38833_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the four receivers, and
 * onStop saves state, unbinds and unregisters them, so anything that uses audioService or
 * audioCacheService must allow for either being null. Per-episode context menus build their
 * entries from cache and playback state, and onContextItemSelected dispatches on the menu group
 * id, with the episode index as the item id. Track info runs in two dialogs: a progress dialog (id
 * 3) whose onPrepareDialog starts an async fetch, then showTrackInfo fills the trackInfo fields
 * and replaces it with the info dialog (id 2).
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

public class Podcast38833 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * When false, the context menu for a downloadable episode offers no Download or
     * Download-and-play entries; cancel, stream and playback entries are unaffected.
     */
    private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Group ids for the episode context menu. Each item's id is the episode index, so
	 * onContextItemSelected reads the action from the group and the track from the id. Groups 1 to
	 * 3 match the request codes that requestRingtonePermission and onRequestPermissionsResult use
	 * for ringtone, notification and alarm.
	 */
	private static final int 				AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int 				AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int 				AUDIO_CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int 				AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int 				AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP = 6;
	private static final int 				AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int 				AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	private static final int 				AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int 				AUDIO_CONTEXT_MENU_STREAM_GROUP = 14;
	private static final int 				AUDIO_CONTEXT_MENU_PLAY_GROUP = 15;
	private static final int 				AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int 				AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
	private static final int 				AUDIO_CONTEXT_MENU_REWIND_GROUP = 18;
	private static final int 				AUDIO_CONTEXT_MENU_DELETE_GROUP = 19;
	
	protected RecyclerView 					recyclerView;
	protected LinearLayoutManager 			layoutManager;
	/**
	 * Holds the refresh action only while the options menu keeps it; it is null before the menu is
	 * created and when needRefreshAction is false, and showRefreshProgress checks it for null.
	 */
	private MenuItem 						refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start the spinner once the item is ready. It is saved as
	 * StartProgressWhenActionReady across recreation.
	 */
	private boolean 						refreshInProgress;
	/**
	 * True for expandable playlists; onCreateOptionsMenu removes the refresh item when this is
	 * false.
	 */
	private boolean 						needRefreshAction;
	
	/**
	 * The track info dialog's state and its text fields are saved in onSaveInstanceState and read
	 * back in onCreate, so the dialog shows the same content after recreation. showingTrackInfo is
	 * cleared when the dialog is dismissed.
	 */
	boolean 								showingTrackInfo;
	private View 							trackInfoView;
	int 									trackInfoScrollY;
	String 									trackInfoTitle;
	String 									trackInfoAlbum;
	String 									trackInfoArtist;
	String 									trackInfoYear;
	String 									trackInfoShoutcast;
	String 									trackInfoDescription;
	/**
	 * The episode whose info is being fetched while the progress dialog is up. It is saved as
	 * GettingTrackInfo, and onPrepareDialog reads it to start the fetch. Null means nothing to
	 * fetch, and the progress dialog then removes itself.
	 */
	AudioItem 								pendingTrackInfoItem;
	/**
	 * The running fetch; both cancelling the progress dialog and onDestroy cancel it and set it to
	 * null.
	 */
	TrackInfoTask 							trackInfoTask;
	/**
	 * Stream URL compared by isNewBadHtml before a live-stream fetch. Being volatile, a write from
	 * another thread is seen by the main thread.
	 */
	volatile String 						lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager service rather than being built in
	 * place. It decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean 						playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready;
     * onCreate clears it.
     */
    private boolean                         autoPlayPending;
	private boolean							retainingInstance;
    /**
     * Dialog id of the track info view; DIALOG_TRACK_INFO + 1 (3) is the progress dialog shown
     * while the info is fetched.
     */
    private static final int                DIALOG_TRACK_INFO = 2;
	
	private CacheStatusSource 				selectedCacheListener;

    private SeekBar                         seekBar;
    private TextView                        currentTimeView;
    private TextView                        titleView;
    private String                          statusText;
    /**
     * Stays -1 until onCreate looks up a value through AppIdentity; share texts pass it when
     * asking for the app name.
     */
    int                                     themeColor = -1;

    /**
     * Hold a ringtone request while permission dialogs or the system settings screen are up. The
     * type is 1, 2 or 3, as in requestRingtonePermission. -1 in either field means no request is
     * pending, and every exit path resets both.
     */
    private int                             pendingPermissionType = -1;
    private int                             pendingTrackIndex = -1;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; callers check for null
	 * because playback actions can arrive before the bind completes.
	 */
	private AudioService 					audioService;
	/**
	 * audioConnected marks a live binding, and audioBindRequested marks a bind already under way,
	 * so onStart and playTrack do not bind twice. onStop resets both.
	 */
	private boolean 						audioConnected = false;
	private boolean							audioBindRequested = false;
	/**
	 * The most recent cache reconciliation task; onStop cancels it.
	 */
	private PlaylistSyncTask 				playlistSyncTask;
	private AudioCacheService 				audioCacheService;
	/**
	 * cacheServiceBound tracks the live binding and cacheServiceStarted a start already sent, so
	 * onStart starts and binds the cache service only once per start/stop cycle.
	 */
	private boolean 						cacheServiceBound;
	private boolean 						cacheServiceStarted;
    private Playlist 						playlist;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode       				playerType       = PlaybackMode.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast                           toast = null;
	private int                             pendingSeekValue = -536870913;
	private int                             pendingSeekBase = -536870913;
    /**
     * Feature switches. With ringtone, notification or alarm set false, those context actions are
     * ignored. contextShareEnabled gates the per-episode share entry, and shareMenuEnabled gates
     * the toolbar share action.
     */
    private boolean 						ringtoneEnabled = false;

	private boolean 						notificationEnabled = false;
	private boolean 						alarmEnabled = false;
	private boolean 						contextShareEnabled = true;
    private boolean 						shareMenuEnabled = true;

	private boolean 						blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread, as dialog work needs.
     */
    private final Handler handler = new Handler();

	/**
	 * Receivers are created and registered with localBroadcastManager in onStart, then
	 * unregistered and set to null in onStop. A null field therefore means not registered.
	 */
	private PlaylistManagerReceiver 		playlistManagerReceiver;
	private AudioCacheServiceReceiver 		audioCacheReceiver;
	private AudioServiceReceiver 			audioServiceReceiver;
	private SetRingtoneReceiver 			ringtoneReceiver;
    private LocalBroadcastManager 			localBroadcastManager;
	private int 							toolbarColor;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first finds both service and playlist ready
	 * plays it and resets it to -1.
	 */
	private int 							autoPlayTrack = -1;
	private int 							displayRotation = -1;

	// toggles the current time view on and off
	private BlinkTimer 						progressBlinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			// The same runnable shows and hides the time view: with blinkVisible false it hides
			// the view and flips the flag, and the next run shows it again. Successive runs
			// alternate.
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar and current time once a second while playing
	private Runnable 						progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					// Reads the service position on each run and shows 0:00 when it reports -1,
					// for example before anything is prepared.
					int 		position = audioService.getPosition();
					seekBar.setProgress( position );
					String 		timeText = position != -1 ? TimeFormatter.formatTime( position ) : "0:00";
					if ( currentTimeView == null )
						currentTimeView = (TextView) findViewById( R.id.time_current );
					if ( currentTimeView != null )
						currentTimeView.setText( timeText );
					// The runnable posts itself again after 1000 ms only while the service is
					// playing. The loop stops by itself on pause or stop, and something must post
					// it again to restart it.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000L );
				}
			}
		}
	};

	/**
	 * Builds a PendingIntent that asks AudioService to play a track in this playlist with player
	 * type 2. The intent also carries a second PendingIntent that reloads
	 * Podcast38833_playlist.json through the playlist manager, so whoever fires the play intent
	 * can get the playlist back. Download-and-play hands the result to the cache service to fire
	 * later. PendingIntents with the same request code and an equal intent are reused with their
	 * old extras when the flags are 0, so callers pass a fresh code from RequestCodes.next().
	 */
	static PendingIntent createPlayIntent( Context context, Playlist playlist, int trackNumber, String trackTitle, int requestCode )
	{
		Intent playIntent = new Intent( "com.SoldeDex.andapps14.audio.action.PLAY", null, context, AudioService.class );
		playIntent.putExtra( "com.SoldeDex.andapps14.extra.TRACK_INDEX", trackNumber );
		playIntent.putExtra( "com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2 );
		if ( playlist != null )
			playIntent.putExtra( "com.SoldeDex.andapps14.extra.PLAYLIST_ID", playlist.id );
		playIntent.putExtra( "com.SoldeDex.andapps14.extra.PLAYLIST_MANAGER_PREFIX", Podcast38833_PlaylistManager.getActionPrefix() );
		// The title extra is added only when it is non-empty.
		if ( trackTitle != null && !trackTitle.isEmpty() )
			playIntent.putExtra( "com.SoldeDex.andapps14.extra.TITLE", trackTitle );

		Intent		loadIntent = Podcast38833_PlaylistManager.createLoadIntent( context, "Podcast38833_playlist.json" );
		// The load PendingIntent takes its own fresh request code for the same reason the outer
		// one does.
		PendingIntent loadPendingIntent = PendingIntent.getService( context, RequestCodes.next(), loadIntent, 0 );
		playIntent.putExtra( "com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );

		PendingIntent 	pendingIntent = PendingIntent.getService( context, requestCode, playIntent, 0 );
		return pendingIntent;
	}

	/**
	 * Builds share text from the title, an optional parenthesised list of album, artist and
	 * formatted date, then the URI, all placed in the listening_to string. For example, title "Ep
	 * 1" with album "Live" and artist "Band" gives "Ep 1 (Live, Band) " followed by the URI. With
	 * no title only the URI is used, and a null item passes an empty string to listening_to.
	 */
	private String buildTrackDescription( AudioItem audioItem )
	{
		String 			trackInfo = "";
		if ( audioItem != null )
		{
			String 		title = audioItem.title;
			if ( title != null && title.length() > 0 )
			{
				String 		album = audioItem.album;
				String 		artist = audioItem.artist;
				String 		year = audioItem.date;
				boolean 	hasAlbum = album != null && album.length() > 0;
				boolean 	hasArtist = artist != null && artist.length() > 0;
				boolean 	hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of album, artist or year is
				// present, and the present ones join in that fixed order with ", ".
				if ( hasAlbum || hasArtist || hasYear )
				{
					title += " (";
					if ( hasAlbum )
					{
						title += album;
						if ( hasArtist )
							title += ", " + artist;
						if ( hasYear )
						{
							// The date string is parsed by DateParser and shown as a date with an
							// abbreviated month, formatted for the device locale.
							Date			date = DateParser.parse( year );
							String 			formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH );
							title += ", " + formattedDate;
						}
					}
					else if ( hasArtist )
					{
						title += artist;
						if ( hasYear )
						{
							Date			date = DateParser.parse( year );
							String 			formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH );
							title += ", " + formattedDate;
						}
					}
					else if ( hasYear )
					{
						Date			date = DateParser.parse( year );
						String 			formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH );
						title += formattedDate;
					}
					title += ")";
				}
				if ( title.length() > 0 )
					trackInfo = title + " ";
				trackInfo += audioItem.uri;
			}
			else
			{
				String			path = audioItem.uri;
				if ( path != null && path.length() > 0 )
					trackInfo = audioItem.uri;
			}
		}
		String 		description = getString( R.string.listening_to, trackInfo );
		return description;
	}

	/**
	 * Step two of setting a sound: which is 1 for ringtone, 2 for notification and 3 for alarm.
	 * The type and track are first stored in the pending fields so later callbacks know what to
	 * set. With external-storage write permission already granted, the sound is set at once.
	 * Otherwise the request is made either after an explanation dialog or directly, using which as
	 * the request code so onRequestPermissionsResult can tell the types apart.
	 */
	private void requestRingtonePermission( int which, int trackNumber )
	{
		pendingPermissionType = which;
		pendingTrackIndex = trackNumber;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// This which is the dialog button and hides the outer parameter, so
							// the positive branch takes the request code from
							// pendingPermissionType instead.
							switch ( which )
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast38833.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			else
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, which );
		else
		{
			// With permission already held, the sound is set at once and the pending fields are
			// cleared, since no callback will follow.
			switch ( which )
			{
				case 1:
					setAsRingtone( trackNumber, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAsRingtone( trackNumber, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setAsRingtone( trackNumber, RingtoneManager.TYPE_ALARM );
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load Podcast38833_playlist.json, passing a maximum age
	 * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylistFromFile( long maxAgeMilliseconds )
	{
		Intent          intent = new Intent( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.action.LOAD", null, this, Podcast38833_PlaylistManager.class );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38833_playlist.json" );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
		startService( intent );
	}

	/**
	 * Final step of the track info flow. It clears the task and pending item, then on the
	 * handler's thread removes the progress dialog, fills the trackInfo fields and shows the info
	 * dialog, so callers need not be on the UI thread. Artist, album and year are set empty, so
	 * onPrepareDialog hides those rows for this path.
	 */
	void showTrackInfo( final AudioItem audioItem, final StreamInfo streamInfo )
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog, rather than dismissing, makes onCreateDialog build a fresh
					// progress dialog next time.
					removeDialog( DIALOG_TRACK_INFO + 1 );
					String 		shoutcast = "";
					// Stream info is used only when it is non-null and not the shared empty
					// instance. The song title then goes under the item title after a blank line,
					// and a block of status, listeners, peak, maximum and bitrate lines fills the
					// stream status section.
					if ( streamInfo != null && streamInfo != StreamInfo.empty() )
					{
						String 		lineBreak = System.getProperty( "line.separator" );
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
							audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle() : audioItem.title;
						// A non-zero status shows as online; 0 shows as offline.
						int 		status = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcast = getString( status ) + lineBreak +
									getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) + lineBreak +
									getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) + lineBreak +
									getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) + lineBreak +
									getString( R.string.metadata_bitrate, streamInfo.bitrate );
					}
					else
						trackInfoTitle = audioItem.title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml( audioItem.uri );
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file. The toast appears only for a
	 * non-empty message, so menu selections pass null and apply it silently.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
        SharedPreferences       sharedPrefs = getSharedPreferences( "com.SoldeDex.andapps14.SoundBoardActivity", Context.MODE_PRIVATE );
        if ( sharedPrefs != null )
        {
            SharedPreferences.Editor   prefsEditor = sharedPrefs.edit();
            if ( prefsEditor != null )
            {
                prefsEditor.putString( "REPEAT_MODE", repeatMode.name() );
                // commit writes synchronously, so the value is on disk before this returns.
                prefsEditor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast( message );
	}

	/**
	 * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is shown
	 * again.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
				toast.setText( text );
                toast.show();
            }
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back-button
	 * dismissal goes to cancelListener instead.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.yes, listener ).setNegativeButton( android.R.string.no, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to
	 * decide between starting a remote fetch for a live stream and showing empty stream info at
	 * once.
	 */
	private boolean isNewBadHtml( String url )
	{
		boolean		isNew = false;
		if ( url != null && !url.equals( lastBadHtml ) )
			isNew = true;
		return isNew;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String      title = getString( R.string.Podcast38833_activity_title );
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Step one of setting a sound on systems where writing settings needs user consent. Yes opens
	 * the system write-settings screen for this package under request code 50. No or cancel clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission( int which, int trackNumber )
	{
		pendingPermissionType = which;
		pendingTrackIndex = trackNumber;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent  intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.SoldeDex.andapps14") );
							startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Return from the write-settings screen (code 50): if writing is now allowed and a request is
	 * still pending, it moves on to the storage permission step, otherwise the request is dropped.
	 * super always sees the result.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingPermissionType != -1 && pendingTrackIndex != -1 )
					requestRingtonePermission( pendingPermissionType, pendingTrackIndex );
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * The text is kept in statusText so it can be saved and put back after recreation. The
	 * TextView is looked up lazily because playTrack and onStop null titleView.
	 */
	private void setStatusText( String text )
	{
		statusText = text;
		if ( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title);
		if ( titleView != null )
			titleView.setText( text );
	}

	/**
	 * Makes trackNumber current, hands the playlist to the service and starts it with a play
	 * intent. The service is started as well as bound, so playback does not depend on this
	 * screen's binding. The cache's saved progress for the item becomes SEEK_TO when it is 0 or
	 * more, so a half-heard episode resumes. The call does nothing without an adapter item or a
	 * connected service, and it assumes onCreate has set recyclerView.
	 */
	private void playTrack( int trackNumber )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( trackNumber );

		AudioItem 	audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			audioItem = (AudioItem) adapter.getItem( trackNumber );
		if ( audioItem != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;
				audioService.setAutoPlay( true );

				Intent 	intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.SoldeDex.andapps14.extra.TRACK_INDEX", trackNumber );
				int seekTo = -1;
				if ( audioCacheService != null )
					seekTo = audioCacheService.getProgress( audioItem.uri );
				if ( seekTo >= 0 )
					intent.putExtra( "com.SoldeDex.andapps14.extra.SEEK_TO", seekTo );
				startService( intent );
				titleView = null;
				// Binding with the same intent reconnects this screen when the binding was
				// dropped, without a second bind while one is pending.
				if ( !audioConnected )
				{
                    audioBindRequested = true;
					bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
				}
			}
		}
	}

	/**
	 * Hands one track to SetRingtoneService as ringtone, notification or alarm sound, along with
	 * the playlist folder. External storage must be mounted, the playlist and index valid, and the
	 * track not a live stream; each failure shows its own toast. Results come back as broadcasts
	 * to SetRingtoneReceiver.
	 */
	private void setAsRingtone( int trackNumber, int type )
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
            AudioItem   audioItem = null;
			if ( playlist != null )
			{
				if ( playlist.isValidIndex( trackNumber ) )
					audioItem = playlist.getItem( trackNumber );
                if ( audioItem != null )
				{
					if ( audioItem.type.isLiveStream() )
						Toast.makeText(this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG).show();
					else
					{
						TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// With no TelephonyManager the device counts as a phone. Without a phone
						// radio, only notification and alarm sounds can be set; a ringtone request
						// shows the wifi toast instead.
						boolean isConnected = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if ( isConnected || type != RingtoneManager.TYPE_RINGTONE )
						{
							Intent 			intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.SoldeDex.andapps14.SetRingtoneService.AUDIO_ITEM", audioItem );
							intent.putExtra( "com.SoldeDex.andapps14.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_TYPE", type );

							startService( intent );
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		String		typeName;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type );
		}
		return typeName;
	}

	/**
	 * Lower-cases the fixed prefix, giving "podcast_event".
	 */
	private static String buildAnalyticsEventName()
	{
		String      prefix = "Podcast";
		return prefix.toLowerCase() + "_event";
	}

	/**
	 * Opens the episode detail screen for the tapped index; negative ids are ignored. The playlist
	 * is first published through the playlist manager, and CLEAR_TOP brings an episode screen
	 * already in the task back to the top. The launch runs as the action after any interstitial ad
	 * from AdManager.
	 */
	@Override
	public final void onEpisodeClick(int episodeId)
	{
		if (episodeId < 0)
			return;

		// start Podcast38833_Episode
		Intent  intent = new Intent( this, Podcast38833_Episode.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra( "TRACK_INDEX", episodeId);
        Podcast38833_PlaylistManager.setCurrentPlaylist( playlist );
        AdManager.showInterstitial( this, new ActivityLaunchAction( this, intent ));
	}

	/**
	 * Builds the per-episode menu; an invalid index or missing playlist leaves it empty. Playback
	 * and download entries appear only while the cache service is bound. Items that are local, not
	 * remote, or already downloaded get playback controls. Remote items not yet downloaded get
	 * download and stream entries chosen from their cache state. Track info and, when enabled,
	 * share always follow.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int episodeId )
	{
		if (playlist != null && playlist.isValidIndex( episodeId ))
		{
			AudioItem   audioItem = playlist.getItem( episodeId );
			// Set the header title
			if (audioItem != null)
				menu.setHeaderTitle(audioItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title );

            if ( audioCacheService != null )
            {
				if ( audioItem == null || !audioItem.isRemote() || audioItem.isLocalFile() || audioCacheService.isDownloaded(
					audioItem.uri) )
				{
					// not downloadable; show the play options
					boolean         isCurrentTrack = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( episodeId );
					AudioService.PlaybackState playbackState = playlist.state;
					// Play is offered unless this episode is the one playing. A paused current
					// episode therefore gets Play and Stop, plus Rewind when the service position
					// is past 0.
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
						menu.add( AUDIO_CONTEXT_MENU_PLAY_GROUP, episodeId, 0, R.string.audio_context_menu_play);
					if ( isCurrentTrack )
					{
						if ( playbackState == AudioService.PlaybackState.Playing ||
							 playbackState == AudioService.PlaybackState.Preparing )
							menu.add( AUDIO_CONTEXT_MENU_PAUSE_GROUP, episodeId, 0, R.string.audio_context_menu_pause);
						if ( playbackState != AudioService.PlaybackState.Stopped )
						menu.add( AUDIO_CONTEXT_MENU_STOP_GROUP, episodeId, 0, R.string.audio_context_menu_stop);
						if ( audioService != null && audioService.getPosition() > 0 )
							menu.add( AUDIO_CONTEXT_MENU_REWIND_GROUP, episodeId, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress( audioItem.uri ) > 0)
						menu.add( AUDIO_CONTEXT_MENU_REWIND_GROUP, episodeId, 0, R.string.audio_context_menu_rewind);
					if ( audioItem != null && audioCacheService.isDownloaded( audioItem.uri ) )
						menu.add( AUDIO_CONTEXT_MENU_DELETE_GROUP, episodeId, 0, R.string.audio_context_menu_delete);
				}
				else
				{
					// downloadable item
					if ( downloadEnabled )
					{
						CacheItem.CacheState downloadState = audioCacheService.getStatus( audioItem.uri );
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing. While it streams only plain Download appears, because
						// download-and-play would restart what is already playing.
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED &&
											  downloadState != CacheItem.CacheState.DOWNLOADING &&
											  downloadState != CacheItem.CacheState.DOWNLOADED &&
											  downloadState != CacheItem.CacheState.PLAYING;
						if ( canDownload )
						{
							if ( audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING )
								menu.add( AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP, episodeId, 0, R.string.audio_context_menu_download_and_play);
							menu.add( AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP, episodeId, 0, R.string.audio_context_menu_download);
						}
					}
					// cancel download
					if ( audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING )
						menu.add( AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP, episodeId, 0, R.string.audio_context_menu_cancel_download );
					// stream
					CacheItem.CacheState streamState = audioCacheService.getStatus( audioItem.uri );
					// Stream is hidden while the item streams, downloads, plays, or is already
					// downloaded.
					boolean canStream = streamState != CacheItem.CacheState.STREAMING &&
										streamState != CacheItem.CacheState.DOWNLOADING &&
										streamState != CacheItem.CacheState.DOWNLOADED &&
										streamState != CacheItem.CacheState.PLAYING;
					if ( canStream )
						menu.add( AUDIO_CONTEXT_MENU_STREAM_GROUP, episodeId, 0, R.string.audio_context_menu_stream );
					boolean         isCurrentTrack = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( episodeId );
					if ( isCurrentTrack && audioService.isPlaying() )
						menu.add( AUDIO_CONTEXT_MENU_PAUSE_GROUP, episodeId, 0, R.string.audio_context_menu_pause);
					// For remote items Pause needs the service to be playing, and Stop needs it
					// playing or paused, both for the current episode only.
					if ( isCurrentTrack && ( audioService.isPlaying() || audioService.isPaused() ) )
					{
						menu.add( AUDIO_CONTEXT_MENU_STOP_GROUP, episodeId, 0, R.string.audio_context_menu_stop);
						if ( audioService != null && audioService.getPosition() > 0 )
							menu.add( AUDIO_CONTEXT_MENU_REWIND_GROUP, episodeId, 0, R.string.audio_context_menu_rewind);
					}
					else if ( audioCacheService.getProgress( audioItem.uri ) > 0 )
						menu.add( AUDIO_CONTEXT_MENU_REWIND_GROUP, episodeId, 0, R.string.audio_context_menu_rewind);
				}
            }

			// track info, whose group onContextItemSelected handles
			menu.add( AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP, episodeId, 0, R.string.audio_context_menu_track_info );

            // share
			if ( contextShareEnabled )
				menu.add( AUDIO_CONTEXT_MENU_SHARE_GROUP, episodeId, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist this screen shows;
	 * broadcasts and prev/next use it to decide whether the service or the local playlist is acted
	 * on.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean		isPlaying = false;
		if ( audioService != null && playlist != null )
			isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
		return isPlaying;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The share action is forced into the toolbar with its icon, or removed when disabled. The
	 * refresh item is kept only for expandable playlists; a spinner requested before the menu
	 * existed is started here through showRefreshProgress.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater 		inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if ( shareMenuEnabled )
		{
			MenuItem		shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh);
			if ( refreshInProgress )
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true );
	}

	/**
	 * Runs each time the menu is shown, so Go to current track becomes visible only while the
	 * service holds this playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem    gotoItem = menu.findItem( R.id.goto_current_track);
		if ( gotoItem != null )
		{
			boolean     enabled = false;
            if ( playlist != null && audioService != null )
			{
                if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.getCurrentIndex() != -1 )
					enabled = true;
			}
			gotoItem.setVisible( enabled );
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions. Refresh stores the list scroll position, starts an expand that
	 * spins the refresh icon, and logs an event. Go to current track opens the episode screen with
	 * the same checks onPrepareOptionsMenu uses. Share text prefers the service's now-playing
	 * text, then a description of the playlist's current item, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent intent = new Intent( this, PodcastPreferences.class );
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
			{
				boolean         doCurrent = false;
				int             currentIndex = -1;
				if ( playlist != null && audioService != null )
				{
					Playlist        serviceList = audioService.getPlaylist();
					doCurrent = playlist.isSamePlaylist( serviceList );
					currentIndex = playlist.getCurrentIndex();
				}
				if ( doCurrent && currentIndex != -1 )
				{
					Intent  episodeIntent = new Intent( this, Podcast38833_Episode.class );
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra( "TRACK_INDEX", currentIndex);
					Podcast38833_PlaylistManager.setCurrentPlaylist( playlist );
					startActivity( episodeIntent );
				}
				else
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
			case R.id.refresh:
				savePlaybackPosition();
				startPlaylistExpand();

				// The analytics event itself is sent with fixed strings on the next line.
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent( "Podcast", "Refresh", "Podcast38833" );
				handled = true;
				break;
			// Repeat choices count as handled only when a playlist exists; otherwise super gets
			// the item.
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			// The shuffle cases change the playlist but leave handled false, so the item is passed
			// to super as well.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if ( playlist != null )
					playlist.shuffleMode = shuffleMode;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if ( playlist != null )
					playlist.shuffleMode = shuffleMode;
				break;
			}
			case R.id.stop:
                if ( audioService != null )
                    startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
				break;
            case R.id.share:
			{
				String nowPlaying = "";
				boolean		serviceRunning = audioService != null && audioService.hasNowPlaying();
				if ( serviceRunning )
				{
                    String serviceMessage = audioService.getNowPlayingText();
                    // The service text is skipped when empty or equal to the no_track string, and
                    // the current item's URI is then added on its own or after a space.
                    if (serviceMessage != null && serviceMessage.length() > 0 && ! serviceMessage.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, serviceMessage);
                    // also include uri of current track
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null )
					{
						if ( nowPlaying.length() > 0 )
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
					nowPlaying = buildTrackDescription( playlist.getCurrentItem() );

				if ( nowPlaying.length() == 0 )
					nowPlaying = getString( R.string.listening_to, AppIdentity.getAppName(this, themeColor ) );

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
				startActivity( shareIntent );
				handled = true;
				break;
			}
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
		else
			return true;
	}

	/**
	 * The item id is the episode index and the group picks the action; an id of -1 goes straight
	 * to super. Ringtone actions check write-settings consent first, then storage permission.
	 * Pause, stop and rewind act on the service only when it holds this playlist and the episode
	 * is current. Download actions go through the bound cache service, or, when it is unbound, as
	 * start intents to AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean 			handled = false;
		int 				groupId = item.getGroupId();
		int 				episodeId = item.getItemId();
		if ( episodeId != -1 )
		{
			switch ( groupId )
			{
				case AUDIO_CONTEXT_MENU_SHARE_GROUP:
					if ( contextShareEnabled )
					{
						Intent 				shareIntent = null;
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( episodeId);
							if ( audioItem != null )
							{
								String  trackDescription = buildTrackDescription( audioItem );
								if ( trackDescription.length() == 0 )
									trackDescription = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor ));
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
							}
							else
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if ( shareIntent != null )
						{
							startActivity( shareIntent );
							handled = true;
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
					if (ringtoneEnabled)
					{
						// Without write-settings consent, requestWriteSettingsPermission runs
						// first, and onActivityResult later calls requestRingtonePermission with
						// the stored type and track.
						if ( canWriteSettings() )
							requestRingtonePermission( 1, episodeId );
						else
							requestWriteSettingsPermission( 1, episodeId );
						handled = true;
					}
					break;
				case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP:
					if (notificationEnabled)
					{
						if ( canWriteSettings() )
							requestRingtonePermission( 2, episodeId );
						else
							requestWriteSettingsPermission( 2, episodeId );
						handled = true;
					}
					break;
				case AUDIO_CONTEXT_MENU_ALARM_GROUP:
					if (alarmEnabled)
					{
						if ( canWriteSettings() )
							requestRingtonePermission( 3, episodeId );
						else
							requestWriteSettingsPermission( 3, episodeId );
						handled = true;
					}
					break;
				// Play and Stream both go through playTrack, which resumes from saved cache
				// progress when there is any.
				case AUDIO_CONTEXT_MENU_PLAY_GROUP:
				case AUDIO_CONTEXT_MENU_STREAM_GROUP:
					{
						playTrack( episodeId );

                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent( "Podcast", "Play", "Podcast38833" );
					}
					break;
				case AUDIO_CONTEXT_MENU_PAUSE_GROUP:
					if ( audioService != null && playlist != null )
					{
						boolean         serviceIsCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
						if ( serviceIsCurrent && playlist.isCurrentIndex( episodeId ) )
						{
							audioService.playerType = 2;
							audioService.setAutoPlay( true );
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_STOP_GROUP:
					if ( audioService != null && playlist != null )
					{
						boolean         serviceIsCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
						if ( serviceIsCurrent && playlist.isCurrentIndex( episodeId ) )
						{
							audioService.playerType = 2;
							audioService.setAutoPlay( true );
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_REWIND_GROUP:
					if ( audioService != null && playlist != null )
					{
						boolean         rewound = false;
						boolean         serviceIsCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
						if ( serviceIsCurrent && playlist.isCurrentIndex( episodeId ) )
						{
							// Rewinding the current episode also seeks the service to 0, and its
							// saved cache progress is set to 0 too, so a later play does not jump
							// back.
							audioService.playerType = 2;
							audioService.setAutoPlay( true );
							audioService.seekTo( 0 );
                            if (audioCacheService != null)
                                audioCacheService.setProgress( playlist.getUri( episodeId ), 0 );
                            rewound = true;
						}
						else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress( playlist.getUri( episodeId ), 0 );
                            rewound = true;
                        }
						// The list is redrawn so rows reflect the reset progress.
						if ( rewound )
						{
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
						}
					}
					break;
                case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( episodeId );
						// Only remote, non-live items can be downloaded; others fall through with
						// nothing done.
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
                        {
                            // A fresh request code keeps this play PendingIntent from merging with
                            // one made earlier for another episode.
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = createPlayIntent( this, playlist, episodeId, audioItem.title, requestCode );
                            if ( playPendingIntent != null )
                            {
                                if ( audioCacheService != null )
                                    audioCacheService.downloadFile( audioItem.uri, false, true, playPendingIntent );
                                else
                                {
                                    Intent 	intent = new Intent( "com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.SoldeDex.andapps14.extra.FROM_URI", audioItem.uri );
                                    intent.putExtra( "com.SoldeDex.andapps14.extra.AUTOPLAY", true );
                                    intent.putExtra( "com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT", playPendingIntent );
                                    startService( intent );
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                // Returns at once, skipping the analytics event.
                                return true;
                            }

                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent( "Podcast", "Play", "Podcast38833" );
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( episodeId );
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
                        {
                            if ( audioCacheService != null )
                                audioCacheService.downloadFile( audioItem.uri, false );
                            else
                            {
                                Intent 	intent = new Intent( "com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.SoldeDex.andapps14.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.SoldeDex.andapps14.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( episodeId );
                        if ( audioItem != null )
                        {
                            audioCacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DELETE_GROUP:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( episodeId );
                        if ( audioItem != null )
						{
							if ( audioCacheService != null )
								audioCacheService.deleteCachedFile( audioItem.uri );
							else
							{
								Intent 	intent = new Intent( "com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.SoldeDex.andapps14.extra.FROM_URI", audioItem.uri );
								startService( intent );
							}
						}
                    }
                    break;
				case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( episodeId );
						if ( audioItem != null )
						{
							audioItem.type.isLiveStream();
							// Storing the item before showDialog matters: onPrepareDialog for the
							// progress dialog reads pendingTrackInfoItem to choose and start the
							// fetch.
							pendingTrackInfoItem = audioItem;
							showDialog( DIALOG_TRACK_INFO + 1 );
						}
					}
					break;
				default:
					return super.onContextItemSelected( item );
			}
			// Every listed group counts as handled here, even when a disabled flag or a null check
			// meant nothing was done, so super never sees those items.
			handled = true;
		}
		if (!handled)
			return super.onContextItemSelected(item);
		else
			return true;
	}

	/**
	 * Builds the two managed dialogs. The info dialog keeps its inflated layout in trackInfoView
	 * for onPrepareDialog to fill, and OK or cancel clears showingTrackInfo so it is not brought
	 * back after recreation. The progress dialog's cancel stops the fetch and removes the dialog
	 * so a fresh one is created next time.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog		dialog = null;
		switch (id)
		{
            case DIALOG_TRACK_INFO:
            {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null );
				AlertDialog.Builder 		builder = new AlertDialog.Builder(this);
				builder.setView( trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
            }
			case DIALOG_TRACK_INFO + 1:
				{
					ProgressDialog prog = new ProgressDialog(this);
					prog.setMessage( getString(R.string.getting_track_info ));
					prog.setIndeterminate(true);
					prog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cleanup runs only while a fetch is live; once showTrackInfo has
							// cleared trackInfoTask, a late cancel leaves the dialog to that
							// method.
							if ( trackInfoTask != null )
							{
								trackInfoTask.cancel( true );
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog( DIALOG_TRACK_INFO + 1 );
							}
						}
					});
					dialog = prog;
				}
				break;

            default:
                dialog = super.onCreateDialog(id);
                break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section's heading, divider line and text are shown only when their
	 * value is non-empty and set GONE otherwise. An empty title falls back to track_has_no_title.
	 * For the progress dialog, the fetch for pendingTrackInfoItem starts here; with no item the
	 * dialog removes itself.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
        if ( id == DIALOG_TRACK_INFO )
		{
			// Filling is skipped when the dialog is not flagged as showing or its layout has not
			// been inflated.
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView                    textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString( R.string.track_has_no_title));

				View						headingView = trackInfoView.findViewById( R.id.artist_heading );
				View						lineView = trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				headingView = trackInfoView.findViewById( R.id.album_heading );
				lineView = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) trackInfoView.findViewById(R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				headingView = trackInfoView.findViewById( R.id.year_heading );
				lineView = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) trackInfoView.findViewById(R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
				lineView = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				headingView = trackInfoView.findViewById( R.id.description_heading );
				lineView = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) trackInfoView.findViewById(R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null)
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						// The scroll is posted so it runs after the text is laid out; scrolling
						// earlier has no content height to move within, and the restored
						// trackInfoScrollY would be lost.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == DIALOG_TRACK_INFO + 1 )
		{
            // Live streams fetch remote stream info, asset files read metadata from a file
            // descriptor, and other items read metadata from their URI. Each task is stored in
            // trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem     audioItem = pendingTrackInfoItem;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
					// A live stream whose URL equals lastBadHtml skips the network fetch and goes
					// straight to the info dialog with empty stream info.
					if ( isNewBadHtml( audioItem.uri ) )
					{
						pendingTrackInfoItem = audioItem;
						// handler for async stream info fetch; a failed fetch marks this stream as
						// bad for the next request.
						RemoteInfoTask.ResultListener     listener = new Podcast38833ResultListener( this, audioItem );

						RemoteInfoTask      remoteTask = new RemoteInfoTask( listener );
						trackInfoTask = remoteTask;
						remoteTask.execute( new String[]{ audioItem.uri } );
					}
					else
						showTrackInfo( audioItem, StreamInfo.empty() );
                }
                else
                {
					pendingTrackInfoItem = audioItem;
                    // handler for metadata fetch
                    InfoCallback     listener = new Podcast38833InfoCallback( this, audioItem );

					if ( audioItem.isAsset() )
					{
						AssetInfoTask       assetTask = new AssetInfoTask( listener );
						trackInfoTask = assetTask;
						try
						{
							String 		path = audioItem.uri;
							String      folder = playlist.folder;
							// A non-empty playlist folder is prefixed to the asset path; for
							// example folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
							if ( folder != null && !"".equals( folder ) )
								path = folder + "/" + path;
							AssetFileDescriptor afd = getAssets().openFd( path );
							assetTask.execute( new AssetFileDescriptor[]{ afd } );
						}
						catch ( IOException ex )
						{
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if ( handler != null )
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo( audioItem, null );
									}
								});
						}
					}
					else
					{
						IcyMetadataTask        fileTask = new IcyMetadataTask( listener );
						trackInfoTask = fileTask;
						fileTask.execute( new String[]{ audioItem.uri } );
					}
                }
            }
            else
            {
                // Posting defers the removal until after the current show/prepare call returns,
                // rather than removing the dialog while it is being prepared.
                if ( handler != null )
                    handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( DIALOG_TRACK_INFO + 1 );
						}
					});
            }
		}
	}

    /**
     * Reacts to cache service broadcasts. Status changes redraw the list, deletions of a file from
     * this playlist show a toast, and error messages are shown as toasts. When either cache file
     * this screen requested has loaded, a new sync task reconciles the cache with the playlist and
     * the list is redrawn.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ( "com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
					  "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				String      fromUri = intent.getStringExtra( "com.SoldeDex.andapps14.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( playlist != null )
						playlist.indexOfUri( fromUri );
				}
			}
			else if ( "com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals( action ) )
			{
				String      fromUri = intent.getStringExtra( "com.SoldeDex.andapps14.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 )
				{
					boolean		matchesPlaylist = playlist != null && playlist.indexOfUri( fromUri ) != -1;
					if ( matchesPlaylist )
						Toast.makeText( Podcast38833.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( "com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals( action ) )
			{
				String		loadedFilename = intent.getStringExtra( "com.SoldeDex.andapps14.extra.FILENAME" );
                // These names match the setCurrentFile and requestLoad calls in
                // cacheServiceConnection and onStart.
                if ( loadedFilename != null && ( loadedFilename.equals( "audio_cache.dat" ) || loadedFilename.equals( "Podcast38833_cache.dat" ) ) )
                {
                    playlistSyncTask = new PlaylistSyncTask();
                    if ( playlistSyncTask != null )
                        playlistSyncTask.execute( new Void[0]);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
                }
			}
			else if ( "com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals( action ) )
			{
			}
			else if ( "com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals( action ) )
			{
				String      error = intent.getStringExtra( "com.SoldeDex.andapps14.extra.ERROR_MESSAGE" );
				if ( error != null && error.length() > 0 )
					Toast.makeText( Podcast38833.this, error, Toast.LENGTH_LONG ).show();
			}
        }
    }

	/**
	 * Reacts to player broadcasts only while the service holds this screen's playlist, so events
	 * about another playlist change nothing here. State changes redraw the list, position updates
	 * move the seek bar and time label, and errors replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( isPlayingPlaylist() )
			{
				if ( "com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals( action ))
				{
					intent.getStringExtra( "com.SoldeDex.andapps14.extra.STATE" );
					intent.getIntExtra( "com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0 );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				}
                else if ( "com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
                {
                }
                else if ( "com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals( action ))
                {
                }
				else if ( "com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals( action ))
				{
					if ( seekBar != null )
					{
						// A missing position extra counts as 0.
						int 		seekPosition = intent.getIntExtra( "com.SoldeDex.andapps14.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( seekPosition );
						if ( currentTimeView == null )
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText( TimeFormatter.formatTime(seekPosition) );
					}
				}
				else if ( "com.SoldeDex.andapps14.broadcast.ERROR".equals( action ))
				{
					String 		error = intent.getStringExtra( "com.SoldeDex.andapps14.extra.ERROR_MESSAGE" );
					if ( error != null )
						setStatusText( error );
				}
			}
		}
	}

	/**
	 * Registered for the SetRingtoneService result actions; both branches are empty, so a result
	 * produces no UI here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.SoldeDex.andapps14.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Handles playlist manager results. A loaded playlist takes the saved repeat and shuffle
	 * modes, is attached to the service, shown and saved again. A failed load starts an expand
	 * from resources. An expanded playlist is handled like a loaded one, minus the save, and stops
	 * the refresh spinner. An ERROR_EXPANDING status also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
			{
				// Worked out before playlist is replaced, so it compares the service's list
				// against the playlist shown until now: the service takes the new list only if it
				// had none or held this one.
				boolean 								replacePlaylist = audioService != null &&
				( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode         repeatMode = getRepeatMode();
				Playlist.ShuffleMode        shuffleMode = getPlaybackOrder();
				Playlist                    newPlaylist = Podcast38833_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService( playlist );
					refreshPlaylistAdapter();
					savePlaylist();
					if ( replacePlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
			{
				startPlaylistExpand();
			}
			else if ( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
				boolean 								replacePlaylist = audioService != null &&
				( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode         repeatMode = getRepeatMode();
				Playlist.ShuffleMode        shuffleMode = getPlaybackOrder();
				Playlist                    newPlaylist = Podcast38833_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService( playlist );
					refreshPlaylistAdapter();
					if ( replacePlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
			{
			}
			else if ( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				String                  statusName = intent.getStringExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.STATUS" );
				if ( statusName != null )
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus   status = PlaylistStatus.valueOf( statusName );
					switch ( status )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// refresh action failed, stop the spinning progress action
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives the service a new copy of this playlist while keeping its current track. If the
	 * service holds a different playlist with another identity, it returns and leaves that one
	 * alone. Otherwise the old current index is kept when it still points at the service's track;
	 * if not, the track is searched by item and then by URI. For example, if one episode is added
	 * at the top, index 4 no longer matches, and indexOf finds the track at 5.
	 */
	private void attachPlaylistToService( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist	 oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null )
			{
				Playlist.ensureInitialized();
				if ( oldPlaylist != playlist )
				{
					if ( !oldPlaylist.isSamePlaylist( newPlaylist ) )
						return;
					// keep the current track index if it still holds the service's track
					int newTrackIndex = oldPlaylist.getCurrentIndex();
					if ( newTrackIndex == -1 || !newPlaylist.isValidIndex( newTrackIndex ) || !AudioItem.areSame( newPlaylist.getItem( newTrackIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if ( serviceAudioItem != null )
						{
							// find it in the new playlist
							newTrackIndex = newPlaylist.indexOf( serviceAudioItem );
							// if it's not in the list, search by URI
							if ( newTrackIndex == -1 )
								newTrackIndex = newPlaylist.indexOfUri( serviceAudioItem.uri );
						}
						else
							newTrackIndex = -1;
					}
					if ( newPlaylist.isValidIndex( newTrackIndex ) )
						newPlaylist.setCurrentIndex( newTrackIndex );
				}
				// The new playlist takes the service's playback state, so rows and menus show the
				// real state straight away.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 2;
		}
	}

	/**
	 * On connect, a non-empty service playlist with the same identity replaces this screen's copy,
	 * so the UI shows the live object with its current track and state. An empty or missing one is
	 * replaced by ours. A cache sync then runs, and a pending autoplay starts: the requested track
	 * first, otherwise track 0. All of this needs a playlist; otherwise autoplay waits for
	 * refreshPlaylistAdapter.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName comp, IBinder binder )
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();

			audioConnected = true;

			if ( playlist != null && audioService != null )
			{
				Playlist serviceList = audioService.getPlaylist();
				if ( serviceList != null && serviceList.size() != 0 )
				{
					// the audio service already holds a playlist; take it over if it is ours
					if ( playlist.isSamePlaylist( serviceList ) )
					{
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setAutoPlay( true );

						// update playlist adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( serviceList );
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					audioService.setAutoPlay( true );
				}
				playlistSyncTask = new PlaylistSyncTask();
				if ( playlistSyncTask != null )
					playlistSyncTask.execute( new Void[0] );

                if ( autoPlayTrack >= 0 )
                {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
					playTrack( 0 );
                    autoPlayPending = false;
                }
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected( ComponentName comp )
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioConnected = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file and asked to load this
	 * screen's file, which later sends a LOADED broadcast and another sync. The service becomes
	 * the adapter's cache status source, and a sync starts at once. On disconnect the adapter
	 * loses its source, so rows stop showing cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName comp, IBinder binder )
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.requestLoad( "Podcast38833_cache.dat" );

			// set cache status
			if ( audioService != null && playlist != null &&
				playlist.isSamePlaylist( audioService.getPlaylist() ) )
				audioService.setAutoPlay( true );

			// update playlist adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheStatusSource( audioCacheService );

			playlistSyncTask = new PlaylistSyncTask();
			if ( playlistSyncTask != null )
				playlistSyncTask.execute( new Void[0] );
		}

		@Override
		public void onServiceDisconnected( ComponentName comp )
		{
			cacheServiceBound = false;
            selectedCacheListener = null;

			// update playlist adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheStatusSource( (CacheStatusSource) null );
		}
	};

	/**
	 * Reconciles cache records with files on disk and with the player, off the UI thread. For each
	 * cached playlist item: pinned entries whose file is gone are unpinned, downloaded ones are
	 * pinned or reset to NONE by whether the file exists, queued ones are downloaded again when
	 * storage is writable, and playing or streaming marks on other tracks become STOPPED. It
	 * returns whether anything changed, so onPostExecute can redraw the list.
	 */
	final class PlaylistSyncTask extends AsyncTask
	{
		public PlaylistSyncTask()
		{
		}

		@Override
		protected final Object doInBackground( Object[] args )
		{
			boolean         anyFilesChanged = false;
			AudioCacheService audioCacheService = Podcast38833.this.audioCacheService;
			if ( playlist != null && audioCacheService != null )
			{
				// handle any audio items that are now (or no longer) in the cache
				boolean cachingEnabled = StorageState.isReadable();
				boolean queueingEnabled = StorageState.isWritable();
				if ( audioService != null )
				{
					boolean         queueIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
					// When the service is on another playlist, the empty item stands in for the
					// current track, so no row here takes the service's playing state.
					AudioItem       currentItem = queueIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int             count = playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop early.
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null )
						{
							String fromUri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs( currentItem );
							if ( audioCacheService.isCached( fromUri ) )
							{
								CacheItem cacheItem = audioCacheService.getItem( fromUri );
								// sync persistent
								if ( cacheItem.pinned )
								{
									boolean fileExists = false;
									if ( cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File cacheFile = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
										if ( cacheFile.exists() )
											fileExists = true;
									}
									if ( !fileExists )
									{
										audioCacheService.setPinned( fromUri, false );
										anyFilesChanged = true;
									}
								}
								else if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED )
								{
									boolean fileExists = false;
									if ( cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File cacheFile = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
										if ( cacheFile.exists() )
											fileExists = true;
									}
									// make it persistent if enabled and the file exists
									if ( fileExists )
										audioCacheService.setPinned( fromUri, true );
									else
										audioCacheService.setStatus( fromUri, CacheItem.CacheState.NONE );
									anyFilesChanged = true;
								}
								// sync playing status
								CacheItem.CacheState status = cacheItem.status;
								if ( queueingEnabled && status == CacheItem.CacheState.QUEUED )
								{
									if ( audioItem.isRemote() && !audioItem.type.isLiveStream() )
										audioCacheService.downloadFile( audioItem.uri, false );
								}
								else if ( status == CacheItem.CacheState.PLAYING ||
										  status == CacheItem.CacheState.STREAMING )
								{
									if ( !queueIsPlaying || !isCurrent )
									{
										audioCacheService.setStatus( fromUri, CacheItem.CacheState.STOPPED );
										anyFilesChanged = true;
									}
								}
							}
							// set the actual playing status
							if ( queueIsPlaying && isCurrent )
							{
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
										audioCacheService.setStatus( fromUri, CacheItem.CacheState.STREAMING );
									else
										audioCacheService.setStatus( fromUri, CacheItem.CacheState.PLAYING );
									anyFilesChanged = true;
								}
								else if ( audioService.isPaused() )
								{
									audioCacheService.setStatus( fromUri, CacheItem.CacheState.PAUSED );
									anyFilesChanged = true;
								}
							}
						}
					}
				}
				else
				{
					int             count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null )
						{
							String          fromUri = audioItem.uri;
							if ( audioCacheService.isCached( fromUri ) )
							{
								CacheItem cacheItem = audioCacheService.getItem( fromUri );
								// sync persistent
								if ( cacheItem.pinned )
								{
									boolean fileExists = false;
									if ( cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File cacheFile = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
										if ( cacheFile.exists() )
											fileExists = true;
									}
									if ( !fileExists )
									{
										audioCacheService.setPinned( fromUri, false );
										anyFilesChanged = true;
									}
								}
								else if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED )
								{
									boolean fileExists = false;
									if ( cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File cacheFile = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
										if ( cacheFile.exists() )
											fileExists = true;
									}
									// make it persistent if enabled and file exists
									if ( fileExists )
										audioCacheService.setPinned( fromUri, true );
									else
										audioCacheService.setStatus( fromUri, CacheItem.CacheState.NONE );
									anyFilesChanged = true;
								}
							}
						}
					}
				}
			}
			else if ( playlist != null )
			{
				AudioCacheService service = audioCacheService;
			}
			return new Boolean( anyFilesChanged );
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			// A cancelled task never redraws, even when it changed records before stopping.
			boolean     filesChanged = !isCancelled() && ( (Boolean) result ).booleanValue();
			if ( filesChanged && recyclerView != null )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current track, in this activity's preferences. refreshPlaylistAdapter
	 * scrolls back to listIndex.
	 */
	private void savePlaybackPosition()
	{
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", listIndex );
					if ( playlist != null )
					{
						String playerState = playlist.state.name();
						editor.putString("playerState", playerState );
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Playlists built, loaded or expanded here start with repeat OFF, whatever setRepeatMode
	 * stored.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Gives the shuffle mode that new, loaded and expanded playlists start with, which is
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Publishes the playlist through the manager's shared slot before sending SAVE, so the service
	 * saves this object to Podcast38833_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent 		intent = new Intent( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.action.SAVE", null, this, Podcast38833_PlaylistManager.class );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38833_playlist.json" );
		Podcast38833_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean         canReachParent = navigationHelper.isReachable( this, "material" );
		return canReachParent;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[]          classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Sets up the list and restores dialog, status and refresh state from the bundle, then reads
	 * the autoplay track from the intent. If the playlist manager is idle, an expandable playlist
	 * is loaded from its JSON file; otherwise a playlist is built directly from the resource
	 * arrays and shown. If the manager is busy, only the refresh flags and spinner are restored,
	 * and its broadcast delivers the playlist later.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle(R.string.Podcast38833_activity_title );

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColor == -1 )
            themeColor = AppIdentity.getId( this, "com.SoldeDex.andapps14.Podcast38833" );

		boolean 	trackInfoRequested = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			trackInfoRequested = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackInfoItem != null )
				trackInfoRequested = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setStatusText( statusText );

            refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

        Intent 	intent = getIntent();
        if ( intent != null )
        {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		boolean 	isLoading = Podcast38833_PlaylistManager.isLoading(this);
		if ( !isLoading )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast38833_track_types, R.array.Podcast38833_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Normally files up to 86400000 ms (24 hours) old are accepted; while a track info
				// dialog is being restored, 0 is passed instead.
				loadPlaylistFromFile( !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L );
			}
			else
			{
				Playlist.PlaylistBuilder 	builder = new Playlist.PlaylistBuilder( this );
				// The same id string as startPlaylistExpand, so both ways of building the playlist
				// give it one identity.
				builder.id = "Podcast38833/podcast_playlist_195350_57219_38833";
				Playlist.PlaylistBuilder 	trackBuilder = builder.addTracks( this, R.array.Podcast38833_track_files, R.array.Podcast38833_track_titles, R.array.Podcast38833_track_descriptions, R.array.Podcast38833_track_types );
				trackBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
				trackBuilder.shuffleMode = getPlaybackOrder();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast38833_Episode";
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
            // On a first start expandability is worked out again; after recreation the restored
            // value is kept.
            if ( savedInstanceState == null )
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast38833_track_types, R.array.Podcast38833_track_files );
			if ( Podcast38833_PlaylistManager.isExpanding( this ) )
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC );

        AdManager.loadBanner( this, (LinearLayout) findViewById(R.id.contentAdLayout ) );

        // get the rotation of the screen
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist and cache source,
	 * then scrolls to the stored listIndex. When the service is ready, a pending autoplay starts
	 * only if the service is stopped, or paused on another playlist, so a paused episode of this
	 * playlist is not restarted.
	 */
	private void refreshPlaylistAdapter()
	{
        if ( recyclerView == null )
            return;
		if ( recyclerView.getAdapter() == null )
        {
            PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38833 );
            recyclerView.setAdapter( adapter );
        }
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
				if ( audioCacheService != null )
					adapter.setCacheStatusSource( audioCacheService );
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE );
		if ( preferences != null )
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}

		if ( playlist != null && audioService != null )
		{
            if ( autoPlayTrack >= 0 )
            {
                boolean     playlistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !playlistIsPlaying ) )
						playTrack( autoPlayTrack );
				// The requested track is consumed even when the service was busy and nothing was
				// played.
				autoPlayTrack = -1;
            }
            else
            {
                if ( !autoPlayPending )
                    return;
                boolean     playlistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !playlistIsPlaying ) )
						playTrack( 0 );
            }
            autoPlayPending = false;
		}
	}

	/**
	 * Write-settings consent exists from API 23; earlier systems always allow it.
	 */
	private boolean canWriteSettings()
	{
		boolean		canWrite;
		if (Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

    /**
     * With the refresh item available, its action view is expanded as a spinner. Without it, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView(refreshMenuItem );
			refreshInProgress = false;
		}
		else
            refreshInProgress = true;
    }

    private void hideRefreshProgress()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * Podcast38833_playlist.json. First an empty playlist with the same id and modes goes into the
	 * manager's shared slot. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING; both stop the spinner started here.
	 */
	private void startPlaylistExpand()
	{
		Intent          intent = new Intent( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38833_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.id = "Podcast38833/podcast_playlist_195350_57219_38833";
		builder.expansionMode = Playlist.ExpansionMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = getRepeatMode();
		builder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast38833_Episode";
		Podcast38833_PlaylistManager.setCurrentPlaylist( builder.build() );

		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38833_track_files );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38833_track_titles );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38833_track_descriptions );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38833_track_types );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast38833_playlist.json" );
		intent.putExtra( "com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		showRefreshProgress();
	}

	/**
	 * Cancels any info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads. The scroll offset comes from the live scroll view only while
	 * the info dialog is showing, so a restored dialog reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);
		if ( pendingTrackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View v = trackInfoView.findViewById( R.id.scrollview );
			if ( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Transport buttons. Play hands the playlist to the service and plays its current index.
	 * Previous and next go through the service when it holds this playlist, otherwise they move
	 * the local playlist and redraw. Shuffle toggles with a toast, and repeat cycles OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
            if ( id == R.id.play )
			{
                if ( audioService != null )
                {
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    int     currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", currentTrack );
                    intent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent( "Podcast", "Play", "Podcast38833" );
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                    startService( new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                    startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if ( id == R.id.prev )
            {
                if ( isPlayingPlaylist() )
                    startService( new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingPlaylist() )
					startService( new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if ( playlist != null )
                {
					playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
					}
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if ( id == R.id.indicator_shuffle )
            {
                Playlist.ShuffleMode shuffleState = playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : getPlaybackOrder();
                if ( shuffleState == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    shuffleState = Playlist.ShuffleMode.SHUFFLE;
                    showToast( getString(R.string.audio_shuffle_is_on) );
                }
				else
                {
                    shuffleState = Playlist.ShuffleMode.SEQUENTIAL;
                    showToast( getString(R.string.audio_shuffle_is_off) );
                }
                if ( playlist != null )
                    playlist.shuffleMode = shuffleState;
            }
			else if ( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Binds AudioService, which BIND_AUTO_CREATE creates if needed. AudioCacheService is both
	 * started and bound, so it outlives this binding. When the cache service is still bound from
	 * before, it is only asked to reload this screen's cache file. The four local receivers are
	 * registered once each, and their null checks keep repeated starts from registering twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayMode( this );
		// audioBindRequested stops a second bind while an earlier one has not yet connected.
		if ( !audioConnected && !audioBindRequested )
		{
            audioBindRequested = true;
			Intent intent = new Intent( "com.SoldeDex.andapps14.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
		}
		if ( !cacheServiceBound && !cacheServiceStarted )
		{
            cacheServiceStarted = true;
			Intent 	intent = new Intent( "com.SoldeDex.andapps14.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService(intent);
			bindService( intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT );
		}
		else if ( cacheServiceBound && audioCacheService != null )
		{
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.requestLoad( "Podcast38833_cache.dat" );
		}
		if ( audioCacheReceiver == null )
		{
			IntentFilter	filter = new IntentFilter( "com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.SoldeDex.andapps14.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.SoldeDex.andapps14.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.SoldeDex.andapps14.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheReceiver != null )
				localBroadcastManager.registerReceiver( audioCacheReceiver, filter);
		}
		if ( audioServiceReceiver == null )
		{
			IntentFilter	filter = new IntentFilter( "com.SoldeDex.andapps14.broadcast.STATE_CHANGED" );
			filter.addAction( "com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.SoldeDex.andapps14.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.SoldeDex.andapps14.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.SoldeDex.andapps14.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter);
		}
		if ( ringtoneReceiver == null )
		{
			IntentFilter 	filter = new IntentFilter( "com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.SoldeDex.andapps14.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter);
		}
		if ( playlistManagerReceiver == null )
		{
			IntentFilter	filter = new IntentFilter( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.SoldeDex.andapps14.Podcast38833.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task. It unbinds both services, asks the cache service to save, and unregisters
	 * every receiver. Cached view references are dropped, and the spinner is stopped so the next
	 * onStart begins clean.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if ( playlistExpandable && !Podcast38833_PlaylistManager.isSavingOrExpanding( this ) )
		    savePlaylist();
		if ( playlistSyncTask != null )
		{
			playlistSyncTask.cancel( true );
			playlistSyncTask = null;
		}

		if ( audioConnected )
		{
			unbindService( audioServiceConnection);
			audioConnected = false;
			audioBindRequested = false;
		}

		// update the track list to clear any cache listeners
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			adapter.setCacheStatusSource( (CacheStatusSource) null );

		// The save request comes before audioCacheService is nulled below, so it can still use the
		// bound instance.
		AudioCacheService.requestSave( this, audioCacheService );
		if ( cacheServiceBound )
		{
			unbindService( cacheServiceConnection );
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
        if ( audioCacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioCacheReceiver);
            audioCacheReceiver = null;
        }
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        titleView = null;
        seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Request codes 1, 2 and 3 come from requestRingtonePermission; a grant sets the matching
	 * sound for the stored track. The pending fields are cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady( int mainColor, int textColor )
	{
		// A main color of -1 is ignored and the earlier toolbarColor kept.
		if ( mainColor != -1 )
			toolbarColor = mainColor;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        AdManager.loadBanner( this, (LinearLayout) findViewById(R.id.contentAdLayout ) );
	}

	/**
	 * On return to an expandable playlist, the ad session is reset. If the manager had expanded
	 * the playlist it is expanded again, and if it had only saved it, it is reloaded from the
	 * file, accepting data up to 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable )
		{
            AdManager.resetSession();
			PlaylistStatus    status = Podcast38833_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
				startPlaylistExpand();
            else if ( status == PlaylistStatus.SAVED )
                loadPlaylistFromFile( 86400000L );
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list scroll position each time the screen loses focus, so
		// refreshPlaylistAdapter can restore it.
		savePlaybackPosition();
		retainingInstance = false;
	}
}

/*
 * Shows the podcast's episodes in a RecyclerView and drives playback, downloads, sharing and track
 * details through two bound services: an audio player and an audio cache. onStart binds both
 * services and registers local broadcast receivers for audio, cache, ringtone and playlist-manager
 * events, and onStop saves, unbinds and unregisters them in reverse. The playlist is either built
 * at once from four resource arrays or, when expandable, loaded and expanded by a separate
 * playlist-manager service; its broadcasts replace the playlist field and refresh the adapter. A
 * background CacheSyncTask matches each track's cache entry against files on storage and against
 * the player's state. Context menu entries carry the track index as item id and the action as
 * group id.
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
 * Main podcast activity.
 */
public class Podcast1962 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/** Whether download options are offered in the context menu. */
	private static boolean cacheEnabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was waiting for that permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These values serve both as runtime-permission request codes and as ringtone kinds:
	 * requestRingtoneSet maps 1, 2 and 3 to the ringtone, notification and alarm types. The same
	 * value is passed to requestPermissions, so onRequestPermissionsResult knows which kind to
	 * set.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Group ids for context menu entries. onContextItemSelected switches on the group to pick the
	 * action, while the item id carries the track index.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_DOWNLOADED = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * The list view and its layout manager; saveListPosition and refreshEpisodeList read and
	 * restore the first visible row through the manager.
	 */
	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the playlist comes from resource arrays that the playlist manager must expand. It
	 * is saved across recreation and decides whether onStop saves the playlist and onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * then starts the animation.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshItem;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means not yet set; onCreate fills it from AppIdentity, and sharing uses it to look up the
	 * app name.
	 */
	int themeColor = -1;
	/**
	 * When true, index 0 plays once both the service and the playlist are ready. It is cleared
	 * after one attempt, whether or not playback started.
	 */
	private boolean startPlaybackOnLoad;

	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The track-info dialog state below is written to the instance bundle, so the dialog can
	 * refill itself after the activity is recreated.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. It is non-null from the menu choice until
	 * showTrackInfo or a cancel clears it, and it is saved as "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running details fetch; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Last message shown in the title view, kept so onCreate can show it again after recreation.
	 */
	private String statusText;

	/**
	 * Ringtone request held while a permission dialog or the settings screen is open; -1 in either
	 * field means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The list shown on screen. When the audio service already holds a playlist with the same
	 * URIs, this field is pointed at the service's instance, so both share one object.
	 */
	private Playlist playlist;
	/**
	 * Non-null only between the cache connection's onServiceConnected and onStop.
	 */
	private AudioCacheService cacheService;
	private CacheStatusSource cacheListener;
	/**
	 * Read from preferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Latest sync task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Reused for repeat-mode messages, so a new message replaces the text of the one still showing
	 * instead of queuing a second toast.
	 */
	private Toast toast = null;

	private int unsetMaskA = 0xdfffffff;
	private int unsetMaskB = 0xdfffffff;

	/**
	 * The *BindRequested flags stop a second bindService call while the first connection is still
	 * pending; onStop clears both flags of a service when it unbinds it.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private int toolbarColor;
	/**
	 * Receivers are registered in onStart and unregistered in onStop; null means not currently
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The visibility the blinker applies on its next run.
	 */
	private boolean blinkVisible = false;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created with the activity, so posted work runs on the UI thread; the dialog code uses it to
	 * defer removeDialog calls.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is played once, as soon
	 * as both the service and the playlist are ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Will be set to the last HTML value that caused a parse error.
	 */
	volatile String lastBadHtml;

	/**
	 * Once the audio service binds, the two playlists are reconciled. A service list with the same
	 * URIs replaces ours; an empty or null service list receives ours; a different non-empty
	 * service list is left alone. Afterwards a cache sync runs and any pending auto play starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			audioBound = true;
			isLoggingEnabled();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Sharing the service's instance means index and state changes made by the
					// service show in this screen's adapter without copying.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Attached playlist has the same URIs as service playlist, so relink to it
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(isNotificationUpdateEnabled());
						isNotificationUpdateEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service playlist is empty, so set it
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(isNotificationUpdateEnabled());
				}

				isNotificationUpdateEnabled();
				// The player state is known now, so the sync can mark the current track as
				// playing, streaming or paused.
				startCacheSync();

				// If the start intent was to play this playlist, start it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad)
				{
					playTrack(0);
					startPlaybackOnLoad = false;
				}
			}

			// Rebuilds the menu so the go-to-current-track item reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; the audioService reference is kept until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// Fetches the bound cache service from the binder the same way the audio connection
			// does.
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			// Load the cache file from storage
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Podcast1962_cache.dat");
			isNotificationUpdateEnabled();

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setAutoPlay(true);

			// Gives the adapter the cache so each row can show its download state.
			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter != null)
				adapter.setCacheStatusSource(cacheService);

			// The adapter may have been created before the cache was bound, so a sync now can
			// correct its state.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The adapter loses its cache source here so rows stop reading from a service that is
			// gone.
			cacheBound = false;
			cacheListener = null;
			isNotificationUpdateEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter != null)
				adapter.setCacheStatusSource((CacheStatusSource)null);
		}
	};

	// Toggles the visibility of the current time view
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each run flips the current-time view; because blinkVisible starts false, the first run
		// hides the view and the next one shows it.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service reports playing, so a single
		// post keeps it going until pause or stop. A position of -1 is written to the bar as it is
		// and shown as 0:00.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast1962.this.seekBarUpdater, 1000L);

					return;
				}

				isLoggingEnabled();
			}
		}
	};

	/**
	 * Builds a PendingIntent that asks AudioService to play trackIndex of the given playlist; the
	 * download-and-play menu action hands it to the cache service. A second PendingIntent that
	 * loads Podcast1962_playlist.json through the playlist manager rides along as an extra.
	 * Distinct request codes matter because, with flags 0, an equal intent under the same code
	 * returns the existing PendingIntent with its old extras.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		final String actionName = "com.SoldeDex.andapps14.audio.action.PLAY";
		Intent playTrackIntent = new Intent(actionName, null, context, AudioService.class);
		playTrackIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
		playTrackIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playTrackIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_ID", playlist.id);

		playTrackIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_MANAGER_PREFIX", Podcast1962_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty())
			playTrackIntent.putExtra("com.SoldeDex.andapps14.extra.TITLE", trackTitle);

		Intent loadPlaylistIntent = Podcast1962_PlaylistManager.createLoadIntent(context, "Podcast1962_playlist.json");
		PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
		playTrackIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
		PendingIntent playTrackPendingIntent = PendingIntent.getService(context, requestCode, playTrackIntent, 0);
		return playTrackPendingIntent;
	}

	/**
	 * This and the next four methods return fixed settings for this screen: logging off,
	 * now-playing text off, notification updates on, auto play off and repeat off.
	 */
	private static boolean isLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return false;
	}

	private static boolean isNotificationUpdateEnabled()
	{
		return true;
	}

	private static boolean isAutoPlayEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Turns a player position into display text through TimeFormatter; the seek bar and time view
	 * use it.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Refreshes the playlist view with items from the current playlist and restores the list scroll position.
	 * Also starts the playback if {@link #autoPlayTrack} is set or {@link #startPlaybackOnLoad} is true.
	 */
	private void refreshEpisodeList()
	{
		// Returns early when there is no list view yet.
		if (episodeList == null)
			return;

		// Update the list adapter
		if (episodeList.getAdapter() == null)
		{
			// The adapter is created only once, with the current playlist and cache. Later calls
			// just swap in the new playlist, so existing view holders are kept.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast1962);
			episodeList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheStatusSource(cacheService);
			}
		}

		// Restore list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// "listIndex" is written by saveListPosition in onPause and before a manual refresh,
			// so a reload scrolls back to where the user was.
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topIndex);
		}

		// Auto play is attempted only when both the playlist and the service exist; otherwise the
		// request waits for the service connection to try it.
		if (playlist != null && audioService != null)
		{
			// Playback starts only when the service is stopped, or paused on a different playlist.
			// This keeps an active or paused session of this list going. The request is consumed
			// even when nothing is played.
			if (autoPlayTrack >= 0)
			{
				boolean currentTrackItemIsInThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentTrackItemIsInThisPlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				startPlaybackOnLoad = false;
			}
			else if (startPlaybackOnLoad)
			{
				boolean currentTrackItemIsInThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentTrackItemIsInThisPlaylist))
					playTrack(0);

				startPlaybackOnLoad = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Formats track properties for sharing.
	 */
	private String formatTrackTitle(AudioItem detailItem)
	{
		// Builds "title (album, artist, date) uri" and drops any part that is missing. For
		// example, title "Ep 5" with no album, artist "Jo" and a date gives "Ep 5 (Jo, <short
		// date>) <uri>". Without a title only the uri is used; with neither, the listening_to
		// string gets an empty argument.
		String listeningTo = "";
		if (detailItem != null)
		{
			String title = detailItem.title;
			if (title != null && title.length() > 0)
			{
				String album = detailItem.album;
				boolean hasAlbum = album != null && album.length() > 0;

				String artist = detailItem.artist;
				boolean hasArtist = artist != null && artist.length() > 0;

				String year = detailItem.date;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
						{
							// The item's date string is parsed and formatted as an abbreviated
							// date for the current locale.
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date releaseDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				if (title.length() > 0)
					title += " ";

				title += detailItem.uri;
				listeningTo = title;
			}
			else
			{
				// A track without a title is shared by its uri alone.
				String filename = detailItem.uri;
				if (filename != null && filename.length() > 0)
					listeningTo = detailItem.uri;
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Starts a service to set the selected audio item as ringtone, notification sound, or alarm.
	 * @param trackIndex The index of the track in {@link #playlist}.
	 * @param type One of {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION},
	 * or {@link RingtoneManager#TYPE_ALARM}.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		// Setting a sound needs mounted external storage; otherwise a toast names the requested
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex))
					track = playlist.getItem(trackIndex);

				if (track != null)
				{
					// Live streams have no file to copy, so they are refused with a message.
					if (track.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(Podcast1962.this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean allowSet = true;

						// A device whose phone type is PHONE_TYPE_NONE has no telephony. There a
						// ringtone is refused, while notification and alarm sounds are still
						// allowed.
						TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean onMobileNetwork = (telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!onMobileNetwork && type == RingtoneManager.TYPE_RINGTONE)
							allowSet = false;

						if (allowSet)
						{
							// The copy and registration run in SetRingtoneService, which gets the
							// item, the playlist folder and the RingtoneManager type. Its outcome
							// comes back as a broadcast to SetRingtoneReceiver.
							Intent setRingtoneIntent = new Intent(Podcast1962.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_ITEM", track);
							setRingtoneIntent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
						else
						{
							Toast.makeText(Podcast1962.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Podcast1962.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast1962.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Podcast1962.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the {@link Podcast1962_PlaylistManager} service to load the playlist.
	 * @param maxAgeMillis The maximum age of the saved playlist, in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The playlist manager answers with a broadcast to PlaylistManagerReceiver;
		// PLAYLIST_NOT_LOADED there leads on to expandPlaylist.
		Intent loadIntent = new Intent("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.action.LOAD", null, this, Podcast1962_PlaylistManager.class);
		loadIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast1962_playlist.json");
		loadIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Starts the {@link Podcast1962_PlaylistManager} service to save the playlist.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.action.SAVE", null, this, Podcast1962_PlaylistManager.class);
		saveIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast1962_playlist.json");
		// The playlist travels through the manager's static current-playlist slot, so it must be
		// set before the service starts and reads it.
		Podcast1962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private static String analyticsEventName()
	{
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts the {@link Podcast1962_PlaylistManager} service to expand the playlist and save it.
	 */
	private void expandPlaylist()
	{
		// EXPAND fills a fresh playlist shell from the resource arrays and, with
		// SAVE_AFTER_EXPANDING, writes it to the playlist file. The PLAYLIST_EXPANDED broadcast
		// then swaps it in for the list on screen.
		Intent expandPlaylistIntent = new Intent("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast1962_PlaylistManager.class);

		// The shell has the same fixed id as the list built in onCreate, so isSamePlaylist
		// comparisons keep matching after a refresh.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast1962/podcast_playlist_195350_57219_1962";
		builder.expansionMode = Playlist.ExpansionMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast1962_Episode";
		Podcast1962_PlaylistManager.setCurrentPlaylist(builder.build());

		expandPlaylistIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast1962_track_files);
		expandPlaylistIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast1962_track_titles);
		expandPlaylistIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast1962_track_descriptions);
		expandPlaylistIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast1962_track_types);
		expandPlaylistIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", "Podcast1962_playlist.json");
		expandPlaylistIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void requestRingtoneSet(int type, int trackIndex)
	{
		// type is one of the three permission request codes. If storage permission is already
		// granted, the sound is set at once and the pending pair is cleared. Otherwise the pair
		// waits for onRequestPermissionsResult, and a rationale dialog comes first when the system
		// advises one.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		// If we do not have sufficient permissions,
		// check if we should show an explanation of why we need the permission(s).
		if (ContextCompat.checkSelfPermission(Podcast1962.this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast1962.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String explanation = getString(R.string.file_save_permission_request);
				Podcast1962.this.showPermissionRationale(explanation, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								// Permission request denied
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							// pendingRingtoneType is passed as the request code, so the result
							// handler can map it back to a ringtone type.
							case DialogInterface.BUTTON_POSITIVE:
								// Permission request accepted
								ActivityCompat.requestPermissions(Podcast1962.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Permission has not been granted and must be requested
				ActivityCompat.requestPermissions(Podcast1962.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			int ringtoneType;
			// Maps the request code to a RingtoneManager type; any other value sets nothing but
			// still clears the pending pair.
			switch (type)
			{
				case RINGTONE_PERMISSION_REQUEST:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				case NOTIFICATION_SOUND_PERMISSION_REQUEST:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				case ALARM_PERMISSION_REQUEST:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; pressing
		// back or tapping outside goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(Podcast1962.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)   // Calls listener when user presses the "No" button
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so the answer is true
		// there.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(Podcast1962.this);

		return canWriteSettings;
	}

	/**
	 * Determines if the fetched HTML is different from the HTML that caused a previous error to occur.
	 * @param html The HTML that was fetched from the web server.
	 * @return True if the HTML is different. False if it isn't.
	 */
	private boolean isNewHtml(String html)
	{
		// A null value never counts as new, so a track with no uri is not fetched.
		return(html != null && !html.equals(lastBadHtml));
	}

	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService service = cacheService;
		// False when the cache is unbound or the name is empty; otherwise it checks whether a file
		// exists at the path the cache service resolves for that name.
		return service != null && fileName != null && fileName.length() > 0
			&& new File(service.getFilePath(fileName)).exists();
	}

	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		// Only applicable on Marshmallow (API level 23) or newer
		String explanation = getString(R.string.write_settings_permission_request);
		// On Yes, the system write-settings screen opens for this package. onActivityResult
		// resumes the pending request with requestRingtoneSet once canWriteSettings is true.
		showPermissionRationale(explanation, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						// Permission request denied
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Permission request accepted
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.SoldeDex.andapps14"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Carries the playing track and the player state over to the new playlist and hands it to the audio service.
	 */
	private void syncWithPlayingPlaylist(Playlist newPlaylist)
	{
		// Keeps playback continuous when a reloaded or expanded list replaces the one the service
		// is playing: the new list takes over the playing track's index and the player state.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds this very instance, index and state are shared
				// already, so only the state is copied below.
				if (playingPlaylist != playlist)
				{
					// A service playing a different list keeps its list; the method returns
					// without handing over.
					if (!playingPlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's current index is trusted only if the item at that index in the
					// new list is the same item. Otherwise the item is searched by identity, then
					// by URI. For example, a refresh that adds one episode at the top moves the
					// playing episode from index 3 to 4, and the search finds 4.
					int playingTrackIndex = playingPlaylist.getCurrentIndex();
					if (playingTrackIndex == -1 ||
						!AudioItem.areSame(newPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem playingTrackItem = audioService.getCurrentItem();
						if (playingTrackItem != null)
						{
							playingTrackIndex = newPlaylist.indexOf(playingTrackItem);
							if (playingTrackIndex == -1)
								playingTrackIndex = newPlaylist.indexOfUri(playingTrackItem.uri);
						}
						else
							playingTrackIndex = -1;
					}

					// An index that is still -1 or out of range leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(playingTrackIndex))
						newPlaylist.setCurrentIndex(playingTrackIndex);
				}
				newPlaylist.state = audioService.getState();
			}

			// Also reached when the service has no playlist; the new list is then handed over
			// without copying any state.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void showStatusText(String message)
	{
		statusText = message;

		// The view is looked up lazily because onStop and playTrack drop the cached reference.
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void playTrack(int trackIndex)
	{
		// The list's current index moves even if the play request below cannot be sent.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem itemClicked = null;
		PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
		// Nothing plays when the adapter has no item at this index or the service is unbound.
		if (adapter != null)
			itemClicked = (AudioItem)adapter.getItem(trackIndex);

		if (itemClicked != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast1962.this, audioService.getClass());
				playIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);

				// Resumes where the cache recorded progress: a value of 0 or more becomes SEEK_TO,
				// so a rewound track starts at 0 and a track with no record (a negative value)
				// starts wherever the service defaults.
				if (cacheService != null)
				{
					int seekPosition = cacheService.getProgress(itemClicked.uri);
					if (seekPosition >= 0)
						playIntent.putExtra("com.SoldeDex.andapps14.extra.SEEK_TO", seekPosition);
				}

				startService(playIntent);

				// Forces the next status update to look the title view up again.
				trackTitleView = null;
				// Binding here covers a play started while the connection from onStart is not
				// active.
				if (!audioBound)
				{
					audioBindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only while the service holds a playlist with the same URIs as the one on screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startCacheSync()
	{
		// Each call starts a new task and replaces the field, so onStop cancels only the most
		// recent one.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String advisoryText)
	{
		// The mode goes to the service, the playlist and the "REPEAT_MODE" preference, so all
		// three agree.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps14.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and stay silent; indicator taps pass text, which is shown in the
		// reused toast.
		if (advisoryText != null && advisoryText.length() > 0 && advisoryText != null && advisoryText.length() > 0)
		{
			if ( toast == null)
				toast = Toast.makeText(Podcast1962.this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(advisoryText);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation()
	{
		// Expanding the refresh action view shows its progress indicator. Without a menu item yet,
		// the flag defers this to onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else
			// Can't animate now, start it later in onCreateOptionsMenu()
			refreshAnimating = true;
	}

	private void stopRefreshAnimation()
	{
		// Collapsing the action view hides the progress indicator.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		// Even if we can't stop it now, make sure it doesn't start later in onCreateOptionsMenu().
		refreshAnimating = false;
	}

	/**
	 * Gets the class names of the parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets the title of the current activity to be used in analytics tracking.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast1962_activity_title);
	}

	/**
	 * Gets the type of activity to be used in analytics tracking.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared navigation helper with the "material" style.
		return navigationChecker.isReachable(Podcast1962.this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Called to set the main content view.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Prepares the activity's UI.
	 * @param savedInstanceState Standard parameter from onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast1962_activity_title);

		// Fixed size lets the RecyclerView skip relayout of itself when rows change.
		episodeList = (RecyclerView)findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);

		// A value already set is kept; only -1 triggers the lookup.
		if (themeColor == -1)
			themeColor = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast1962");

		boolean restoringTrackInfo = false;
		// Restores the track-info and refresh state saved in onSaveInstanceState; keys must match
		// there.
		if (savedInstanceState != null)
		{
			// Restore state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch that was running when the activity was destroyed counts as restoring track
			// info, which forces the playlist reload below to take maximum age 0.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackOnLoad = false;
		// When the manager is idle, an expandable playlist is requested from the file and arrives
		// later by broadcast. Otherwise the list is built at once from the four resource arrays
		// and shown. When the manager is busy, its broadcast will bring the playlist, and on a
		// fresh start the expandable flags are recomputed.
		if (!Podcast1962_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1962_track_types, R.array.Podcast1962_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Reload playlist if it hasn't been saved for maxAgeMillis
				long maxAgeMillis = (trackInfoShowing || restoringTrackInfo)? 0L : 86400000L;  // 86400000 = one day in milliseconds
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Create the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The fixed id is what isSamePlaylist and the service use to recognise this list
				// after reloads.
				builder.id = "Podcast1962/podcast_playlist_195350_57219_1962";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast1962_track_files, R.array.Podcast1962_track_titles, R.array.Podcast1962_track_descriptions, R.array.Podcast1962_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast1962_Episode";
				playlist = resourceBuilder.build();

				refreshEpisodeList();
			}
		}
		else
		{
			// Playlist is being loaded or expanded
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1962_track_types, R.array.Podcast1962_track_files);

			// Keeps the spinner running for an expansion that began before this activity instance
			// existed.
			if (Podcast1962_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);

		// Save the current display rotation
		final WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowMgr.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the pending type, so each case sets the matching RingtoneManager
		// type for pendingTrackIndex when permission was granted. The pending pair is cleared
		// afterwards whatever the outcome, including for codes handled by the base class.
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			}
			case NOTIFICATION_SOUND_PERMISSION_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}
			case ALARM_PERMISSION_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the write-settings screen, a granted permission re-enters
		// requestRingtoneSet, which may still ask for storage permission. A refusal drops the
		// pending request.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// User has returned from the App settings screen,
				// where they may have changed the System Settings permission.
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Re-read on each start, so changes made on the preferences screen apply on return.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
		// needed.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			final String actionName = "com.SoldeDex.andapps14.audio.action.START";
			Intent startServiceIntent = new Intent(actionName, null, Podcast1962.this, AudioService.class);
			startServiceIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		final String actionName = "com.SoldeDex.andapps14.AudioCache.action.START";
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT raises its priority while this screen is bound.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent startServiceIntent = new Intent(actionName, null, getApplicationContext(), AudioCacheService.class);
			startService(startServiceIntent);
			bindService(startServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Already bound from an earlier start: asks the service to load the cache files again.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Podcast1962_cache.dat");
		}

		// Each receiver is created and registered only when its field is null, so repeated onStart
		// calls without onStop do not register twice.
		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
			filter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SoldeDex.andapps14.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Mirrors the keys that onCreate restores.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate restores 0.
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On returning to an expandable playlist, the manager's last status decides the next step:
		// after an expansion the list is expanded again, and after a save it is reloaded if the
		// file is under a day old.
		if (playlistExpandable)
		{
			AdManager.resetSession();

			PlaylistStatus status = Podcast1962_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);  // 86400000 = one day in milliseconds
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause means the list position survives process death as well as
		// recreation.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Saves the list's current view position in shared preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible, together with
			// the player state and current track.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION)
				topIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast1962_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling stops the sync loop at its next isCancelled check and keeps its result from
		// redrawing.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter stops reading from the cache before the service is unbound below.
		PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
		if (adapter != null)
			adapter.setCacheStatusSource((CacheStatusSource)null);

		// Asks for the cache to be written before the binding goes away.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Shows the share item as a toolbar icon, or removes it.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The item reference is kept so the refresh animation can run on it; without refreshNeeded
		// the item is removed and the reference cleared.
		if (refreshNeeded)
		{
			// Set refreshAction so it can be animated
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				// Start the animation that was requested before the menu existed
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled;
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(Podcast1962.this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			// Saving the position first keeps the list from jumping to the top when the expanded
			// playlist replaces the current one.
			case R.id.refresh:
				// Save the list position so we don't scroll to top when the update is done
				saveListPosition();

				// Expand the new playlist and save it.  It will later replace the currently loaded one.
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast1962");
				handled = true;
				break;
			// Opens the episode screen for the track the service is playing from this list,
			// passing the playlist through the manager's static slot. CLEAR_TOP reuses an episode
			// screen already on the stack. With no such track, a toast is shown instead.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean currentTrackItemIsInThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackItemIsInThisPlaylist && currentTrackIndex != -1)
					{
						intent = new Intent(Podcast1962.this, Podcast1962_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast1962_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Podcast1962.this, audioService.getClass()));

				handled = true;
				break;
			case R.id.share:
			{
				// Content to share: all text about the current episode, plus the URI for the content
				String listeningTo = "";
				// Share text comes from the service's now-playing text plus the item uri. If that
				// is missing, it comes from this list's current item; if still empty, it names the
				// app.
				if (audioService != null && audioService.hasNowPlaying())
				{
					String detailTitle = audioService.getNowPlayingText();
					if (detailTitle != null && detailTitle.length() > 0 && !detailTitle.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, detailTitle);

					AudioItem detailItem = audioService.getCurrentItem();
					if (detailItem != null)
					{
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += detailItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					listeningTo = formatTrackTitle(playlist.getCurrentItem());

				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor));

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle choices only change the list's order field, and handled stays false when
			// there is no playlist, so the base class sees the item.
			case R.id.shuffle_mode_off:
				// The playlist the service advances through takes the chosen order.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = playlist != null;
				if (handled)
					playlist.shuffleMode = mode;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				handled = playlist != null;
				if (handled)
					playlist.shuffleMode = mode;
				break;
			// Repeat choices go through setRepeatMode without a toast.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int spinnerPosition)
	{
		// -1 means no colour was found, so the previous colour is kept.
		if (backgroundColor != -1)
			toolbarColor = backgroundColor;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item is visible only when the service plays this list and the
		// list has a current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean currentTrackItemIsInThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackItemIsInThisPlaylist && currentTrackIndex != -1)
					visible = true;
			}

			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling here keeps a late result from updating a destroyed activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		// Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog to fill.
		// Dialog 3 is an indeterminate progress shown while details are fetched.
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel keeps the dialog from being treated as
						// showing after the next recreation.
						trackInfoShowing = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					})
					.create();
				break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so it is built anew
						// the next time.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/** Called just before the dialog is displayed.  Do prep work here. **/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each time the progress dialog is shown, a details fetch starts for pendingTrackItem,
			// and its callback ends in showTrackInfo.
			case 3:
			{
				// Get the metadata
				final AudioItem detailItem = pendingTrackItem;
				if (detailItem != null)
				{
					// For a live stream, the uri goes to RemoteInfoTask unless it equals
					// lastBadHtml; in that case empty info is shown at once instead of fetching
					// again.
					if (detailItem.type.isLiveStream())
					{
						String newLastBadHtml = detailItem.uri;
						if (isNewHtml(newLastBadHtml))
						{
							pendingTrackItem = detailItem;

							RemoteInfoTask.ResultListener listener = new TrackInfoResultListener(Podcast1962.this, detailItem);

							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							metadataTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] {detailItem.uri});
						}
						else
						{
							// User keeps pressing on the same bad item
							showTrackInfo(detailItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = detailItem;
						InfoCallback listener = new TrackInfoCallback(Podcast1962.this, detailItem);

						// Bundled assets are read from a file descriptor; any other track is
						// probed remotely by IcyMetadataTask.
						if (detailItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							metadataTask = assetInfoTask;
							try
							{
								String fileName = detailItem.uri;
								String folder = playlist.folder;
								// For example, folder "audio" and file "ep1.mp3" give
								// "audio/ep1.mp3"; a null or empty folder uses the file name
								// alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								// The removal is posted so it runs after this preparation finishes
								// rather than while the dialog is being shown.
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
										}
									});
							}
						}
						else
						{
							IcyMetadataTask icyMetadataTask = new IcyMetadataTask(listener);
							metadataTask = icyMetadataTask;
							icyMetadataTask.execute(new String[] {detailItem.uri});
						}
					}
				}
				else
				{
					// With nothing to fetch, the progress dialog is removed right after it
					// appears.
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
				}

				break;
			}
			case 2:
				// Need to do this here to ensure that the data is always current
				if (trackInfoShowing && trackInfoView != null)
				{
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle
							: getString(R.string.track_has_no_title));

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (heading, divider and text) is shown only when its
					// value is non-empty and is set to GONE otherwise, so empty fields leave no
					// blank rows.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the text has been laid out;
								// otherwise the offset could exceed the content height at that
								// moment.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	/**
	 * Fills in the track info fields from the received data and shows them in a dialog.
	 * The work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem detailItem, final StreamInfo streamInfo)
	{
		// Set this to null here to minimize the chance of getting multiple callbacks,
		// in case onCancel() doesn't get called as expected.
		metadataTask = null;
		pendingTrackItem = null;
		// The UI work runs on the handler's thread: it closes the progress dialog, fills the
		// fields, then shows dialog 2, which onPrepareDialog fills from them.
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// With stream info, the current song goes below the track title after a blank
					// line, and a status block lists online state, current and unique listeners,
					// peak, maximum and bitrate.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getSongTitle().length() > 0? detailItem.title + newLine + newLine + streamInfo.getSongTitle()
							: detailItem.title;
						trackInfoShoutcast = getString(streamInfo.status != 0? R.string.metadata_status_online
							: R.string.metadata_status_offline) + newLine +

							getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = detailItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so only title, stream status and
					// description sections can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = detailItem.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);

					String newLastBadHtml = detailItem.uri;
					isNewHtml(newLastBadHtml);
				}
			});
	}

	/**
	 * Gets the string representation of a ringtone type.
	 * @param type One of {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION},
	 * or {@link RingtoneManager#TYPE_ALARM}
	 * @return The string equivalent of the ringtone type.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeId;
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.SoldeDex.andapps14.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Whether the service should get the new list is decided before the swap, against the
			// old list; it is also true when the service has no playlist at all.
			if ("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Save settings that may have changed
				boolean currentTrackItemIsInThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat and shuffle are reset to this screen's fixed defaults on each load.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				// Load the playlist
				Playlist newPlaylist = Podcast1962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Restore settings that may have changed
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshEpisodeList so the adapter sees the carried-over index
					// and state.
					syncWithPlayingPlaylist(playlist);

					refreshEpisodeList();
					// The freshly loaded list is written back to the playlist file.
					savePlaylist();
					if (currentTrackItemIsInThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isAutoPlayEnabled();
					isLoggingEnabled();
					isNotificationUpdateEnabled();

					// Make sure the shuffle menu gets updated with the current order
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Save settings that may have changed
				boolean currentTrackItemIsInThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				// Load the playlist
				Playlist newPlaylist = Podcast1962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Restore settings that may have changed
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithPlayingPlaylist(playlist);

					refreshEpisodeList();
					if (currentTrackItemIsInThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isNotificationUpdateEnabled();

					// Make sure the shuffle menu gets updated with the current order
					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when the manager supplied no playlist.
				stopRefreshAnimation();
			}
			else if ("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.SoldeDex.andapps14.Podcast1962.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only a failed expansion stops the spinner; the status must be a
					// PlaylistStatus name, because valueOf throws on any other text.
					switch (PlaylistStatus.valueOf(statusString))
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isNotificationUpdateEnabled();
			String action = intent.getAction();
			// A status change can affect any row, so the whole list is redrawn.
			if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String trackUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (trackUri != null && trackUri.length() > 0)
				{
					if (playlist != null)
						playlist.indexOfUri(trackUri);
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deletion toast appears only for a uri that belongs to this playlist.
				String trackUri = intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");
				if (trackUri != null && trackUri.length() > 0)
				{
					if (playlist != null)
					{
						int trackIndex = playlist.indexOfUri(trackUri);
						if (trackIndex != -1)
							Toast.makeText(Podcast1962.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only loads of this screen's two cache files trigger a sync and a redraw.
				String cacheName = intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");
				if (cacheName != null && (cacheName.equals("audio_cache.dat") ||
					cacheName.equals("Podcast1962_cache.dat")))
				{
					startCacheSync();

					// Update view states
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast1962.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this list, so another screen's
			// playback does not move this seek bar.
			boolean isExpectedPlaylist = isPlayingThisPlaylist();
			if (!isExpectedPlaylist)
				return;
			if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
				intent.getIntExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seekbar with update from service
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.SoldeDex.andapps14.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else
					isLoggingEnabled();
			}
			else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
			}
			else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action))
			{
				// Player errors replace the title text through showStatusText, which also keeps
				// them for recreation.
				String errorMessage = intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					showStatusText(errorMessage);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			// Play hands this list to the service and resumes at the list's current index.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Show the player
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, Podcast1962.this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();

					startIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast1962");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Podcast1962.this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Podcast1962.this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the list's own current index moves, and the rows are redrawn.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, Podcast1962.this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Podcast1962.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, Podcast1962.this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Podcast1962.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle on the list and names the new order in a
				// toast.
				Playlist.ShuffleMode currentOrder = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
				Playlist.ShuffleMode newOrder =
					currentOrder == Playlist.ShuffleMode.SEQUENTIAL? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				int textId = R.string.audio_shuffle_is_on;
				if (newOrder == Playlist.ShuffleMode.SEQUENTIAL)
					textId = R.string.audio_shuffle_is_off;

				if (playlist != null)
					playlist.shuffleMode = newOrder;
				Toast.makeText(Podcast1962.this, getString(textId), Toast.LENGTH_SHORT).show();
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null mode on the list
				// reads as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();

				Playlist.RepeatMode newMode;
				int stringId;
				switch (currentMode)
				{
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						stringId = R.string.repeating_current_song;
						setRepeatMode(newMode, getString(stringId));
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						stringId = R.string.repeating_all_songs;
						setRepeatMode(newMode, getString(stringId));
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						stringId = R.string.repeat_is_off;
						setRepeatMode(newMode, getString(stringId));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and brings each track's cache entry in line with storage and the
	 * player. Pinned entries lose their pin when storage is unreadable or the file is gone.
	 * DOWNLOADED entries become pinned if the file exists, or NONE otherwise. It returns whether
	 * anything changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean cacheModified = false;
			// Reads the field once, so the loop keeps one service reference even if onStop clears
			// the field during the run.
			final AudioCacheService cacheService = Podcast1962.this.cacheService;
			if (playlist != null && cacheService != null)
			{
				// Pinning needs readable storage; starting queued downloads needs writable
				// storage.
				boolean saveToSd = StorageState.isReadable();
				boolean downloadQueued = StorageState.isWritable();

				if (audioService != null)
				{
					// Get info about the current track
					boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is playing another list, AudioItem.empty() is used, so no
					// track here counts as current.
					AudioItem currentTrackItem = wasPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// The loop ends early once the task is cancelled.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);

						// Sanity check
						if (trackItem == null)
							continue;

						String trackUri = trackItem.uri;
						boolean isCurrentTrack = trackItem.isSameAs(currentTrackItem);

						if (cacheService.isCached(trackUri))
						{
							CacheItem cacheItem = cacheService.getItem(trackUri);
							// A pinned entry whose file can no longer be seen is unpinned.
							if (cacheItem.pinned)
							{
								if (!(saveToSd && cachedFileExists(cacheItem.fileName)))
								{
									cacheService.setPinned(trackUri, false);
									cacheModified = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is pinned when its file is present, or reset
								// to NONE when it is not.
								if (saveToSd && cachedFileExists(cacheItem.fileName))
									cacheService.setPinned(trackUri, true);
								else
									cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);

								cacheModified = true;
							}

							// Start queued downloads
							CacheItem.CacheState currentState = cacheItem.status;
							// Queued downloads start only for remote, non-live tracks. Tracks
							// marked PLAYING or STREAMING that are not this list's current track
							// are set to STOPPED.
							if (downloadQueued && currentState == CacheItem.CacheState.QUEUED)
							{
								if (trackItem.isRemote() && !trackItem.type.isLiveStream())
									cacheService.downloadFile(trackItem.uri, false);
							}
							else if ((currentState == CacheItem.CacheState.PLAYING ||
								currentState == CacheItem.CacheState.STREAMING) && (!wasPlayingThisPlaylist || !isCurrentTrack))
							{
								// Stop any playing state, except for the current track of this playlist
								cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
								cacheModified = true;
							}
						}

						// The current track's state comes from the player: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (wasPlayingThisPlaylist && isCurrentTrack)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
								cacheModified = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
								cacheModified = true;
							}
						}
					}
				}
				else
				{
					// The audio service isn't ready yet, so only check if the cached files exist
					int i, trackCount = playlist.size();
					// Without a player, only the pin and download checks above are applied.
					for (i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);

						// Sanity check
						if (trackItem == null)
							continue;

						String trackUri = trackItem.uri;
						if (cacheService.isCached(trackUri))
						{
							CacheItem cacheItem = cacheService.getItem(trackUri);
							if (cacheItem.pinned)
							{
								if (saveToSd && cachedFileExists(cacheItem.fileName))
									continue;

								// If we can't see the cached file, blow away the bogus entry
								cacheService.setPinned(trackUri, false);
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								if (saveToSd && cachedFileExists(cacheItem.fileName))
									cacheService.setPinned(trackUri, true);
								else
									cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
							}
							else
								continue;

							cacheModified = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			// A true result makes onPostExecute redraw the list.
			return new Boolean(cacheModified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled run or an unchanged cache leaves the list as it is.
			if (!isCancelled() && result && episodeList != null)
			{
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onEpisodeClick(int trackIndex)
	{
		// Negative indexes come from rows no longer in the adapter and are ignored.
		if (trackIndex < 0)
			return;

		// Start the episode activity for the clicked episode.
		Intent playerIntent = new Intent(this, Podcast1962_Episode.class);
		playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		playerIntent.putExtra("TRACK_INDEX", trackIndex);
		Podcast1962_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch goes through the ad manager, which may show an interstitial before the
		// episode screen opens.
		AdManager.showInterstitial(this, new ActivityLaunchAction(this, playerIntent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Entries depend on the track's source and on the cache and player state; without a bound
		// cache, only track info and share are offered.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
				menu.setHeaderTitle(track.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null)
			{
				boolean isCurrentTrack;
				// Remote tracks not yet downloaded offer download, cancel and stream. Download is
				// offered unless the entry is queued, downloading, downloaded or playing, and
				// download-and-play is also hidden while streaming. For example, a STREAMING track
				// gets only Download, and no Stream entry.
				if (track != null && track.isRemote() && !track.isLocalFile() && !cacheService.isDownloaded(track.uri))
				{
					if (cacheEnabled)
					{
						boolean canDownload = false;
						if (cacheService != null)
						{
							CacheItem.CacheState state = cacheService.getStatus(track.uri);
							canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}

						if (canDownload)
						{
							if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING)
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);

							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only during an active download.
					if (cacheService != null && cacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);

					// Stream is offered unless the entry is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheState state = cacheService.getStatus(track.uri);
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}

					if (canStream)
						menu.add(CONTEXT_MENU_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);

					// The pause, stop and rewind entries apply only when the service plays this
					// list and this row is its current track. For any other track, rewind appears
					// only when the cache records progress above 0.
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);

					if (isCurrentTrack && audioService.isPlaying())
						menu.add(CONTEXT_MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(track.uri) > 0)
						menu.add(CONTEXT_MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);

					// Local or downloaded tracks use the state stored on the list; Play is offered
					// unless this track is the current one and is playing.
					AudioService.PlaybackState playerState = playlist.state;
					if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing)
						menu.add(CONTEXT_MENU_GROUP_PLAY_DOWNLOADED, trackIndex, 0, R.string.audio_context_menu_play);

					if (isCurrentTrack)
					{
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
							menu.add(CONTEXT_MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);

						if (playerState != AudioService.PlaybackState.Stopped)
							menu.add(CONTEXT_MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(track.uri) > 0)
						menu.add(CONTEXT_MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);

					// Delete is offered only for a file the cache holds.
					if (track != null && cacheService.isDownloaded(track.uri))
						menu.add(CONTEXT_MENU_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}

			// Track info, which onContextItemSelected handles.
			menu.add(CONTEXT_MENU_GROUP_GET_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);

			// Share is controlled by shareEnabled.
			if (shareEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index placed there by onCreateItemContextMenu.
		int index = item.getItemId();
		// The item id holds the track index that onCreateItemContextMenu gave to each entry.
		if (index != -1)
		{
			Intent shareIntent = null;
			Intent audioIntent;
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_STREAM:
				case CONTEXT_MENU_GROUP_PLAY_DOWNLOADED:
				{
					// Streaming and playing a downloaded copy share one path; playTrack adds saved
					// progress as the seek point.
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast1962");
					return true;
				}
				case CONTEXT_MENU_GROUP_GET_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							item1.type.isLiveStream();
							// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
							// this item.
							pendingTrackItem = item1;
							showDialog(3);
						}
					}

					return true;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isRemote() && !track.type.isLiveStream())
						{
							// A fresh request code keeps this play intent from being merged with
							// one for another track.
							int requestCode = RequestCodes.next();
							PendingIntent playDownloadedTrackIntent =
								createPlayIntent(Podcast1962.this, playlist, index, track.title, requestCode);
							if (playDownloadedTrackIntent != null)
							{
								// With the cache bound, the download is requested directly with
								// the play intent as its auto-play callback. Otherwise the same
								// request is sent as a DOWNLOAD intent with AUTOPLAY extras.
								if (cacheService != null)
									cacheService.downloadFile(track.uri, false, true,
										playDownloadedTrackIntent);
								else
								{
									// If the service isn't bound, request the download with an intent
									final String actionName = "com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD";
									Intent downloadTrackIntent = new Intent(actionName, null, getApplicationContext(),
										AudioCacheService.class);
									downloadTrackIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", track.uri);
									downloadTrackIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", true);
									downloadTrackIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT",
										playDownloadedTrackIntent);
									startService(downloadTrackIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast1962");
							}
							else
								Toast.makeText(Podcast1962.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isRemote() && !track.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.downloadFile(track.uri, false);
							else
							{
								// If the service isn't bound, request the download with an intent
								final String actionName = "com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD";
								audioIntent = new Intent(actionName, null, getApplicationContext(), AudioCacheService.class);
								audioIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", track.uri);
								audioIntent.putExtra("com.SoldeDex.andapps14.extra.AUTOPLAY", false);
								startService(audioIntent);
							}
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
							cacheService.cancelDownload(item1.uri);
					}
					return true;
				case CONTEXT_MENU_GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							// Deletes through the bound service when there is one, or else through
							// a DELETE intent.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(track.uri);
								return true;
							}
							audioIntent = new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
							audioIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI", track.uri);
							startService(audioIntent);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when this row is the current track of the list
						// the service is playing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioIntent = new Intent(audioService.getPauseAction(), null, Podcast1962.this, audioService.getClass());
							startService(audioIntent);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioIntent = new Intent(audioService.getStopAction(), null, Podcast1962.this, audioService.getClass());
							startService(audioIntent);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_REWIND:
					if (audioService != null && playlist != null)
					{
						boolean didRequest = false;
						// For the current track, playback seeks to 0 and the saved progress is
						// reset. For any other track, only the progress is reset, so playTrack
						// later sends SEEK_TO 0.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);

							didRequest = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							didRequest = true;
						}

						if (didRequest)
						{
							RecyclerView.Adapter adapter = episodeList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem detailItem = playlist.getItem(index);
							if (detailItem != null)
							{
								String listeningTo = formatTrackTitle(detailItem);
								// An empty result falls back to naming the app.
								if (listeningTo.length() == 0)
									listeningTo = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor));

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					return true;
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						// The settings permission is checked first, then storage permission inside
						// requestRingtoneSet.
						if (canWriteSettings())
							requestRingtoneSet(RINGTONE_PERMISSION_REQUEST, index);
						else
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
					}
					return true;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestRingtoneSet(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
						else
							requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
					}
					return true;
				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestRingtoneSet(ALARM_PERMISSION_REQUEST, index);
						else
							requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}
}

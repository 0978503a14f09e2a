/*
 * Runs a podcast episode list: it gets a playlist either built directly from string-array
 * resources or loaded, expanded and saved by Podcast1956_PlaylistManager, shows it in a
 * RecyclerView through PlaylistAdapter, and forwards playback commands to a bound AudioService and
 * download commands to a bound AudioCacheService. Control enters through lifecycle callbacks,
 * button and menu handlers, and four local broadcast receivers registered in onStart and
 * unregistered in onStop. The playlist field and the two service references are shared by all of
 * them. The references stay null until their ServiceConnection callbacks run, so most methods
 * check them first.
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

/**
 * The activity is its own click listener for the transport buttons and indicators, and
 * PlaylistAdapter calls back into it for episode taps and for building each row's context menu, so
 * list rows and buttons end up in the same command handlers below.
 */
public class Podcast1956
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of the activity sees the same value; when true,
     * onCreateItemContextMenu may offer the download entries for remote tracks that are not yet
     * downloaded.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static helper that isParentReachable asks whether a parent activity can be reached from this
     * screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();


// Inner classes:

    /**
     * Receives broadcasted intents from the AudioService. This allows the
     * main activity to update its UI in response to events happening in the
     * background service, such as state changes or error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    // Broadcast receiver overrides:

        /**
         * Receives broadcasted intents the AudioService sends.
         *
         * @param context The receiver's context.
         * @param intent Broadcasted intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action string picks one branch. Actions outside the listed ones change nothing,
            // and neither does any broadcast that arrives while the service is playing a different
            // playlist, because of the check just below.
            String action = intent.getAction();

            // Skip this intent if our current playlist isn't the played one:
            if (!isPlayingThisPlaylist())
                return;

            if ("com.SoldeDex.andapps14.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                        intent.getStringExtra("com.SoldeDex.andapps14.extra.STATE");
                int playerType =
                        intent.getIntExtra(
                                "com.SoldeDex.andapps14.extra.PLAYER_TYPE",
                                0);

                // Update the adapter:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // A state change rebinds every visible row through notifyDataSetChanged so the
                // rows can show the service's new state; before refreshAdapter has attached an
                // adapter there is nothing to redraw.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are ignored while no seek bar is held; otherwise the bar and
                // the elapsed-time label both show the position, the label formatted through
                // formatTime.
                if (positionSeekBar != null)
                {
                    // A broadcast without the extra reads as 0, which moves the bar back to the
                    // start and shows the start time.
                    int position =
                        intent.getIntExtra(
                                "com.SoldeDex.andapps14.extra.SEEK_POSITION",
                                0);

                    positionSeekBar.setProgress(position);

                    setTimeText(formatTime(position));
                }
            }
            else if ("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action))
            {
            }
            else if ("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps14.broadcast.ERROR".equals(action))
            {
                // An error message replaces the status text in the track-title view and is
                // remembered in statusText for onSaveInstanceState; a broadcast without a message
                // leaves the current text untouched.
                String message =
                        intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");

                if (message != null)
                    setStatusText(message);
            }
        }
    }


    /**
     * Receives broadcasted intents from the AudioCacheService. This allows the
     * main activity to update its UI in response to events happening in the
     * background service, such as state changes or error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    // Broadcast receiver overrides:

        /**
         * Receives broadcasted intents the AudioCacheService sends.
         *
         * @param context The receiver's context.
         * @param intent Broadcasted intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Unlike AudioServiceReceiver there is no up-front playlist check, because the cache
            // service is shared: each branch decides on its own whether the broadcast concerns
            // this playlist.
            String action = intent.getAction();

            // Any change of a cache entry's status redraws the list, since rows show download and
            // playback state per track.
            if ("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Both a finished download and an already-cached notice carry the source URI of
                // the track; empty or missing URIs, or a missing playlist, lead to no further
                // work.
                String fromUri =
                    intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                    playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.SoldeDex.andapps14.extra.FROM_URI");

                // If it's our playlist, show toast notification:
                if (fromUri != null && fromUri.length() > 0 &&
                    playlist != null && playlist.indexOfUri(fromUri) != -1)
                {
                    // The toast appears only when the deleted file's URI belongs to a track of the
                    // current playlist, so deletions of other playlists' downloads stay silent
                    // here.
                    Toast.makeText(Podcast1956.this,
                                   R.string.downloaded_file_deleted,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.SoldeDex.andapps14.extra.FILENAME");

                // Only the two cache file names this activity selects, through setCurrentFile and
                // requestLoad in onStart and in the cache connection, count; loads of any other
                // cache file are ignored.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast1956_cache.dat")))
                {
                    // A freshly loaded cache may not match the files on storage, so the track
                    // states are reconciled in the background before the list is redrawn right
                    // away with what is known now.
                    startCacheRefreshTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR".equals(action))
            {
                String message =
                    intent.getStringExtra("com.SoldeDex.andapps14.extra.ERROR_MESSAGE");

                // Cache errors with a non-empty message are shown as a long toast; unlike audio
                // service errors they do not change the status text.
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast1956.this,
                                   message,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Receives broadcasts from the SetRingtoneService, informing us of the
     * progress of set-ringtone requests.
     */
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


    /**
     * Receives broadcasts from the PlaylistManager, letting us know the
     * playlist has been loaded, expanded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Computed before the playlist field is replaced, so it compares the service's
            // playlist with the old copy. It is also true when the service is bound but holds no
            // playlist yet, which lets a newly loaded list become the service's list.
            boolean isPlayingThisPlaylist;

            String action = intent.getAction();

            if ("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                isPlayingThisPlaylist =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)) ?
                         true : false);

                // Both modes are read before the new playlist is fetched; repeat always resets to
                // OFF from getDefaultRepeatMode, and shuffle comes from getPlaybackOrder.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager hands the loaded playlist over through its static holder, not
                // through the intent; a null result leaves the current list, the adapter and the
                // menu unchanged.
                Playlist playlist =
                        Podcast1956_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast1956.this.playlist = playlist;
                    Podcast1956.this.playlist.repeatMode = repeatMode;
                    Podcast1956.this.playlist.shuffleMode = shuffleMode;
                    // The field is replaced first, so inside updateServicePlaylist the service's
                    // current index and playback state are copied into the new object before
                    // refreshAdapter draws its rows.
                    updateServicePlaylist(Podcast1956.this.playlist);
                    refreshAdapter();
                    // After a load the playlist is saved straight back through savePlaylist, so
                    // the repeat and shuffle modes just applied are also written to the playlist
                    // file.
                    savePlaylist();

                    // Start using the current playlist in the audio service
                    //  if we were already playing the old copy:
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(Podcast1956.this.playlist);
                        // Every place that hands a playlist to the service also sets playerType to
                        // 2, the same value the play intents carry in their PLAYER_TYPE extra.
                        audioService.playerType = 2;
                    }

                    // Make sure the options menu items are updated to reflect
                    //  the new playlist:
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no loaded playlist, the list is rebuilt by expansion from the resource
                // arrays. expandPlaylist starts the refresh indicator, which the EXPANDED branch
                // or an ERROR_EXPANDING status stops again.
                expandPlaylist();
            }
            else if ("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as the loaded branch, except that no save is requested here,
                // because expandPlaylist already asked the manager to save after expanding.
                isPlayingThisPlaylist =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)) ?
                         true : false);

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist playlist =
                        Podcast1956_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast1956.this.playlist = playlist;
                    Podcast1956.this.playlist.repeatMode = repeatMode;
                    Podcast1956.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Podcast1956.this.playlist);
                    refreshAdapter();

                    // Start using the current playlist in the audio service
                    //  if we were already playing the old copy:
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(Podcast1956.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Make sure the options menu items are updated to reflect
                    //  the new playlist:
                    supportInvalidateOptionsMenu();
                }

                // The refresh indicator is stopped whether or not an expanded playlist was
                // available, so a failed hand-over does not leave it active.
                hideRefreshAction();
            }
            else if ("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr =
                        intent.getStringExtra(
                                "com.SoldeDex.andapps14.PlaylistManager.extra.STATUS");

                // Error broadcasts without a status extra are dropped. valueOf throws
                // IllegalArgumentException for a string that is not the name of a PlaylistStatus
                // constant, so the manager must send enum names.
                if (statusStr == null)
                    return;

                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                switch (status)
                {
                    case ERROR_SAVING:
                    {
                        break;
                    }

                    case ERROR_LOADING:
                    {
                        break;
                    }

                    // An expansion failure is the only status that needs UI work: it stops the
                    // refresh indicator that expandPlaylist started, which would otherwise keep
                    // showing.
                    case ERROR_EXPANDING:
                    {
                        hideRefreshAction();

                        break;
                    }
                }
            }
        }
    }


    /**
     * Task to bring the audio cache states of the playlist's tracks up to
     * date: unpins or resets files that are gone, pins downloaded files,
     * starts queued downloads and syncs the state of the current track.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }


    // AsyncTask overrides:

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever any cache entry was changed; onPostExecute redraws the list only when
            // it ends up true, so a pass that finds everything in order costs no redraw.
            boolean messagePosted = false;
            // The loop's own cache calls go through this local copy, so they keep working if
            // onStop clears the field during the walk; cachedFileExists still reads the field
            // itself.
            AudioCacheService audioCacheService = Podcast1956.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // Storage is checked once, so a change made while the task runs takes effect on
                // the next run.
                boolean autoAnchor = StorageState.isReadable();
                // Storage state gates two separate things: readable storage allows pins to be kept
                // or added, writable storage allows queued downloads to start.
                boolean autoDownload = StorageState.isWritable();

                if (audioService != null)
                {
                    // When another playlist is playing, currentItem is the empty item, so no track
                    // matches it and every PLAYING or STREAMING entry in this list is reset to
                    // STOPPED below.
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem = (isPlayingThisPlaylist ?
                                                audioService.getCurrentItem() :
                                                AudioItem.empty());

                    // The size is read once; each index is fetched through getItem and null items
                    // are skipped rather than ending the walk.
                    int trackCount = playlist.size();

                    // Walk the tracks, adjusting state as needed:
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Handle cancellation:
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String filename = audioItem.uri;
                        // isSameAs decides which row is the service's current track; only that row
                        // is excluded from the stop reset and gets its status synced from the live
                        // player.
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // Only tracks with a cache entry get the pin, download and stop work; the
                        // current-track sync further down runs whether or not the track is cached.
                        if (audioCacheService.isCached(filename) == true)
                        {
                            CacheItem cacheItem = audioCacheService.getItem(filename);

                            // Special case pinned tracks:
                            if (cacheItem.pinned == true)
                            {
                                // Check if they want to keep it anchored and
                                //  we have that file on the filesystem:
                                boolean keepAnchored =
                                        (autoAnchor &&
                                         cachedFileExists(cacheItem.fileName));

                                // If they don't want to anchor it anymore,
                                //  unpin it:
                                if (keepAnchored == false)
                                {
                                    audioCacheService.setPinned(filename,
                                                                false);

                                    // Update the item anchor UI:
                                    messagePosted = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // See if the file is still on the
                                //  filesystem: if so, pin it and keep it;
                                //  otherwise reset this cache entry:
                                boolean keepAnchored =
                                        (autoAnchor &&
                                         cachedFileExists(cacheItem.fileName));

                                // Example: a DOWNLOADED, unpinned entry whose file is still
                                // present on readable storage gets pinned; if the file is gone or
                                // storage is unreadable, its status drops to NONE instead. Either
                                // way the row needs a redraw.
                                if (keepAnchored == true)
                                    audioCacheService.setPinned(filename,
                                                                true);
                                else
                                    audioCacheService.setStatus(filename,
                                                                CacheItem.CacheState.NONE);

                                // Update the item anchor UI:
                                messagePosted = true;
                            }

                            // The status is taken from the CacheItem fetched before the pin and
                            // reset calls above, and it decides between starting a queued download
                            // and stopping a stale playback state.
                            CacheItem.CacheState status = cacheItem.status;

                            // Check for auto-download:
                            if (autoDownload == true &&
                                status == CacheItem.CacheState.QUEUED)
                            {
                                // Check for download:
                                if (audioItem.isRemote() == true &&
                                    audioItem.type.isLiveStream() == false)
                                {
                                    // Queued downloads start only on writable storage and only for
                                    // remote tracks that are not live streams; the false argument
                                    // is the same one the plain download command passes.
                                    audioCacheService.downloadFile(
                                            audioItem.uri,
                                            false);
                                }
                            }
                            // Stop playing/streaming states of tracks that
                            //  aren't the current one being played:
                            else if ((status == CacheItem.CacheState.PLAYING ||
                                      status == CacheItem.CacheState.STREAMING) &&
                                     (isPlayingThisPlaylist == false ||
                                      isCurrentItem == false))
                            {
                                // Example: after switching to this list while another was playing,
                                // a track left in STREAMING from before is set to STOPPED because
                                // isPlayingThisPlaylist is false.
                                audioCacheService.setStatus(filename,
                                                            CacheItem.CacheState.STOPPED);

                                // Update the item status UI:
                                messagePosted = true;
                            }
                        }

                        // Make sure the current track has the right status
                        //  as well:
                        if (isPlayingThisPlaylist && isCurrentItem)
                        {
                            if (audioService.isPlaying())
                            {
                                // For the current track the live player wins: playing maps to
                                // STREAMING or PLAYING by isStreaming, paused maps to PAUSED, and
                                // a stopped player leaves the entry as it is. The stop reset above
                                // skips this track, so the two steps never undo each other.
                                CacheItem.CacheState status = (audioService.isStreaming() ?
                                              CacheItem.CacheState.STREAMING :
                                              CacheItem.CacheState.PLAYING);

                                audioCacheService.setStatus(
                                    filename,
                                    status);

                                // Update the item status UI:
                                messagePosted = true;
                            }
                            else if (audioService.isPaused())
                            {
                                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;

                                audioCacheService.setStatus(
                                    filename,
                                    status);

                                // Update the item status UI:
                                messagePosted = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service no track can be current, so this pass only
                    // repairs pins and downloaded entries and leaves every playback state alone.
                    int trackCount = playlist.size();

                    // Walk the tracks, adjusting state as needed:
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Handle cancellation:
                        if (isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String filename = audioItem.uri;

                        if (audioCacheService.isCached(filename) == true)
                        {
                            CacheItem cacheItem = audioCacheService.getItem(filename);

                            if (cacheItem.pinned == true)
                            {
                                // Check if they want to keep it anchored and
                                //  we have that file on the filesystem:
                                boolean keepAnchored =
                                        (autoAnchor &&
                                         cachedFileExists(cacheItem.fileName));

                                // If they don't want to anchor it anymore,
                                //  unpin it:
                                if (keepAnchored == false)
                                {
                                    audioCacheService.setPinned(filename,
                                                                false);

                                    // Update the item anchor UI:
                                    messagePosted = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // See if the file is still on the
                                //  filesystem: if so, pin it and keep it;
                                //  otherwise reset this cache item:
                                boolean keepAnchored =
                                        (autoAnchor &&
                                         cachedFileExists(cacheItem.fileName));

                                if (keepAnchored == true)
                                    audioCacheService.setPinned(filename,
                                                                true);
                                else
                                    audioCacheService.setStatus(filename,
                                                                CacheItem.CacheState.NONE);

                                // Update the item anchor UI:
                                messagePosted = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }

            // Return true if we had to post updates to the UI:
            return new Boolean(messagePosted);
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean messagePosted = (Boolean) result;

            // Results of a cancelled task are dropped, as is a pass that changed nothing;
            // otherwise the whole list is redrawn once for all changed rows.
            if (isCancelled() == false && messagePosted &&
                recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


// Private methods:

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Example: title "Intro", artist "Ann", album "Live", no date and URI "intro.mp3" gives
        // "Intro (Ann, Live) intro.mp3", which is then put into the listening_to string. An
        // untitled item yields just its URI, and a null item yields an empty text.
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            // Without a title only the URI is used, and artist, album and date are ignored even
            // when present.
            if (title == null || title.length() <= 0)
            {
                String filename = audioItem.uri;

                if (filename != null && filename.length() > 0)
                    nowPlaying = audioItem.uri;
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean haveArtist =
                        (artist != null && artist.length() > 0 ? true : false);
                boolean haveAlbum =
                        (album != null && album.length() > 0 ? true : false);
                boolean haveYear =
                        (year != null && year.length() > 0 ? true : false);

                // With a title but no artist, album or date the title stands alone without
                // parentheses; the URI is still appended below.
                if (!haveArtist && !haveAlbum && !haveYear)
                    nowPlaying = title;
                else
                {
                    nowPlaying = title + " (";

                    if (haveArtist == true)
                    {
                        nowPlaying += artist;

                        if (haveAlbum == true)
                            nowPlaying += ", " + album;

                        if (haveYear == true)
                        {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date formatted for the device locale by DateUtils.
                            nowPlaying += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum == true)
                    {
                        nowPlaying += album;

                        if (haveYear == true)
                        {
                            nowPlaying += ", " +
                                    DateUtils.formatDateTime(
                                            this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveYear == true)
                    {
                        nowPlaying += DateUtils.formatDateTime(
                                this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    nowPlaying += ")";
                }

                // With a title present nowPlaying is never empty at this point, so a single space
                // always separates the text from the URI.
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";

                nowPlaying += audioItem.uri;
            }
        }

        return getString(
                R.string.listening_to,
                nowPlaying);
    }


    /**
     * Static, so it needs no activity instance: the PendingIntent it returns starts AudioService
     * with a PLAY action for one track and can be handed to the cache service to fire after a
     * download completes.
     */
    static PendingIntent createPlayIntent(
        Context context,
        Playlist playlist,
        int trackIndex,
        String title,
        int requestCode)
    {
        Intent playIntent =
                new Intent("com.SoldeDex.andapps14.audio.action.PLAY",
                           null,
                           context,
                           AudioService.class);

        // The track index and player type are always set; the playlist id is added only when a
        // playlist is given, and the title only when it is non-empty.
        playIntent.putExtra("com.SoldeDex.andapps14.extra.TRACK_INDEX",
                            trackIndex);
        playIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYER_TYPE",
                            2);

        // Pass the playlist id if available:
        if (playlist != null)
            playIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_ID",
                                playlist.id);

        // Send the playlist prefix so the service can load the playlist
        //  if necessary:
        playIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_MANAGER_PREFIX",
                            Podcast1956_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.SoldeDex.andapps14.extra.TITLE",
                                title);

        // Send a load intent in case the playlist has to be loaded first:
        Intent loadIntent =
            Podcast1956_PlaylistManager.createLoadIntent(
            context,
            "Podcast1956_playlist.json");

        // The nested load intent gets its own request code from RequestCodes.next, separate from
        // the caller's requestCode. With flags 0, PendingIntent.getService returns an existing
        // token for a matching intent and code and keeps its old extras, so distinct codes keep
        // the two intents apart.
        PendingIntent loadPendingIntent =
            PendingIntent.getService(context,
                                     RequestCodes.next(),
                                     loadIntent,
                                     0);

        playIntent.putExtra("com.SoldeDex.andapps14.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

        // Create the pending intent to get to it later:
        PendingIntent pendingIntent =
                PendingIntent.getService(context,
                                         requestCode,
                                         playIntent,
                                         0);

        // Callers pass a requestCode from RequestCodes.next as well, so each download-and-play
        // request keeps its own track index extra.
        return pendingIntent;
    }


    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Podcast1956_PlaylistManager.class);

        // The builder's playlist, holding this id, modes and detail-activity class, is placed in
        // the manager's static holder before the EXPAND request is started, so the holder already
        // holds it when the service handles the request.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast1956/podcast_playlist_195350_57219_1956";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        // Repeat starts OFF here, matching getDefaultRepeatMode, which the receivers apply again
        // when the expanded playlist comes back.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast1956_Episode";

        Podcast1956_PlaylistManager.setCurrentPlaylist(builder.build());

        // Have the PlaylistManager expand the playlist from the base
        //  items:
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast1956_track_files);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast1956_track_titles);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast1956_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast1956_track_types);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME",
                        "Podcast1956_playlist.json");
        // Asks the manager to write the expanded result to the same playlist file that
        // loadPlaylistWithMaxAge and savePlaylist name, which is why the EXPANDED receiver branch
        // does not save again.
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        // The indicator stays on until the EXPANDED broadcast or an ERROR_EXPANDING status turns
        // it off, or until onStop hides it.
        showRefreshAction();
    }


    /**
     * Returns SEQUENTIAL, the order that new playlists are built and adopted with, and the mode
     * the shuffle indicator compares against when no playlist exists yet.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }


    /**
     * The repeat mode applied each time a loaded or expanded playlist is adopted, and the one a
     * resource-built playlist starts with.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }


    /**
     * maxAge is in milliseconds: onCreate passes 0 when restoring track info and one day,
     * 86,400,000, otherwise, and onRestart passes one day. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent =
                new Intent("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Podcast1956_PlaylistManager.class);

        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME",
                        "Podcast1956_playlist.json");

        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

        startService(intent);
    }


    /**
     * type is one of the RINGTONE_TYPE constants and doubles as the permission request code;
     * position is the track index, stowed in pendingPermissionTrackType so
     * onRequestPermissionsResult knows which track to use once the system answers.
     */
    private void requestStoragePermissionAndSet(
        int type,
        int position)
    {
        // Stow the permission request information while we display
        //  the permission request:
        pendingPermissionRequestCode = type;
        pendingPermissionTrackType = position;

        // Check if we have the required storage permission:
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Look for reasons to prompt them for the permission more explicitly:
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog runs before the system prompt: yes requests the permission,
                // while no or cancelling clears both pending fields so a later result cannot act
                // on a stale track.
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(
                            DialogInterface dialog,
                            int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Request the permission now:
                                    ActivityCompat.requestPermissions(
                                        Podcast1956.this,
                                        new String[]
                                        {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionRequestCode);

                                    break;
                                }

                                default:
                                {
                                    pendingPermissionRequestCode = -1;
                                    pendingPermissionTrackType = -1;

                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionTrackType = -1;
                        }
                    });
            }
            else
            {
                // Request the permission now:
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else
        {
            // They've already granted this permission; set the
            //  ringtone now:
            switch (type)
            {
                case RINGTONE_TYPE_RINGTONE:
                {
                    setRingtoneForTrack(
                        position,
                        RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case RINGTONE_TYPE_NOTIFICATION:
                {
                    setRingtoneForTrack(
                        position,
                        RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case RINGTONE_TYPE_ALARM:
                {
                    setRingtoneForTrack(
                        position,
                        RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            pendingPermissionRequestCode = -1;
            pendingPermissionTrackType = -1;
        }
    }


    /**
     * Gives a localized label for a RingtoneManager type, used inside the error toasts; any other
     * value throws IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Determine the string name for the sound type:
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;

                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;

                break;
            }

            default:
            {
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }


    /**
     * Runs its checks in order: mounted external storage, a playlist, a valid index with an item,
     * not a live stream, and a phone radio for ringtones. Each failure shows a long toast and
     * returns; only when all pass is SetRingtoneService started, and its outcome comes back
     * through SetRingtoneReceiver.
     */
    private void setRingtoneForTrack(int index, int ringtoneType)
    {
        // Don't do anything if there's no external storage mounted:
        if (Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()) == false)
        {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem selectedAudioItem = null;

        // An invalid index leaves the item null, so an out-of-range track from a stale permission
        // request ends in the could-not-get-item toast.
        if (playlist.isValidIndex(index) == true)
            selectedAudioItem = playlist.getItem(index);

        if (selectedAudioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        // Live streams can't be used:
        if (selectedAudioItem.type.isLiveStream())
        {
            Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        // Warn about ringtone - WiFi combination:
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone being present; only a device reporting
        // PHONE_TYPE_NONE blocks a ringtone, while notification and alarm sounds still proceed.
        boolean phoneAvailable =
                (telephonyManager == null ||
                 telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        if (phoneAvailable == false &&
            ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

            return;
        }

        // Kick off the service, which will handle it from here:
        Intent serviceIntent =
                new Intent(this, SetRingtoneService.class);

        // The service receives the item itself plus the playlist folder, so it can locate the
        // track's file without access to this activity.
        serviceIntent.putExtra(
            "com.SoldeDex.andapps14.SetRingtoneService.AUDIO_ITEM",
            selectedAudioItem);
        serviceIntent.putExtra(
            "com.SoldeDex.andapps14.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        serviceIntent.putExtra(
            "com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_TYPE",
            ringtoneType);

        startService(serviceIntent);
    }


    /**
     * Yields "podcast_event".
     */
    private static String getPlayerEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * On the first call it creates the adapter, and on later calls it swaps in the current
     * playlist and cache source. It then scrolls to the "listIndex" row that savePreferences
     * stored, and finally starts any pending auto-play once both the playlist and the audio
     * service exist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context and as both listener interfaces. audioCacheService
            // may still be null here; the cache connection's onServiceConnected supplies it later
            // through setCacheStatusSource.
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    audioCacheService,
                                    R.layout.podcast_list_row_podcast1956));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCacheStatusSource(audioCacheService);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // With no saved index the default 0 scrolls to the top.
            int firstVisibleItem = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        // Without a playlist or a bound service, the auto-play request stays in its fields so the
        // audio connection callback can act on it once the service is bound.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: launched with AutoPlayTrack 3, track 3 plays if the service is stopped,
                // or paused on another playlist; if anything is playing, nothing starts. Either
                // way the index is reset to -1, so auto-play is tried only once.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist) == true)
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending == true)
            {
                boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist) == true)
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no auto-play request the method returns before the reset below, which is
                // not needed since autoPlayPending is already false.
                return;
            }

            autoPlayPending = false;
        }
    }


    /**
     * Stores the first fully visible row plus, when a playlist exists, its playback state name and
     * current index in the activity's private preferences; commit writes them synchronously before
     * returning.
     */
    private void savePreferences()
    {
        if (layoutManager == null)
            return;

        // NO_POSITION comes back when no row is completely visible, for instance a single row
        // taller than the list, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // If nothing was completely visible, use the top item:
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    prefsEditor.putString(
                            "playerState",
                            playlist.state.name());
                    prefsEditor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }


    /**
     * Yes and no both go to the same listener, which tells them apart by the which argument, while
     * back or an outside tap goes to cancelListener; callers must clear their pending state for
     * both the negative button and the cancel.
     */
    private void showChoiceDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist compares
     * the two lists rather than object identity, so the service's own copy of this playlist also
     * counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null)
        {
            Playlist otherList = audioService.getPlaylist();

            playingThisPlaylist = playlist.isSamePlaylist(otherList);
        }

        return playingThisPlaylist;
    }


    /**
     * Below API level 23 writing system settings needs no runtime grant, so it reports true; from
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23 /* M */)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }


    /**
     * Stows the request like requestStoragePermissionAndSet, then explains why access is needed.
     * Yes opens the system write-settings screen for this package, and the result comes back to
     * onActivityResult under ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS, where the stowed request
     * continues.
     */
    private void requestWriteSettingsPermission(
        int requestType,
        int position)
    {
        // Stow the permission request information while we display
        //  the permission request:
        pendingPermissionRequestCode = requestType;
        pendingPermissionTrackType = position;

        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(
                    DialogInterface dialog,
                    int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Ask for the permission in the system settings:
                            Intent permIntent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            permIntent.setData(Uri.parse(
                                "package:com.SoldeDex.andapps14"));

                            startActivityForResult(
                                permIntent,
                                ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS);

                            break;
                        }

                        default:
                        {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionTrackType = -1;

                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionTrackType = -1;
                }
            });
    }


    /**
     * Applies the mode to the service and to the playlist, stores it under REPEAT_MODE, and shows
     * descriptionStr when given. The single toast field is reused, so rapid presses replace its
     * text instead of stacking several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String descriptionStr)
    {
        // Set the repeat mode on the audio service:
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // And on our playlist:
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // A named preferences file, separate from the activity-private file that savePreferences
        // and refreshAdapter use.
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.SoldeDex.andapps14.SoundBoardActivity",
                        MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null)
            {
                // name() requires a non-null mode; every caller in this class passes an enum
                // constant.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());

                prefsEditor.commit();
            }
        }

        if (descriptionStr != null && descriptionStr.length() > 0)
        {
            // If they provided a description for this mode, pop up a toast
            //  describing it:
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(descriptionStr);
                toast.show();
            }
        }
    }


    /**
     * The action view can only be expanded once onCreateOptionsMenu has stored refreshMenuItem;
     * until then isRefreshAnimating records the wish, and onCreateOptionsMenu calls back here to
     * start it. After a successful start the flag is cleared so the start is not repeated.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            isRefreshAnimating = false;
        }
        else
        {
            isRefreshAnimating = true;
        }
    }


    /**
     * Collapses the action view when the item exists and always clears the pending flag, so a stop
     * that comes before the menu is built also cancels the pending start.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        isRefreshAnimating = false;
    }


    /**
     * Each call starts a new task; the field keeps only the newest, and that is the one onStop
     * cancels. AsyncTask.execute runs tasks one after another on its default serial executor.
     */
    private void startCacheRefreshTask()
    {
        cacheRefreshTask = new CacheRefreshTask();

        if (cacheRefreshTask != null)
            cacheRefreshTask.execute(new Void[0]);
    }


    /**
     * The holder is set before the intent is started so the manager saves this activity's current
     * copy of the playlist.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Podcast1956_PlaylistManager.class);

        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME",
                        "Podcast1956_playlist.json");

        // Make sure the save handler at the Service has the latest
        //  copy of the playlist:
        Podcast1956_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    /**
     * The text is kept in statusText so onSaveInstanceState can restore it. The view is looked up
     * lazily and cached; playTrack clears the cached reference so it is looked up again.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }


    /**
     * Looks the label up lazily like setStatusText; the cached view is also what progressBlinker
     * toggles.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }


    /**
     * Delegates to TimeFormatter; the position is passed exactly as the service or broadcast gave
     * it.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.formatTime(position);
    }


    /**
     * False for a missing service and for a null or empty name; otherwise the cache service maps
     * the name to a path and the file's presence on storage decides. CacheRefreshTask calls this
     * from its background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService cacheService = audioCacheService;

        return cacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * True only for a non-null string that differs from lastBadHtml; it reads that field but never
     * sets it. Example: a null URI gives false, as does a URI equal to the stored one.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        // Skip redundant error dialogs:
        return (badHtml == null || badHtml.equals(lastBadHtml) ? false : true);
    }


    /**
     * Marks the track as current in the playlist, gets its item from the adapter, hands the
     * playlist to the service, and starts the PLAY action with the track index. The adapter must
     * already be attached, otherwise no item is found and nothing plays.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(trackIndex);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            // Auto-play is switched on so the service moves on to the next track by itself after
            // this one ends.
            audioService.setAutoPlay(true);

            Intent serviceIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

            serviceIntent.putExtra(
                    "com.SoldeDex.andapps14.extra.TRACK_INDEX",
                    trackIndex);

            if (audioCacheService != null)
            {
                int progress =
                        audioCacheService.getProgress(audioItem.uri);

                // Saved progress of zero or more is passed as SEEK_TO, so playback resumes where
                // the cache service last recorded it; a negative value adds no extra.
                if (progress >= 0)
                {
                    serviceIntent.putExtra(
                            "com.SoldeDex.andapps14.extra.SEEK_TO",
                            progress);
                }
            }

            startService(serviceIntent);

            // Make sure we don't keep around the wrong TextView:
            trackTitleView = null;

            // Binding uses the same play intent. isAudioServiceBindRequested stops onStart from
            // binding a second time while this bind is still pending.
            if (!isAudioServiceBound)
            {
                isAudioServiceBindRequested = true;

                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Carries the service's current track and playback state over to newPlaylist and installs it.
     * If the service holds a different playlist altogether, it returns early and the service keeps
     * that playlist; with no service or no new playlist nothing happens.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.ensureInitialized();

            // The receivers replace the field before calling here, so this test means the service
            // does not already hold the new object; when it does, only the state is copied.
            if (servicePlaylist != playlist)
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Find the service's current track in the new playlist:
                int index = servicePlaylist.getCurrentIndex();

                // Example: the service is at index 4 playing item X, and the refreshed list gained
                // an episode at the top, so X is now at 5. getItem(4) is no longer X, indexOf
                // finds 5, and the current index becomes 5; if X is not found by item, it is
                // looked up by its URI.
                if (index == -1 ||
                    !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // When the track cannot be found the index stays -1 and the new playlist keeps its
                // own current index.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The playback state is copied whenever the service had a playlist, including when it
            // already held this very object.
            newPlaylist.state = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }


    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always set empty
     * here, so those three sections stay hidden and only the title, the stream statistics and the
     * description can show.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String streamInfoStr;

        // StreamInfo.empty() is compared by reference, so only that shared empty instance counts
        // as having no stream data.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String newLine = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0)
            {
                // With a song title from the stream, the dialog title shows the item title, a
                // blank line and then the song title.
                trackInfoTitle =
                    audioItem.title +
                    newLine + newLine +
                    streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // Five lines: an online or offline status (any non-zero status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted from a string resource.
            streamInfoStr =
                getString(
                    (streamInfo.status != 0 ?
                     R.string.metadata_status_online :
                     R.string.metadata_status_offline)) +
                newLine +
                getString(
                    R.string.metadata_current_listeners,
                    streamInfo.currentListeners,
                    streamInfo.uniqueListeners) +
                newLine +
                getString(
                    R.string.metadata_peak_listeners,
                    streamInfo.peakListeners) +
                newLine +
                getString(
                    R.string.metadata_max_listeners,
                    streamInfo.maxListeners) +
                newLine +
                getString(
                    R.string.metadata_bitrate,
                    streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            streamInfoStr = "";
        }

        trackInfoShoutcast    = streamInfoStr;
        trackInfoArtist       = "";
        trackInfoAlbum        = "";
        trackInfoYear         = "";
        trackInfoDescription  = audioItem.description;
    }


    /**
     * Called once an info fetch has finished. Clearing the task and pending item first means
     * onSaveInstanceState no longer saves the fetch, and the progress dialog's cancel handler
     * finds no task to cancel.
     */
    void showTrackInfo(
        final AudioItem audioItem,
        final StreamInfo streamInfo)
    {
        // Discard the task pointer now we know it's done:
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Post a Runnable to show results if we are still active:
        if (uiHandler != null)
        {
            // uiHandler is bound to the main thread's looper because it is created while the
            // activity is constructed, so the dialog work below runs on the UI thread whichever
            // thread calls showTrackInfo.
            uiHandler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // Clear any old dialog and show the result dialog:
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        // The progress dialog is removed, the fields are filled, and the scroll is
                        // reset to the top before showDialog, which runs onPrepareDialog to copy
                        // the fields into the view.
                        fillTrackInfo(audioItem, streamInfo);

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_SHOW_TRACK_INFO);

                        isNewBadHtml(audioItem.uri);
                    }
                });
        }
    }


// Protected methods:

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is this activity's title resource, the same one set on the toolbar
        // in onCreate.
        return getString(R.string.Podcast1956_activity_title);
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Gets the names of the parent Activity classes from the relationships
     * array.
     *
     * @return  Array of Strings containing the class names of possible
     *            parent Activities.
     */
    @Override
    public String [] getParentClassNamesArray()
    {
        // The candidate parent activity class names come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Whether or not this Activity can be reached from a parent Activity.
     *
     * @return  true if this Activity is reachable from a parent.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected void setContentView()
    {
        // audio_main holds the recycler, the banner layout and the track-title and elapsed-time
        // views that the code looks up by id.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if access was granted, the stowed ringtone
        // request goes on to its storage-permission step; otherwise the stowed request is dropped.
        // The superclass is called in every case.
        if (requestCode == ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Continue with the stowed request now that we can write settings:
                if (pendingPermissionRequestCode != -1 && pendingPermissionTrackType != -1)
                    requestStoragePermissionAndSet(pendingPermissionRequestCode, pendingPermissionTrackType);
            }
            else
            {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


// Public methods:

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        Intent serviceIntent;

        // Dispatches on the view id; any other id does nothing.
        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service first, so pressing play switches
                    // playback to this list, starting at its current index or at 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    serviceIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    serviceIntent.putExtra(
                            "com.SoldeDex.andapps14.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra(
                            "com.SoldeDex.andapps14.extra.PLAYER_TYPE",
                            2);

                    startService(serviceIntent);

                    getPlayerEventName();
                    getActivityTitleForAnalytics();
                    // The analytics event uses "Podcast" as category, "Play" as action and the
                    // activity name as label; the same call appears wherever playback starts.
                    Analytics.trackEvent("Podcast", "Play", "Podcast1956");
                }

                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.prev:
            {
                // When the service is playing this list it is told to skip; otherwise only the
                // playlist's current index moves and the list is redrawn, so nothing starts
                // playing.
                if (isPlayingThisPlaylist() == true)
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.next:
            {
                if (isPlayingThisPlaylist() == true)
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
                // playlist or, without one, from getPlaybackOrder. Without a playlist the toast
                // still reports the change but nothing stores it, and the new mode is not sent to
                // the service or saved in preferences.
                if ((playlist != null ? playlist.shuffleMode : getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    if (playlist != null)
                        playlist.shuffleMode = shuffleMode;

                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    if (playlist != null)
                        playlist.shuffleMode = shuffleMode;

                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }

                break;
            }

            case R.id.indicator_repeat:
            {
                // The cycle starts from the playlist's current mode, or OFF without a playlist.
                Playlist.RepeatMode repeatMode =
                        (playlist != null && playlist.repeatMode != null ?
                         playlist.repeatMode :
                         Playlist.RepeatMode.OFF);
                String message = "";

                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        message = getString(R.string.repeating_current_song);

                        setRepeatMode(repeatMode, message);

                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        message = getString(R.string.repeating_all_songs);

                        setRepeatMode(repeatMode, message);

                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;

                        message = getString(R.string.repeat_is_off);

                        setRepeatMode(repeatMode, message);

                        break;
                    }
                }

                break;
            }
        }
    }


    @Override
    public final void onEpisodeClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast1956_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The detail screen gets the playlist through the manager's static holder and only the
        // index through the TRACK_INDEX extra. CLEAR_TOP brings back an existing detail instance
        // in the task instead of stacking another, and AdManager may show an interstitial before
        // launching.
        Podcast1956_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(
            this,
            new ActivityLaunchAction(this, intent));
    }


    @Override
    public final void onCreateItemContextMenu(
        ContextMenu contextMenu,
        int position)
    {
        // Every item added below uses the command as group id and the row position as item id;
        // onContextItemSelected decodes them the same way, so the two methods must stay in step.
        if (playlist == null || playlist.isValidIndex(position) == false)
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
            contextMenu.setHeaderTitle(item.title);
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            // True only when the service is playing this playlist and the row is its current
            // index.
            boolean itemIsCurrent =
                    (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) ?
                     true :
                     false) &&
                    playlist.isCurrentIndex(position);

            // Remote tracks that are not downloaded get the download and stream entries; local
            // files and downloaded tracks get the play, transport and delete entries in the else
            // branch.
            if (item != null &&
                item.isRemote() == true &&
                item.isLocalFile() == false &&
                audioCacheService.isDownloaded(item.uri) == false)
            {
                if (showDownloadOptions == true)
                {
                    // Allow them to download it if it isn't queued, downloading,
                    //  downloaded or playing:
                    CacheItem.CacheState downloadState;
                    // Example: a status of NONE, STOPPED or STREAMING allows a download, while
                    // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING does not. When the status is
                    // STREAMING only the plain download entry is added, not download-and-play.
                    boolean canBeDownloaded =
                            (audioCacheService != null &&
                             (downloadState = audioCacheService.getStatus(item.uri)) !=
                                 CacheItem.CacheState.QUEUED &&
                             downloadState != CacheItem.CacheState.DOWNLOADING &&
                             downloadState != CacheItem.CacheState.DOWNLOADED &&
                             downloadState != CacheItem.CacheState.PLAYING);

                    if (canBeDownloaded == true)
                    {
                        // Only offer download and play if it's not
                        //  streaming:
                        if (audioCacheService.getStatus(item.uri) !=
                            CacheItem.CacheState.STREAMING)
                        {
                            contextMenu.add(
                                CONTEXT_MENU_CMD_DOWNLOAD_AND_PLAY,
                                position,
                                0,
                                R.string.audio_context_menu_download_and_play);
                        }

                        contextMenu.add(
                            CONTEXT_MENU_CMD_DOWNLOAD,
                            position,
                            0,
                            R.string.audio_context_menu_download);
                    }
                }

                // Allow them to cancel a download that is in
                //  progress for the item:
                if (audioCacheService != null &&
                    audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                {
                    contextMenu.add(
                        CONTEXT_MENU_CMD_CANCEL_DOWNLOAD,
                        position,
                        0,
                        R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState;
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing, so a QUEUED track can still be streamed.
                boolean canBeStreamed =
                        (audioCacheService != null &&
                         (streamState = audioCacheService.getStatus(item.uri)) !=
                             CacheItem.CacheState.STREAMING &&
                         streamState != CacheItem.CacheState.DOWNLOADING &&
                         streamState != CacheItem.CacheState.DOWNLOADED &&
                         streamState != CacheItem.CacheState.PLAYING);

                if (canBeStreamed == true)
                {
                    contextMenu.add(
                        CONTEXT_MENU_CMD_STREAM,
                        position,
                        0,
                        R.string.audio_context_menu_stream);
                }

                // Pause needs the row to be current and playing; stop needs it to be current and
                // playing or paused, and then rewind needs a position above zero.
                if (itemIsCurrent == true &&
                    audioService.isPlaying() == true)
                {
                    contextMenu.add(
                        CONTEXT_MENU_CMD_PAUSE,
                        position,
                        0,
                        R.string.audio_context_menu_pause);
                }

                if (itemIsCurrent == true &&
                    (audioService.isPlaying() == true ||
                     audioService.isPaused() == true))
                {
                    contextMenu.add(
                        CONTEXT_MENU_CMD_STOP,
                        position,
                        0,
                        R.string.audio_context_menu_stop);

                    if (audioService != null &&
                        audioService.getPosition() > 0)
                    {
                        contextMenu.add(
                            CONTEXT_MENU_CMD_REWIND,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // A row that is not current offers rewind only when the cache service has
                    // saved progress above zero for it.
                    if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        contextMenu.add(
                            CONTEXT_MENU_CMD_REWIND,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                }
            }
            else
            {
                // Here the state comes from the playlist itself, which updateServicePlaylist
                // copies from the service, rather than from a live query of the player.
                AudioService.PlaybackState currentItemState =
                        playlist.state;

                // Play is offered unless this row is the current track and already Playing.
                if (itemIsCurrent == false ||
                    currentItemState != AudioService.PlaybackState.Playing)
                {
                    contextMenu.add(
                        CONTEXT_MENU_CMD_PLAY,
                        position,
                        0,
                        R.string.audio_context_menu_play);
                }

                if (itemIsCurrent == true)
                {
                    // Add Pause/Stop menu items for the item if it's
                    //  being played:
                    if (currentItemState == AudioService.PlaybackState.Playing ||
                        currentItemState == AudioService.PlaybackState.Preparing)
                    {
                        contextMenu.add(
                            CONTEXT_MENU_CMD_PAUSE,
                            position,
                            0,
                            R.string.audio_context_menu_pause);
                    }

                    if (currentItemState != AudioService.PlaybackState.Stopped)
                    {
                        contextMenu.add(
                            CONTEXT_MENU_CMD_STOP,
                            position,
                            0,
                            R.string.audio_context_menu_stop);
                    }

                    if (audioService != null &&
                        audioService.getPosition() > 0)
                    {
                        contextMenu.add(
                            CONTEXT_MENU_CMD_REWIND,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        contextMenu.add(
                            CONTEXT_MENU_CMD_REWIND,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for items the cache service reports as downloaded.
                if (item != null &&
                    audioCacheService.isDownloaded(item.uri) == true)
                {
                    contextMenu.add(
                        CONTEXT_MENU_CMD_DELETE_DOWNLOAD,
                        position,
                        0,
                        R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info, whose command onContextItemSelected handles.
        contextMenu.add(CONTEXT_MENU_CMD_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

        // Share is added only when showShareOption is on, and the share command in
        // onContextItemSelected checks the same flag again.
        if (showShareOption == true)
        {
            contextMenu.add(
                    CONTEXT_MENU_CMD_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position comes from the item id; the group id below selects the command.
        int position = item.getItemId();

        // -1 marks items not built by onCreateItemContextMenu.
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent serviceIntent;
        int groupId = item.getGroupId();

        // Commands handled here return true; any other group falls through to the superclass.
        switch (groupId)
        {
            case CONTEXT_MENU_CMD_SET_RINGTONE:
            {
                // Each sound command runs only when its option flag is on, and it first makes sure
                // system settings can be written, then gets storage permission; the chain ends in
                // setRingtoneForTrack, right away or after the permission answers arrive.
                if (showRingtoneOption == true)
                {
                    // Make sure we may write settings before asking for storage:
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermissionAndSet(
                            RINGTONE_TYPE_RINGTONE,
                            position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            RINGTONE_TYPE_RINGTONE,
                            position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_CMD_SET_NOTIFICATION_SOUND:
            {
                if (showNotificationOption == true)
                {
                    // Make sure we may write settings before asking for storage:
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermissionAndSet(
                            RINGTONE_TYPE_NOTIFICATION,
                            position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            RINGTONE_TYPE_NOTIFICATION,
                            position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_CMD_SET_ALARM_SOUND:
            {
                if (showAlarmOption == true)
                {
                    // Make sure we may write settings before asking for storage:
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermissionAndSet(
                            RINGTONE_TYPE_ALARM,
                            position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                            RINGTONE_TYPE_ALARM,
                            position);
                    }
                }

                break;
            }

            case CONTEXT_MENU_CMD_SHARE:
            {
                if (showShareOption == true)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // The share text comes from buildNowPlayingText, falling back to the
                            // app name; a missing item or playlist shows an error toast instead
                            // and no share chooser opens.
                            String nowPlaying =
                                buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying =
                                        getString(
                                                R.string.listening_to,
                                                AppIdentity.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;
            }

            case CONTEXT_MENU_CMD_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        boolean isStream = audioItem.type.isLiveStream();

                        // Post an indefinite progress dialog to show while
                        //  we grab the track info:
                        pendingTrackInfoItem = audioItem;

                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }

                break;
            }

            case CONTEXT_MENU_CMD_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                // If we have a downloadable item, have the cache
                //  service download it and play it afterwards:
                if (audioItem != null && audioItem.isRemote() == true &&
                    audioItem.type.isLiveStream() == false)
                {
                    // Each download-and-play request gets a fresh request code, so several pending
                    // play intents for different tracks do not replace each other.
                    int requestCode = RequestCodes.next();

                    PendingIntent playIntent =
                        createPlayIntent(
                            this,
                            playlist,
                            position,
                            audioItem.title,
                            requestCode);

                    if (playIntent != null)
                    {
                        // With a bound cache service the play intent goes directly to
                        // downloadFile; otherwise the same request is sent as a DOWNLOAD intent
                        // with the AUTOPLAY extras, and it starts the service if needed.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(
                                audioItem.uri,
                                false,
                                true,
                                playIntent);
                        }
                        else
                        {
                            Intent downloadIntent =
                                new Intent(
                                    "com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                "com.SoldeDex.andapps14.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra(
                                "com.SoldeDex.andapps14.extra.AUTOPLAY",
                                true);
                            downloadIntent.putExtra(
                                "com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT",
                                playIntent);

                            startService(downloadIntent);
                        }

                        getPlayerEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast1956");
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case CONTEXT_MENU_CMD_DOWNLOAD:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                // If we have a downloadable item, have the cache
                //  service download it:
                if (audioItem != null && audioItem.isRemote() == true &&
                    audioItem.type.isLiveStream() == false)
                {
                    // Same two routes as download-and-play, but with AUTOPLAY false and no play
                    // intent, so the track is only stored.
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(
                            audioItem.uri,
                            false);
                    }
                    else
                    {
                        Intent intent =
                            new Intent(
                                "com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra(
                            "com.SoldeDex.andapps14.extra.FROM_URI",
                            audioItem.uri);
                        intent.putExtra(
                            "com.SoldeDex.andapps14.extra.AUTOPLAY",
                            false);

                        startService(intent);
                    }
                }

                break;
            }

            case CONTEXT_MENU_CMD_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent route when it is missing.
                if (playlist == null || audioCacheService == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);

                break;
            }

            case CONTEXT_MENU_CMD_PLAY:
            case CONTEXT_MENU_CMD_STREAM:
            {
                // Play and stream share one path; playTrack passes only the index and any saved
                // progress, and the service decides how the track is played.
                playTrack(position);

                getPlayerEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast1956");

                break;
            }

            case CONTEXT_MENU_CMD_PAUSE:
            {
                // Make sure we have an audio service,
                //  and tell it to pause:
                if (audioService != null &&
                    playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) != false &&
                                         playlist.isCurrentIndex(position) != false))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    serviceIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(serviceIntent);
                }

                break;
            }

            case CONTEXT_MENU_CMD_STOP:
            {
                // Make sure we have an audio service,
                //  and tell it to stop:
                if (audioService != null &&
                    playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) != false &&
                                         playlist.isCurrentIndex(position) != false))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    serviceIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(serviceIntent);
                }

                break;
            }

            case CONTEXT_MENU_CMD_REWIND:
            {
                if (audioService == null || playlist == null)
                    break;

                boolean rewound = false;

                // Seek to 0 if we're the current content:
                if (playlist.isSamePlaylist(audioService.getPlaylist()) != false &&
                    playlist.isCurrentIndex(position) != false)
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(
                            playlist.getUri(position),
                            0);

                    rewound = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(
                        playlist.getUri(position),
                        0);

                    rewound = true;
                }

                // If we saw some action, update the adapter display
                //  to reflect it:
                if (rewound == true)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }

            case CONTEXT_MENU_CMD_DELETE_DOWNLOAD:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);

                if (audioItem == null)
                    break;

                if (audioCacheService != null)
                {
                    // A completed delete comes back as a DELETED broadcast, which shows the toast
                    // in AudioCacheServiceReceiver.
                    audioCacheService.deleteCachedFile(audioItem.uri);
                }
                else
                {
                    serviceIntent =
                        new Intent("com.SoldeDex.andapps14.AudioCache.action.DELETE",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);

                    serviceIntent.putExtra("com.SoldeDex.andapps14.extra.FROM_URI",
                                           audioItem.uri);

                    startService(serviceIntent);
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs created once per id through showDialog; onPrepareDialog fills them each
        // time they are shown.
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView =
                    LayoutInflater.from(this)
                        .inflate(
                            R.layout.audio_track_info,
                            null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(
                                        DialogInterface dialog,
                                        int which)
                                    {
                                        // OK or cancel clears showingTrackInfo, so a dismissed
                                        // dialog is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                            .create();

                return dialog;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Only acts while a task is running; once showTrackInfo has cleared
                            // the task, it removes the progress dialog itself.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set when a saved track-info fetch is restored, which later makes the playlist load
        // accept a saved playlist of any age.
        boolean haveSavedState = false;

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast1956_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color yet; it is resolved from AppIdentity using this activity's
        // qualified name.
        if (themeColor == -1)
            themeColor = AppIdentity.getId(this, "com.SoldeDex.andapps14.Podcast1956");

        if (savedInstanceState != null)
        {
            // Restore any active content:

            // Whether we should show track info:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The bad HTML that's been warned about:
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The item whose info was being fetched before recreation; onPrepareDialog for the
            // restored progress dialog uses it to start a new fetch.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
                haveSavedState = true;

            // The full record we'll show once the info is retrieved:
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text we were showing:
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the status text writes it into the track-title view again.
            if (statusText != null)
                setStatusText(statusText);

            // Whether the refresh progress should be shown once the action is ready:
            isRefreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Whether we have a refresh control:
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Whether the playlist content needs to come from a manager:
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an automatically-started play:
        Intent intent = getIntent();

        if (intent != null)
        {
            // The AutoPlayTrack extra, for example from a notification or shortcut, asks for one
            // track to start; -1 means none.
            autoPlayTrackIndex =
                intent.getIntExtra(
                    "AutoPlayTrack",
                    -1);
            intent.getBooleanExtra("fromNotification",
                                   false);
        }

        autoPlayPending = false;

        // Get a playlist: either have the PlaylistManager load or expand it,
        //  or build an ordinary one from the resources:
        if (Podcast1956_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistIsExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Podcast1956_track_types,
                    R.array.Podcast1956_track_files);

            if (playlistIsExpandable)
            {
                // We have a refresh-able base playlist:
                needRefreshAction = true;

                // Accept any saved playlist if we're restoring track info:
                long maxAge;

                if (showingTrackInfo == true || haveSavedState == true)
                    maxAge = 0;
                else
                    maxAge = 1000 * 60 * 60 * 24;

                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // This is just an ordinary playlist:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Podcast1956/podcast_playlist_195350_57219_1956";

                // An ordinary playlist is built synchronously from the four resource arrays, so
                // the adapter can be created right away without waiting for any broadcast.
                Playlist.PlaylistBuilder trackBuilder =
                    builder.addTracks(this,
                            R.array.Podcast1956_track_files,
                            R.array.Podcast1956_track_titles,
                            R.array.Podcast1956_track_descriptions,
                            R.array.Podcast1956_track_types);

                trackBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.SoldeDex.andapps14.Podcast1956_Episode";

                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistIsExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Podcast1956_track_types,
                        R.array.Podcast1956_track_files);
            }

            // Show the refresh progress while we are expanding:
            if (Podcast1956_PlaylistManager.isExpanding(this) == true)
                showRefreshAction();
        }

        // Let the volume keys control media volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of display orientation:
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The display rotation is stored in rotation once the display is known; it stays -1
        // otherwise.
        if (display != null)
            rotation = display.getRotation();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share becomes an always-visible action with its icon or is removed; refresh is kept only
        // for expandable playlists. Its item is stored so showRefreshAction and hideRefreshAction
        // can drive it, and a refresh requested before the menu existed starts now.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the share item as an action, or remove it:
        if (showShareAction)
        {
            MenuItem menuItem =
                    menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Check whether to show the refresh option:
        if (needRefreshAction == true)
        {
            // Later showRefreshAction and hideRefreshAction calls go through this stored item,
            // which is null whenever the menu has no refresh entry.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the pending refresh progress now that the item exists:
            if (isRefreshAnimating == true)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass overload adds its own entries to the same menu.
        return super.onCreateOptionsMenu(
                menuInflater,
                menu,
                true);
    }


    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the banner into the same layout that onCreate used.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                handled = true;

                boolean isPlayingThisPlaylist = false;
                int currentTrack = -1;

                // The same test onPrepareOptionsMenu uses to show this item: the service must play
                // this playlist and it must have a current index.
                if (playlist != null && audioService != null)
                {
                    isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }

                if (isPlayingThisPlaylist == false ||
                    currentTrack == -1)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Opens the current track like onEpisodeClick, through the manager's static
                    // holder and TRACK_INDEX, but without an interstitial.
                    intent = new Intent(this, Podcast1956_Episode.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast1956_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }

                break;
            }

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.refresh:
            {
                handled = true;

                // The scroll position is saved first so refreshAdapter can scroll back to it once
                // the expanded playlist arrives.
                savePreferences();
                expandPlaylist();

                getPlayerEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast1956");

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    // The menu entries set the mode without a toast because the description is
                    // null; without a playlist the item counts as unhandled and goes to the
                    // superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.share:
            {
                handled = true;

                String nowPlaying = "";

                // The service's now-playing text is used unless it is empty or equals the no_track
                // string, and the URI of the service's current item follows it. That item may
                // belong to another playlist. Without a service text the playlist's current item
                // is described, and the app name is the last fallback.
                if (audioService != null &&
                    audioService.hasNowPlaying() == true)
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying =
                            getString(
                                    R.string.listening_to,
                                    AppIdentity.getAppName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                // The playlist the service advances through takes the chosen order.
                if (playlist != null)
                {
                    // Only this playlist's mode changes; the service and the stored preferences
                    // are not updated here.
                    playlist.shuffleMode = shuffleMode;

                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                // The playlist the service advances through takes the chosen order.
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;

                    handled = true;
                }

                break;
            }

            case R.id.stop:
            {
                handled = true;

                // Stop is counted as handled even without a service.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;
            }
        }

        // Unhandled items go to the superclass, whose answer is returned as is.
        if (handled == false)
        {
            if (super.onOptionsItemSelected(item) == true)
                return true;

            return false;
        }

        return true;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // Nothing is filled while showingTrackInfo is false or before onCreateDialog
                // inflated the view.
                if (showingTrackInfo == false || trackInfoView == null)
                    return;

                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section follows the same pattern: a non-empty field shows its heading,
                // divider line and text, and an empty or null one hides all three with GONE, so no
                // empty headings remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // If we don't have an artist, hide the artist controls:
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // If we don't have an album, hide the album controls:
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // If we don't have a year, hide the year controls:
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // If we don't have shoutcast data, hide the controls:
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the last-used scroll point after layout:
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the text height is
                            // known; trackInfoScrollY is 0 after showTrackInfo and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // If we don't have a description, hide the description controls:
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Start getting the info while the progress dialog shows:
                final AudioItem item = pendingTrackInfoItem;

                // A null item, for example a progress dialog restored without a saved item, posts
                // the error runnable instead of starting a fetch.
                if (item == null)
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Podcast1956ErrorRunnable(this));
                    }

                    return;
                }

                if (item.type.isLiveStream())
                {
                    // When isNewBadHtml is false, meaning the URI is null or equals lastBadHtml,
                    // no remote request is made and the dialog shows only the item's own info.
                    if (isNewBadHtml(item.uri) == false)
                    {
                        showTrackInfo(item, StreamInfo.empty());

                        return;
                    }

                    pendingTrackInfoItem = item;

                    RemoteInfoTask.ResultListener callback =
                        new Podcast1956ResultListener(this, item);

                    RemoteInfoTask remoteInfoTask =
                        new RemoteInfoTask(callback);

                    // The task is stored before execute so the progress dialog's cancel handler
                    // and onDestroy can cancel it.
                    trackInfoTask = remoteInfoTask;

                    remoteInfoTask.execute(new String[] { item.uri });
                }
                else
                {
                    pendingTrackInfoItem = item;

                    InfoCallback assetInfoCallback =
                        new Podcast1956InfoCallback(this, item);

                    if (item.isAsset() == true)
                    {
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(assetInfoCallback);

                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String filePath = item.uri;
                            // Example: folder "ep" and URI "a.mp3" give "ep/a.mp3"; an empty or
                            // null folder leaves the URI as it is.
                            String subFolder = playlist.folder;

                            if (subFolder != null && "".equals(subFolder) == false)
                                filePath = subFolder + "/" + filePath;

                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package; the catch below then shows the item's
                            // basic info instead.
                            assetInfoTask.execute(
                                new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Fall back to the basic item info, if
                            //  we are still active:
                            if (uiHandler != null)
                                uiHandler.post(new Podcast1956EmptyInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        // Tracks that are neither live streams nor assets get their metadata from
                        // IcyMetadataTask, which reports through the same callback as the asset
                        // task.
                        IcyMetadataTask icyInfoTask =
                            new IcyMetadataTask(assetInfoCallback);

                        trackInfoTask = icyInfoTask;

                        icyInfoTask.execute(new String[] { item.uri });
                    }
                }

                break;
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The item is shown only while the service plays this playlist and it has a current index;
        // supportInvalidateOptionsMenu calls elsewhere run this again to keep it in step.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);

        if (menuItem != null)
        {
            boolean enabled = false;

            if (playlist != null && audioService != null)
            {
                // See if we have a current track selected:
                boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                enabled = (isPlayingThisPlaylist != false &&
                           currentTrack != -1);
            }

            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled so it cannot reach this activity after it is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The binding itself is released in onStop; here only the reference is dropped.
        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position each time the activity leaves the foreground, so refreshAdapter
        // can restore it later.
        savePreferences();

        isRetainingInstance = false;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: after an expansion the list is
        // expanded again, and after a save it is reloaded with the one-day limit; any other
        // manager status changes nothing.
        if (playlistIsExpandable == true)
        {
            AdManager.resetSession();

            PlaylistStatus status =
                    Podcast1956_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a teardown for a configuration change; onPause sets the flag back to false.
        isRetainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String [] permissions,
            int [] grantResults)
    {
        // The request code is the RINGTONE_TYPE value stowed when the request was made, and the
        // track comes from pendingPermissionTrackType. An empty grant array, which happens when
        // the request is interrupted, sets nothing.
        switch (requestCode)
        {
            case RINGTONE_TYPE_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(
                        pendingPermissionTrackType,
                        RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case RINGTONE_TYPE_NOTIFICATION:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(
                        pendingPermissionTrackType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case RINGTONE_TYPE_ALARM:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(
                        pendingPermissionTrackType,
                        RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);

                break;
            }
        }

        // Cleared after every answer, granted or not, so a later request starts with no stale
        // track.
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackType = -1;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys mirror those read in onCreate, so any key renamed here must also be renamed
        // there.
        super.onSaveInstanceState(savedInstanceState);

        // Persist any active content:

        // The item whose info is being retrieved:
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                pendingTrackInfoItem);

        // The bad HTML that's been warned about:
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Whether to show the track-info dialog again:
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the previous value is not written.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            // Get the current description scroll point, if any:
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The track info record:
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Whether we were showing the progress spinner in the refresh button:
        savedInstanceState.putBoolean("StartProgressWhenActionReady", isRefreshAnimating);

        // Whether we have a refresh-able content playlist:
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Whether the content source needs to be expanded/saved:
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Whatever status we were showing:
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a play mode changed in PodcastPreferences applies when the user
        // returns.
        preferredPlayerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service if not already bound:
        if (isAudioServiceBound == false &&
            isAudioServiceBindRequested == false)
        {
            isAudioServiceBindRequested = true;

            Intent intent =
                    new Intent(
                        "com.SoldeDex.andapps14.audio.action.START",
                        null,
                        this,
                        AudioService.class);

            intent.putExtra(
                "com.SoldeDex.andapps14.extra.PLAYER_TYPE",
                2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service if not already bound:
        if (isAudioCacheBound == false &&
            isAudioCacheStarted == false)
        {
            isAudioCacheStarted = true;

            Intent intent =
                    new Intent(
                        "com.SoldeDex.andapps14.AudioCache.action.START",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads continue off screen until the service stops itself.
            startService(intent);

            bindService(
                intent,
                audioCacheServiceConnection,
                Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (isAudioCacheBound == true &&
                 audioCacheService != null)
        {
            // Make sure we're wired up to the latest cache:
            audioCacheService.setCurrentFile("audio_cache.dat");
            // An already bound cache service is pointed at this activity's two cache files again,
            // and its LOADED broadcast then starts a CacheRefreshTask.
            audioCacheService.requestLoad("Podcast1956_cache.dat");
        }

        // If we have no broadcast receiver for audio-cache broadcasts, set one up:
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps14.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add receiver for AudioCacheService broadcasts:
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver,
                        filter);
            }
        }

        // If we have no broadcast receiver for the audio service, set one up:
        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps14.broadcast.STATE_CHANGED");

            filter.addAction("com.SoldeDex.andapps14.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps14.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps14.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps14.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add receiver for AudioService broadcasts:
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        // If we have no broadcast receiver for the ringtone-set service, set one up:
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps14.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.SoldeDex.andapps14.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add receiver for SetRingtoneService broadcasts:
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        // If we have no broadcast receiver for the PlaylistManager, set one up:
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add receiver for PlaylistManager broadcasts:
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Have the PlaylistManager save our expanded playlist if necessary:
        if (playlistIsExpandable == true &&
            Podcast1956_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        // Stop the refresh task:
        if (cacheRefreshTask != null)
        {
            // Cancelling interrupts the background walk at its next check, and onPostExecute is
            // then skipped.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from the AudioService:
        if (isAudioServiceBound == true)
        {
            unbindService(audioServiceConnection);

            isAudioServiceBound = false;
            isAudioServiceBindRequested = false;
        }

        // Clear the adapter's cache status source:
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        // The adapter is detached from the cache service before that service is unbound, so rows
        // cannot query it after the unbind.
        if (adapter != null)
            adapter.setCacheStatusSource((CacheStatusSource) null);

        // Ask the AudioCacheService to save its state:
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the AudioCacheService:
        if (isAudioCacheBound == true)
        {
            unbindService(audioCacheServiceConnection);

            isAudioCacheBound = false;
            isAudioCacheStarted = false;

            audioCacheService = null;
        }

        // Unregister any receiver listening for intents from the cache service:
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

            audioCacheServiceReceiver = null;
        }

        // Unregister any receiver listening for intents from the AudioService:
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        // Unregister any receiver listening for intents from the SetRingtoneService:
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        // Unregister any receiver listening for intents from the PlaylistManager:
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Forget the views:
        trackTitleView = null;
        // The cached views are forgotten and looked up again after the next start.
        positionSeekBar = null;

        // Clear the progress icon:
        hideRefreshAction();
    }


    @Override
    protected void onToolbarSwatchReady(
            int titleBgColor,
            int toolbarColor)
    {
        // -1 means no color was found, and the current value is kept.
        if (titleBgColor != -1)
            this.toolbarColor = titleBgColor;
    }


// Private members:
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; a disconnect clears only
     * isAudioServiceBound, so checks of this field alone do not prove a live binding.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is made and cleared in onStop after unbinding.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The newest refresh task, which onStop cancels.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The info dialog's inflated view, kept between onCreateDialog, onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The info record that fillTrackInfo writes and onPrepareDialog shows; these fields and the
     * scroll offset go into the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the track-info command until showTrackInfo or a cancellation clears it; saved
     * under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled from the progress dialog and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml; the value is restored from and saved to the bundle under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; it
     * drives the refresh action, the restart reload and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set to false in onCreate and cleared after each auto-play attempt.
     */
    private boolean autoPlayPending;
    private boolean isRetainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh indicator is wanted but could not be shown yet because the menu item
     * does not exist.
     */
    private boolean isRefreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be open; onSaveInstanceState stores it so the dialog comes
     * back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own copy in the audio connection, or by a loaded or
     * expanded playlist in the receivers, so another reference to the old object can go stale.
     */
    private Playlist playlist;
    private CacheStatusSource playlistAdapterHolder;
    private SeekBar positionSeekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 until onCreate resolves it through AppIdentity.
     */
    int themeColor = -1;
    /**
     * -1 in both fields means no permission request is stowed; the two are always set and cleared
     * together.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackType = -1;
    private PlaybackMode preferredPlayerType = PlaybackMode.STREAM;
    /**
     * One toast reused by setRepeatMode, so rapid repeat presses replace its text.
     */
    private Toast toast = null;
    private int unusedDefaultInt2 = -536870913;
    private int unusedDefaultInt = -536870913;
    /**
     * Bound flags become true in the connection callbacks, while the requested and started flags
     * block duplicate binds until then; onStop clears them.
     */
    private boolean isAudioServiceBound = false;
    private boolean isAudioServiceBindRequested = false;
    private boolean isAudioCacheBound;
    private boolean isAudioCacheStarted;
    /**
     * The three sound flags gate the ringtone, notification and alarm commands in
     * onContextItemSelected.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    /**
     * showShareOption gates the share row in the context menu and its command; showShareAction
     * gates the share action in the toolbar.
     */
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Flipped by progressBlinker each time it runs.
     */
    private boolean timeCurrentVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    private int autoPlayTrackIndex = -1;

    // Permission request types:
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These values double as permission request codes, so onRequestPermissionsResult switches on
     * them.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    // Context menu commands:
    private static final int CONTEXT_MENU_CMD_SET_RINGTONE = 1;
    /**
     * Used as menu group ids; onCreateItemContextMenu adds them and onContextItemSelected switches
     * on them.
     */
    private static final int CONTEXT_MENU_CMD_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_CMD_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_CMD_SHARE = 4;
    private static final int CONTEXT_MENU_CMD_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CMD_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CMD_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CMD_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_CMD_STREAM = 14;
    private static final int CONTEXT_MENU_CMD_PLAY = 15;
    private static final int CONTEXT_MENU_CMD_PAUSE = 16;
    private static final int CONTEXT_MENU_CMD_STOP = 17;
    private static final int CONTEXT_MENU_CMD_REWIND = 18;
    private static final int CONTEXT_MENU_CMD_DELETE_DOWNLOAD = 19;

    // Activity requests and dialogs:
    private static final int ACTIVITY_REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;


// Service connections:

    private ServiceConnection audioServiceConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
                {
                    // The binder carries a reference to the service, read once per connection.
                    audioService =
                            (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

                    isAudioServiceBound = true;

                    // If the service already has a non-empty copy of this playlist, the activity
                    // adopts that copy so both share one object; if the service has no playlist or
                    // an empty one, ours is handed over. A non-empty, different playlist is left
                    // in place.
                    if (playlist != null && audioService != null)
                    {
                        // Check if the audio service is already playing
                        //  a playlist:
                        Playlist currentList = audioService.getPlaylist();

                        if (currentList != null && currentList.size() != 0)
                        {
                            if (playlist.isSamePlaylist(currentList))
                            {
                                // Use the audio service's copy of our playlist:
                                playlist = currentList;

                                audioService.playerType = 2;

                                audioService.setAutoPlay(true);

                                // Update the adapter to have the audio
                                //  service's copy of the playlist:
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.setPlaylist(currentList);
                            }
                        }
                        else
                        {
                            // Move our playlist to the service:
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 2;

                            audioService.setAutoPlay(true);
                        }

                        // Refresh our cache info now the service knows
                        //  about our playlist:
                        startCacheRefreshTask();

                        // A pending auto-play runs here when the service connects after the
                        // playlist was ready, and both requests are cleared so refreshAdapter does
                        // not start them again.
                        if (autoPlayTrackIndex >= 0)
                        {
                            // Start playing now:
                            playTrack(autoPlayTrackIndex);

                            // Don't autoplay again:
                            autoPlayTrackIndex = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending == true)
                        {
                            playTrack(0);

                            // Don't autoplay again:
                            autoPlayPending = false;
                        }
                    }

                    // Make sure our menu items are in sync with the
                    //  player:
                    Podcast1956.this.supportInvalidateOptionsMenu();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    isAudioServiceBound = false;
                }
            };


    private ServiceConnection audioCacheServiceConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
            {
                audioCacheService =
                    (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

                isAudioCacheBound = true;

                // The same two cache file names as in onStart; the LOADED broadcast for them
                // triggers another refresh.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestLoad("Podcast1956_cache.dat");

                // If the service is playing our playlist, make sure
                //  it goes on from track to track:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    // Auto-play is turned on only when the service is playing this playlist, so it
                    // moves on to the next track.
                    audioService.setAutoPlay(true);
                }

                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();

                // The adapter may have been created while the cache service was still null; here
                // it gets the source for each row's cache status.
                if (adapter != null)
                    adapter.setCacheStatusSource(audioCacheService);

                startCacheRefreshTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag and the adapter's source are cleared; audioCacheService keeps its
                // old reference until onStop.
                isAudioCacheBound = false;

                playlistAdapterHolder = null;

                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setCacheStatusSource((CacheStatusSource) null);
            }
        };


    /**
     * Each run flips the elapsed-time label between visible and invisible, which makes it blink;
     * nothing happens while the label is not looked up.
     */
    private BlinkTimer progressBlinker =
        new BlinkTimer(
                new Runnable()
                {
                    @Override
                    public final void run() {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setVisibility(
                                    (timeCurrentVisible ?
                                            View.VISIBLE :
                                            View.INVISIBLE));

                            timeCurrentVisible = !timeCurrentVisible;
                        }
                    }
                });


    /**
     * Copies the service position to the seek bar and label once, then reschedules itself every
     * 1000 ms through the bar's message queue while the service is playing; it stops when playback
     * stops, the service is gone or the bar is null.
     */
    private Runnable positionUpdater =
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (positionSeekBar != null)
                    {
                        int seekPosition = audioService.getPosition();

                        // A position of -1 still goes to the bar, while the label shows "0:00"
                        // instead of a formatted time.
                        if (seekPosition != -1)
                        {
                            positionSeekBar.setProgress(seekPosition);

                            setTimeText(formatTime(seekPosition));
                        }
                        else
                        {
                            positionSeekBar.setProgress(seekPosition);

                            setTimeText("0:00");
                        }

                        // Keep updating while playing:
                        if (audioService.isPlaying() == true)
                        {
                            positionSeekBar.postDelayed(positionUpdater, 1000L);
                        }
                    }
                }
            }
        };

}

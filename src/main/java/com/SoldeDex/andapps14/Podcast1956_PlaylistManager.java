/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a full track list from string-array resources onto the current playlist, and SAVE writes the
 * current playlist. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so the static getStatus and is* helpers can query progress from any context. Results go out as
 * local broadcasts. The loaded or expanded playlist is kept in a static that both paths share, so
 * EXPAND and SAVE act on whatever LOAD or an earlier EXPAND left there. CANCEL is caught in
 * onStartCommand, before the intent is queued.
 */
package com.SoldeDex.andapps14;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast1956_PlaylistManager extends IntentService
{

    public Podcast1956_PlaylistManager()
    {
        super("Podcast1956_PlaylistManager");
    }

    /**
     * Builds a LOAD request for this service. The zero maximum age turns off the staleness check
     * in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.LOAD", null, context, Podcast1956_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the load was cancelled or
     * failed; the status is set on every path.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The store is kept in a field, not just a local, so that onStartCommand and onDestroy can
        // mark it CANCELLED while open or readPlaylist runs on the worker thread.
        this.storage = new Playlist.PlaylistFileStore();
        Playlist.PlaylistFileStore store = this.storage;
        Playlist playlist = null;
        if (store != null)
        {
            PlaylistStatus playlistStatus;
            try
            {
                long now = System.currentTimeMillis();
                this.storage.open(this, filename);
                if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
                {
                    // a non-positive maximum age disables the staleness check
                    long age = now - this.storage.timestamp;
                    // Example: with a one-day limit of 86400000 and a timestamp 90000000 ms old,
                    // the age exceeds the limit and STALE is returned. A timestamp later than now
                    // gives a negative age, which is also treated as stale.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the result in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // open returned without throwing, but the store reports a cancel or a failure.
                // Cancel wins when both hold.
                setStatus(this.storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside the service see the latest state
     * without a service instance. Returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.SoldeDex.andapps14.Podcast1956.PlaylistManager", 0);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Prefix of this service's action and broadcast names: the prefix plus "action.LOAD" gives the
     * LOAD action. Extra keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix()
    {
        return "com.SoldeDex.andapps14.Podcast1956.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE operate on. The next successful LOAD or
     * EXPAND overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
     * filename. Otherwise the status goes from SAVING to SAVED and a PLAYLIST_SAVED broadcast
     * carries the filename. If the write throws, the status becomes ERROR_SAVING and an error
     * broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist==null || filename==null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so onStartCommand can mark it cancelled. onDestroy does not mark
            // it while the status is SAVING.
            this.storage=new Playlist.PlaylistFileStore(playlist);
            if(this.storage != null)
            {
                try
                {
                    this.storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent=new Intent();
                    intent.setAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first, which broadcastError reads, then writes the name under STATUS.
     * commit writes synchronously, so getStatus in another component sees the value once this
     * returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status=playlistStatus;
        SharedPreferences sharedPreferences=getSharedPreferences("com.SoldeDex.andapps14.Podcast1956.PlaylistManager",0);
        if(sharedPreferences!=null)
        {
            SharedPreferences.Editor editor=sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so each caller sets the failure
     * status first. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work with any context and
     * need no running service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        // The broadcast manager must exist before onHandleIntent runs. IntentService calls
        // onCreate before delivering any intent.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels an in-flight load through the store's state. This is skipped when the status is
        // SAVING, so a save under way is not marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isLoading()) || (this.storage.isSaving())))
            this.storage.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        // A builder that is still pending or running is cancelled. Both branches then call
        // super.onDestroy.
        if((this.expander!=null)&&((this.expander.isPending())||(this.expander.isRunning())))
        {
            this.expander.cancel();
            super.onDestroy();
        }
        else
        {
            super.onDestroy();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, in the order they were started.
        if(intent!=null)
        {
            String action=intent.getAction();
            if("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before any checks, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit (86400000 ms is 24 h). createLoadIntent
                // passes 0, which disables the limit.
                long timeout=intent.getLongExtra("com.SoldeDex.andapps14.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((filename==null)||("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist pl=loadPlaylist(filename, timeout);
                    // A cancel set by onStartCommand on the main thread during the load overrides
                    // the result. The status becomes CANCELLED_LOADING and an ERROR broadcast is
                    // sent instead of a loaded or not-loaded one.
                    if(!this.cancelled&&(this.storage==null||!this.storage.isCancelled())&&(this.expander==null||!this.expander.isCancelled()))
                    {
                        if(pl!=null)
                        {
                            if(pl!=null)
                            {
                                Intent broadcastIntent=new Intent();
                                broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The loaded playlist becomes the shared current playlist before
                                // listeners hear of it, so a receiver calling getCurrentPlaylist
                                // sees it.
                                currentPlaylist=pl;
                                broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent=new Intent();
                            broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The status here is the one loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the shared playlist left by LOAD, setCurrentPlaylist or a
                // previous EXPAND. With none, it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpanded=currentPlaylist;
                if(unexpanded!=null)
                {
                    String playlistID=unexpanded.id;
                    // The four ids must name string-array resources. addTracks receives the four
                    // arrays together.
                    int trackFilesResId=intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitlesResId=intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionsResId=intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId=intent.getIntExtra("com.SoldeDex.andapps14.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename=intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME");
                    boolean savePlaylistAfterExpansion=false;
                    // The save flag is read only when the filename is not the empty string. A null
                    // filename still reads it, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename))
                        savePlaylistAfterExpansion=intent.getBooleanExtra("com.SoldeDex.andapps14.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded=null;
                    // A cancel that arrived before building starts ends here, without reading any
                    // resources.
                    if(this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if(unexpanded!=null)
                    {
                        Resources res=getResources();
                        if(res!=null)
                        {
                            // The builder is kept in the field so onStartCommand and onDestroy can
                            // cancel it while addTracks or build runs.
                            this.expander=new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
                            if(this.expander!=null)
                            {
                                String[] trackFiles=res.getStringArray(trackFilesResId);
                                String[] trackTitles=res.getStringArray(trackTitlesResId);
                                String[] trackDescriptions=res.getStringArray(trackDescriptionsResId);
                                String[] trackTypes=res.getStringArray(trackTypesResId);
                                this.expander.title=unexpanded.title;
                                this.expander.author=unexpanded.author;
                                this.expander.description=unexpanded.description;
                                this.expander.category=unexpanded.category;
                                expanded=this.expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if((this.expander!=null)&&(this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if(expanded!=null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion. The expanded
                        // one replaces currentPlaylist just below.
                        AudioService.onPlaylistExpanded(unexpanded);
                        if(expanded!=null)
                        {
                            Intent broadcastIntent=new Intent();
                            broadcastIntent.setAction("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist=expanded;
                            broadcastIntent.putExtra("com.SoldeDex.andapps14.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the persisted status
                        // on to SAVING, then SAVED or ERROR_SAVING. In that case EXPANDED is not
                        // the final status.
                        if(savePlaylistAfterExpansion)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again on its success path. With no current playlist or
                // filename, it records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.SoldeDex.andapps14.PlaylistManager.extra.FILENAME"));
            }
            else if("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.CANCEL".equals(action))
            {
                ;//otherwise handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the running task on the worker thread.
        if((intent!=null)&&("com.SoldeDex.andapps14.Podcast1956.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            // The flag, the store state and the builder's cancel are each checked by
            // onHandleIntent after its work returns. stopSelf without a start id asks for the
            // service to stop even if intents are still queued.
            this.cancelled=true;
            if(this.storage!=null)
                this.storage.state=Playlist.PlaylistFileStore.LoadState.CANCELLED;
            if(this.expander!=null)
                this.expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives any single service instance and is shared with getCurrentPlaylist
     * callers.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written by onStartCommand or onDestroy on the main thread and read
     * by onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistFileStore storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Starts as UNKNOWN, so broadcastError has a name to send even before any status is set.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared. Once it is set, every later LOAD, and each EXPAND with
     * a current playlist, on this instance reports a cancel.
     */
    private volatile boolean cancelled;
}

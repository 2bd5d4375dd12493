/*
 * Loads, expands and saves a playlist in the background, one queued request at a time, and reports
 * each outcome to the app through local broadcasts. onHandleIntent routes on action strings built
 * from getActionPrefix. LOAD reads a file through Playlist.PlaylistFileStore. EXPAND rebuilds the
 * static currentPlaylist from string-array resources through Playlist.PlaylistExpander. SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus in the status field and in
 * shared preferences, so other components can poll it through the static getStatus helpers. CANCEL
 * is handled in onStartCommand, which sets flags that the running request checks once its work
 * returns.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio243200_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist.
     * It is the input for EXPAND and SAVE, and it is replaced only when a LOAD or an EXPAND
     * succeeds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent replaces these on its worker thread, while onStartCommand
     * and onDestroy read them on the main thread to cancel the current work.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only ever set to true, in onStartCommand; nothing in this class clears it. Once set, every
     * later LOAD or EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Radio243200_PlaylistManager()
    {
        super("Radio243200_PlaylistManager");
    }
    
    /**
     * The intent is explicit, aimed at this class, and its action matches the LOAD branch of
     * onHandleIntent. The filename extra names the file that loadPlaylistFile reads.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent playlistIntent = new Intent(
            Radio243200_PlaylistManager.getActionPrefix() + 
            "action.LOAD",
            null,
            context,
            Radio243200_PlaylistManager.class
        );
        
        playlistIntent.putExtra(
            "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
            filename
        );
        
        // A max age of 0 disables the staleness check
        playlistIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            0L);
            
        return playlistIntent;
    }//End fun: createLoadIntent    
    
    /**
     * Installs a new fileStore first, so that a CANCEL arriving during the load can mark that
     * store. Returns null when the file is stale, missing or unreadable, each with its own status.
     * A cancelled or failed store also returns null but sets no status, so the caller's LOADING
     * remains.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
    { 
        Playlist playlist = null;
        
        fileStore = new Playlist.PlaylistFileStore();
        
        if (fileStore != null)
        {
            try 
            {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                
                fileStore.load(
                    Radio243200_PlaylistManager.this, 
                    filename
                );

                // Check the age of the playlist                    
                if ( fileStore.isCancelled() || fileStore.isFailed() )
                {
                    playlist = null;
                }//End if: cancelled or Fail
                else 
                {
                    // Example: maxAgeMillis is 86,400,000 (one day) and the timestamp is
                    // 90,000,000 ms before now, so age exceeds the limit and the result is STALE.
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale. A maxAgeMillis of 0 or less skips the check.
                    long age = currentTimeMillis - fileStore.timestamp;
                    
                    if (	maxAgeMillis > 0 && 
                        ( (age < 0L) || (age > maxAgeMillis) )
                    ) 
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }//End if
                    else 
                    {
                        playlist = fileStore.readPlaylist(Radio243200_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }//End else
                }//End else
            } //End try
            catch (FileNotFoundException e) 
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } //End catch
            catch (IOException e) 
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            } //End catch
        }//End if
        
        return playlist;
    }//End fun: loadPlaylistFile    
    
    /**
     * Reads the status that setStatus persisted, so it works from any context, including when no
     * instance of this service is running. Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = cw.getSharedPreferences(
            "com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager", 
            Context.MODE_PRIVATE
        );
        
        if (prefs != null && prefs.contains("STATUS")) {
            String statusValue = 
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusValue);
        }//End if
        
        return retval;
    }//End fun: getStatus    
    
    /**
     * Used for both the action names and the broadcast names. The extra keys do not use this
     * prefix: they use their own fixed strings without the Radio243200 part.
     */
    public static String getActionPrefix()
    {
        return "com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.";
    }//End fun: getActionPrefix    
    
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        Radio243200_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }//End fun: setCurrentPlaylist    
    
    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it goes straight to
     * ERROR_SAVING and an error broadcast. A successful save ends in SAVED followed by a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING); 
            
            // The new store replaces any earlier one in the field. onDestroy leaves a store alone
            // while the status is SAVING, so this save is not marked cancelled there.
            fileStore = new Playlist.PlaylistFileStore(playlist);
            
            if (fileStore != null)
            {
                try 
                {
                    fileStore.save(Radio243200_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastPlaylistSaved(filename);
                }//End try 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }//End catch IOException
            }//End if
        }//End if
        else 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }//End else
    }//End fun: savePlaylist    
    
    /**
     * The field supplies the STATUS extra in broadcasts, and the preference serves the static
     * getters. Both must change together, or the two views of the status drift apart.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus("STATUS", value);        
    }//End fun: setStatus(PlaylistStatus)    
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        String actionPrefix = Radio243200_PlaylistManager.getActionPrefix();
        intent.setAction(
            actionPrefix + "broadcast.PLAYLIST_SAVED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
        
        localBroadcastManager.sendBroadcast(intent);        
    }//End fun: broadcastPlaylistSaved    
    
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences( 
            "com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager", 
            Context.MODE_PRIVATE
        );
        
        if (prefs != null) 
        {
            SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) 
             {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable here because setStatus runs
                // from onHandleIntent on the worker thread.
                editor.commit();
            }//End if
        }//End if
        
    }//End fun: saveStatus(String, PlaylistStatus)    
    
    /**
     * Every failure path ends here. The STATUS extra carries the current status name, such as
     * ERROR_SAVING or CANCELLED_LOADING, so receivers can tell which step failed. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(
        String filename,
        String playlistId
    )
    {
        Intent intent = new Intent();
        String actionPrefix = Radio243200_PlaylistManager.getActionPrefix();
        
        intent.setAction(
            actionPrefix + "broadcast.ERROR"
        );
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) 
        {
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
        }//End if
        
        if (playlistId != null) {
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }//End if
        
        localBroadcastManager.sendBroadcast(intent);        
    }//End fun: broadcastError    
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }//End fun: getCurrentPlaylist    

    /**
     * This check and the two below read the persisted status, not a live instance. Nothing in this
     * class resets that value when the service stops, so the last written status persists.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return Radio243200_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
    }//End fun: isExpanding    
    
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = Radio243200_PlaylistManager.getStatus(cw);
        
        return  ( 
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING
            );
    }//End fun: isLoadingOrExpanding    
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = Radio243200_PlaylistManager.getStatus(cw);
        
        return  ( 
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING
            );
    }//End fun: isSavingOrExpanding    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast in this class goes
        // through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }//End fun: onCreate    
    
    @Override
    public void onDestroy()
    {
        // Load work is cancelled only when the status is not SAVING, so a save in progress
        // continues while the service is destroyed.
        if (
                this.status != PlaylistStatus.SAVING && 
                this.fileStore != null && 
                (this.fileStore.isLoading() || this.fileStore.isSaving())
           ) 
        {
            this.fileStore.state = 
                Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }//End if
        
        if (
                this.expander != null && 
                (this.expander.isRunning() || this.expander.isPending())
           ) 
        {
            this.expander.cancel();
        }//End if
        
        super.onDestroy();
    }//End fun: onDestroy    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, so LOAD, EXPAND and SAVE requests are handled
        // strictly one after another.
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if ((
                Radio243200_PlaylistManager.getActionPrefix() + 
                "action.LOAD"
            ).equals(action)) 
            {
                Playlist playlist = null;
                // LOADING is stored before anything else, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = 
                    intent.getStringExtra(
                        "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME"
                    );
                
                // Defaults to one day
                long maxAgeMillis = 
                    intent.getLongExtra(
                        "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        DateUtils.DAY_IN_MILLIS
                    );
                
                if (filename != null && !"".equals(filename)) 
                {
                    playlist = loadPlaylistFile(filename, maxAgeMillis);
                
                    // Cancellation is checked after the load returns. It comes from the instance
                    // flag, the store's own state, or an expander left over from an earlier
                    // EXPAND. Because a cancelled load also returns null, this branch has to be
                    // tested before the not-loaded branch.
                    if (cancelled || 
                        (this.fileStore != null && this.fileStore.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())
                    ) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }//End if
                    else if (playlist != null)
                    {
                        Intent playlistIntent = new Intent();
                        
                        playlistIntent.setAction(
                            Radio243200_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"
                        );
                        
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is swapped before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new playlist.
                        Radio243200_PlaylistManager.currentPlaylist = playlist;
                        
                        playlistIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
                        
                        playlistIntent.putExtra(
                            "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", 
                            playlist.id
                        );
                        
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }//End else if
                    else 
                    {
                        // Covers stale, missing, unreadable and failed-store results. The STATUS
                        // extra tells these apart; a failed store still reports LOADING.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                            Radio243200_PlaylistManager.getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED"
                        );
                        
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
                        playlistIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
                        
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }//End else
                }//End if
                else 
                {
                    // Reached when the filename extra is null or empty.
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }//End else
            }//End if: LOAD
            else if ((
                Radio243200_PlaylistManager.getActionPrefix() + 
                "action.EXPAND"
            ).equals(action)) 
            {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylistAfterExpanding = false;

                // EXPAND can only work on an existing current playlist. Without one it reports
                // ERROR_EXPANDING and includes no identifiers.
                if (currentPlaylist != null) 
                {
                    final String playlistId = currentPlaylist.id;
                    // Callers must supply all four string-array resource ids. A missing extra
                    // yields 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int tracksTypesResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = ( intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME") );
                    
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING once the expansion has succeeded.
                    if (
                            !"".equals(filename) && 
                            intent.getBooleanExtra(
                                "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                false
                            )
                       ) 
                    {
                        savePlaylistAfterExpanding = true;
                    }//End if

                    // If the instance is already cancelled, the expansion is skipped entirely and
                    // the method returns early.
                    if (cancelled) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }//End if
                    else if (currentPlaylist != null) 
                    {
                        Resources resources = getResources();
                        
                        if (resources != null) 
                        {
                            // The expander is stored in the field so that onStartCommand or
                            // onDestroy can cancel it while expand runs. It takes its id and name
                            // from the current playlist, and the metadata is copied across before
                            // the four parallel resource arrays are expanded.
                            expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, 
                                currentPlaylist.name
                            );

                            if (expander != null) 
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(tracksTypesResId);
                                
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;                            
                                newPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                                
                            }//End if
                            
                        }//End if
                    }//End elseif
                    
                    // A cancel that arrived during expand wins over any result, so a partly built
                    // playlist is discarded.
                    if (expander != null && expander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }//End if
                    else if (newPlaylist != null) 
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives currentPlaylist as it stood before expansion,
                        // because the swap to newPlaylist happens below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        
                        if (newPlaylist != null) 
                        {

                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(
                                Radio243200_PlaylistManager.getActionPrefix() + 
                                "broadcast.PLAYLIST_EXPANDED"
                            );
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio243200_PlaylistManager.currentPlaylist = newPlaylist;
                            
                            playlistIntent.putExtra(
                                "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", 
                                newPlaylist.id
                            );
                            localBroadcastManager.sendBroadcast(playlistIntent);
                        }//End if
                        
                        // The optional save runs after the EXPANDED broadcast, so the stored
                        // status moves on from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        if (savePlaylistAfterExpanding) { this.savePlaylist(newPlaylist, filename); }
                    }//End elseif
                    else 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }//End else
                }//End if
                else 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }//End else
            }//End elseif: EXPAND
            else if ((
                Radio243200_PlaylistManager.getActionPrefix() + "action.SAVE"
            ).equals(action)) 
            {
                // SAVE always writes the static currentPlaylist. savePlaylist reports an error
                // when that playlist is null or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }//End elseif: SAVE
            else if ((
                Radio243200_PlaylistManager.getActionPrefix() + "action.CANCEL"
            ).equals(action)) 
            {
                // Cancelling is handled in onStartCommand
                ;
            }//End elseif: CANCEL
           
        }//End if intent != null
    }//End fun

    
    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
     * takes effect while onHandleIntent is still busy with earlier work. The CANCEL intent is
     * still passed to super and queued, and the CANCEL branch in onHandleIntent then does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if ((
                Radio243200_PlaylistManager.getActionPrefix() + "action.CANCEL"
            ).equals(action)) 
            {
                // Marking the flag, the store and the expander covers whichever stage the running
                // request is in. Each of these is checked in onHandleIntent after its call
                // returns.
                cancelled = true;
                
                if (this.fileStore != null) 
                {
                    this.fileStore.state = 
                        Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }//End if
                
                if (this.expander != null) 
                {
                    this.expander.cancel();
                }//End if
                
                stopSelf();
            }//End if
        }//End if
        
        return super.onStartCommand(intent, flags, startId);
    }//End fun
}//End class

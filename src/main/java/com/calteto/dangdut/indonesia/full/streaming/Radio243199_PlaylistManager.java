package com.calteto.dangdut.indonesia.full.streaming;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class contains the code used to manage {@link com.calteto.dangdut.indonesia.full.streaming.Playlist} objects:
 * loading one from persistent storage, expanding its entries for
 * player usage, and saving it back again.
 */
public class Radio243199_PlaylistManager extends IntentService {
    /*package*/ static final String ACTION_CANCEL = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.action.CANCEL";
    /*package*/ static final String ACTION_LOAD = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.action.LOAD";
    /*package*/ static final String ACTION_SAVE = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.action.SAVE";
    /*package*/ static final String ACTION_EXPAND = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.action.EXPAND";
    /*package*/ static final String BROADCAST_PLAYLIST_LOADED = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /*package*/ static final String BROADCAST_PLAYLIST_SAVED = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /*package*/ static final String BROADCAST_ERROR = "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.ERROR";
    /*package*/ static final String EXTRA_FILENAME = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME";
    /*package*/ static final String EXTRA_PLAYLIST_ID = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID";
    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /*package*/ static final String EXTRA_FILES_RES_ID = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID";
    /*package*/ static final String EXTRA_TITLES_RES_ID = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID";
    /*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /*package*/ static final String EXTRA_STATUS = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS";

    /**
     * Key under which the status name is stored; persistStatus writes it and readStatus reads it.
     */
    protected static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives this service instance, which stops once
     * its intent queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * An object that can load and save {@link com.calteto.dangdut.indonesia.full.streaming.Playlist} objects.
     */
    private volatile Playlist.PlaylistFileStore fileStore;

    /**
     * An object that converts the entries of a playlist
     * into fully-formed, "expanded" entries that are ready to be played.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A flag set by {@link #onStartCommand} if a {@link #ACTION_CANCEL} intent is received.
     */
    private volatile boolean cancelled;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

    public Radio243199_PlaylistManager() {
        super("Radio243199_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio243199_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onDestroy() {
        // if we're still loading or expanding, cancel; a running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
	        if (fileStore != null) {
	            if (fileStore.isLoading() || fileStore.isSaving()) {
	                fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
	            }
	        }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// In all cases, keep track of our current status, passing it to broadcasts and also saving it in preferences.
        if (intent != null) {
            final String action = intent.getAction();
            // Load the provided filename and send off a broadcast indicating that it's been loaded.
            // Otherwise, send off a broadcast indicating that we could not load it.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, one day, used only when the caller
                // leaves the extra out.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
	                Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
	                // if we've been cancelled at this point, report it and return.
	                if (cancelled ||
	                	(fileStore != null && fileStore.isCancelled()) ||
	                	(expander != null && expander.isCancelled())) {
	                    // Any of the conditions above discards a playlist that was read and
	                    // reports CANCELLED_LOADING.
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                    return;
	                }
	                if (playlist != null) {
	                    if (playlist != null) {
		                    Intent loadedIntent = new Intent();
		                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Replaced before the broadcast so receivers that call
		                    // getCurrentPlaylist see the new playlist.
		                    currentPlaylist = playlist;
		                	loadedIntent.putExtra(EXTRA_FILENAME, filename);
		                	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(loadedIntent);
	                    }
	                    return;
	                }
	                // Reached when nothing was read; EXTRA_STATUS tells receivers why (NOT_FOUND,
	                // STALE, ERROR_LOADING, or LOADING if prepare stopped early).
	                Intent notLoadedIntent = new Intent();
	                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(notLoadedIntent);
                }
				else {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
				}
            }
            // Expand the current playlist.
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
                // Expansion always works from the playlist left by the last load or expansion;
                // with none, it reports ERROR_EXPANDING.
                Playlist priorPlaylist = currentPlaylist;
                // we do expect there to be a playlist here.
                if (priorPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = priorPlaylist.id;
                // Any array id the caller leaves out reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename; a null filename passes here but
                // savePlaylist turns it into ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (priorPlaylist != null) {
                    Resources resources = getResources();
                    // With no resources, playlist stays null and the request ends as
                    // ERROR_EXPANDING.
                    if (resources == null) {
                        // Nothing can be expanded without resources.
                    }
                    else {
	                    // Kept in a field so onStartCommand and onDestroy can cancel it from the
	                    // main thread.
	                    expander = new Playlist.PlaylistExpander(priorPlaylist.id, priorPlaylist.name);
	                    if (expander != null) {
		                    // Get the resolved string arrays for the entries in this inline playlist.
		                    // Then add the entries and build the playlist.
		                    String[] files = resources.getStringArray(filesResId);
		                    String[] titles =resources.getStringArray(titlesResId);
		                    String[] descriptions = resources.getStringArray(descriptionsResId);
		                    String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    // The expander is built only from id and title, so the app-level
		                    // fields are copied across by hand.
		                    expander.description =  priorPlaylist.description;
		                    expander.imageUrl =  priorPlaylist.imageUrl;
		                    expander.author =  priorPlaylist.author;
		                    expander.category =  priorPlaylist.category;
		                    playlist = expander
		                        .expand(files, titles, descriptions, trackTypes)
		                        .build();
	                    }
                    }
                }
                // A cancel that arrives during build() is only noticed here, after it returns; the
                // built playlist is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
	            }
                if (playlist != null) {
                	// broadcast that we succeeded in expanding and optionally save the file back to storage.
                    setStatus(PlaylistStatus.EXPANDED);
	                // AudioService is passed the playlist as it was before expansion.
	                AudioService.onPlaylistExpanded(priorPlaylist);
                    if (playlist != null) {
	                    Intent expandedIntent = new Intent();
	                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // update the current playlist with the more detailed version.
	                    currentPlaylist = playlist;
	                	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	                	broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
                    // before SAVING and SAVED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                // We couldn't expand for some reason.  Update the status and broadcast.
				else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, playlistId);
				}
            }
            // Save the current playlist.
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expansion left; if that is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
     * If the service was started with ACTION_CANCEL, set our cancelled flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared, so it stays set for the rest of this service instance.
                cancelled = true;
                // if we're running, set our cancelled flags.  These are checked at various times in the flow of
                // onHandleIntent.
                if (fileStore != null) {
                	fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, so onDestroy runs and intents still in the queue are not
                // handled.
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Return the playlist, if any, we constructed from the filename provided.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        // A new store per load, kept in the field so a cancel can mark it.
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
        	try {
        		// Taken before prepare, so the time prepare takes does not count toward the file's
        		// age.
        		long now = System.currentTimeMillis();
	            fileStore.load(this, filename);
	            
                // Returns without changing status; the caller's cancel check and EXTRA_STATUS
                // report what happened.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    return null;
                }
	            long ageOfFile = now - fileStore.timestamp;
	            // With max age 86,400,000 and a file 90,000,000 ms old, the file is STALE; a
	            // timestamp in the future also counts as stale; a max age of 0 or less skips the
	            // check.
	            if (maxAgeMillisecs > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillisecs)) {
	            	setStatus(PlaylistStatus.STALE);
	            	return null;
	            }
	            Playlist playlist = fileStore.readPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
        	}
    		catch (FileNotFoundException fnf) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
        	catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
    	return null;
    }
    
    /**
     * The prefix of this manager's actions; it ends with a dot, unlike the name of the file that
     * readStatus and persistStatus open.
     */
    public static String getActionPrefix() {
    	return  "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager" + ".";
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Return true if we know that we are expanding entries now.
     */
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted status, so it reflects the last value written even after the service
    	// has stopped.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Return true if we last knew that a playlist was loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || 
    		  status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if we last knew that a playlist was saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING ||
     		  status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the latest status we've been keeping about the playlist this Manager is/has been working on.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			// The stored string must name a PlaylistStatus constant; renaming a constant makes
			// valueOf throw IllegalArgumentException for a value written earlier.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status; 
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    	
    }
    
    /**
     * Save the given playlist to the provided filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (pl != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the field so a cancel now targets this save; onDestroy leaves it running
        	// while status is SAVING.
        	fileStore = new Playlist.PlaylistFileStore(pl);
        	if (fileStore == null) { 
        		return;
        	}
        	try {
	            fileStore.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastSaved(filename);
	            return;
        	}
        	catch (IOException ioe) {
        		ioe.printStackTrace();
        	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Every transition is written to preferences so other components can read it through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Persist the latest status we've encountered while working with this 
	 * playlist.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, which is acceptable on the worker thread and
				// makes the value visible to readStatus as soon as it returns.
				editor.commit();
			}
		}
	}
}

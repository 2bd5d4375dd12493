/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the most recent playlist in a static field shared between requests. LOAD reads a file
 * through Playlist.PlaylistFileStore. EXPAND rebuilds the last playlist's tracks from string-array
 * resources through Playlist.PlaylistExpander. SAVE writes the last playlist to a file, so EXPAND
 * and SAVE report errors unless a LOAD, EXPAND or setLastPlaylist has supplied one. Each step
 * records its status in private SharedPreferences, where other components poll it through the
 * static status helpers, and each outcome is announced as a local broadcast. A CANCEL intent is
 * acted on in onStartCommand, before queuing, so it can reach work that is already running.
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

/**
 * The Class PlaylistManager.
 */
public class Radio243881_PlaylistManager extends IntentService {

    /** The last playlist. */
    private static Playlist lastPlaylist = null;
    
    /** The loader. */
    private volatile Playlist.PlaylistFileStore loader = null;
    
    /** The expander. */
    private volatile Playlist.PlaylistExpander expander = null;
    
    /** The cancelled. */
    private volatile boolean cancelled = false;
    
    /** The status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** The broadcast manager. */
    private LocalBroadcastManager broadcastManager = 	null; 

    /**
     * Instantiates a new playlist manager.
     */
    public Radio243881_PlaylistManager() {
        // The name only labels the worker thread that IntentService creates to run onHandleIntent.
        super("Radio243881_PlaylistManager");
    }
    
    /**
     * Creates the load intent.
     *
     * @param context the context
     * @param playlistFileName the playlist file name
     * @return the playlist load intent
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
    	
		// The intent targets this service explicitly by class, so the action string only selects
		// the branch taken in onHandleIntent.
		Intent i = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.LOAD", null, context, Radio243881_PlaylistManager.class);
		i.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", playlistFileName);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age
		// loads; without this extra onHandleIntent would default to one day.
		i.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
    	
    	return i;
    };
    
    /**
     * Load playlist.
     *
     * @param playlistFileName the playlist file name
     * @param maxAge the max age
     * @return the playlist
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
    	
    	Playlist p = null;
    	// A new store is made for each call and kept in the field, so onDestroy and a CANCEL can
    	// mark it cancelled while load is still running.
    	this.loader = new Playlist.PlaylistFileStore();
    	
    	if (this.loader != null) {
    		try {
    			// The time is taken before loading, so age is measured from when the request
    			// started, not from after the file I/O.
    			long currentMillis = System.currentTimeMillis();
	        	this.loader.load(this, playlistFileName);
				// A store that was cancelled or failed returns null without changing the status,
				// which leaves LOADING recorded; onHandleIntent then reports either cancellation
				// or PLAYLIST_NOT_LOADED.
				if (!this.loader.isCancelled() && 
					!this.loader.isFailed())
				{
		        	long age = (currentMillis - this.loader.timestamp);
		        	
		        	// With maxAge of one day (86,400,000 ms) and a file stamped 90,000,000 ms ago,
		        	// age exceeds maxAge, so the status becomes STALE and no playlist is returned;
		        	// a negative age, from a timestamp in the future, is also treated as stale.
		        	if (maxAge > 0) {
		        		// Treat the file as stale if it is too old.
			        	if ((age < 0l) || (age > maxAge)) {
			        		this.setStatus(PlaylistStatus.STALE);
			        		return (p);
			        	}
		        	}
		        	
		        	// AudioService is told only on success; storing the result in lastPlaylist is
		        	// left to the caller.
		        	p = loader.readPlaylist(this);
		        	this.setStatus(PlaylistStatus.FRESH);
		        	AudioService.onPlaylistLoaded(p);
				}
    		} catch (FileNotFoundException fnfe) {
    			// A missing file is kept apart from other I/O errors, so receivers can tell
    			// NOT_FOUND from ERROR_LOADING in the status extra.
    			this.setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	    	
    	return (p);
    };
    
    /**
     * Save playlist.
     *
     * @param p the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist p, String filename) {
    	
		// saved stays false for a null playlist, for a null or empty filename, or after an
		// IOException, and each of these cases ends in ERROR_SAVING plus an ERROR broadcast.
		boolean saved = false;
    	
    	if ((p != null) &&
			(filename != null) &&
			(!"".equals(filename)))
    	{
   			this.setStatus(PlaylistStatus.SAVING);
    		// The new store wraps the playlist to be written and replaces any earlier store in the
    		// field.
    		this.loader = new Playlist.PlaylistFileStore(p);
    		
    		if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
    	}
    	
    };
    
    /**
     * Read status.
     *
     * @param pContext the context of the activity
     * @return The status of the Playlist
     */
    static PlaylistStatus readStatus(ContextWrapper pContext) {
    	
    	// The status falls back to UNKNOWN when nothing has been stored yet.
    	PlaylistStatus status = 
    		PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = 
    		pContext.getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager", android.content.Context.MODE_PRIVATE);
    	if (prefs != null) {
    		// Read status
        	if (prefs.contains("STATUS")) {
        		String statusName = 
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		// valueOf throws IllegalArgumentException if the stored name matches no
        		// PlaylistStatus constant.
        		status = PlaylistStatus.valueOf(statusName);
        	}
    	}
    	
    	return status;
    }
    
    /**
     * Gets the action prefix.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
    	// This prefix begins every action and broadcast name that this class uses.
    	return "com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.";
    }
    
    /**
     * Sets the last playlist.
     *
     * @param pPlaylist the new last playlist
     */
    static void setLastPlaylist(Playlist pPlaylist) {
    	Radio243881_PlaylistManager.lastPlaylist = pPlaylist;
    }
    
    /**
     * Save status.
     *
     * @param pKey the key
     * @param pValue the value
     */
    private void saveStatus(String pKey, PlaylistStatus pValue) {
    	
    	// This uses the same preference file and MODE_PRIVATE as readStatus, so the static checks
    	// see what the service writes.
    	SharedPreferences prefs = 
    		this.getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager", android.content.Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		// Save state
        		editor.putString(pKey, pValue.name());
	        	// commit writes synchronously, so the status is stored before the next step or
	        	// broadcast runs.
	        	editor.commit();
        	}
    	}
    }
    
    private void setStatus(PlaylistStatus value) {
    	
    	// Each status change updates both the volatile field, which broadcastError and onDestroy
    	// read, and the preferences, which other components read.
    	this.status = value;
    	this.saveStatus("STATUS", status);
    	
    }
    
    /**
     * Broadcast playlist saved.
     *
     * @param filename the filename
     */
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
		// broadcastManager is assigned in onCreate, so both broadcast helpers depend on onCreate
		// having run.
		this.broadcastManager.sendBroadcast(intent);
    };
    
    /**
     * Broadcast error.
     *
     * @param filename the filename
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status extra carries whatever status was set just before, for example ERROR_SAVING
    	// or CANCELLED_LOADING.
    	intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) {
    		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
        	intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
        this.broadcastManager.sendBroadcast(intent);
    	
    }
    
    /**
     * Gets the last playlist.
     *
     * @return the last playlist
     */
    static Playlist getLastPlaylist() {
    	return Radio243881_PlaylistManager.lastPlaylist;
    }
    
    /**
     * Checks if is expanding.
     *
     * @param pContext the context of the activity
     * @return true, if is expanding
     */
    static boolean isExpanding(ContextWrapper pContext) {
    	return 
			readStatus(pContext) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if is loading or expanding.
     *
     * @param pContext the context of the activity
     * @return true, if is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper pContext) {
    	PlaylistStatus status = 
    		readStatus(pContext);
    	return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks if is saving or expanding.
     *
     * @param pContext the context of the activity
     * @return true, if is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper pContext) {
    	PlaylistStatus status = 
    		readStatus(pContext);
    	return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
    }
    	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate () {
		// Every broadcast helper needs the LocalBroadcastManager, which delivers only within this
		// app's process, so it is obtained here before any intent is handled.
		super.onCreate();
    	// Obtain handle to LocalBroadcastManager.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	};

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// While the status is SAVING the store is left alone, so a write in progress is not cut
		// short; otherwise a store that is still loading or saving is flagged CANCELLED.
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.loader != null)) {
			
			if ((this.loader.isLoading()) || (this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}
		}
		
		// The expander is cancelled only if it has not yet finished.
		if ((this.expander != null) &&
			((this.expander.isPending()) || (this.expander.isRunning())))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// This runs on the worker thread, one intent at a time; a CANCEL that arrives here does
		// nothing, because onStartCommand has already acted on it.
		Playlist p = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.LOAD".equals(action)) {
				
	   			// LOADING is recorded first, so isLoadingOrExpanding returns true while the file
	   			// is being read.
	   			this.setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
				// The max age defaults to one day when the extra is absent, but createLoadIntent
				// always sets it to 0.
				long maxAgeMillisecs = 
					intent.getLongExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((playlistFileName == null) ||
					("".equals(playlistFileName)))
				{
		   			this.setStatus(PlaylistStatus.ERROR_LOADING);
		   			this.broadcastError(playlistFileName, null);
				} else {
					p = loadPlaylist(playlistFileName, maxAgeMillisecs);
		        	
		        	// Cancellation wins over a result: even when a playlist was read, it is
		        	// neither stored in lastPlaylist nor broadcast once the service, loader or
		        	// expander was cancelled.
		        	if (this.cancelled ||
		        		((this.loader != null) && this.loader.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled())
					) {
		    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			this.broadcastError(playlistFileName, null);
					} else if (p != null) {
			    		if (p != null) {
				    		Intent newintent = new Intent();
				    		newintent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        	newintent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// lastPlaylist is set before the broadcast is sent, so receivers that
				        	// call getLastPlaylist see the new playlist.
				        	Radio243881_PlaylistManager.lastPlaylist = p;
				        	newintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", playlistFileName);	        	
				        	newintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", p.id);
				            this.broadcastManager.sendBroadcast(newintent);
			    		}
			    	} else {
			    		Intent newintent = new Intent();
			        	newintent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        	newintent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status extra tells receivers why loading failed: STALE, NOT_FOUND,
			        	// ERROR_LOADING, or still LOADING when the store reported failure.
			        	newintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
			        	newintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", playlistFileName);
			            this.broadcastManager.sendBroadcast(newintent);
			    	}
				}
			} else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.EXPAND".equals(action)) {
				
	   			this.setStatus(PlaylistStatus.EXPANDING);
				
	   			// Expansion always starts from lastPlaylist; its id, name, image, description,
	   			// author and category carry over, while the tracks come from resources.
	   			Playlist srcPlaylist = Radio243881_PlaylistManager.lastPlaylist;
	   			
	   			if (srcPlaylist != null) {
	   				
	   				String playlistId = srcPlaylist.id;
	   				String playlistName = srcPlaylist.name;
	   				
	   				// getStringArray throws Resources.NotFoundException for an id that names no
	   				// array, which includes the default of 0.
	   				int filesResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", 0);
		   	        int titlesResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", 0);
		   	        int descriptionsResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		   	        int trackTypesResId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		   	        String saveFilename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
		   	        // Saving requires the flag and a filename other than the empty string; a null
		   	        // filename passes this test and savePlaylist then rejects it with
		   	        // ERROR_SAVING.
		   	        boolean saveAfterExpand = 
		   	        	((!"".equals(saveFilename)) &&
		   	        	(intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
		   	        
		   	        // A CANCEL that was seen before this point ends the request before any
		   	        // resources are read.
		   	        if (this.cancelled) {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			this.broadcastError(null, srcPlaylist.id);
		    			return;
		   	        } else if (srcPlaylist != null) {
		   	        	
		   	        	Resources res = this.getResources();
		   	        	
		   	        	if (res != null) {
			   	        	// The expander is kept in the field so that a CANCEL or onDestroy can
			   	        	// cancel it during expansion.
			   	        	this.expander = new Playlist.PlaylistExpander(playlistId, playlistName);
			   	        	
			   	        	if (this.expander != null) {
				   	        	String[] files = res.getStringArray(filesResId);
				   	            String[] titles = res.getStringArray(titlesResId);
				   	            String[] descriptions = res.getStringArray(descriptionsResId);
				   	            String[] trackTypes = res.getStringArray(trackTypesResId);
				   	            this.expander.imageUrl = 
				   	            	srcPlaylist.imageUrl;
				   	            this.expander.description = 
				   	            	srcPlaylist.description;
				   	            this.expander.author = 
				   	            	srcPlaylist.author;
				   	            this.expander.category = 
				   	            	srcPlaylist.category;
				   	            
				   	            p = 
				   	            	this.expander.expand(files, titles, descriptions, trackTypes).build();
			   	        	}
		   	        	}
		   	        }
		   	        
		   	        // Cancellation is checked before the result, so a cancelled expansion is
		   	        // reported even if build returned a playlist.
		   	        if ((this.expander != null) &&
		   	        	(this.expander.isCancelled()))
		   	        {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			this.broadcastError(null, playlistId);
		   	        } else if (p != null) {
		    			this.setStatus(PlaylistStatus.EXPANDED);
		    			
	   	        		// AudioService is passed the source playlist, not the expanded one, and it
	   	        		// is told before the broadcast goes out.
	   	        		AudioService.onPlaylistExpanded(srcPlaylist);
			    		
			    		if (p != null) {
				    		Intent newintent = new Intent();
				    		newintent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        	newintent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The expanded playlist replaces the source in lastPlaylist, so a
				        	// later SAVE writes the expanded version.
				        	Radio243881_PlaylistManager.lastPlaylist = p;
				        	newintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", p.id);
				            this.broadcastManager.sendBroadcast(newintent);
			    		}
			    		
		   	        	if (saveAfterExpand) {
		   	        		// savePlaylist moves the status on to SAVED or ERROR_SAVING and sends
		   	        		// its own broadcast.
		   	        		this.savePlaylist(p, saveFilename);
		   	        	}
	   	        	} else {
		    			// This branch is reached when no playlist was built, for example when
		    			// getResources returned null.
		    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			this.broadcastError(null, playlistId);
		   	        }
	   			} else {
	    			// With no source playlist, the error broadcast carries neither a filename nor
	    			// an id.
	    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			this.broadcastError(null, null);
	   			}
			} else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.SAVE".equals(action)) {
	   			// SAVE writes whichever playlist LOAD or EXPAND last stored; if there is none,
	   			// savePlaylist reports ERROR_SAVING.
	   			this.setStatus(PlaylistStatus.SAVING);
	   			String playlistFileName = 
	   				intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Radio243881_PlaylistManager.lastPlaylist, playlistFileName);
			} else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for each start, before IntentService queues the intent,
		// which lets a CANCEL reach work already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelled is never cleared, so any later LOAD or EXPAND handled by this same
				// instance takes its cancelled path.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancel marking for
				// anything still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

package com.calteto.dangdut.indonesia.full.streaming;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Requests run one at a time on a single worker thread, in arrival order. Each status change is
 * also stored in SharedPreferences, so the static getters can read it after the service has
 * stopped.
 */
public class Radio243201_PlaylistManager extends IntentService
{
	/* package */static final String PACKAGE_PREFIX = "com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.";
	
	/* Preference Name */
	/* package */static final String PREF_NAME                                       = "com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager";
	
	/* Preference Keys */
	private static final String     PREF_KEY_STATUS                                   = "STATUS";
	
	/* Actions */
	/* package */ static final String  ACTION_LOAD                                   = PACKAGE_PREFIX + "action.LOAD";
	private static final String     ACTION_EXPAND                                  = PACKAGE_PREFIX + "action.EXPAND";
	private static final String     ACTION_SAVE                                    = PACKAGE_PREFIX + "action.SAVE";
	private static final String     ACTION_CANCEL                                  = PACKAGE_PREFIX + "action.CANCEL";
	
	/* Extras */
	private static final String     EXTRA_PREFIX                                   = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.";
	/* package */static final String     EXTRA_FILENAME                                 = EXTRA_PREFIX + "FILENAME";
	private static final String     EXTRA_STATUS                                   = EXTRA_PREFIX + "STATUS";
	private static final String     EXTRA_PLAYLIST_ID                              = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String     EXTRA_MAX_AGE_MILLISECS                        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String     EXTRA_FILES_RES_ID                             = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String     EXTRA_TITLES_RES_ID                            = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String     EXTRA_DESCRIPTIONS_RES_ID                      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String     EXTRA_TRACK_TYPES_RES_ID                       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String     EXTRA_SAVE_AFTER_EXPANDING                     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/* Default maximum age of a loaded playlist: one day */
	private static final long       DEFAULT_MAX_AGE_MILLISECS                      = DateUtils.DAY_IN_MILLIS;
	
	/* Receiver Intents */
	private static final String     INTENT_PLAYLIST_LOADED                         = PACKAGE_PREFIX
	        + "broadcast.PLAYLIST_LOADED";
	private static final String     INTENT_PLAYLIST_NOT_LOADED                     = PACKAGE_PREFIX
	        + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String     INTENT_PLAYLIST_EXPANDED                       = PACKAGE_PREFIX
	        + "broadcast.PLAYLIST_EXPANDED";
	private static final String     INTENT_PLAYLIST_SAVED                          = PACKAGE_PREFIX
	        + "broadcast.PLAYLIST_SAVED";
	private static final String     INTENT_ERROR                                   = PACKAGE_PREFIX
	        + "broadcast.ERROR";
	
	
	/**
	 * This is volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status                                         = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistFileStore      loader;
	private volatile Playlist.PlaylistExpander       expander;
	
	/**
	 * This is static so it outlives one service instance. Expand and save requests work on
	 * whatever was last loaded, expanded or set here.
	 */
	private static Playlist            lastPlaylist;
	private volatile boolean                    cancelled;
	
	/* Local broadcast manager */
	private LocalBroadcastManager      broadcastManager;
	
	
	public Radio243201_PlaylistManager()
	{
		super("Radio243201_PlaylistManager");
	}
	
	/* Creates and returns an Intent for loading a playlist from the given file */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio243201_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so a file of any age is accepted. Without this
		// extra, the one-day default applies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/* Loads a playlist on the current thread and returns a Playlist object */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFileStore();
		if(loader != null)
		{
			try
			{
				// The clock is read before the load starts, so age is measured from the start of
				// the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without an exception, null is returned and
				// the status stays as the caller set it, usually LOADING.
				if(!loader.isCancelled() && !loader.isFailed())
				{
					long age = (now - loader.timestamp);
					// Example: with maxAge 86400000 and a timestamp two days old, age is
					// 172800000, which is over the limit, so the result is STALE and no playlist.
					// A timestamp in the future gives a negative age, which counts as stale unless
					// maxAge <= 0.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the LOADED broadcast is sent
						// by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(java.io.FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(java.io.IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/* Gets the status of the playlist manager at the last time it was updated */
	/* package */static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
	
	/* Sets the playlist that later expand and save requests work on */
	/* package */static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty playlist or filename writes nothing. It only records ERROR_SAVING and
		// broadcasts an error.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistFileStore(playlist);
		if(loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is readable through getStatus as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s)
	{
		this.status = s;
		
		// Save the status in SharedPreferences because we mightn't always be
		// around to reply to queries for it in future
		saveStatus(PREF_KEY_STATUS, s);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add information to let receivers work out if they need to take any
		// action
		intent.putExtra(EXTRA_FILENAME, filename); // the file that was saved
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field at send time, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add information to let receivers know what happened
		intent.putExtra(EXTRA_STATUS, status.name()); // what
		                                              // went on
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename); // which file the error
			                                           // occurred on
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); // which playlist this occurred on
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Gets the last playlist or null if none has been loaded or set */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	/*
	 * Determines if the specified Context indicates the playlist is expanding.
	 * Convenience method.
	 */
	/* package */static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Determines if the specified Context indicates the playlist is loading or
	 * expanding. Convenience method.
	 */
	/* package */static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Determines if the specified Context indicates the playlist is saving or
	 * expanding. Convenience method.
	 */
	/* package */static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* Lifecycle methods */
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress
		// keeps running.
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isLoading() || loader.isSaving())
			{
				loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/* Handle cancel requests as soon as they arrive, before the queue */
	
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The intent still reaches onHandleIntent, where
		// ACTION_CANCEL does nothing.
		if(intent != null
		        && Radio243201_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) == true)
		{
			// Stop any loading or expanding in progress so that no further
			// broadcasts are sent for it.
			cancelled = true;
			if(loader != null)
			{
				loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			
			// Schedule for clean up
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* Handles queued requests on the worker thread */
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, loads reject files older than one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				String baseRef = null;
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, baseRef);
					return;
				}
				
				Playlist result = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after loading even when a playlist was read, so a
				// cancelled load never sends a LOADED broadcast.
				if(cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Bail out.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, baseRef);
					return;
				}
				else if(result != null)
				{
					if(result != null)
					{
						// Broadcast that we have finished loading the playlist
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(INTENT_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save a reference to the new playlist
						lastPlaylist = result;
						
						// Add information to the Intent so that we can work out
						// afterwards what happened
						loadedIntent.putExtra(EXTRA_FILENAME, filename); // the
						                                                 // file
						                                                 // we're
						                                                 // loading
						                                                 // from
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id); // the
						                                                             // playlist
						                                                             // we've
						                                                             // just
						                                                             // loaded
						// Now send the broadcast locally
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// Broadcast that we could not load a playlist
					Intent notLoadedIntent = new Intent();
					// The status extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader failed without throwing.
					notLoadedIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Add information to the Intent so that we can work out
					// afterwards what happened
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename); // the
					                                                    // file
					                                                    // we're
					                                                    // loading
					                                                    // from
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name()); // why
					                                                  // not?
					
					// Now send the broadcast locally
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist target = lastPlaylist;
				if(target == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = target.id;
				// These resource ids default to 0 when absent. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so all four must be
				// supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables saving here. A null filename passes this check,
				// and savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename)
				        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist result = null;
				if(cancelled == true)
				{
					// Broadcast that we have bailed out
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, target.id);
					return;
				}
				else
				{
					Resources res = getResources();
					if(res != null)
					{
						expander = new Playlist.PlaylistExpander(target.id, target.name);
						if(expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// The version fields are copied from the source playlist before
							// expanding.
							currentExpander.description = target.description;
							currentExpander.imageUrl = target.imageUrl;
							currentExpander.author = target.author;
							currentExpander.category = target.category;
							result = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked after expanding, so a cancelled expansion neither sends
				// EXPANDED nor saves.
				if(expander != null && expander.isCancelled())
				{
					// Bail out
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(result != null)
				{
					// The playlist is expanded
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expanding, while
					// lastPlaylist is replaced by the expanded result below.
					AudioService.onPlaylistExpanded(target);
					
					if(result != null)
					{
						// Broadcast that we have finished expanding
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(INTENT_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save a reference to the new playlist
						lastPlaylist = result;
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id); // the playlist we've just expanded
						
						// Now send the broadcast locally
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save comes after the EXPANDED broadcast and writes the expanded result,
					// not the source.
					if(shouldSave)
					{
						savePlaylist(result, filename);
					}
				}
				else
				{
					// The playlist was not expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or set, this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancel requests are handled in onStartCommand()
			}
		}
	}
}

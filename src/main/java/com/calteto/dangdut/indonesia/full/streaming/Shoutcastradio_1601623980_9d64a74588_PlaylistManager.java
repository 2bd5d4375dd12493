/*
 * Background worker that loads a playlist file, expands a playlist from string-array resources,
 * and saves a playlist. It handles one intent at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. The static currentPlaylist ties the actions
 * together: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes
 * it out, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, where readStatus and the is*
 * helpers read it from other components. CANCEL acts in onStartCommand on the main thread, through
 * the volatile cancelled, loader and expander fields that the worker thread checks.
 */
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

public class Shoutcastradio_1601623980_9d64a74588_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * 24 * 60 * 60 * 1000 ms, used when a LOAD intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day
	/**
	 * Name of the SharedPreferences file that holds the status under the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER_STATUS = "com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store for the current load or save; each loadPlaylist and savePlaylist call replaces it,
	 * so onDestroy and CANCEL reach the latest one.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and not reset anywhere in this class, so any later LOAD or EXPAND handled by
	 * the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast goes only to receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1601623980_9d64a74588_PlaylistManager() {
		super("Shoutcastradio_1601623980_9d64a74588_PlaylistManager");
	}

	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Shoutcastradio_1601623980_9d64a74588_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// a maximum age of 0 replaces the default time limit
		// (DEFAULT_MAX_AGE_MILLISECS, 1 day) and disables the age check
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
			currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		// Here we check the saved status to see if the playlist manager was interrupted
		// while loading, expanding or saving.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences PREFS = context.getSharedPreferences( PLAYLIST_MANAGER_STATUS, MODE_PRIVATE );
		if ( PREFS != null && PREFS.contains( STATUS ) ) {
			status = PlaylistStatus.valueOf( PREFS.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		// An expansion in progress counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		// EXPANDING also counts as saving, because an EXPAND with SAVE_AFTER_EXPANDING ends by
		// writing a file.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// When the status is SAVING, the store is left running so a write in progress is not cut
		// short; otherwise a store that is still loading or saving is marked cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
				loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}
		}
		if ( expander != null ) {
			// Only an expander that is still running or pending is cancelled.
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// This runs on the main thread before super queues the intent, so CANCEL takes effect at
		// once instead of waiting behind the worker's current job.
		if ( intent != null ) {
			final String ACTION = intent.getAction();
			if ( ACTION_CANCEL.equals( ACTION ) ) {
				// mark the service as cancelled
				cancelled = true;
				// stop the file store, if there is one
				if ( loader != null ) {
					loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
				// stop the expander, if there is one
				if ( expander != null ) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy; the CANCEL intent is still passed to super and
				// reaches onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String ACTION = intent.getAction();
			if ( ACTION_LOAD.equals( ACTION ) ) {
				// save playlist manager status
				setStatus( PlaylistStatus.LOADING );

				final String FILENAME = intent.getStringExtra( EXTRA_FILENAME );
				// A missing extra means DEFAULT_MAX_AGE_MILLISECS; a value of 0 or less turns off
				// the age check in loadPlaylist.
				final long MAX_AGE = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

				// check for a valid filename string
				if ( FILENAME == null || "".equals( FILENAME ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					// FILENAME may be null here, in which case the error broadcast carries no
					// filename extra.
					broadcastError( FILENAME, null );
					return;
				}

				Playlist playlist = loadPlaylist( FILENAME, MAX_AGE );
				// Cancellation can come from the flag or from either worker object being marked
				// cancelled, and any of them overrides a loaded result.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( FILENAME, null );
					return;
				}

				if ( playlist != null ) {
					if ( playlist != null ) {
						// create the intent for broadcasting the loaded playlist
						Intent intent2 = new Intent();
						intent2.setAction( BROADCAST_PLAYLIST_LOADED );
						intent2.addCategory( Intent.CATEGORY_DEFAULT );
						// keep it as the current playlist, to be used in the save operation.
						currentPlaylist = playlist;
						intent2.putExtra( EXTRA_FILENAME, FILENAME );
						intent2.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( intent2 );
					}
				} else {
					// No playlist was loaded, and the status tells receivers why: STALE, NOT_FOUND
					// or ERROR_LOADING from loadPlaylist, or still LOADING if the store reported
					// failure without throwing.
					Intent intent2 = new Intent();
					intent2.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					intent2.addCategory( Intent.CATEGORY_DEFAULT );
					intent2.putExtra( EXTRA_STATUS, status.name() );
					intent2.putExtra( EXTRA_FILENAME, FILENAME );
					broadcastManager.sendBroadcast( intent2 );
				}
			} else if ( ACTION_EXPAND.equals( ACTION ) ) {
				// save playlist manager status
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = currentPlaylist;
				// id of the source playlist, used in error broadcasts
				String parentID = "";
				if ( playlist != null ) {
					parentID = playlist.id;
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// Each id must name a string-array resource; the 0 default is not a valid id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResID  = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,  0 );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saving after expansion needs the flag extra and a filename. A null filename
				// passes the empty-string test but is then refused by savePlaylist with
				// ERROR_SAVING.
				boolean saveAfterExpanding = false;
				// check if we must save the expanded playlist to some file after expanding
				if ( !"".equals( filename ) ) {
					// check if we must save the expanded playlist to a file
					if ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) == true ) {
						// flag it to save the expanded playlist to the given filename
						saveAfterExpanding = true;
					}
				}

				Playlist expanded = null;
				// A CANCEL that arrived before expansion started skips the work entirely.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				} else if ( playlist != null ) {
					Resources resources = getResources();
					if ( resources != null ) {
						// Stored in the field before expanding, so a CANCEL on the main thread can
						// reach it through expander.cancel().
						expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
						if ( expander != null ) {
							String[] files        = resources.getStringArray( filesResID );
							String[] titles       = resources.getStringArray( titlesResID );
							String[] descriptions = resources.getStringArray( descriptionsResID );
							String[] trackTypes   = resources.getStringArray( trackTypesResID );

							// copy the playlist settings to the expander
							expander.description  = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;

							// Runs on the worker thread; a CANCEL during this call is caught by
							// the isCancelled check below.
							expanded = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}

				// A cancelled expansion is reported as cancelled even if expand returned a
				// playlist.
				if ( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, parentID );
					return;
				}

				if ( expanded != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// pass the source playlist to the audio service
					AudioService.onPlaylistExpanded( playlist );
					if ( expanded != null ) {
						// create intent for broadcasting the expanded playlist.
						Intent intent2 = new Intent();
						intent2.setAction( BROADCAST_PLAYLIST_EXPANDED );
						intent2.addCategory( Intent.CATEGORY_DEFAULT );
						// replace the old current playlist with the expanded one
						currentPlaylist = expanded;
						intent2.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
						broadcastManager.sendBroadcast( intent2 );
					}
					// if requested, save the expanded playlist to a file
					if ( saveAfterExpanding ) {
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so in this case EXPANDED is not the final status.
						savePlaylist( expanded, filename );
					}
				} else {
					// A null result, for example when getResources returned null, is reported as
					// ERROR_EXPANDING with the source playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, parentID );
					return;
				}
			} else if ( ACTION_SAVE.equals( ACTION ) ){

				// save playlist manager status
				setStatus( PlaylistStatus.SAVING );

				// Writes whatever currentPlaylist holds; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			} else if ( ACTION_CANCEL.equals( ACTION ) ) {
				// message handled by the onStartCommand method
			}
		}
	}

	/**
	 * Returns the playlist, or null when the file is missing, unreadable, stale, cancelled or
	 * failed. Each outcome goes through setStatus except cancelled or failed, which leave the
	 * status unchanged.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeInMs ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileStore();
		if ( loader != null ) {
			try {
				// The time is taken before reading, so age is measured against when the load
				// began.
				long now = System.currentTimeMillis();
				// read the playlist file
				loader.load( this, filename );
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long dt = now - loader.timestamp;
					// Worked example: a one-day limit (86400000) and a file stamped 25 hours
					// earlier give dt 90000000, which is stale. A timestamp in the future (dt < 0)
					// counts as stale too.
					if ( maxAgeInMs > 0 && ( dt < 0 || dt > maxAgeInMs ) ) {
						// playlist is outdated: mark it stale and abort loading
						setStatus( PlaylistStatus.STALE );
						return playlist;
					}
					playlist = loader.readPlaylist( this );
					setStatus( PlaylistStatus.FRESH );

					// pass the loaded playlist to the audio service
					AudioService.onPlaylistLoaded( playlist );
				}
			} catch ( FileNotFoundException e ) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING; on success the status
	 * becomes SAVED and a SAVED broadcast carries the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );

			// Replaces the loader field, so a CANCEL or onDestroy during the write reaches this
			// store.
			loader = new Playlist.PlaylistFileStore( playlist );
			if ( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				// broadcast saved playlist
				broadcastSaved( filename );
				return;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or after an IOException; the successful path has already
		// returned.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	private void broadcastSaved( String filename ) {
		// broadcast local
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The current status name is always included; the filename and playlist id only when they are
	 * not null.
	 */
	private void broadcastError( String filename, String playlistID ) {
		// broadcast local
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistID != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		}
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Keeps the field and the stored copy in step, so readStatus in other components sees the same
	 * value.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		saveStatus( STATUS, status );
	}

	private void saveStatus( String status, PlaylistStatus value ) {
		// The first parameter is the preference key, which is STATUS in every call here.
		final SharedPreferences PREFS = getSharedPreferences( PLAYLIST_MANAGER_STATUS, MODE_PRIVATE );
		if ( PREFS != null ) {
			final SharedPreferences.Editor EDITOR = PREFS.edit();
			if ( EDITOR != null ) {
				EDITOR.putString( status, value.name() );
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				EDITOR.commit();
			}
		}
	}
}

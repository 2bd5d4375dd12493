/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by the intent action, and reports each outcome as a local broadcast that
 * carries the filename, playlist id or status name. Every status change is stored in the status
 * field and also written to private SharedPreferences, so the static helpers such as readStatus
 * and isLoadingOrExpanding can answer from any context without reaching the service. The static
 * currentPlaylist links the steps: a successful load or expansion replaces it, and expand and save
 * both start from it, so a load is expected before either. Cancellation is caught in
 * onStartCommand on the main thread, which marks the live loader and expander cancelled while the
 * worker is still busy; onHandleIntent then reports the cancelled status when the running step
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio243187_PlaylistManager extends IntentService
{
	// Current state
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save. It is volatile because the main thread reads it in
	 * onStartCommand and onDestroy to cancel work that the worker thread is running.
	 */
	private volatile Playlist.PlaylistFileStore	loader;
	/**
	 * Set only by the expand action and cancelled from the main thread the same way as loader.
	 */
	private volatile Playlist.PlaylistExpander	expander;

	// Current playlist
	private static Playlist				currentPlaylist;

	// Actions and params used in intent extras
	private static final String			ACTION_PREFIX				= "com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.";

	// Actions supported
	private static final String			ACTION_LOAD_PLAYLIST		= ACTION_PREFIX + "action.LOAD";
	private static final String			ACTION_EXPAND_PLAYLIST		= ACTION_PREFIX + "action.EXPAND";
	private static final String			ACTION_SAVE_PLAYLIST		= ACTION_PREFIX + "action.SAVE";
	private static final String			ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";

	// Parameters for intent sent to PlaylistManager
	private static final String			EXTRA_PREFIX				= "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.";
	/**
	 * Carries status.name() in error and not-loaded broadcasts, so receivers learn which failure
	 * happened.
	 */
	private static final String			EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	private static final String			EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String			EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
	public static final String			EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String			EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String			EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String			EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String			EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String			EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts sent by this service
	private static final String			BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this app process get
	 * them, and each one has CATEGORY_DEFAULT added.
	 */
	private static final String			BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String			BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String			BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String			BROADCAST_ERROR				= BROADCAST_PREFIX + "ERROR";

	// Broadcast manager
	private LocalBroadcastManager	broadcastManager;

	// User can cancel loading
	private volatile boolean			cancelled;

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read however
	 * old it is; without this extra the service would use its one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio243187_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return i;
	}

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Radio243187_PlaylistManager() {
		super("Radio243187_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, and sets a matching
	 * status in each case, which the caller reads back through the status field.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileStore();

		if (loader != null) {
			try {
				// The time is taken before load(), so a slow load does not add to the file's
				// measured age.
				final long loadIntentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled()) {
					// Loading was cancelled
				} else {
					// For example, a start time of 10,000 and a file timestamp of 4,000 give an
					// age of 6,000 ms. With a max age of 5,000 the file is STALE; a timestamp
					// ahead of the clock gives a negative age, which is also STALE.
					final long fileAgeMilliSecs = loadIntentTime - loader.timestamp;

					if (maxAgeMilliseconds > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliseconds)) {
						// File is too old or dated in the future, won't load it
						setStatus(PlaylistStatus.STALE);
					} else {
						// File is fresh enough, or no maximum age was given
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the new playlist before the loaded broadcast is
						// sent in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		// A null or empty filename, or no current playlist, ends in ERROR_SAVING and an error
		// broadcast without trying to write.
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 

		else 
		{
			setStatus(PlaylistStatus.SAVING);

			// A fresh file store wraps the playlist for each save, so onDestroy and onStartCommand
			// see the store that is saving.
			loader = new Playlist.PlaylistFileStore(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Broadcasts

	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A null filename or id is left out of the intent, so receivers must check whether each extra
	 * is present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Read the last status saved by this service.
	 * 
	 * @param context
	 *            Context
	 * @return The current PlaylistManager status
	 */

	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The field is set first, so broadcasts built right after this call carry the new status.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made from another component
				// right after sees the new value.
				editor.commit();
			}
		}
	}

	// SERVICE LIFE CYCLE

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method uses this manager, and the framework calls onCreate before
		// onHandleIntent or onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing operation
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{

			final String action = intent.getAction();

			// LOAD PLAYLIST

			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				// Load the playlist from the passed filename, in a background thread
				// Start by loading metadata from the file, to decide whether we want to actually load the playlist or not
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, the limit is 86,400,000 ms, which is 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) 
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any one of these three flags counts as a cancel, whichever of them was set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist != null) 
					{
						if (playlist != null) 
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist only becomes current on a successful load, which is
							// what later expand and save actions work from.
							currentPlaylist = playlist;

							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}

						return;
					}

					else
					{

						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Here status still holds the reason set in loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());

						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
						return;
					}
				}
				else
				{
					// A missing or empty filename fails at once. broadcastError then leaves out
					// the filename extra if it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}

			// EXPAND PLAYLIST

			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist using the passed resIds, in a background thread
				// Save it if requested by SAVE_AFTER_EXPANDING param

				final Playlist origPlaylist = currentPlaylist;
				// This stays null when there is no current playlist, so the error broadcast
				// carries no id.
				String playlistId = null;

				if (origPlaylist != null) {
					playlistId = origPlaylist.id;
					Playlist playlist = null;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still passes and ends in
					// ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began stops the work here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);

							if (expander != null) {
								// The four string arrays are read from the resource ids passed in
								// the intent and handed to expand() together.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The description, author, category and image are copied from the
								// original, so the built playlist keeps its metadata.
								expander.description = origPlaylist.description;
								expander.author = origPlaylist.author;
								expander.category = origPlaylist.category;
								expander.imageUrl = origPlaylist.imageUrl;

								playlist = expander
										.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(origPlaylist);

						if (playlist != null) 
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}

						// Saving comes after the expanded broadcast, so a save failure follows an
						// EXPANDED status and its broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}

			// SAVE PLAYLIST

			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Save the playlist using the passed filename, in a background thread

				setStatus(PlaylistStatus.SAVING);

				// The save uses whatever playlist is current when this intent runs. If it is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			
			// CANCEL ALL OPERATIONS
			else if (ACTION_CANCEL.equals(action))
			{
			 // Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handle cancellation
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// onHandleIntent() sets the cancelled status once the running operation returns.
			stopSelf();
		}

		// The cancel intent is still queued here, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// STATIC UTILITY METHODS

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This reads the status stored in preferences rather than asking a running service, so it
	 * works even when the service is not alive.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}

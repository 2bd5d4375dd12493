/*
 * Runs playlist jobs one intent at a time on a background worker thread. LOAD reads a playlist
 * file, EXPAND builds a full playlist from four string-array resources, SAVE writes the current
 * playlist to a file, and CANCEL stops the running job. Each job records its progress through
 * setStatus, which keeps the status in a volatile field and in shared preferences, so the static
 * readStatus helpers can answer from other components. Results go out as local broadcasts that
 * carry the filename, playlist id or status name. The loaded or expanded playlist lives in a
 * static field, and EXPAND and SAVE take their input from it, so LOAD or setCurrentPlaylist must
 * run first.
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

public class Radio243883_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and by callers of the static accessors; a successful LOAD or EXPAND
	 * sets it, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store and the expander of the current job are kept here so onDestroy and a CANCEL intent
	 * can flag them while the worker thread is inside load, save or expand.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it and report a cancel instead of a
	 * result.
	 */
	private volatile boolean cancelled;

	public Radio243883_PlaylistManager() {
		super("Radio243883_PlaylistManager");
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent addressed to this service, to be started with startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio243883_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);

		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
		// when the limit is above 0, so the file is read however old its timestamp is.
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Reads the value putStatus stored under the STATUS key, so it works from any component and
	 * across service instances; it gives UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				retval = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio243883_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and also in isSavingOrExpanding.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, since every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running file operation, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					// Marks the store CANCELLED, the same flag a CANCEL intent sets in
					// onStartCommand.
					playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
			}
		}

		// Cancel a running expansion.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents over one at a time on its worker thread, so jobs never
		// overlap; a null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// The status is set first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxMillisecsForStale = intent.getLongExtra(
						"com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename skips the load and ends as ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxMillisecsForStale);
					// Any cancel flag, whether on this service, the store or the expander, wins
					// over a loaded playlist, which is then not stored and is reported as
					// CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers can fetch
							// the playlist through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
					} else {
						// No playlist could be loaded; the status tells why.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status holds the reason loadPlaylist recorded, such as STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is handed over through the static field.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;

					String playlistId = playlist.id;

					// Each of the four ids names a string-array resource, which getStringArray
					// reads below.
					int fileRes = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRes = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionRes = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeRes = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point ends the job before the expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander goes into the field before expand runs, so onDestroy or
							// a CANCEL intent can call cancel on it during the expansion.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(fileRes);
								String[] titles = resources.getStringArray(titleRes);
								String[] descriptions = resources.getStringArray(descriptionRes);
								String[] types = resources.getStringArray(trackTypeRes);
								// Carries the source playlist's metadata over to the expander
								// before the build.
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;

								// The four arrays are handed to expand side by side, in this
								// order.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();

							}
						}
					}

					// The expander's own flag, set by CANCEL or onDestroy during expand or
					// build, overrides any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is notified before any receiver gets the broadcast.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist with the expanded one, so a later
								// SAVE writes the expanded version.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Optionally write the expanded playlist to the given file.
							if (saveAfterExpanding) {
								// The save runs inside this job and moves the status from EXPANDED
								// to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no playlist in the static field there is nothing to expand; the error
					// broadcast then carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes whatever getCurrentPlaylist returns; when that is null, savePlaylist
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once, without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(com.calteto.dangdut.indonesia.full.streaming.PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and CANCEL can reach the store; onDestroy leaves it
			// alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistFileStore(playlist);
			if (playlistStore != null) {
				try {
					// Only an IOException leads to ERROR_SAVING; when save returns normally, the
					// status becomes SAVED and PLAYLIST_SAVED is sent.
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Every failure path ends here: the current status name tells which failure it was, and the
	 * filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Loads a Playlist from disk. Returns {@code null} when the file is
	 * missing, stale, cancelled or could not be read; the reason is stored as
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxMillisecsForStale) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFileStore();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as LOADING;
				// onHandleIntent then reports the cancel or sends PLAYLIST_NOT_LOADED.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
				} else {
					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms ago is STALE; a file stamped in the future has a negative age
					// and is STALE too; a limit of 0 or less accepts any age.
					long millisecsOld = now - playlistStore.timestamp;
					if (maxMillisecsForStale > 0
							&& (millisecsOld < 0 || millisecsOld > maxMillisecsForStale)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent runs its
						// cancel check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/*
	 * Called for every startService(Intent), even while the service is
	 * running, so a CANCEL intent can stop the work in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// A CANCEL raises all three cancel flags the worker checks, then stops the service,
			// which leads to onDestroy.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The superclass still queues the CANCEL intent to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

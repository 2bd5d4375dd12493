/*
 * Runs playlist work on the IntentService worker thread: LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, while CANCEL is caught in onStartCommand on the main thread so
 * it can flag the running job before the queue reaches it. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, which is what the static isLoading,
 * isSaving and isExpanding queries read. Results reach other components as local broadcasts
 * carrying the file name, playlist id or status name. The static loadedPlaylist is shared state: a
 * successful LOAD sets it, EXPAND reads it and replaces it with the expanded playlist, and SAVE
 * writes whatever it holds at that moment.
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
 * Background service that loads, expands and saves playlists and reports the results via local broadcasts.
 */
public class Radio243192_PlaylistManager extends IntentService {
    /**
     * Stored before expansion starts so that CANCEL and onDestroy, running on the main thread, can
     * reach and cancel the running expander; volatile for that cross-thread read.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL on the main thread and read by the worker thread; nothing here resets it, so
     * later jobs handled by the same instance also see it as set.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast to report the reason for a
     * failure, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist loadedPlaylist;
    /**
     * Replaced on each load and save; cancellation works by setting its state to CANCELLED from
     * another thread.
     */
    private volatile Playlist.PlaylistFileStore fileStore;

    public Radio243192_PlaylistManager() {
        super("Radio243192_PlaylistManager");
    }

    /**
     * Creates an intent for loading the playlist from the given file, with no limit on the file's age.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the expiry check in loadPlaylist, whereas an intent lacking
        // that extra falls back to one day in onHandleIntent.
        Intent loadIntent = new Intent(getActionPrefix() +
                "action.LOAD", null, context, Radio243192_PlaylistManager.class);
        loadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the store reports itself
     * cancelled or failed; in that last case the status is left as LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist pl = null;
        fileStore = new Playlist.PlaylistFileStore();
        if(fileStore != null) {
            try {
                // Taken before reading the file, so the time spent loading does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if(!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long age = currentTime - fileStore.timestamp;
                    // Example: a file stamped 30 minutes ago has age 1,800,000 ms, well under the
                    // one-day default of 86,400,000 ms, so it loads; a negative age means a
                    // timestamp in the future and is treated as stale.
                    if(maxAgeMillisecs > 0) {
                        // make sure the file has not expired
                        if(age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return pl;
                        }
                    }
                    pl = fileStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores the result in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(pl);

                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the same preferences file that saveStatus writes, returning UNKNOWN when no status has
     * been stored yet; valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action strings are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL"; intents built elsewhere must use the same form to be matched.
     */
    public static String getActionPrefix() {
        return "com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.";
    }

    /**
     * Sets the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist pl) {
        Radio243192_PlaylistManager.loadedPlaylist = pl;
    }

    /**
     * Null playlist or null or empty name reports ERROR_SAVING without touching storage; otherwise
     * the status moves SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if an
     * IOException is thrown.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if(pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(pl);
            if(fileStore != null) {
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then the preferences, so both this instance and readStatus
     * callers see the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the next step or
                // broadcast follows.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included; the file name and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND job can end with
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; every broadcast method uses it unchecked.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file store is left running; otherwise a store still
        // loading or saving is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving()))
                fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent data) {
        if (data != null) {
            final String action = data.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Written first so isLoading is true from the start of the job, including on the
                // early error return below.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = data.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = data.getLongExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked after loading, so a CANCEL that arrived during the load overrides any
                // result, even a playlist that was read; an expander cancelled by an earlier job
                // also counts.
                if(cancelled || (fileStore != null && fileStore.isCancelled()) ||
                        (this.expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent = new Intent();
                        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers can fetch it at once through
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", fileName);
                        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
                else {
                    final Intent intent = new Intent();
                    intent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the reason set by loadPlaylist, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, or still LOADING when the store failed or was cancelled
                    // quietly.
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                }
            }
            else if((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getLoadedPlaylist();
                // EXPAND requires an earlier successful LOAD or setLoadedPlaylist call.
                if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                int playlistEntriesResId = 0, titlesResId = 0, descrsResId = 0, urlTypesResId = 0;
                String fileName = null;
                boolean saveOnComplete = false;
                if(pl != null) {
                    // resource ids of the string arrays the playlist is expanded from
                    final int defaultResId = 0;
                    playlistId = pl.id;
                    // All four resource ids must be supplied; the default of 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    playlistEntriesResId = data.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", defaultResId);
                    titlesResId = data.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", defaultResId);
                    descrsResId = data.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResId);
                    urlTypesResId = data.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResId);
                    fileName = data.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a non-empty name; a
                    // missing name is null, passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveOnComplete = !"".equals(fileName) &&
                            data.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedPl = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else if(pl != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Assigned to the field before expand runs so a concurrent CANCEL can stop
                        // it mid-expansion.
                        this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if(expander != null) {
                            String[] playlistEntries = res.getStringArray(playlistEntriesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] urlTypes = res.getStringArray(urlTypesResId);
                            expander.description = pl.description;
                            expander.imageUrl = pl.imageUrl;
                            expander.author = pl.author;
                            expander.category = pl.category;
                            expandedPl = (expander.expand(playlistEntries, titles, descrs, urlTypes)).build();
                        }

                    }
                }
                // Checked before the success branch, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if(this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if(expandedPl != null) {
                        final Intent intent = new Intent();
                        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        loadedPlaylist = expandedPl;
                        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // save if we're asked to
                    if(saveOnComplete) {
                        // Runs after the EXPANDED broadcast; savePlaylist then overwrites the
                        // EXPANDED status with SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expandedPl, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getLoadedPlaylist();
                // Saves whatever loadedPlaylist holds at this moment; with none loaded,
                // savePlaylist reports ERROR_SAVING.
                String fileName = data.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, fileName);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent data, int flags, int startId) {
        if(data != null) {
            final String action = data.getAction();
            // Runs on the main thread for each start, before super queues the intent; the queued
            // CANCEL later reaches onHandleIntent and does nothing there.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if(fileStore != null)
                    fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Stops the service; onDestroy then cancels any store or expander that is still
                // active.
                stopSelf();
            }
        }
        return super.onStartCommand(data, flags, startId);
    }
}

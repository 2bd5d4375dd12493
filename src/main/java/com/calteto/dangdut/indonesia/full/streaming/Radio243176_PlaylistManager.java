/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each status change is stored both in the
 * status field and in private SharedPreferences, so other components can call readStatus,
 * isLoading, isExpanding and isSaving without binding to the service. The most recently loaded or
 * expanded playlist lives in a static field that getPlaylist and setPlaylist share. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the running loader and
 * expander so the request in progress ends with a cancelled status.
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

public class Radio243176_PlaylistManager extends IntentService {
    /**
     * Replaced by each loadPlaylist and savePlaylist call, and flagged CANCELLED from the main
     * thread by onStartCommand and onDestroy, so it is volatile.
     */
    private volatile Playlist.PlaylistFileStore loader;

    /**
     * Expander for the running EXPAND request; the main thread reads it to cancel an expansion
     * while the worker is still inside it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives each service instance and getPlaylist can read it; EXPAND
     * and SAVE work on whatever is stored here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Common prefix of the action and broadcast strings used below, which continue with "action."
     * or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.";
    }

    /**
     * Reads the value that writeStatusPref stores in the same preferences file and returns UNKNOWN
     * when nothing is stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts here and in isSaving, so during an expand both isLoading and isSaving
     * return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * The next EXPAND or SAVE request works on the playlist set here.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * MAX_AGE of 0 makes loadPlaylist accept a stored playlist of any age; an intent without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.LOAD",
                null, context, Radio243176_PlaylistManager.class);

        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    public Radio243176_PlaylistManager() {
        super("Radio243176_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loading or saving store is marked cancelled unless the status is SAVING, so a save in
        // progress is not cut off by destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }
        // Any pending or running expansion is cancelled so the worker's cancellation check sees
        // it.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
                // The default 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when the
                // extra is absent.
                long maxAge = intent.getLongExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading: a CANCEL sets cancelled or the loader state, and a
                    // cancelled result wins over any playlist that was read.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent result = new Intent();
                        result.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(result);
                    }
                    else if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
                        result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from the shared playlist, so a LOAD or setPlaylist must come first;
                // without one, ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String id = loadedPlaylist.id;
                    Playlist playlist = null;
                    // Each array resource id must be supplied; a missing extra gives 0, which
                    // getStringArray cannot resolve.
                    int filesId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a null filename passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived earlier stops the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is published to the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it mid-run; metadata is
                            // copied from the loaded playlist.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // shared field switches to the expanded one just after.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        Intent result = new Intent();
                        result.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(result);
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME");
                // A null shared playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy on the worker, so the
                // flags are set directly rather than waiting in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileStore();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Age is measured from before the load, e.g. a timestamp 7,200,000 ms before
                    // start with maxAge 86,400,000 is fresh; a future timestamp gives a negative
                    // age, which counts as stale unless maxAge is non-positive.
                    long age = start - loader.timestamp;
                    // a non-positive maxAge accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename before touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces loader, so a CANCEL flags this save rather than an earlier
            // load.
            loader = new Playlist.PlaylistFileStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sends the current status name; filename and id are added only when non-null, so receivers
     * must allow either to be absent.
     */
    private void broadcastError(String filename, String id) {
        Intent result = new Intent();
        result.setAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            result.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The field and the preferences are updated together so this instance and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * static playlist field links the steps: load fills it from a file, expand rebuilds it from
 * string-array resources and can save it, and save writes it to a file. Every step records its
 * progress through setStatus, which sets a volatile field and commits the status name to shared
 * preferences, so the static readStatus helpers can answer from any context. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A cancel intent is handled
 * on the main thread in onStartCommand, which flags the running store and expander and stops the
 * service.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Radio244324_PlaylistManager extends IntentService {
    /**
     * Shared preferences file that holds the persisted status; readStatus and saveStatus both open
     * it by this name.
     */
    private static final java.lang.String PREFS_NAME = "com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager";
    private static final java.lang.String STATUS = "STATUS";
    /**
     * Action and broadcast names all begin with this prefix, which getActionPrefix exposes so
     * receivers can build the names.
     */
    private static final java.lang.String ACTION_PREFIX = "com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.";
    private static final java.lang.String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final java.lang.String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final java.lang.String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final java.lang.String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final java.lang.String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final java.lang.String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final java.lang.String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final java.lang.String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final java.lang.String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Extras use a prefix without the station number.
    private static final java.lang.String EXTRA_PREFIX = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.";
    private static final java.lang.String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final java.lang.String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final java.lang.String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final java.lang.String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final java.lang.String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final java.lang.String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final java.lang.String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The store and expander are replaced per request on the worker thread but are read and
     * cancelled from onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFileStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across requests and service instances: a load stores its result here, expand starts
     * from it and stores the expanded playlist, and save writes it out.
     */
    static private Playlist lastPlaylist;

    public Radio244324_PlaylistManager() {
        super("Radio244324_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist stored in a file, without an age limit.
     * @param filename Name of the file in the app internal storage where the playlist is stored.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default used
        // when this extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio244324_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they need no running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistloadersettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (playlistloadersettings != null) {
            if (playlistloadersettings.contains(STATUS)) {
                // Falls back to UNKNOWN when nothing is stored; setStatus writes only enum names,
                // so the stored string maps back through valueOf.
                status = PlaylistStatus.valueOf(playlistloadersettings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; otherwise a store that is loading or saving is
        // marked cancelled so it can stop early.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist pl = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecsTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails the load at once with ERROR_LOADING and an error
                // broadcast carrying that filename.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillisecsTime);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns, so a cancel that arrived during loading yields
                // CANCELLED_LOADING instead of a result, even if a playlist was read.
                if (this.cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status set inside loadPlaylist, such as STALE or NOT_FOUND, goes out in
                // EXTRA_STATUS so receivers can tell why nothing was loaded.
                if (pl == null) {
                    Intent msgIntent = new Intent();

                    // Fill in the intent details.
                    msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra(EXTRA_STATUS, status.name());
                    msgIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcasts the Intent
                    localBroadcastManager.sendBroadcast(msgIntent);
                    return;
                }

                if (pl != null) {
                    Intent msgIntent = new Intent();
                    // Fill in the intent details.
                    msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store the loaded playlist.
                    Radio244324_PlaylistManager.setLastPlaylist(pl);

                    msgIntent.putExtra(EXTRA_FILENAME, filename);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                    // Broadcasts the Intent
                    localBroadcastManager.sendBroadcast(msgIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // This playlist is expanded from predefined resources.
                setStatus(PlaylistStatus.EXPANDING);

                // Start from the last loaded playlist.
                Playlist pl = Radio244324_PlaylistManager.getLastPlaylist();

                // make sure that the last playlist has been initialised
                if (pl != null) {
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The id is kept before pl is replaced, so the error broadcasts below still
                    // name the source playlist when expansion yields null.
                    String playlistId = pl.id,
                            filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        // Stops here without an expanded playlist.
                        return;
                    } else if (pl != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descrResId),
                                        trackTypes = res.getStringArray(trackTypeResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // The expander is built from only the id and name, so the
                                // remaining metadata is copied from the source playlist before
                                // expand runs.
                                playlistExpander.description = pl.description;
                                playlistExpander.imageUrl = pl.imageUrl;
                                playlistExpander.author = pl.author;
                                playlistExpander.category = pl.category;
                                pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }

                    // A cancel that arrived during expansion overrides any playlist that was
                    // built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(Radio244324_PlaylistManager.getLastPlaylist());

                        if (pl != null) {
                            Intent msgIntent = new Intent();

                            // Fill in the intent details.
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the expanded playlist.
                            Radio244324_PlaylistManager.setLastPlaylist(pl);

                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                            // Broadcasts the Intent
                            localBroadcastManager.sendBroadcast(msgIntent);

                            // savePlaylist then moves the status on to SAVING and finally SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final status when saving
                            // follows.
                            if (saveAfterExpanding) {
                                savePlaylist(pl, filename);
                            }
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist was last loaded or expanded; when there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist pl = Radio244324_PlaylistManager.getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is caught here because onStartCommand runs on the main thread as soon as the
            // intent arrives, whereas onHandleIntent would only see it after the current request
            // finished; the intent is still queued and later reaches the empty cancel branch.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // A cancellation stops the service right away.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecsTime) {
        Playlist pl = null;

        // Assigned to the field before loading, so a cancel on the main thread can mark this store
        // while load runs.
        playlistStore = new Playlist.PlaylistFileStore();

        if (playlistStore != null) {
            try {
                long timeBeforeLoading = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // deltaTime is the age of the stored timestamp measured from the moment
                    // loading began.
                    long deltaTime = timeBeforeLoading - playlistStore.timestamp;

                    // With the one-day default of 86,400,000 ms, a timestamp 25 hours before
                    // loading began gives deltaTime 90,000,000, which is over the limit, so STALE
                    // is set and null returned; a timestamp in the future gives a negative delta
                    // and is stale as well.
                    if (maxAgeMillisecsTime > 0
                            && (deltaTime < 0 || deltaTime > maxAgeMillisecsTime)) {
                        // The stored playlist is older than the allowed age.
                        setStatus(PlaylistStatus.STALE);

                        return pl;
                    }

                    pl = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears only about playlists that passed the cancel, failure and
                    // age checks.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {

        // Needs both a playlist and a non-empty filename; otherwise ERROR_SAVING is set and an
        // error broadcast carries the filename.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets a cancel in onStartCommand reach this store, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistStore = new Playlist.PlaylistFileStore(pl);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String preferenceKey, PlaylistStatus preferenceValue) {
        SharedPreferences playlistmanagersettings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (playlistmanagersettings != null) {
            SharedPreferences.Editor pmset = playlistmanagersettings.edit();

            if (pmset != null) {
                pmset.putString(preferenceKey, preferenceValue.name());
                // commit writes synchronously, so a readStatus call from another thread right
                // after sees the new value.
                pmset.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msgIntent = new Intent();

        // Fill in the intent details.
        msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id are non-null;
     * callers pass null for the one they lack.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();

        // Fill in the intent details.
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent
        localBroadcastManager.sendBroadcast(msgIntent);
    }
}

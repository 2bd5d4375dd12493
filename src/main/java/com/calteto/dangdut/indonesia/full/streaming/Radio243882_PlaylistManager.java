/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * memory and in SharedPreferences, so other components can poll it through readStatus and the
 * isLoading, isSaving and isExpanding helpers without binding. A successful load or expand
 * replaces the process-wide currentPlaylist, and an expand can chain into a save of the result.
 * Cancel requests take effect in onStartCommand on the main thread, flagging the running loader or
 * expander while onHandleIntent is still busy.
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

public class Radio243882_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.";
  private static final String DEFAULT_ACTION_PREFIX = "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  private static final String STATUS_KEY = "STATUS";
  /**
   * Action prefix minus its trailing dot, used as the preferences file name that holds STATUS.
   */
  private static final String SHARED_PREFERENCES_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  
  /**
   * Extras are keyed off the generic PlaylistManager prefix rather than ACTION_PREFIX, e.g.
   * "com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME".
   */
  private static final String EXTRA_PREFIX = DEFAULT_ACTION_PREFIX.substring(0, DEFAULT_ACTION_PREFIX.length() - 1);
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  
  /**
   * Shared across the process and replaced only after a successful load or expand, or through
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Last status set by setStatus; its name goes into EXTRA_STATUS of error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Each load and save replaces this store, so a cancel or onDestroy acts on the most recent one.
   */
  private volatile Playlist.PlaylistFileStore loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Radio243882_PlaylistManager() {
    super("Radio243882_PlaylistManager");
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * A max age of 0 turns off the freshness check in loadPlaylist; without this extra
   * onHandleIntent falls back to 24 hours (86,400,000 ms).
   */
  static Intent createLoadIntent(Context c, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, c, Radio243882_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

/**
 * EXPANDING also counts as loading, so a caller sees true for LOADING or EXPANDING.
 */
static boolean isLoading(ContextWrapper context) {
    boolean loading = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING) {
      loading = true;
    }
    return loading;
  }
  
  /**
   * EXPANDING counts as saving too, alongside SAVING.
   */
  static boolean isSaving(ContextWrapper context) {
    boolean saving = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
      saving = true;
    }
    return saving;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
      // Must be set before onHandleIntent runs, since every outcome path broadcasts through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is acted on here because onHandleIntent would only reach the cancel intent after the
    // current job ends; the intent is still passed to super and queued, and onHandleIntent then
    // ignores it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // A loader in use while the status is SAVING is left alone; only an active load or save under
    // another status is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
    }
    if (expander != null &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
     Playlist newPlaylist = null;
    String action = null;
    String filename = null;
    String playlistId = null;
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Status is set first so pollers see LOADING even when the filename check fails.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
        // Null or empty filename ends the request with ERROR_LOADING and an error broadcast
        // carrying no filename.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        newPlaylist = loadPlaylist(filename, maxage);
        
        // Any of the three cancellation sources turns the result into CANCELLED_LOADING, even if a
        // playlist was read.
        if (!cancelled &&
            (loader == null || !loader.isCancelled()) && 
            (expander == null || !expander.isCancelled())) {
          if (newPlaylist != null) {
            if (newPlaylist != null) {
              Intent msg = new Intent();
              msg.setAction(BROADCAST_PLAYLIST_LOADED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              msg.putExtra(EXTRA_FILENAME, filename);
              msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(msg);
            }
          } else {
            // A null result carries the status loadPlaylist left behind, such as STALE, NOT_FOUND
            // or ERROR_LOADING, so receivers can tell why.
            Intent msg = new Intent();
            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_STATUS, status.name());
            msg.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(msg);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the current playlist; with none set the request ends in
        // ERROR_EXPANDING with no filename or id.
        newPlaylist = currentPlaylist;
        if (newPlaylist != null) {
          playlistId = newPlaylist.id;
          // Resource ids default to 0, so the caller must supply all four for getStringArray to
          // find the arrays.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving after the expand; a null filename still allows it,
          // and savePlaylist then reports ERROR_SAVING.
          boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist oldPlaylist = newPlaylist;
          newPlaylist = null;
          
          if (!cancelled) {       
            if (oldPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // The expander starts from the old playlist's id and name and gets its
                // description, image, author and category before expand and build produce the new
                // playlist.
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                if (expander != null) {
                  String[] fileNames = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descResId);
                  String[] trackTypes = res.getStringArray(typesResId);
                    expander.description = oldPlaylist.description;
                    expander.imageUrl = oldPlaylist.imageUrl;
                    expander.author = oldPlaylist.author;
                    expander.category = oldPlaylist.category;
                    newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            // A cancel seen before expanding starts ends here, reporting the old playlist's id.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          
          // Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING even if
          // build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told with the old playlist before currentPlaylist is replaced and
            // the broadcast goes out.
            AudioService.onPlaylistExpanded(oldPlaylist);
            
            if (newPlaylist != null) {
              Intent msg = new Intent();
              msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              
              currentPlaylist = newPlaylist;
              msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              
              broadcastManager.sendBroadcast(msg);
            }
            
            // Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfter) {
              savePlaylist(newPlaylist, filename);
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
        // Saves whatever currentPlaylist holds; a null playlist or missing filename ends as
        // ERROR_SAVING in savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  private Playlist loadPlaylist(String filename, long maxage) {
    Playlist newPlaylist = null;
    
    loader = new Playlist.PlaylistFileStore();
    if (loader != null) {
      try {
        // Time is taken before reading, so the file age is measured against the moment loading
        // began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() &&
            !loader.isFailed()) {
          // a positive max age rejects files that are older or dated in the future
          long fileAge = now - loader.timestamp;
          // Example: with maxage 86,400,000 and a file stamped 25 hours (90,000,000 ms) before
          // now, fileAge exceeds maxage and the status becomes STALE with null returned.
          if (maxage <= 0l || ((fileAge >= 0l) && (fileAge <= maxage))) {
            // Only a fresh file is parsed, and AudioService is notified before onHandleIntent
            // broadcasts the load; if the store reports cancelled or failed, null is returned and
            // the status stays LOADING.
            newPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must precede IOException because FileNotFoundException is its subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return newPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // Invalid input skips the store entirely and reports ERROR_SAVING at once.
    if (playlist != null &&
        filename != null &&
        !"".equals(filename)) {
      // Set again here so the save step after an expand also shows SAVING.
      setStatus(PlaylistStatus.SAVING);
      boolean saved = false;
      // The store is built from the playlist and held in loader so a cancel can reach it.
      loader = new Playlist.PlaylistFileStore(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          saved = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
      
      // An IOException from save leaves saved false, giving ERROR_SAVING and an error broadcast
      // with the filename.
      if (!saved) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * The field feeds broadcasts in this service; the preference feeds readStatus in other
   * components.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    storeStatus(STATUS_KEY, newStatus);
  }
  
  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously, so the status is readable by readStatus once setStatus
        // returns.
        ed.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is always included; filename and playlist id are added only when non-null.
    error.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    // Carries only the filename that was written.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
}

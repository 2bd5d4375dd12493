/*
 * Keeps a map of cached audio items for the current cache file and drives the other streaming
 * services through intents: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater records downloads that belong to another cache
 * file. Their results come back as local broadcasts to four inner receivers, which update item
 * states and re-broadcast them as AudioCache broadcasts for the rest of the app. Maps are handed
 * between this service and those services through the static cacheMaps registry keyed by cache
 * file name. The activeDownloads counter decides when the foreground notification is shown and
 * when it is dropped, and each drop to zero triggers a save if anything changed since the last
 * successful save. Clients either bind through onBind or send action intents to onStartCommand.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bound client gets a ServiceBinder wrapping this instance, so the public final methods are
 * called directly on the service; the receivers, the listeners and onStartCommand then share the
 * same fields.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Registry shared by every instance and by the other services, keyed by cache file name. It
     * stays null until the first registerMap call, and getMap treats null as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save or load now in flight, or "" when none. A repeated request for the same
     * name is ignored until the matching result broadcast clears it, and results for any other
     * name are ignored.
     */
    private String currentSaveFile;
    private String currentLoadFile;
    /**
     * Name of the cache file that the current map belongs to; "" until setCurrentFile first picks
     * one. pendingFileName holds a file to load once the running save reports back.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    private NotificationCompat.Builder progressBuilder;
    /**
     * Number of downloads holding the foreground notification. It is clamped at zero, and reaching
     * zero saves and removes the notification.
     */
    private int activeDownloads;
    /**
     * lastChangeTime is stamped on every item status change and after each load or merge.
     * lastSavedTime takes saveStartTime when a save succeeds. Example: a change at 1000, a save
     * started at 1200 that succeeds, and then lastSavedTime is 1200 with nothing unsaved; a change
     * at 1300 made while that save ran still counts, since 1300 > 1200.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long saveStartTime;
    private StatusListener externalStatusListener;
    /**
     * URLs handed to or reported by the downloader whose final result has not arrived yet. It is
     * created lazily and set back to null once emptied, so null means none are pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Passed as the first constructor argument of every new AudioCacheMap created here, so all
     * such maps are built alike.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Builds the notification builder once and reuses it for the foreground notification and every
     * progress update, so text and progress set by one call remain on the builder for the next. It
     * posts to the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getProgressBuilder() {
        if(progressBuilder == null) {
            progressBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return progressBuilder;
    }

    /**
     * Attached to every map this service makes current, so deletions started inside a map produce
     * a DELETED broadcast on success or an ERROR broadcast carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at construction so the delegating methods have a map before onCreate runs; onCreate
     * attaches statusListener to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Stamping lastChangeTime here is what makes hasUnsavedChanges true, so any state change made
     * through the map eventually leads to a save. Each change is also broadcast with the state's
     * enum name and the item key before an external listener, when one is set, hears of it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent request = new Intent();
            request.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.STATUS_CHANGE");
            request.addCategory(Intent.CATEGORY_DEFAULT);
            request.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATUS", state.name());
            request.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILE", key);
            localBroadcastManager.sendBroadcast(request);
            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Every call uses the same notification id, so concurrent downloads share one notification
     * that is updated in place, while the counter records how many of them still need it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A null map unregisters the key; otherwise the map replaces
     * any earlier one under that key.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if(key == null || key.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps != null) {
            if(map != null) {
                cacheMaps.put(key, map);
            }
            else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or for an unknown
     * key.
     */
    public static AudioCacheMap getMap(String key) {
        AudioCacheMap map = null;
        if(key != null && key.length() > 0) {
            if(cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }
        return map;
    }

    /**
     * Writes the flag "notfound_<key>" into the private preferences named after this class;
     * mergeAndDelete reads it and skips keys already flagged. apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if(key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                String keyName = "notfound_" + key;
                edit.putBoolean(keyName, true);
                edit.apply();
            }
        }
    }

    /**
     * The saver intent carries only the key, so the map is first published in cacheMaps under that
     * key. saveStartTime is taken before the start so that a later SAVED result covers exactly the
     * changes made before this point.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if(key == null || map == null) {
            return;
        }
        if(key.length() <= 0 || key.equals(currentSaveFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerMap(key, map);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME", key);
        currentSaveFile = key;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service so the start is allowed while the app is in the
        // background on Android O and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ignores null, empty and already-loading keys. The result arrives in
     * AudioCacheLoaderReceiver, which clears currentLoadFile on LOADED for the current file,
     * CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadFile(String key) {
        if(key != null && key.length() > 0) {
            if(key.equals(currentLoadFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME", key);
            currentLoadFile = key;
            startService(intent);
            if(key.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * With no registered map, an empty map becomes current at once and is registered before the
     * loader is asked to fill it; the later LOADED broadcast calls back in here and finds a
     * registered map. With a registered map, listeners are attached and, when migrate is set, the
     * outgoing map is merged into it. Example: the first setCurrentFile("a") runs with migrate
     * true, so items tracked before any file was chosen are merged into the map for "a".
     */
    private void switchFile(String key, boolean migrate) {
        AudioCacheMap newMap = AudioCacheService.getMap(key);
        if(newMap == null) {
            cache = new AudioCacheMap(
                    defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerMap(key, cache);
            loadFile(key);
        }
        else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if(migrate && cache != null && newMap != cache) {
                newMap.mergeFrom(cache);
            }
            cache = newMap;
        }
        currentFileName = key;
    }

    /**
     * startSaver ignores an empty currentFileName, so nothing is saved before a current file
     * exists, even if items changed.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Always saves the current map, even when the key differs from currentFileName, as with a
     * SAVE_CACHE intent that names another file.
     */
    private void saveCache(String key) {
        AudioCacheService.this.startSaver(key, cache);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", url);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps one entry per URL, so marking the same URL twice still needs only one
     * removal.
     */
    private void markPending(String url) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    final boolean isPending(String url) {
        boolean pending = false;
        if(pendingDownloads != null && url != null) {
            pending = pendingDownloads.contains(url);
        }
        return pending;
    }

    /**
     * Sends ERROR with a message and the item key; broadcastError below sends ERROR with an empty
     * FILE and no message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the other delegating setters do nothing once onDestroy has cleared cache.
     */
    public final void setComplete(String url, boolean complete) {
        if(cache != null) {
            cache.setComplete(url, complete);
        }
    }

    /**
     * The filename must not be null. An empty name or the current name changes nothing. The first
     * choice migrates existing items into the new file's map. Any later switch first publishes and
     * saves the old map under its own name and then switches without migration, so items stay with
     * the file they were tracked in.
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() <= 0) {
            return;
        }
        if(cache != null) {
            if(filename.equals(currentFileName)) {
                return;
            }
            else if(currentFileName == null || currentFileName.length() <= 0) {
                switchFile(filename, true);
                return;
            }
            else {
                // Registering keeps the outgoing map reachable for the saver and lets switchFile
                // reuse it if this file becomes current again.
                AudioCacheService.registerMap(currentFileName, cache);
                saveCache(currentFileName);
            }
        }
        switchFile(filename, false);
    }

    public final void setProgressState(String url, int percent, CacheItem.CacheState state) {
        if(cache != null) {
            cache.setProgressState(url, percent, state);
        }
    }

    public final void setProgress(String url, int percent) {
        if(cache != null) {
            cache.setProgress(url, percent);
        }
    }

    public final void setState(String url, CacheItem.CacheState state) {
        if(cache != null) {
            cache.setState(url, state);
        }
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", url);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", url);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same as startDownload without forcing, without autoplay and without an autoplay intent.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, is cached with its file still on disk (READY
     * plus ALREADY_IN_CACHE), or a download has been handed to FileDownloader. Returns false when
     * there is no map, the URL is null or empty, or no network is available. Example: a cached URL
     * whose file was deleted falls through to the network check and is downloaded again.
     */
    public final boolean startDownload(String url,
                    boolean forceDownload, boolean autoplay,
                    PendingIntent autoplayIntent) {
        // Checked before the counter is raised, so a repeated request for a pending URL neither
        // counts twice nor starts a second download.
        if(isPending(url) == true) {
            return true;
        }
        // The foreground notification starts before any of the checks below. Every call that
        // passes the pending test raises activeDownloads by one; a call that starts no download
        // lowers it again.
        startForegroundNotification(
            getProgressBuilder().setContentText("").build());
        // The nested checks below each fall through to the endDownload at the end, which undoes
        // the increment made above.
        if(cache != null) {
            if(url != null && url.length() > 0) {
                // forceDownload only skips this cache check; the downloader always receives
                // OVERWRITE as false.
                if(forceDownload == false && cache.isCached(url) == true) {
                    String path = cache.getFilePath(url);
                    if((new File(path)).exists()) {
                        cache.setState(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, path);
                        endDownload();
                        return true;
                    }
                }
                if(CachePolicy.isNetworkAvailable() == true) {
                    // Setting QUEUED goes through statusListener, which broadcasts STATUS_CHANGE
                    // and marks the cache as changed.
                    cache.setState(url, CacheItem.CacheState.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    // The temporary path is recorded on the item before the download starts.
                    String tempPath = cache.getTempPath(url);
                    cache.setTempPath(url, tempPath);
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", url);
                    download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH", cache.getFilePath(url));
                    download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file so FileDownloaderReceiver can
                    // tell whether a result still belongs to the current map after a switch.
                    download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    download.putStringArrayListExtra("com.calteto.dangdut.indonesia.full.streaming.extra.UNACCEPTABLE_MIME_TYPES",
                            mimeTypes);
                    startService(download);
                    // The URL stays pending, and the counter stays raised, until a DOWNLOADED,
                    // CANCELLED or ERROR result for it arrives, or an updater result for a pending
                    // URL.
                    markPending(url);
                    return true;
                }
            }
        }
        endDownload();
        return false;
    }

    /**
     * Undoes one startForegroundNotification increment. At zero it clamps the counter, saves if
     * anything changed, and stops the foreground state; stopForeground(true) also removes the
     * notification. The receivers repeat this same block inline.
     */
    private void endDownload() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true once the URL is tracked as cached and the network is available, before the
     * asynchronous removal has finished. The result comes later through DELETED or ERROR. If the
     * file is already gone, the item is only reset to incomplete and READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String url) {
        if(cache != null) {
            if(url != null && url.length() > 0) {
                if(CachePolicy.isNetworkAvailable() == true) {
                    if(cache.isCached(url) == true) {
                        final String path = cache.getFilePath(url);
                        if(path != null && path.length() > 0) {
                            File file = new File(path);
                            if(file.exists() == true) {
                                // FileRemover runs the removal and then calls back with its
                                // result; only on success is the item marked incomplete and READY.
                                FileRemover remover = new FileRemover(
                                    new FileRemover.RemoveCallback() {
                                        @Override
                                        public void onRemoveResult(boolean success) {
                                            if(success) {
                                                cache.setComplete(url, false);
                                                cache.setState(url,
                                                    CacheItem.CacheState.READY);
                                                broadcastDeleted(url, path);
                                            }
                                            else {
                                                broadcastErrorMessage(url,
                                                    getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                remover.execute(path);
                            }
                            else {
                                cache.setComplete(url, false);
                                cache.setState(url,
                                    CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The key must not be null. Asks the loader to load the named file and merge it into the
     * current one. Files flagged not found and the current file are skipped. The result is handled
     * in AudioCacheLoaderReceiver under MERGE_AND_DELETE.
     */
    public final void mergeAndDelete(String key) {
        if(key.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if(key.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                                    Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean(
                    "notfound_" + key, false);
            }
        }
        if(notFound || key.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME", key);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. State, pending set and counter change
     * only when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if(cache == null) {
            return;
        }
        if(url != null && url.length() > 0) {
            CacheItem.CacheState state = cache.getState(url);
            if(state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.calteto.dangdut.indonesia.full.streaming.FileDownloader.action.CANCEL",
                         null, getApplicationContext(),
                         FileDownloader.class);
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", url);
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy; the other getters below fall back to false
     * or "".
     */
    public final CacheItem getItem(String url) {
        if(cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String url) {
        if(cache != null) {
            return cache.isTracked(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if(cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if(cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if(cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    public final String getDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * fromCache is true when the download was tagged with the current cache file name. Each result
     * is applied when fromCache is true or the URL is tracked in the current map, so results for
     * other files' URLs that this map does not track are left alone here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheName = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUDIO_CACHE_FILENAME");
            boolean fromCache = false;
            if(audioCacheName != null && audioCacheName.equals(currentFileName)) {
                fromCache = true;
            }
            if("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(fromCache || cache.isTracked(url) == true) {
                        String path = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH");
                        cache.setState(url, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URL here lets its final result, DOWNLOADED, CANCELLED or
                        // ERROR, find it in the pending set.
                        markPending(url);
                        Intent forward = new Intent();
                        forward.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.DOWNLOADING");
                        forward.addCategory(Intent.CATEGORY_DEFAULT);
                        forward.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", url);
                        forward.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(forward);
                    }
                }
            }
            if("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(fromCache || cache.isTracked(url) == true) {
                        String path = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH");
                        // The item is marked complete before the DOWNLOADED state goes out, so
                        // listeners hearing the state change see a complete item.
                        cache.setComplete(url, true);
                        cache.setState(url, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download intent and comes
                        // back in this broadcast; a cancelled PendingIntent is ignored.
                        if(intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false) == true) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before removal from the set. A download tagged with the current
                        // file counts as pending even if its URL is not in the set, so it still
                        // lowers the counter.
                        boolean wasPending = (fromCache || isPending(url));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if(wasPending) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded through the updater
                    if(!fromCache) {
                        // Forwards all of the downloader's extras, including any autoplay intent,
                        // with the target cache name, key and path; the updater answers with the
                        // broadcasts handled in AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH");
                        if(audioCacheName != null && audioCacheName.length() > 0) {
                            if(url != null && url.length() > 0) {
                                if(path != null && path.length() > 0) {
                                    Intent updaterIntent = new Intent(
                                        "com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, AudioCacheService.this.getApplicationContext(),
                                        AudioCacheUpdater.class);
                                    if(intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheName);
                                    updaterIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.KEY", url);
                                    updaterIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PATH", path);
                                    ContextCompat.startForegroundService(
                                        AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Progress only updates the shared notification and does not change item state.
            if("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(fromCache || cache.isTracked(url) == true) {
                        long downloaded = intent.getLongExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH");
                        // Takes the text after the last '/', or after the last '\\' if there is no
                        // '/'. Example: "/data/music/song.mp3" gives "song.mp3", and a path
                        // without a separator is shown whole.
                        String fileName = "";
                        if(path != null) {
                            fileName = path;
                            int separatorIndex = fileName.lastIndexOf('/');
                            if(separatorIndex < 0) {
                                separatorIndex = fileName.lastIndexOf('\\');
                            }
                            if(separatorIndex >= 0) {
                                fileName = path.substring(separatorIndex + 1);
                            }
                        }
                        Notification note = getProgressBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)downloaded, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(fromCache || cache.isTracked(url) == true) {
                        // CANCELLED and ERROR release the pending URL and the counter the same way
                        // DOWNLOADED does.
                        cache.setState(url, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = (fromCache || isPending(url));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(wasPending) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(fromCache || cache.isTracked(url) == true) {
                        cache.setState(url, CacheItem.CacheState.ERROR);
                        String errorMessage =
                            intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
                        // With a non-empty message the error is reported against the URL;
                        // otherwise a generic ERROR with an empty file is sent.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(url, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        boolean wasPending = (fromCache || isPending(url));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(wasPending) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded into another cache file. Only URLs
     * still pending lower the counter, so repeated results for one URL release it once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.KEY");
                if(url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PATH");
                    if(intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false) == true) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if(isPending(url)) {
                        // isPending returned true, which implies the set is non-null.
                        pendingDownloads.remove(url);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending here, but the download is still announced so listeners learn
                        // the file exists.
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.KEY");
                if(url != null && url.length() > 0) {
                    boolean wasPending = isPending(url);
                    if(wasPending) {
                        pendingDownloads.remove(url);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.KEY");
                if(url != null && url.length() > 0) {
                    boolean wasPending = isPending(url);
                    if(wasPending) {
                        pendingDownloads.remove(url);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the save in flight count. Each result clears currentSaveFile so the next
     * save can start, and then starts any load that was waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
                if(filename != null && filename.equals(currentSaveFile)) {
                    // Changes made before the save started now count as saved, because
                    // hasUnsavedChanges compares the change time against this value.
                    lastSavedTime = saveStartTime;
                    Intent notify = new Intent();
                    notify.setAction("com.calteto.dangdut.indonesia.full.streaming.AudioCache.broadcast.SAVED");
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    notify.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notify);
                    currentSaveFile = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
                if(filename != null && filename.equals(currentSaveFile)) {
                    // On cancel, and on error below, lastSavedTime is left unchanged, so the
                    // changes still count as unsaved and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    currentSaveFile = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
                if(filename != null && filename.equals(currentSaveFile)) {
                    broadcastError();
                    currentSaveFile = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result is applied either as a merge, when MERGE_AND_DELETE is set, or as a switch
     * when the file is still the current one. Results for other files are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
                if(filename == null) {
                    return;
                }
                if(filename.length() <= 0) {
                    return;
                }
                if(intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded cache into the current one, then drop the loaded file
                    if(filename.length() <= 0 || filename.equals(currentFileName)) {
                        return;
                    }
                    // The loader has registered the loaded map under this file name. The current
                    // map's entries are merged into it, it becomes current, and it is registered
                    // under the current file name, so the current file keeps its name while
                    // gaining the loaded entries.
                    AudioCacheMap newMap = AudioCacheService.getMap(filename);
                    if(newMap == null) {
                        return;
                    }
                    if(newMap != null) {
                        newMap.deleteListener = deleteListener;
                        newMap.statusListener = statusListener;
                        if(newMap != cache && cache != null) {
                            newMap.mergeFrom(cache);
                        }
                        cache = newMap;
                        AudioCacheService.registerMap(currentFileName, cache);
                    }
                    // The merged file lives in the app's private files directory. It is removed
                    // from disk, flagged not found so mergeAndDelete skips it later, and dropped
                    // from the registry.
                    File file = AudioCacheService.this.getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if(file.exists()) {
                        FileRemover remover = new FileRemover(
                            new FileRemover.RemoveCallback() {
                                @Override
                                public void onRemoveResult(boolean success) {
                                }
                            });
                        remover.execute(path);
                    }
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    if(filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    // Stamping the change time makes the merged map count as unsaved, so it is
                    // written back under the current file at the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    return;
                }
                else if(filename.equals(currentFileName)) {
                    // switchFile now finds the map the loader registered and merges in whatever
                    // the current map gathered while the load ran.
                    switchFile(filename, true);
                    if(filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared so the same file can be loaded again later.
                    currentLoadFile = "";
                }
            }
            else if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
                if(filename != null && filename.equals(currentLoadFile)) {
                    broadcastCancelled(filename);
                    currentLoadFile = "";
                }
            }
            else if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
                // A missing file for a merge request is flagged so mergeAndDelete stops asking for
                // it. A missing file for a normal load is reported only if that load is still the
                // current one.
                if(intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if(filename != null && filename.equals(currentLoadFile)) {
                        broadcastError();
                        currentLoadFile = "";
                    }
                }
            }
            else if("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
                // Errors for merge requests are dropped without flagging the file, so a later
                // mergeAndDelete tries it again.
                if(intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if(filename != null && filename.equals(currentLoadFile)) {
                    broadcastError();
                    currentLoadFile = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * On Android O and later it creates the low-importance "audio_cache" channel, hidden on the
     * lock screen with no badge, lights or vibration, which the progress builder posts to. It then
     * gives the service its own writable map and registers each of the four receivers once with
     * LocalBroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            CharSequence channelName = 
                getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", channelName,
            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or the shared EMPTY map is replaced with a fresh map, so item updates land in a
        // map owned by this service.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calteto.dangdut.indonesia.full.streaming.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load markers are reset together with receiver registration, so no
                // stale name blocks the first request.
                currentSaveFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                currentLoadFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result touches the fields being cleared. The
     * final saveIfChanged still starts a save, but its SAVED result is no longer received here.
     * After cache is set to null, the delegating methods become no-ops.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects a non-null intent with an action. START_NOT_STICKY means the system does not
     * recreate the service for this command after it is killed.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.START")) {
            ; // Nothing to do
        }
        else if(action.equals("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
            // A missing or empty file name falls back to the current file. With ONLY_IF_CHANGED
            // set, the save runs only when hasUnsavedChanges is true: a change at 500 after a save
            // that started at 400 saves, and a change at 300 does not.
            if((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ONLY_IF_CHANGED", false);
            if(onlyIfChanged == false || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if(action.equals("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Falls back to the current file the same way; loadFile ignores the request if that
            // file is already loading.
            loadFile(filename);
        }
        else if(action.equals("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT");
            // OVERWRITE maps to forceDownload here, which only skips the already-cached check.
            startDownload(url, forceDownload, autoplay, autoplayIntent);
        }
        else if(action.equals("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}

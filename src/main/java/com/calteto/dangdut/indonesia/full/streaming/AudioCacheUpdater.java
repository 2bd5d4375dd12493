/*
 * Runs on the intent service worker and handles only SET_DOWNLOADED requests. It looks for the
 * registered map for the named cache file, then the file on disk, then falls back to a fresh empty
 * map. After a successful save the map is registered, so later readers get the updated copy.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY complete and
 * DOWNLOADED with its file at PATH, saves that cache, and broadcasts SAVED, CANCELLED or ERROR with
 * every extra it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends CacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.KEY");
        String path = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PATH");
        String result;
        // A missing name, key or path skips the update but still broadcasts ERROR with the
        // request's extras.
        if (name == null || name.length() == 0 || key == null || path == null) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(name);
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, name);
                    } catch (FileNotFoundException e) {
                        // Having no saved file yet is not an error; the download is recorded in a
                        // new map at the default size.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // setState must come first because it creates the item. getItem then returns
                    // the stored item rather than the empty fallback, and setComplete finds a file
                    // name already set and keeps it.
                    map.setState(key, CacheItem.CacheState.DOWNLOADED);
                    map.getItem(key).fileName = new File(path).getName();
                    map.setComplete(key, true);
                    map.writeFile(this, name);
                    AudioCacheService.registerMap(name, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied to the broadcast, so receivers get the autoplay data back
        // with the result.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Runs on the intent service worker. It reads the named cache file into an AudioCacheMap and
 * registers it with AudioCacheService unless a cancel came in meanwhile. The outcome goes out as a
 * local broadcast whose action ends in the result word.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's private files, registers the map under the file's name with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the name and
 * the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.MERGE_AND_DELETE", false);
        String result;
        // A missing or empty name skips reading and reports ERROR, with the name as given.
        if (name == null || name.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFile(this, name);
                // A cancel seen after the read leaves the map unregistered, so whatever map the
                // service already held stays in place.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(name, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result word ends the action, for example the prefix plus LOADED. The merge flag goes
        // back unchanged so the receiver can act on it.
        Intent broadcast = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FILENAME", name);
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

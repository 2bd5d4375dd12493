package com.calteto.dangdut.indonesia.full.streaming;

/**
 * One entry of the audio cache: the state of a url and the file that holds it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key;
    public CacheState state = CacheState.NONE;
    /** True when the local file is complete and kept. */
    public boolean cached;
    /** Name of the cached file inside the cache directory; empty until a download records it. */
    public String fileName = "";
    public int progress;
    public String tempPath = "";

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}

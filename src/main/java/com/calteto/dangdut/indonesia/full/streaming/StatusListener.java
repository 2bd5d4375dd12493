/*
 * Callback for when the entry under a key reaches a new cache state.
 */
package com.calteto.dangdut.indonesia.full.streaming;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}

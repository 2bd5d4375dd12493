package com.calteto.dangdut.indonesia.full.streaming;

/**
 * Marks the audio cache service for the screens' cache slot; nothing is called through it.
 */
public interface CacheBinding {
}

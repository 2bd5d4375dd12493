package com.calteto.dangdut.indonesia.full.streaming;

/**
 * Receives the tags a file task has read, or null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

package com.calteto.dangdut.indonesia.full.streaming;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags embedded in an audio file at a URL (not a live stream): execute(url) gives a
 * TrackInfo, or onError(url, ERROR_IO).
 */
class StreamInfoTask extends TrackInfoTask {
    StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        String url = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            setError(url, ERROR_IO);
            return null;
        } finally {
            release(retriever);
        }
    }
}

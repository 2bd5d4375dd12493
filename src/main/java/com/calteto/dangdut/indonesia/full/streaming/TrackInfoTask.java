package com.calteto.dangdut.indonesia.full.streaming;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info the track info dialog shows, in the background, and hands it to its Callback
 * on the UI thread: a live task gives a StreamStatus, a file task a TrackInfo. A cancelled task
 * calls nothing.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
    /** The page fetched is not a status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The source could not be read (I/O failure, timeout, unreadable file). */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP = -3;

    /**
     * Each result ends, unless overridden on the way, in onStreamStatus: a failure goes to
     * onError, then onTrackInfo(null), then the four tags, then onStreamStatus(StreamStatus.empty()),
     * so a callback that handles only the status still closes its progress dialog. Override one
     * entry point of the chain only.
     */
    public static abstract class Callback implements TrackInfoListener {
        public void onStreamStatus(StreamStatus status) {
        }

        public void onTrackInfo(String title, String artist, String album, String year) {
            onStreamStatus(StreamStatus.empty());
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info == null) {
                onTrackInfo(null, null, null, null);
            } else {
                onTrackInfo(info.title, info.artist, info.album, info.year);
            }
        }

        /**
         * url is the source the task was given (null for an asset); code is ERROR_BAD_PAGE,
         * ERROR_IO or ERROR_HTTP.
         */
        public void onError(String url, int code) {
            onTrackInfo((TrackInfo) null);
        }

        /** A status the same as the last one; no task reports it (Radio243192's callback overrides it). */
        public void onUnchanged() {
        }
    }

    protected final Callback callback;
    private String failedSource;
    private int errorCode;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Called from doInBackground before it returns null. */
    protected void setError(String source, int code) {
        failedSource = source;
        errorCode = code;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback == null) {
            return;
        }
        if (result instanceof StreamStatus) {
            callback.onStreamStatus((StreamStatus) result);
        } else if (result instanceof TrackInfo) {
            callback.onTrackInfo((TrackInfo) result);
        } else {
            callback.onError(failedSource, errorCode);
        }
    }

    /** The tags of the file tasks' source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Runs on the task's background thread. It opens the retriever on the asset's byte range, passes
 * it to readTags, and turns any runtime failure into an I/O error result.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags embedded in an asset: execute(assetFileDescriptor) gives a TrackInfo, or
 * onError(null, ERROR_IO). The descriptor is closed when done.
 */
class AssetInfoTask extends TrackInfoTask {
    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to this asset, since an asset descriptor can
            // point into the larger package file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            setError(null, ERROR_IO);
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

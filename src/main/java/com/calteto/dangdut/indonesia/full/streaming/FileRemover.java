/*
 * Deletes the given paths on a background thread and gives the callback one pass/fail result on
 * the main thread; null paths are skipped, and a missing file counts as removed.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then reports on the main thread whether every one is gone.
 */
public class FileRemover extends AsyncTask<String, Void, Boolean> {
    public interface RemoveCallback {
        void onRemoveResult(boolean success);
    }

    private final RemoveCallback callback;

    public FileRemover(RemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            File file = new File(path);
            // Only a file that exists but cannot be deleted makes the result false, and the loop
            // still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onRemoveResult(success);
        }
    }
}

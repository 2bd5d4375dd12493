/*
 * Downloads one URL per queued intent, either to a file or into a directory. Each stage is
 * reported to local broadcast receivers as DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED,
 * and each broadcast carries the request intent's extras. onHandleIntent runs each request on the
 * IntentService worker thread and calls download, which holds a Wi-Fi lock, opens the connection
 * and streams through a ProgressReporter. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which sets the volatile cancelled flags that the worker and the reporter read.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Source and timestamp of the request being handled; the worker thread writes them and
     * onStartCommand reads them to decide whether a cancel targets this request.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after download returns so that
     * CANCELLED is reported instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download and kept in a field so that a cancel from the main thread can
     * flag the reporter that is currently streaming.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null when an
     * argument is null or an IOException occurred, and in the IOException case ERROR has already
     * been broadcast. IllegalArgumentException is not caught and reaches the caller.
     */
    private File download(String spec, String destPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent intent) {
        if (spec != null && destPath != null) {
            File destFile = new File(destPath);
            if (destFile.isDirectory()) {
                //destPath is a directory, so derive a file name from the source to place inside it
                String filename = URLUtil.guessFileName(spec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }
            // An existing file is returned as it is, without a DOWNLOADING broadcast and without
            // opening a connection.
            if (!overwrite && destFile.exists()) {
                return destFile;
            }
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Streamer-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees the lock
                    // whether or not acquire succeeded.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                String p = destFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", spec);
                broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH", p);
                localBroadcastManager.sendBroadcast(broadcast);

                // The reporter gets its own copy of the request intent, whose extras it attaches
                // to every PROGRESS broadcast.
                progressReporter = new ProgressReporter(spec, new Intent(intent));

                if (spec == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = NetworkHelper.openConnection(spec, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableContentTypes != null && NetworkHelper.isUnacceptableContentType(connection, unacceptableContentTypes)) {
                        connection.disconnect();
                        // FileNotFoundException is an IOException, so the catch below turns it
                        // into an ERROR broadcast carrying this message and makes download return
                        // null.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    NetworkHelper.downloadToFile(connection, destFile, progressReporter);
                    return destFile;
                }
                throw new IOException("Unable to open connection.");
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(spec, e.getMessage(), intent);
            } finally {
                // release wifi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String msg, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE", msg);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current reporter, so a download still in progress sees
        // the cancel.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already handled in onStartCommand before being queued, so here they
        // are skipped.
        if ("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.calteto.dangdut.indonesia.full.streaming.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.calteto.dangdut.indonesia.full.streaming.extra.OVERWRITE", true);
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(sourceUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);

        // Checked after download returns, so a cancel turns the outcome into CANCELLED even when a
        // file came back.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null file here means ERROR was already broadcast inside download, so nothing more is
        // sent.
        if (file != null) {
            String from = sourceUri;
            String dest = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", from);
            broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TO_PATH", dest);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still inside download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI");
                long ts = intent.getLongExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TIMESTAMP", 0);
                // A zero on either side skips the check; otherwise the cancel must be no older
                // than the running request. For example, running timestamp 100 is cancelled by ts
                // 120 or 100 but not by ts 90.
                boolean isValidTimestamp = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel without FROM_URI stops whatever is running. One with a URI must match
                // the current sourceUri and pass the timestamp check, and an empty URI never
                // matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isValidTimestamp)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }

        // The CANCEL intent is still passed on and queued, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns progress callbacks into PROGRESS broadcasts and hands the cancel flag back to its
     * caller through onProgress.
     */
    final class ProgressReporter implements NetworkHelper.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never under 2097152. A total of 104857600 bytes
            // gives 5242880, while 10485760 bytes (5% is 524288) or an unset total of 0 gives
            // 2097152.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and the true return value tells
            // the caller about the cancel.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long bytes, long total, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calteto.dangdut.indonesia.full.streaming.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the fixed keys put afterwards override any
        // same-named keys from the request.
        if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PROGRESS_BYTES", bytes);
        broadcast.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}

package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * When the audio cache may be used and where its files live. Its callers pass no Context, so the
 * application is looked up through ActivityThread, which every app process has.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    private static Context context() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNetworkAvailable() {
        Context context = context();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when the cache directory exists or can be made, so cached files may be used. */
    public static boolean isCacheEnabled() {
        File dir = getDirectory();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /** Queued items start by themselves only on a network that is not metered. */
    public static boolean isAutoDownloadEnabled() {
        if (!isNetworkAvailable()) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        return !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }

    /** The directory that holds cached audio files, or null before the app exists. */
    static File getDirectory() {
        Context context = context();
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir(), "audio_cache");
    }
}

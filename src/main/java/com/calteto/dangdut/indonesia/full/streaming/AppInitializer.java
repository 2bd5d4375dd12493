package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;

/**
 * App-wide set-up, done once however many screens ask for it. This app needs none beyond the
 * record that it ran.
 */
public final class AppInitializer {
    private static boolean initialized;

    private AppInitializer() {
    }

    public static synchronized void initialize(Context context) {
        initialized = true;
    }
}

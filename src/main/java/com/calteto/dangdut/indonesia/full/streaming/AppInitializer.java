package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;

/**
 * App-wide set-up. This app needs none.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize(Context context) {
    }
}

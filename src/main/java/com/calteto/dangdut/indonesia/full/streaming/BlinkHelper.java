package com.calteto.dangdut.indonesia.full.streaming;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second until stopped; the screens blink their time text with it.
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

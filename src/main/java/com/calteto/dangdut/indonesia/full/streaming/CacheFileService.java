package com.calteto.dangdut.indonesia.full.streaming;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * The base of the services that load, save and update cache files for AudioCacheService: work
 * still queued when the service is destroyed ends as CANCELLED. With a notification id, the service
 * runs in the foreground while it saves.
 */
abstract class CacheFileService extends IntentService {
    protected volatile boolean cancelled;
    private final int notificationId;

    CacheFileService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            startForeground(notificationId,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setOngoing(true)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

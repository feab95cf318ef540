/*
 * Saves one cache list per start on the service's worker thread. It looks up the map
 * AudioCacheService holds under the given name, writes it with AudioCacheMap.save and reports the
 * outcome as a local broadcast carrying the name. onStartCommand promotes the service to the
 * foreground before each intent is queued, and onDestroy sets a volatile flag that the worker
 * checks before writing. AudioCacheUpdater uses buildNotification too.
 */
package com.mivorio.dev137436.app459684;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap) into the app-private
 * file of that name and reports SAVED, CANCELLED or ERROR with the file name. It is started with
 * startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's list services, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This call comes before the superclass queues the intent, so the service is in the
        // foreground promptly after startForegroundService. Repeated starts reuse the same id, so
        // the notification is replaced rather than added again.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action;
        // The cancelled check comes first, so a destroyed service writes nothing and reports
        // CANCELLED even when no map is held.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (map == null) {
            // With no map held under the name there is nothing to write, and this is reported as
            // ERROR just like a failed write.
            action = BROADCAST_ERROR;
        } else {
            try {
                // save writes a copy of the items taken at this moment, so changes made while it
                // writes are left for a later save.
                map.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Runs as a queued worker service that handles each start intent in turn. For each one it reads
 * the named list file and publishes the map through AudioCacheService.putCache, unless the service
 * was destroyed meanwhile. It then reports the outcome as a local broadcast. The volatile
 * cancelled flag is the only state shared between onDestroy on the main thread and the worker.
 */
package com.mivorio.dev137436.app459684;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache list file (EXTRA_FILENAME) on a worker thread, registers the map with
 * AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with the file
 * name and EXTRA_MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app459684.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is stopped; a map read after that is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // This is checked after the read, which may be slow, so a map that finishes after
            // onDestroy is never published.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCache(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is echoed as it was sent, or false when the request lacked it, so the receiver
        // sees the request's choice alongside the file name.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Runs an Android service that keeps, for each list file name, a map of audio URLs to cached
 * files. It starts download, load, save and update work in other services and turns their local
 * broadcasts back into map state and broadcasts of its own. Four receivers registered in onCreate
 * share the download counter, pending set and save/load name fields with the public methods.
 * enqueueDownload raises the counter and goes foreground; each end event for a pending URL lowers
 * it, and at zero the changed map is saved and the foreground ends. Maps live in a static table by
 * list name, which selectFile, loadCache and startSaver work through.
 */
package com.mivorio.dev137436.app459684;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate must run before any other member, since it sets broadcastManager, which every broadcast
 * helper and receiver registration dereferences.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Handles FileDownloader events. An event is acted on only when its list-name extra equals
     * currentFileName or the current map already holds the URL. For the current list, a URL counts
     * as one of this service's own downloads even when it is not in pendingUrls.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String source = intent.getStringExtra("com.mivorio.dev137436.app459684.extra.AUDIO_CACHE_FILENAME");
            // A null source never matches, so events without the list extra fall back to the map
            // lookup below.
            boolean currentList = source != null && source.equals(currentFileName);

            // download started
            if ("com.mivorio.dev137436.app459684.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Marking the URL pending here is what lets the later finish, cancel, error or
                    // updater events treat it as an own download; the event is then relayed as
                    // BROADCAST_DOWNLOADING with the same URI and path.
                    if (currentList || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }

                // download finished
            } else if ("com.mivorio.dev137436.app459684.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentList || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set to true before the status; deleteFile does the reverse,
                        // clearing the flag and returning the status to READY when the file goes.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent fires only when the downloader echoed the autoplay
                        // flag back. A cancelled PendingIntent is dropped silently so the
                        // bookkeeping below still runs.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Computed before the URL leaves pendingUrls, because isPending would be
                        // false afterwards.
                        boolean saveList = currentList || isPending(fromUri);
                        // pendingUrls goes back to null when emptied; addPending and isPending
                        // both accept null, so null and empty mean the same.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only own downloads count down. Example: two enqueued downloads give
                        // activeDownloads 2; the first finish leaves 1 and keeps the notification,
                        // the second reaches 0, saves the map if changed and removes the
                        // foreground notification. The clamp at 0 keeps surplus end events from
                        // driving the count negative.
                        if (saveList) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the event named another list, even if the URL also sits in the
                    // current map. The result is then handed to AudioCacheUpdater so that list's
                    // stored data gets the downloaded state.
                    if (!currentList) {
                        // if the list that is downloading is not current selected list,
                        // update the list directly
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Returns without starting the updater when any of list name, URI or path
                        // is missing, so the updater is only started with all three set.
                        if (source == null || source.length() == 0) return;
                        if (fromUri == null || fromUri.length() == 0) return;
                        if (toPath == null || toPath.length() == 0) return;
                        Intent updaterIntent = new Intent("com.mivorio.dev137436.app459684.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All the download event's extras are copied first, so the autoplay
                            // flag and PendingIntent travel with it; the three explicit keys are
                            // put after and override any copies. AudioCacheUpdaterReceiver reads
                            // the same autoplay keys from the updater's SAVED broadcast.
                            Bundle extras = intent.getExtras();
                            updaterIntent.putExtras(extras);
                        }
                        updaterIntent.putExtra("com.mivorio.dev137436.app459684.extra.AUDIO_CACHE_FILENAME", source);
                        updaterIntent.putExtra("com.mivorio.dev137436.app459684.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev137436.app459684.extra.PATH", toPath);

                        // On Android O and later ContextCompat uses startForegroundService, which
                        // obliges the started service to call startForeground soon after starting.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                // download progress
            } else if ("com.mivorio.dev137436.app459684.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentList || cacheMap.contains(fromUri)) {
                        // Both sizes default to 0 when absent. They are cast to int for
                        // setProgress, so sizes above Integer.MAX_VALUE do not fit the cast.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app459684.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app459684.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the last path segment: "/x/audio/a.mp3" gives "a.mp3". A
                        // backslash is tried only when there is no forward slash, and a path with
                        // neither is shown whole; a missing path shows empty text.
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            int pos = fileName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = fileName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = fileName.substring(pos + 1);
                            }
                        }
                        // The builder is shared, so the content text and progress set here stay on
                        // it for the next build as well.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground in enqueueDownload, so each update replaces
                        // the foreground notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                // download cancelled
            } else if ("com.mivorio.dev137436.app459684.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentList || cacheMap.contains(fromUri)) {
                        // Unlike DOWNLOADED, cancel and error never forward to AudioCacheUpdater
                        // for other lists; they only touch the current map when it holds the URL.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (currentList || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                // download error
            } else if ("com.mivorio.dev137436.app459684.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentList || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message goes out with the URL; otherwise broadcastError
                        // sends an empty file extra, so listeners cannot tell which URL failed.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (currentList || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes a save started by startSaver. Results for any name other than savingFileName are
     * ignored, so a stale result cannot clear a newer save. Each outcome clears savingFileName and
     * then starts a load queued in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward; after a cancel or error
                    // hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A queued load waits here until the current save ends; it is cleared after
                    // loadCache starts it.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. With the merge-and-delete extra, another
     * list's loaded map absorbs the current map and becomes current, and that list's file is
     * deleted and marked not found. Otherwise a LOADED for currentFileName is adopted through
     * selectFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDeleteMode = intent.getBooleanExtra("com.mivorio.dev137436.app459684.extra.MERGE_AND_DELETE", false);
                if (mergeAndDeleteMode) {
                    boolean changed = false;
                    // Skipped when the loaded name is the current list, so the current list's own
                    // file is never deleted here.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                        if (map != null) {
                            changed = true;
                            map.setMapListener(mapListener);
                            map.setItemStatusListener(itemStatusListener);
                            // mergeFrom is called on the loaded map with the current map as
                            // argument, and the loaded object then becomes current; the merge is
                            // skipped when both are the same object.
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;

                            // re-putting keeps the merged map in memory under the current file name
                            AudioCacheService.putCache(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The delete runs in FileDeleteTask and its result is
                            // ignored.
                            File file = getFileStreamPath(fileName);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                }).execute(filePath);
                            }
                            // Writes the "notfound_" preference for this name into the
                            // SharedPreferences file named after this class, without waiting for
                            // the delete.
                            markNotFound(AudioCacheService.this, fileName);
                            // we don't need this anymore
                            if (fileName != null && fileName.length() > 0 && caches != null) {
                                // Drops the merged-away list from the static table; its data stays
                                // reachable under currentFileName.
                                caches.remove(fileName);
                            }
                        }
                    }
                    // Stamping the change makes hasChanged true, so the merged map is written by
                    // the next saveIfChanged.
                    if (changed) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                }
                // A plain LOADED counts only for the current list. selectFile with merging true
                // takes the map now stored under that name and, when it is a different object from
                // the current map, merges the current map into it.
                if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                    selectFile(fileName, true);
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // Marked changed right after loading, so the next saveIfChanged writes the
                    // merged result back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDeleteMode = intent.getBooleanExtra("com.mivorio.dev137436.app459684.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only records the not-found mark; no broadcast is
                // sent and loadingFileName is left unchanged.
                if (mergeAndDeleteMode) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDeleteMode = intent.getBooleanExtra("com.mivorio.dev137436.app459684.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without any broadcast.
                if (!mergeAndDeleteMode) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver handed to AudioCacheUpdater for a list other
     * than the current one. The URL arrives in the KEY extra rather than the URI extra, and the
     * autoplay intent is fired here when its flag is set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app459684.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app459684.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app459684.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only a pending key counts down activeDownloads; a key that is not pending
                    // still gets BROADCAST_DOWNLOADED so listeners learn the file is in place.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app459684.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app459684.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app459684.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app459684.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static table of maps by list file name, shared by every instance and reachable through
     * getCacheMap. It is created on the first put and is a ConcurrentHashMap, which rejects null
     * keys and values.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null map removes the entry instead of storing it; a null or empty name is ignored.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Starts a save of the current list only when a change is newer than the last successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Writes "notfound_" plus the name as true in the SharedPreferences file named after this
     * class; apply() writes it asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Puts the map into the static table before starting AudioCacheSaver, which is given only the
     * file name. A request for the name already being saved is dropped, so repeated calls during
     * one save start a single saver; AudioCacheSaverReceiver clears savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(fileName, cache);
            saverIntent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name or before the table exists.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Wall-clock millisecond stamps, both 0 at start, so nothing counts as changed until a status
     * change, load or merge sets lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the list whose save or load is running, empty when none. Both start null until
     * onCreate sets them to empty, and onDestroy clears them again.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * A load waiting for the running save to finish; started by AudioCacheSaverReceiver, cleared
     * by loadCache and the LOADED handler.
     */
    private String pendingLoadFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose end events count down activeDownloads; null when empty.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads this service is waiting on; the foreground notification stays while it is above
     * zero.
     */
    private int activeDownloads;

    /**
     * Name of the list that cacheMap belongs to, empty until selectFile sets it. Downloads are
     * tagged with it so end events can tell the current list from others.
     */
    String currentFileName = "";

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. The channel id "audio_cache" matches the channel created in onCreate,
     * and the ongoing, alert-once settings keep repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * When no map is held for the name, a fresh empty map becomes current and is registered before
     * loadCache starts the loader; the LOADED broadcast then calls back here with merging true. An
     * existing map is rewired to this service's listeners and, if merging, takes in the map it
     * replaces. currentFileName is set last, and the LOADED handler accepts a result only for that
     * name.
     */
    final void selectFile(String fileName, boolean merging) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.setItemStatusListener(itemStatusListener);
            AudioCacheService.putCache(fileName, this.cacheMap);

            loadCache(fileName);
        } else {
            cacheMap.setMapListener(mapListener);
            cacheMap.setItemStatusListener(itemStatusListener);
            if (merging && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * A repeat request for the name already loading is ignored until the loader reports back.
     * Unlike the saver and updater, the loader is started with plain startService.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * ArraySet keeps duplicates out, so a URL added twice is removed by a single end event.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    private AudioCacheListener.ItemListener itemListener;

    /**
     * Set on every map made current; it turns deletions the map reports into BROADCAST_DELETED, or
     * an error message naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The current list's map. onCreate replaces it only if it is null or the shared EMPTY map.
     * onDestroy detaches its listeners and sets it to null, after which the public lookups return
     * defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime, which is what makes hasChanged true. It broadcasts
     * ACTION_STATUS_CHANGE with the status name and URL, then forwards to itemListener when one is
     * set.
     */
    private AudioCacheListener.ItemListener itemStatusListener = new AudioCacheListener.ItemListener() {
        @Override
        public void onItemStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);

            if (itemListener != null) {
                itemListener.onItemStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so nothing may
     * broadcast before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Sends the error with an empty file extra, for failures not tied to one URL.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    // an error tied to the given file
    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_TO_PATH carries the deleted file's path, so receivers read it the same way as for
     * downloads.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same BROADCAST_ERROR action as broadcastError; receivers tell them apart by the message and
     * file extras.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receiver registrations below, which all use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityUtil and AudioCacheMap have no Context of their own.
        ConnectivityUtil.context = getApplicationContext();
        // A static directory shared by all maps: an "audio_cache" folder under the app's external
        // files directory. enqueueDownload creates it with mkdirs before each download.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getAbsolutePath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance with lights, vibration
        // and badge off keeps progress updates quiet, and the channel is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Only a null or EMPTY map is replaced, so the status listener set next never lands on the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.setItemStatusListener(itemStatusListener);

        // Each receiver is created and registered once, guarded by its null field; onDestroy
        // unregisters it and nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app459684.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app459684.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app459684.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app459684.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app459684.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app459684.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Turns the name from null to empty, which the receiver's equals checks treat as
                // no save running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app459684.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app459684.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app459684.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app459684.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go before the final save, so its SAVED result is not seen here and
        // lastSaveTime is not updated. savingFileName was cleared just above, so the save starts
        // even if another was in flight.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // Detached so a map left in the static table no longer calls into this destroyed
            // service.
            cacheMap.setItemStatusListener(null);
            cacheMap.setMapListener(null);
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName; if both are empty, startSaver
            // receives the empty name and does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without the only-if-changed flag the save always starts; with it, only when
            // hasChanged is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; an empty result is ignored by loadCache.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true when the URL is pending, already cached with its file present, or a download
     * was started. Returns false when there is no map, no URL or no connection, changing nothing.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // Checked first, so a repeat request while downloading starts nothing and is not counted
        // twice.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // A cached entry whose file has vanished from disk falls through and is downloaded again.
        if (!overwrite && cacheMap.isAvailable(fromUri)) {
            // already available, not downloading
            String filePath = cacheMap.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
            // cached file not available, proceed to download
        }

        // check network availability
        if (ConnectivityUtil.isConnected()) {
            // Only a started download is counted and shows the notification; the end events
            // count it down.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            // Uses the same id as the progress updates, so FileDownloaderReceiver replaces this
            // notification rather than adding one.
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            // createFilePath picks the destination and setPath records it, so the TO_PATH extra
            // read back by getFilePath is the new path, also when overwriting.
            String filePath = cacheMap.createFilePath(fromUri);
            cacheMap.setPath(fromUri, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev137436.app459684.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // Tagging with currentFileName lets FileDownloaderReceiver tell, after the list has
            // changed, that a result belongs to another list and forward it to AudioCacheUpdater.
            intent.putExtra("com.mivorio.dev137436.app459684.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev137436.app459684.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
            // The downloader always gets overwrite false; the caller's overwrite only skips the
            // already-cached check above.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev137436.app459684.extra.UNACCEPTABLE_MIME_TYPES", mimes);
            startService(intent);

            addPending(fromUri);

            return true;
        }

        return false;
    }

    public final boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the map lists the URL as available, though the delete itself ends
     * later in FileDeleteTask's callback. A file already gone from disk has its entry reset at
     * once with no broadcast. An empty path leaves the entry as it was but still returns true.
     */
    public final boolean deleteFile(final String fromUri) {
        // Deleting a cached file needs no network.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isAvailable(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    if ((new File(filePath)).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // On success the flag is cleared and the status returned to READY
                                // before BROADCAST_DELETED goes out; on failure the entry keeps
                                // its state and only an error message is sent.
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These setters do nothing once onDestroy has nulled cacheMap.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    final boolean isPending(String fromUri) {
        // False for a null URL or when nothing is pending.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    public final CacheItem getItem(String fromUri) {
        // With no current map, getItem returns CacheItem.empty() and the other lookups return
        // false or an empty path, so callers get defaults after onDestroy.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    public final boolean isAvailable(String fromUri) {
        return cacheMap != null ? cacheMap.isAvailable(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * The STATUS_CHANGE broadcast carries the status enum's name() in EXTRA_STATUS and the URL in
     * EXTRA_FILE.
     */
    public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev137436.app459684.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app459684.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app459684.extra.FILE";

    /**
     * Actions matched by onStartCommand for intents sent with startService.
     */
    public static final String ACTION_START = "com.mivorio.dev137436.app459684.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app459684.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app459684.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app459684.AudioCache.action.SET_ITEM";

    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app459684.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app459684.AudioCache.action.LOAD_CACHE";

    /**
     * Sent by enqueueDownload in place of a download when the file is already on disk.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev137436.app459684.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Broadcasts this service sends through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app459684.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app459684.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app459684.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app459684.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app459684.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app459684.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app459684.AudioCache.broadcast.SAVED";

    /**
     * Extra keys used by this service's commands, its broadcasts and the intents it exchanges with
     * the downloader, loader and saver.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app459684.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app459684.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app459684.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev137436.app459684.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app459684.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev137436.app459684.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app459684.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app459684.extra.AUTOPLAY";
}

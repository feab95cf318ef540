/*
 * Runs HTTP downloads queued as intents, one at a time on the IntentService worker thread, and
 * reports each stage as a local broadcast that carries the request's extras. onHandleIntent reads
 * the request and passes it to downloadFile, which resolves the target path, holds a Wi-Fi lock,
 * streams the body through HttpUtils and feeds progress to a DownloadListener. Cancel requests are
 * caught in onStartCommand on the main thread before they are queued, so they can flag the running
 * download at once. The volatile fields fromUri, timestamp and cancelled carry that state between
 * the two threads.
 */
package com.mivorio.dev137436.app459684;

import android.app.IntentService;
import android.content.Context;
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
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app459684.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app459684.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app459684.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app459684.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app459684.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app459684.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app459684.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app459684.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app459684.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app459684.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app459684.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app459684.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app459684.FileDownloader.broadcast.PROGRESS";

    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app459684.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app459684.FileDownloader.broadcast.CANCELLED";

    /**
     * Source URL and timestamp of the request being handled. The worker thread writes them and
     * onStartCommand reads them to match cancel requests, so they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set to true by a matched cancel or by onDestroy. It is checked after downloadFile returns to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced for each download. onStartCommand and onDestroy
     * reach the running download through this field.
     */
    DownloadListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Turns HttpUtils progress callbacks into PROGRESS broadcasts for one download. Its own
     * cancelled flag is set from the main thread and returned from onProgress, which tells the
     * caller about a cancel.
     */
    private final class DownloadListener implements HttpUtils.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final int getUpdateThreshold() {
            // The progress step is the larger of 5% of the total and 2,097,152 bytes. A
            // 100,000,000-byte total gives 5,000,000, while a 10,000,000-byte total or a zero
            // total gives 2,097,152. Totals whose 5% exceeds the int range saturate to
            // Integer.MAX_VALUE in the cast.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long current) {
            // Once the download is cancelled, no more PROGRESS broadcasts are sent for it.
            if (!cancelled)
                broadcastProgress(fromUri, current, totalBytes, requestIntent);
            return cancelled;
        }
    }

    /**
     * Returns the target file when it already exists and overwrite is false, or after a download
     * attempt that threw no IOException. Returns null when either argument is null, or when an
     * IOException was reported as ERROR. The IllegalArgumentException for an unnamed target is not
     * caught here.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File file = null;

        if ((fromUrl != null) && (toPath != null)) {
            File targetFile = new File(toPath);

            // When toPath is an existing directory, the file is placed inside it under a name
            // guessed from the source URL.
            if (targetFile.isDirectory()) {
                final String targetName = URLUtil.guessFileName(fromUrl, null, null);
                if (targetName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                targetFile = new File(targetFile, targetName);
            }

            // This branch skips the network entirely, and the caller then broadcasts DOWNLOADED
            // for the existing file.
            if (!overwrite && targetFile.exists())
                return targetFile;
            else {
                WifiManager.WifiLock lock = null;
                try {
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (lock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it no matter how acquire went.
                        lock.setReferenceCounted(false);
                        try {
                            // A failure to acquire is logged, and the download goes on without the
                            // lock.
                            lock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String path = targetFile.getAbsolutePath();
                    // DOWNLOADING is broadcast with the resolved absolute path before the
                    // connection is opened.
                    broadcastDownloading(fromUrl, path, requestIntent);
                    HttpURLConnection urlConnection = null;
                    // The request intent is copied so that progress broadcasts carry its extras.
                    progressListener = new DownloadListener(fromUrl, new Intent(requestIntent));
                    try {
                        urlConnection = HttpUtils.openConnection(fromUrl, acceptHeader, null, 30 * 1000, 60 * 1000);
                        if (urlConnection != null) {
                            // Content-type filtering runs only when a list was supplied. A match
                            // goes through the IOException path below, so it ends as an ERROR
                            // broadcast with no file returned.
                            if ((unacceptableMimeTypes != null) && HttpUtils.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes))
                                throw new FileNotFoundException("Unacceptable content-type.");
                            HttpUtils.downloadToFile(urlConnection, targetFile, progressListener);
                        }
                        file = targetFile;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // The ERROR broadcast carries the exception message, which can be null.
                        broadcastError(fromUrl, e.getMessage(), requestIntent);
                    }
                }
                finally {
                    // The lock is released only if it is held, since acquire may have failed.
                    if ((lock != null) && (lock.isHeld()))
                        lock.release();
                }

            }
        }
        return file;
    }

    /**
     * Each broadcast helper copies the request extras first and then puts its own. Keys such as
     * EXTRA_FROM_URI therefore replace any value the request carried.
     */
    private void broadcastDownloading(String fromUrl, String toFile, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcast.putExtra(EXTRA_TO_PATH, toFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUrl, String toFile, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcast.putExtra(EXTRA_TO_PATH, toFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUrl, long downloadedBytes, long totalBytes, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUrl, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present. The message is either the IOException text or the
        // invalid-parameters string.
        if ((requestIntent != null) && (requestIntent.getExtras() != null))
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUrl, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may come with no extras at all.
        if ((requestIntent != null) && (requestIntent.getExtras() != null))
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // These values go into fields rather than locals so that onStartCommand, on the main
        // thread, can compare a cancel request with the download in progress.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A value of 0 means no timestamp, which turns off the age check for cancels.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri != null) && (toPath != null)) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins here, so a cancelled download never also reports DOWNLOADED.
            // CANCELLED may already have been sent from onStartCommand.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else { // invalid parameters
            // fromUri may be null in this ERROR broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued. That lets a cancel
     * reach the download running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // Example: while downloading u with timestamp 200, a cancel for u with
                    // timestamp 100 is ignored, but one with timestamp 0 or 200 acts. A null URI
                    // cancels whatever is running, and an empty URI cancels nothing.
                    String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // if both the cancel request and this service have a timestamp, only cancel if the request is not older than this service's timestamp
                    boolean okToCancel = ((cancelTimestamp == 0)
                                            || (timestamp == 0)
                                            || (!(cancelTimestamp < timestamp)));
                    // cancel is allowed if the cancel request has no URI, or its URI is non-empty, matches this service's URI, and passes the timestamp check
                    if ((cancelUri == null)
                            || ((cancelUri.length() > 0)
                                && (cancelUri.equals(fromUri))
                                && (okToCancel))) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        // stopSelf with no start ID asks the service to stop even if more requests
                        // are queued. onDestroy then flags the download again.
                        stopSelf();
                    }
                }
            }
        }
        // Passes the intent to IntentService, which queues it for onHandleIntent. Cancel intents
        // are queued too, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}

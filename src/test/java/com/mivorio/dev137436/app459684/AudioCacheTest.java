/*
 * Robolectric tests driving AudioCacheService and the FileDownloader and AudioCacheLoader services
 * it starts, against a local HttpServer whose response size, type and status depend on the request
 * path. AsyncTasks run inline, and a service the code starts does not run until drain pulls its
 * intent from the shadow application, creates it, calls onStartCommand and idles its loopers. One
 * receiver records local broadcasts in order, and last looks them up. The /slow path and two
 * latches let a test hold a download partway through and release it.
 */
package com.mivorio.dev137436.app459684;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final int MB = 1024 * 1024;
    /**
     * Counted down by the server once 2.5 MiB of a /slow body is flushed, so the test knows a
     * download is under way.
     */
    private final CountDownLatch slowReached = new CountDownLatch(1);
    /**
     * Awaited by the /slow handler for up to 10 seconds; the cancel test and tearDown release it
     * so the handler thread can finish.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Progress value of the download notification at each BROADCAST_PROGRESS, in arrival order.
     */
    private final List<Integer> progressShown = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                // the service, registered first, has updated its notification by now (if the
                // download is its own)
                Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                // A null notification adds nothing, so the list only holds values that were on
                // screen.
                if (n != null) progressShown.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, read back into base below; backlog 0 leaves the queue length
        // to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than one thread, so a /slow handler blocked on its latch does not stall
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /big.mp3 gets 5 MiB, /slow.mp3 3 MiB and anything else, such as /track.mp3, 1000
            // bytes.
            int size = path.startsWith("/big") ? 5 * MB : path.startsWith("/slow") ? 3 * MB : 1000;
            // A .html path is served as text/html, which the refusal test relies on.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The fixed length makes Content-Length match the bytes written; /missing answers 404,
            // still with a 1000-byte body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, size);
            OutputStream out = exchange.getResponseBody();
            try {
                if (path.startsWith("/slow")) {
                    out.write(new byte[5 * MB / 2]);
                    out.flush();
                    slowReached.countDown();
                    // Without a release the wait ends after 10 seconds; then 3 MiB minus the 2.5
                    // MiB already sent leaves 0.5 MiB to write.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    size -= 5 * MB / 2;
                }
                out.write(new byte[size]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks now run on the thread that executes them, with no background queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.ACTION_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering first keeps late broadcasts out of the list; releasing the latch before
        // stopping the server lets a held /slow handler finish.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        slowRelease.countDown();
        server.stop(0);
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /**
     * buildService(...).create() only runs onCreate, so onStartCommand is called here with start
     * id 1, as the system would deliver it.
     */
    private Service start(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service started = Robolectric.buildService(type, intent).create().get();
        started.onStartCommand(intent, 0, 1);
        return started;
    }

    /** Waits for an IntentService's queue, then delivers what it broadcast. */
    private void finish(Service started) {
        if (started instanceof IntentService) {
            // An IntentService handles each intent on its own looper, read reflectively from
            // mServiceLooper; idling it waits for that work before the main looper is idled for
            // the broadcasts the work posted.
            shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the services the code started, as the system would, until none is left. */
    private void drain() throws Exception {
        // getNextStartedService removes the intent it returns, and a service run here may start
        // others, so the loop repeats until none is left.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            finish(start(next));
        }
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void downloadFetchesIntoCacheAutoplaysAndAnswersAlreadyInCacheWhileFileExists() throws Exception {
        String uri = base + "/track.mp3";
        Intent autoplay = new Intent("autoplay");
        // The PendingIntent is the one to fire once the file is in the cache.
        service.onStartCommand(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service is in the foreground with the download notification before any downloader
        // has run.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        drain();

        String path = last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertTrue(path.startsWith(service.cacheMap.getDirectory()));
        assertEquals(1000, new File(path).length());
        assertTrue(service.isAvailable(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // The autoplay intent goes out as an ordinary broadcast through the PendingIntent, so it
        // is found among the application's broadcasts rather than the local ones.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // No drain here: the answer needs only the main looper, and the started-service queue
        // stays empty.
        service.onStartCommand(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(path, last(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // once the file has gone, the same request downloads again
        new File(path).delete();
        broadcasts.clear();
        service.onStartCommand(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 3);
        drain();
        assertNull(last(AudioCacheService.ACTION_ALREADY_IN_CACHE));
        assertNotNull(last(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(new File(path).exists());

        // a directory as the target gets the file under the name from the URL
        finish(start(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/other.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, service.cacheMap.getDirectory())));
        assertEquals(1000, new File(service.cacheMap.getDirectory(), "other.mp3").length());
    }

    @Test
    public void refusedAndFailedDownloadsGiveErrorAndNoFile() throws Exception {
        // page.html comes with status 200 but as text/html, missing.mp3 with 404; each must end in
        // ERROR with no file at the path the map would give it.
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            broadcasts.clear();
            service.download(uri);
            drain();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertNotNull(last(AudioCacheService.BROADCAST_ERROR));
            assertFalse(new File(service.cacheMap.createFilePath(uri)).exists());
            assertFalse(service.isAvailable(uri));
        }
    }

    @Test
    public void progressIsShownOnceEveryThresholdAndAtTheEnd() throws Exception {
        service.download(base + "/big.mp3");
        drain();
        // 5 MiB: 5% is below the 2 MiB floor; a report comes with the read that passes each step
        assertEquals(3, progressShown.size());
        // With a 2 MiB step, the first report comes on the read that crosses 2 MiB and the second
        // on the one crossing 4 MiB, hence the ranges; the last is the full 5 MiB.
        assertTrue(progressShown.get(0) >= 2 * MB && progressShown.get(0) < 4 * MB);
        assertTrue(progressShown.get(1) >= 4 * MB && progressShown.get(1) < 5 * MB);
        assertEquals(5 * MB, (int) progressShown.get(2));
    }

    @Test
    public void cancelFromTheContextMenuStopsTheDownloadUnlessOlderThanIt() throws Exception {
        String uri = base + "/slow.mp3";
        service.download(uri);
        // The FileDownloader intent that download queued, run by hand so the test keeps the
        // service instance.
        Intent request = shadowOf(app).getNextStartedService();
        Service downloader = start(request);
        // The main thread blocks here while the download runs off it, until the server has sent
        // 2.5 MiB and paused.
        assertTrue(slowReached.await(10, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        // Idling the main looper above delivers the status change posted so far.
        assertEquals(CacheItem.Status.DOWNLOADING, service.cacheMap.getStatus(uri));

        long started = request.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        // A cancel stamped before the download's own timestamp is ignored; one with the same stamp
        // cancels it.
        for (long stamp : new long[] {started - 1, started}) {
            // as Radio92200's context menu sends it
            Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                    .putExtra(FileDownloader.EXTRA_TIMESTAMP, stamp)
                    .putExtra("com.mivorio.dev137436.app459684.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
            // Sent to the running service directly: the status changes while the download is still
            // held by the server, so the cancel does not wait behind the queued work.
            downloader.onStartCommand(cancel, 0, 2);
            shadowOf(getMainLooper()).idle();
            assertEquals(stamp == started ? CacheItem.Status.CANCELLED : CacheItem.Status.DOWNLOADING, service.cacheMap.getStatus(uri));
        }
        // a cancel with no extras at all cancels whatever runs
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        // Releasing the server lets the download thread run to its end, which finish waits for.
        slowRelease.countDown();
        finish(downloader);
        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(uri));
        assertNull(last(AudioCacheService.BROADCAST_DOWNLOADED));
        // The cache directory is left empty, so the partly written file is gone.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/track.mp3";
        File file = new File(app.getFilesDir(), "track.mp3");
        assertTrue(file.createNewFile());
        // The existing file is registered as the cached copy of uri and flagged, so the delete has
        // a file to remove.
        service.cacheMap.setPath(uri, file.getPath());
        service.setItemFlag(uri, true);

        // deleting needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.onStartCommand(cacheIntent(AudioCacheService.ACTION_DELETE, uri), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isAvailable(uri));
    }

    @Test
    public void cacheListIsSavedAndReadBackAndMissingFileIsAnError() throws Exception {
        // list.dat has no file yet, so selecting it reports BROADCAST_ERROR.
        service.selectFile("list.dat", false);
        drain();
        assertEquals("", last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        // One item with path, flag and DOWNLOADED status, one with only a QUEUED status, so both
        // kinds of entry go through the save.
        service.cacheMap.setPath("http://a/1.mp3", "/x/1.mp3");
        service.setItemFlag("http://a/1.mp3", true);
        service.setItemStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
        service.setItemStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class), 0, 1);
        drain();
        assertEquals("list.dat", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // a new service with nothing in memory
        service.onDestroy();
        AudioCacheService.putCache("list.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectFile("list.dat", false);
        drain();
        assertEquals("list.dat", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Every field set before the save comes back: flag, file name and both statuses.
        CacheItem item = service.getItem("http://a/1.mp3");
        assertTrue(item.downloaded);
        assertEquals("/x/1.mp3", item.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/2.mp3").status);
    }

    @Test
    public void oldListFileIsMergedIntoTheSelectedListAndDeleted() throws Exception {
        // A separate map, holding only old.mp3 as QUEUED, written to the old list file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://a/old.mp3", CacheItem.Status.QUEUED);
        old.save(app, "Radio92200_cache.dat");
        service.selectFile("audio_cache.dat", false);
        drain();
        // Set after selecting, to show that the merge keeps what the selected list already holds.
        service.setItemStatus("http://a/new.mp3", CacheItem.Status.READY);

        // as Radio92200's cache connection starts it
        finish(start(new Intent(service, AudioCacheLoader.class)
                .putExtra("com.mivorio.dev137436.app459684.extra.FILENAME", "Radio92200_cache.dat")
                .putExtra("com.mivorio.dev137436.app459684.extra.MERGE_AND_DELETE", true)));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/old.mp3").status);
        assertEquals(CacheItem.Status.READY, service.getItem("http://a/new.mp3").status);
        // The merge goes into the selected list's own map object, not a copy.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertFalse(app.getFileStreamPath("Radio92200_cache.dat").exists());
        // The notfound_ preference for the old file name is set once that file is deleted.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio92200_cache.dat", false));
    }

    @Test
    public void downloadForAListNoLongerSelectedIsWrittenIntoItsFile() throws Exception {
        String uri = base + "/track.mp3";
        service.selectFile("first.dat", false);
        drain();
        service.download(uri);
        Intent request = shadowOf(app).getNextStartedService();
        // The list is switched while the download is still pending; its result must still land in
        // first.dat.
        service.selectFile("second.dat", false);
        finish(start(request));
        drain();

        assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.hasItem(uri));
        // first.dat is read back from disk to check what was written into it.
        CacheItem item = AudioCacheMap.load(app, "first.dat").getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(request.getStringExtra(FileDownloader.EXTRA_TO_PATH), item.fileName);
    }
}

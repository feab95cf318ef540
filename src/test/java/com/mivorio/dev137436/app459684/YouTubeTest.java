/*
 * Drives YouTubeActivity and YouTubeService against a local HTTP server on port 18080 that returns
 * feed as an Atom document and a PNG for every /vi/ path. The activity records a service start,
 * runStartedService runs that intent on the test thread, and waitFor idles the main looper until
 * the list shows the expected titles. The tests cover a first open, reopening from stored rows, a
 * refresh that replaces the list, a fetch with no server, the five-minute last_update cutoff,
 * inserting a duplicate channel link, and DateUtils parsing. Glide is torn down after each test so
 * no engine carries over.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private HttpServer server;
    /**
     * Volatile because the server thread reads feed while tests replace it between fetches.
     */
    private volatile String feed;
    private Application app;
    private ContentResolver cr;

    /** The channel feed endpoint that youtube_feed_url names, serving feed and a thumbnail. */
    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        byte[] thumb = Files.readAllBytes(Paths.get("stubs/feeds/thumb.png"));
        // Fixed port 18080 because the thumbnail URLs written into the feed name it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            // Any path under /vi/ gets the same thumbnail bytes whatever the video id; every other
            // path gets the current feed text.
            byte[] body = exchange.getRequestURI().getPath().startsWith("/vi/")
                    ? thumb : feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Glide keeps one engine per process: the next test starts with none, as a new process would. */
    @After
    public void stopServerAndGlide() throws Exception {
        server.stop(0);
        // tearDown is not public, so it is reached through reflection and called statically.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /** A feed of the videos in the order given; a video's date grows with its letter (a oldest). */
    private static String feed(String... videoIds) {
        StringBuilder xml = new StringBuilder("<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">");
        for (String id : videoIds) {
            // The day comes from the id's first letter: "c" gives 'c' - 'a' + 1 = 3, so
            // 2024-03-03; the single zero prefix keeps dates valid only for letters a to i.
            xml.append("<entry><yt:videoId>").append(id).append("</yt:videoId><title>Video ").append(id)
                    .append("</title><published>2024-03-0").append(id.charAt(0) - 'a' + 1)
                    .append("T18:00:00+00:00</published><media:group>")
                    .append("<media:title>x</media:title><media:thumbnail url=\"http://127.0.0.1:18080/vi/")
                    .append(id).append("/hqdefault.jpg\"/><media:description>About ").append(id)
                    .append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    private static ShadowLooper main() {
        return shadowOf(Looper.getMainLooper());
    }

    /** Opens the screen and runs the fetch it starts on feed b, a (newest first). */
    private ActivityController<YouTubeActivity> openAndFetch() throws Exception {
        feed = feed("b", "a");
        ActivityController<YouTubeActivity> controller =
                Robolectric.buildActivity(YouTubeActivity.class).setup();
        runStartedService();
        assertTitles(controller.get(), "Video b", "Video a");
        return controller;
    }

    /** Runs the service the screen started; its broadcasts wait on the main looper. */
    private void runStartedService() {
        // Takes the next recorded service start, which the activity records instead of running.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no fetch started", intent);
        // onHandleIntent is called directly, so the fetch finishes on the test thread before this
        // returns.
        Robolectric.buildIntentService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
    }

    private static List<String> titles(YouTubeActivity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows the recycler has laid out as children are read.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Lets the loader, the list and Glide work until done holds, or about 5 seconds pass. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        main().idle();
        // At most 250 rounds, each sleeping 10 ms of real time for background threads and
        // advancing the looper clock by 20 ms, which adds up to 5 seconds of looper time.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            main().idleFor(Duration.ofMillis(20));
        }
    }

    private static void assertTitles(YouTubeActivity activity, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        waitFor(() -> want.equals(titles(activity)));
        // Asserting again after the wait reports the actual titles when they never matched.
        assertEquals(want, titles(activity));
    }

    /**
     * Also the README's launcher: opens the screen from its launcher entry against the feed
     * stand-in, which it starts in place of this class's server, and prints what the screen lists.
     */
    @Test
    public void openingFetchesTheFeedAndListsTheVideos() throws Exception {
        // Frees port 18080 so the python feed server can bind it.
        server.stop(0);
        Process standIn = new ProcessBuilder("python3", "stubs/feed_server.py")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Probes the port every 100 ms, failing after 100 attempts or as soon as the python
            // process has exited.
            for (int i = 0; ; i++) {
                try (Socket probe = new Socket("127.0.0.1", 18080)) {
                    break;
                } catch (IOException e) {
                    assertTrue("feed stand-in not listening", i < 100 && standIn.isAlive());
                    Thread.sleep(100);
                }
            }
            // Restricted to this app's package so only its own launcher entries are found.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(launch, 0).stream()
                    .filter(r -> r.activityInfo.name.equals(YouTubeActivity.class.getName())).findFirst().get();
            YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class,
                    launch.setClassName(app, entry.activityInfo.name)).setup().get();
            runStartedService();
            assertTitles(activity, "Live session 2", "Live session 1");
            System.out.println("Title: " + activity.getTitle());
            for (String title : titles(activity)) {
                System.out.println("Video: " + title);
            }
            assertEquals("Videos", entry.loadLabel(app.getPackageManager()).toString());

            // The expected description, date and thumbnail come from the feed the python server
            // serves for vidSession02.
            Cursor item = cr.query(FeedContract.Items.CONTENT_URI, new String[]{"description", "pubdate", "thumb", "last_update"},
                    "video_id=?", new String[]{"vidSession02"}, null);
            assertTrue(item.moveToFirst());
            assertEquals("The second studio session.", item.getString(0));
            assertEquals("2024-03-02T18:00:00+00:00", item.getString(1));
            assertEquals("http://127.0.0.1:18080/vi/vidSession02/hqdefault.jpg", item.getString(2));
            // last_update must be written in a form DateUtils can read back.
            assertNotNull(DateUtils.parseDate(item.getString(3)));
            item.close();

            RecyclerView recycler = activity.findViewById(R.id.recycler);
            // The thumbnail arrives through Glide and the network on background threads, so the
            // first row is polled until it has a drawable.
            waitFor(() -> ((ImageView) recycler.getChildAt(0).findViewById(R.id.thumb)).getDrawable() != null);
            assertNotNull("thumbnail not loaded", ((ImageView) recycler.getChildAt(0).findViewById(R.id.thumb)).getDrawable());
        } finally {
            // Destroying and then waiting lets the process exit and release the port before the
            // next test opens it.
            standIn.destroy();
            standIn.waitFor();
        }
    }

    @Test
    public void reopeningWithinFiveMinutesDoesNotFetchAgain() throws Exception {
        // Fully destroys the first screen and clears its recorded start so the second screen's
        // starts can be told apart.
        openAndFetch().pause().stop().destroy();
        shadowOf(app).clearStartedServices();

        YouTubeActivity again = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        // The stored row is recent, so no fetch starts and the titles come from stored data.
        assertNull(shadowOf(app).getNextStartedService());
        assertTitles(again, "Video b", "Video a");
    }

    @Test
    public void refreshFetchesAgainAndDropsVideosGoneFromTheFeed() throws Exception {
        YouTubeActivity activity = openAndFetch().get();
        // Video c is newer than b and a is gone, so after the refresh the list must drop a.
        feed = feed("c", "b");

        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedService();
        assertTitles(activity, "Video c", "Video b");
    }

    @Test
    public void unansweredFetchEndsTheProgressAndKeepsTheList() throws Exception {
        YouTubeActivity activity = openAndFetch().get();
        // With the server stopped, the refresh fetch fails.
        server.stop(0);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedService();
        // Runs main-looper tasks one by one until the progress view appears, so its showing can be
        // caught before later tasks remove it; the loop also stops when the queue is empty.
        while (activity.findViewById(R.id.refresh_progress) == null && !main().isIdle()) {
            main().runOneTask();
        }
        assertNotNull("progress not shown", activity.findViewById(R.id.refresh_progress));
        main().idle();
        assertNull("progress still shown", activity.findViewById(R.id.refresh_progress));
        assertTitles(activity, "Video b", "Video a");
    }

    private void setLastUpdate(String link, String lastUpdate) {
        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("last_update", lastUpdate);
        // update returns the number of rows changed, and 0 means no channel row has this link yet.
        if (cr.update(FeedContract.Channels.CONTENT_URI, values, "link=?", new String[]{link}) == 0) {
            cr.insert(FeedContract.Channels.CONTENT_URI, values);
        }
    }

    @Test
    public void loadFeedRefreshesOnlyWhenLastUpdateIsOverFiveMinutesOld() throws Exception {
        String link = app.getString(R.string.youtube_feed_url);
        // A last_update of now counts as fresh, so opening starts no fetch.
        setLastUpdate(link, DateUtils.getCurrentDateString());
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());

        // Early in a second, so that loadFeed's "now" is the same second as ours.
        while (System.currentTimeMillis() % 1000 > 300) {
            Thread.sleep(5);
        }
        // Round-tripping through the date string truncates now to whole seconds, matching the
        // precision of stored values.
        Date now = DateUtils.parseDate(DateUtils.getCurrentDateString());
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        stored.setTimeZone(TimeZone.getTimeZone("UTC"));

        // 300000 ms is exactly five minutes, which must not trigger a fetch; 301000 ms below must,
        // so the cutoff is strictly more than five minutes.
        setLastUpdate(link, stored.format(new Date(now.getTime() - 300_000)));
        activity.loadFeed(false, false);
        assertNull("refreshed at exactly 5 minutes", shadowOf(app).getNextStartedService());

        setLastUpdate(link, stored.format(new Date(now.getTime() - 301_000)));
        activity.loadFeed(false, false);
        assertNotNull("not refreshed after 5 minutes", shadowOf(app).getNextStartedService());
    }

    @Test
    public void insertingAChannelWithAStoredLinkReturnsItsRow() {
        ContentValues values = new ContentValues();
        values.put("title", "t");
        values.put("link", "http://x/1");
        values.put("last_update", "2024-01-01 00:00:00");
        // The first insert creates the row that later inserts with the same link are compared
        // against.
        Uri first = cr.insert(FeedContract.Channels.CONTENT_URI, values);

        values.remove("last_update");
        // Inserting the same link again returns the existing row's URI, and leaving last_update
        // out of the values does not clear the stored one.
        assertEquals(first, cr.insert(FeedContract.Channels.CONTENT_URI, values));
        Cursor row = cr.query(first, new String[]{"last_update"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("2024-01-01 00:00:00", row.getString(0));
        row.close();

        values.put("link", "http://x/2");
        // A different link gets a row of its own.
        assertNotEquals(first, cr.insert(FeedContract.Channels.CONTENT_URI, values));
    }

    @Test
    public void currentDateStringParsesBackToNowAndOtherTextToNull() {
        // Truncated to the whole second because the date string carries no milliseconds.
        long before = System.currentTimeMillis() / 1000 * 1000;
        Date parsed = DateUtils.parseDate(DateUtils.getCurrentDateString());
        assertTrue(parsed.getTime() >= before && parsed.getTime() <= System.currentTimeMillis());
        // Text that is not a date parses to null rather than throwing.
        assertNull(DateUtils.parseDate("not a date"));
    }
}

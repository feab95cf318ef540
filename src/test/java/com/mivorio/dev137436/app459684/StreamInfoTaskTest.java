/*
 * Runs StreamInfoTask against a local HTTP server and checks how the comma-separated line of the
 * served page becomes StreamInfo fields, or falls back to StreamInfo.empty(). The server records
 * the path of the latest request and serves whatever page holds, answering 404 with no body when
 * page is null. load starts the task, blocks on its result and then idles the main looper, so the
 * callback has filled the one-slot array before it is read.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;
    private String station;
    /**
     * Volatile because the server's handler thread reads page and writes requestedPath while the
     * test thread does the reverse.
     */
    private volatile String page;
    private volatile String requestedPath;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and station is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which the 404 case needs; 0
            // would mean a chunked body instead.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The station URL ends in "/stream;", and the first test checks that the task asks for
        // /7.html on the same host and port instead.
        station = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static StreamInfo load(String url) throws Exception {
        StreamInfo[] loaded = new StreamInfo[1];
        StreamInfoTask task = new StreamInfoTask(info -> loaded[0] = info);
        task.execute(url);
        task.get(10, TimeUnit.SECONDS);
        // Idling runs what the task posted to the main looper, including the callback that stores
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded[0];
    }

    @Test
    public void readsTheShoutcastLineOfTheStationsSevenHtml() throws Exception {
        page = "<html><body>3,1,7,32,2,128,Artist - Song, live</body></html>";
        StreamInfo info = load(station);
        assertEquals("/7.html", requestedPath);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // Text after the sixth comma is kept whole, so the comma inside "Song, live" stays in the
        // title.
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void anUnreadableAnswerOrNoServerGivesEmptyInfo() throws Exception {
        page = "<html><body>3,1,seven</body></html>";
        assertSame(StreamInfo.empty(), load(station));
        page = "<html><body>3,1,x,32,2,128,Song</body></html>";
        assertSame(StreamInfo.empty(), load(station));
        page = null;
        assertSame(StreamInfo.empty(), load(station));
        // With the server stopped the connection fails, not just the parse.
        server.stop(0);
        assertSame(StreamInfo.empty(), load(station));
    }
}

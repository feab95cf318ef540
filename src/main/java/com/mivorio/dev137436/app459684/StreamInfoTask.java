package com.mivorio.dev137436.app459684;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches /7.html from the server of a station URL and parses its Shoutcast v1 line
 * "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE". A server that does not answer, or
 * answers anything else, gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    public interface Listener {
        void onStreamInfoLoaded(StreamInfo info);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL station = new URL(urls[0]);
            URL page = new URL(station.getProtocol(), station.getHost(), station.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast v1 servers send the stream itself, not the page, to clients that do not
            // name a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The song title is the last field, so the commas it may hold are kept. */
    private static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            return new StreamInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfoLoaded(info);
    }
}

package com.mivorio.dev137436.app459684;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpUtils {
    public interface ProgressListener {
        void setTotalBytes(long total);

        /**
         * The number of bytes between two onProgress calls.
         */
        int getUpdateThreshold();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long current);
    }

    private HttpUtils() {
    }

    public static HttpURLConnection openConnection(String url, String accept, String referer, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        return connection;
    }

    /**
     * Compares the media type of the answer, without its parameters, with the given ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int pos = type.indexOf(';');
        if (pos >= 0) {
            type = type.substring(0, pos);
        }
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Bytes go to a ".part" file that becomes the file only when the whole body has come, so a
     * failed or stopped transfer leaves no file behind. The listener hears the count each time
     * another threshold's worth has come and once at the end; when it answers true the transfer
     * stops.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        boolean stopped = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                // An unknown length (-1) counts as 0.
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
                int threshold = listener.getUpdateThreshold();
                byte[] buffer = new byte[8192];
                long current = 0;
                long reported = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    current += count;
                    if (current - reported >= threshold) {
                        reported = current;
                        stopped = listener.onProgress(current);
                    }
                }
                if (!stopped && current != reported) {
                    stopped = listener.onProgress(current);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            partFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            partFile.delete();
        } else if (!partFile.renameTo(file)) {
            partFile.delete();
            throw new IOException("Unable to rename " + partFile);
        }
    }
}

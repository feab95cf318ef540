package com.mivorio.dev137436.app459684;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of the audio at a URL or path. A source that cannot be
 * read gives nulls.
 */
public class UrlMetadataTask extends TrackInfoTask<String, String[]> {
    private final MetadataListener listener;

    public UrlMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return new String[3];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2]);
    }
}

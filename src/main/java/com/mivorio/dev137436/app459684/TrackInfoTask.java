package com.mivorio.dev137436.app459684;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A background task that fetches what the track info dialog shows, so that a pending one can be
 * cancelled whatever it reads.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface MetadataListener {
        void onMetadataLoaded(String artist, String album, String year);
    }

    /**
     * Artist, album and year from a retriever whose data source is set; null where a tag is
     * missing.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}

/*
 * Reads the tags of one packed asset in the task's background step, then hands the three strings
 * to a MetadataListener once the task is done.
 */
package com.mivorio.dev137436.app459684;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads an asset's artist, album and year tags. A file that cannot be read gives nulls.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final MetadataListener listener;

    public AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the shared descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Three nulls keep the array indexable by onPostExecute.
            return new String[3];
        } finally {
            // Runs on both paths; a failed close is ignored so it cannot replace the result.
            release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2]);
    }
}

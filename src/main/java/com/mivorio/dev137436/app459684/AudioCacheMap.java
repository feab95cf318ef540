package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache list: a CacheItem per URI. The services read and write it from worker threads,
 * so the items sit in a ConcurrentHashMap. A list is kept in an app-private file (see load and
 * save).
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String fromUri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder downloads go to; AudioCacheService sets it from the app's storage when it is
     * created.
     */
    static String directory = "";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private MapListener mapListener;
    private AudioCacheListener.ItemListener itemStatusListener;

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public void setItemStatusListener(AudioCacheListener.ItemListener itemStatusListener) {
        this.itemStatusListener = itemStatusListener;
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    /**
     * The setters add an item for a URI that the list does not hold yet.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri) {
        return find(uri) != null;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The status listener hears only a status that differs from the item's last one.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        if (item.status != status) {
            item.status = status;
            if (itemStatusListener != null) {
                itemStatusListener.onItemStatusChanged(uri, status);
            }
        }
    }

    public void setFlag(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public void setPath(String uri, String path) {
        obtain(uri).fileName = path;
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * True when the item is flagged downloaded and has a path; whether the file is still there is
     * left to the caller.
     */
    public boolean isAvailable(String uri) {
        CacheItem item = find(uri);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The URI's hash goes before the file name, so two URIs ending in the same name get two files.
     */
    public String createFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Adds the other list's items; where both hold a URI, the other list's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Reads the list file of that name from the app's private files; FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the list as: item count, then per item URI, path, flag, status name and progress.
     */
    void save(Context context, String fileName) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}

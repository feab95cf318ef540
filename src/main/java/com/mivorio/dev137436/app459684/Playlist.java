package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and the shuffle and repeat modes that decide
 * which track comes next.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /** MANUAL is a user's next; COMPLETED a finished track, which ONE_TRACK repeats. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static Random random;

    public String id, name, folder, sourcePath;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public long timestamp, lastUpdated;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<String> mediaCollections, collectionIds, collectionUris, collectionDescriptions;

    private int currentIndex = -1;
    /** The shuffled play order, made when first needed and again after each full round. */
    private List<Integer> shuffleOrder;

    Playlist() {
    }

    /** The playlist that the file read by PlaylistFile.load holds. */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        file.readInto(this);
    }

    /** True when the app's four track arrays hold tracks, one entry each, to expand from. */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        int count = res.getStringArray(R.array.Radio92200_track_files).length;
        return count > 0 && count == res.getStringArray(R.array.Radio92200_track_titles).length
                && count == res.getStringArray(R.array.Radio92200_track_descriptions).length
                && count == res.getStringArray(R.array.Radio92200_track_types).length;
    }

    /** Sets up the random source that shuffling draws from. */
    public static void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /** Two copies of one playlist share its id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && Objects.equals(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    private List<Integer> order() {
        int n = size();
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == n) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            initialize();
            Collections.shuffle(order, random);
            // The current track opens the round, so the round plays every other track once.
            if (isValidIndex(currentIndex)) {
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 at the end of the order
     * when repeat is not ALL_TRACKS (the current index then stays).
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // A new round: shuffling draws a new order, led by the track just played.
            shuffleOrder = null;
            order = order();
            position = order.get(0) == currentIndex && order.size() > 1 ? 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first, ALL_TRACKS wraps to the last; otherwise the first stays.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Builds a playlist from the app's track arrays. */
    public static class PlaylistExpander {
        public enum ExpandStatus {PENDING, RUNNING, CANCELLED, DONE}

        public volatile ExpandStatus status = ExpandStatus.PENDING;
        public String id, name, sourcePath;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        public List<String> mediaCollections, collectionIds, collectionUris, collectionDescriptions;

        /** An expander for a playlist named after the app. */
        public PlaylistExpander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one item per entry of the parallel arrays (types are AudioItem.Type names); arrays
         * of unequal length give no items. A cancel stops it between items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (status == ExpandStatus.PENDING) {
                status = ExpandStatus.RUNNING;
            }
            items = new ArrayList<>();
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                status = ExpandStatus.DONE;
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion did not finish. */
        public Playlist toPlaylist() {
            return status == ExpandStatus.DONE ? build() : null;
        }

        public boolean isCancelled() {
            return status == ExpandStatus.CANCELLED;
        }

        public void cancel() {
            status = ExpandStatus.CANCELLED;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.sourcePath = sourcePath;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.timestamp = timestamp;
            if (items != null) {
                p.items.addAll(items);
            }
            p.mediaCollections = mediaCollections;
            p.collectionIds = collectionIds;
            p.collectionUris = collectionUris;
            p.collectionDescriptions = collectionDescriptions;
            return p;
        }
    }

    /** A playlist stored as JSON in an app-private file. */
    public static class PlaylistFile {
        public enum FileStatus {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        public volatile FileStatus status = FileStatus.PENDING;
        /** When the playlist was made; its age decides whether a load is stale. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return status == FileStatus.CANCELLED;
        }

        /** Reads the named app-private file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            status = FileStatus.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                status = FileStatus.ERROR;
                throw new IOException(e);
            }
            if (status == FileStatus.RUNNING) {
                status = FileStatus.DONE;
            }
        }

        public void write(DataOutputStream output) throws IOException {
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                output.write(new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("sourcePath", playlist.sourcePath)
                        .put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
                        .put("expandMode", playlist.expandMode).put("timestamp", playlist.timestamp)
                        .put("lastUpdated", playlist.lastUpdated)
                        .put("currentIndex", playlist.getCurrentIndex()).put("items", items)
                        .toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        void readInto(Playlist p) throws IOException {
            try {
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.sourcePath = json.optString("sourcePath", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.timestamp = json.getLong("timestamp");
                p.lastUpdated = json.getLong("lastUpdated");
                p.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = o.optString("title", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.url = o.optString("url", null);
                    item.description = o.optString("description", null);
                    item.type = AudioItem.Type.valueOf(o.getString("type"));
                    p.items.add(item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
    }
}

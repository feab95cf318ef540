package com.mivorio.dev137436.app459684;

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
}

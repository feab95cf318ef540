/*
 * Checks how a Playlist picks the next and previous index under each shuffle and repeat mode. Each
 * test builds a playlist with the of helper, moves the current index, then steps with next and
 * previous and asserts the index returned, where -1 means there is nowhere to go.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class PlaylistTest {
    static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    /**
     * Gives each item a url that differs only by its index, so the n items are distinct. The modes
     * are set straight on the fields.
     */
    static Playlist of(int n, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist p = new Playlist();
        for (int i = 0; i < n; i++) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.url = "http://localhost/" + i;
            p.items.add(b.build());
        }
        p.shuffleMode = shuffle;
        p.repeatMode = repeat;
        return p;
    }

    @Test
    public void sequentialOrderFollowsTheRepeatMode() {
        Playlist p = of(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, p.next(MANUAL));
        assertEquals(0, p.previous());
        p.setCurrentIndex(2);
        // At the last index with repeat OFF, next returns -1 and the current index stays at 2.
        assertEquals(-1, p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(MANUAL));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a COMPLETED advance replays index 2, but a MANUAL one from the last
        // track still returns -1. Previous and next move between tracks as usual.
        assertEquals(2, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, p.next(MANUAL));
        assertEquals(1, p.previous());
        assertEquals(2, p.next(MANUAL));
        assertEquals(-1, of(0, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS).next(MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() {
        Playlist p = of(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        Set<Integer> seen = new HashSet<>();
        seen.add(2);
        int before = 2;
        for (int i = 0; i < 5; i++) {
            int index = p.next(MANUAL);
            // Each shuffled next must return an index not seen yet. Previous must then return the
            // one before it, and next must return the same index again, so the shuffled order is
            // remembered.
            assertTrue(seen.add(index));
            assertEquals(before, p.previous());
            assertEquals(index, p.next(MANUAL));
            before = index;
        }
        assertEquals(-1, p.next(MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        int first = p.next(MANUAL);
        // ALL_TRACKS starts a new round whose first track differs from the last one played; the
        // next four must all be new.
        assertNotEquals(before, first);
        seen.clear();
        seen.add(before);
        seen.add(first);
        for (int i = 0; i < 4; i++) {
            assertTrue(seen.add(p.next(MANUAL)));
        }
    }
}

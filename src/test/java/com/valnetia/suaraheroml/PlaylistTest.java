/*
 * Checks Playlist on its own, without any services running: manual stepping under the repeat
 * modes, lookups outside the list, shuffling, and whether a screen's resource arrays count as
 * expandable. Every test builds its own three-track asset list through PlaylistExpander.expand and
 * then build, so no state carries from one test to the next.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist threeTracks() {
        // The four arrays run in parallel, one entry per track: files a.wav to c.wav at indexes 0
        // to 2, titles A to C, empty descriptions and type "asset".
        return new Playlist.PlaylistExpander(context).expand(new String[] {"a.wav", "b.wav", "c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void manualStepsStopAtTheEndsUnlessRepeatingAll() {
        Playlist p = threeTracks();
        // A fresh list has no current item (the next test asserts this), so the first manual next
        // lands on index 0.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // Without repeat-all, a previous step from index 0 fails and the index stays 0.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // ONE_TRACK does not wrap a manual step: next from index 2 returns false and the index
        // stays at 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps in both directions, from 2 forward to 0 and from 0 back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void indexesOutsideTheListGiveNoItem() {
        Playlist p = threeTracks();
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        assertNull(p.getUri(3));
        assertFalse(p.isValidIndex(3));
        // indexOfUri compares against the file strings exactly as they were expanded and returns
        // -1 when none matches.
        assertEquals(-1, p.indexOfUri("d.wav"));
        assertEquals(1, p.indexOfUri("b.wav"));
    }

    @Test
    public void aShuffleStartsAtTheCurrentTrackAndChangesTheOrder() {
        Playlist p = threeTracks();
        Playlist copy = threeTracks();
        assertTrue(p.hasSameOrder(copy));
        // The shuffle is drawn while index 1 is current, so the shuffled order starts at that
        // track.
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // With three tracks and track 1 placed first, the new order has to differ from the fresh
        // order 0, 1, 2.
        assertFalse(copy.hasSameOrder(p));
        assertTrue(p.hasSameOrder(p));
        Set<Integer> rest = new HashSet<>();
        // Stepping through the shuffled order visits every other track once; with no repeat mode
        // set, next then returns false and ends the loop.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            rest.add(p.getCurrentIndex());
        }
        assertEquals(Set.of(0, 2), rest);
    }

    @Test
    public void aListWithARemoteTrackIsExpandable() {
        // The check reads Audio452098's track type and track file arrays by resource id.
        assertTrue(Playlist.isExpandable(context, R.array.Audio452098_track_types,
                R.array.Audio452098_track_files));
    }
}

/*
 * Checks how a Playlist built by PlaylistExpander moves its current index under each repeat mode
 * and play order, and what its lookups return for indexes and items it does not hold. Each test
 * builds a fresh three-track playlist through build, then changes modes on that same instance.
 * Every assertion therefore depends on the index the earlier steps left behind.
 */
package com.elnetro.iraki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules a playlist moves by
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds three tracks at indexes 0 to 2, one of each source type. The four arrays are
	 * parallel: entry i of each describes track i.
	 */
	private static Playlist build(PlayOrder order, RepeatMode repeat) {
		return new PlaylistExpander("Audio65141/rules", "Rules").setPlayOrder(order).setRepeatMode(repeat)
				.setTracks(new String[] { "a.ogg", "b.ogg", "c.ogg" }, new String[] { "A", "B", "C" },
						new String[] { "", "", "" }, new String[] { "asset", "remote", "stream" })
				.build();
	}

	@Test
	public void moveToNextFollowsRepeatModeAndPlayOrder() {
		// A new playlist has no current track, so the first manual move lands on 0, and a move
		// back from the first track stays there.
		Playlist p = build(PlayOrder.SEQUENTIAL, RepeatMode.OFF);
		p.moveToNext(AdvanceMode.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.moveToPrevious();
		assertEquals(0, p.getCurrentIndex());
		// With repeat off, an automatic advance past the last track clears the index to -1.
		p.setCurrentIndex(2);
		p.moveToNext(AdvanceMode.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());

		// Repeating one track holds the index only for automatic advances; a manual next still
		// moves from 1 to 2.
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		p.moveToNext(AdvanceMode.AUTOMATIC);
		assertEquals(1, p.getCurrentIndex());
		p.moveToNext(AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());

		// Repeating all wraps both ways: forward from 2 to 0, and back from 0 to 2.
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.moveToNext(AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.moveToPrevious();
		assertEquals(2, p.getCurrentIndex());

		// A shuffled order visits every track once, then ends without repeat.
		Playlist s = build(PlayOrder.SHUFFLE, RepeatMode.OFF);
		// add returns false on a second visit, so a repeated index fails the test. The loop stops
		// when the index falls back to -1.
		Set<Integer> visited = new HashSet<Integer>();
		for (s.moveToNext(AdvanceMode.AUTOMATIC); s.getCurrentIndex() != -1; s.moveToNext(AdvanceMode.AUTOMATIC)) {
			assertTrue(visited.add(s.getCurrentIndex()));
		}
		assertEquals(3, visited.size());
		// Changing the order on a live playlist takes effect at once: from 0, a manual move gives
		// 1.
		s.setPlayOrder(PlayOrder.SEQUENTIAL);
		s.setCurrentIndex(0);
		s.moveToNext(AdvanceMode.MANUAL);
		assertEquals(1, s.getCurrentIndex());
	}

	@Test
	public void indexesOutOfRangeGiveNothing() {
		Playlist p = build(PlayOrder.SEQUENTIAL, RepeatMode.OFF);
		assertFalse(p.isValidIndex(-1));
		assertFalse(p.isValidIndex(3));
		assertTrue(p.isValidIndex(2));
		assertNull(p.getItem(3));
		assertNull(p.getLocation(-1));
		assertNull(p.getCurrentItem());
		assertEquals(-1, p.indexOfLocation("d.ogg"));
		// indexOf finds the item at 2 even though its third field is null where the playlist holds
		// an empty string.
		assertEquals(2, p.indexOf(new AudioItem("c.ogg", "C", null, SourceType.STREAM)));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
	}
}

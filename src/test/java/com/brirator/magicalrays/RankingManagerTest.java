/*
 * Tests of RankingManager's per-stage tables, each row holding a score and three further values.
 * insert returns the row taken or -1, a tie goes above older equal scores, and the tables survive
 * save and a reload. Stages and rows outside the ranges 0..2 and 0..9 are ignored by set and read
 * as 0.
 */
package com.brirator.magicalrays;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingManagerTest extends GameTestBase {
	/**
	 * Formats the top four rows as "score:v1v2v3".
	 */
	private static String table(RankingManager rnk, int stage) {
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < 4; r++) {
			s.append(rnk.v0(stage, r)).append(':').append(rnk.v1(stage, r)).append(rnk.v2(stage, r)).append(rnk.v3(stage, r)).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void insertKeepsTablesSortedAndTheyAreSavedAndLoaded() {
		start();
		RankingManager rnk = activity.rnk;
		assertEquals(0, rnk.insert(1, 50, 1, 1, 1));
		assertEquals(0, rnk.insert(1, 80, 2, 2, 2));
		assertEquals(1, rnk.insert(1, 50, 3, 3, 3)); // a tie goes before the older score
		// A score of 10 lands in row 3, below the two 50s.
		assertEquals(3, rnk.insert(1, 10, 4, 4, 4));
		assertEquals("80:222 50:333 50:111 10:444", table(rnk, 1));
		// Arguments run stage, row, score, then the three values, as the "7:896" row below shows.
		rnk.set(2, 0, 7, 8, 9, 6);
		rnk.save();
		// A new manager with 3 stages and 10 rows reads the saved tables back.
		RankingManager loaded = new RankingManager(activity, 3, 10);
		assertEquals("80:222 50:333 50:111 10:444", table(loaded, 1));
		assertEquals("7:896 0:000 0:000 0:000", table(loaded, 2));
	}

	@Test
	public void scoresThatDoNotPlaceAndOutOfRangeAreRefused() {
		start();
		RankingManager rnk = activity.rnk;
		// Ten scores of 100 fill stage 0, so 99 cannot place.
		for (int i = 0; i < 10; i++) rnk.insert(0, 100, 0, 0, 0);
		assertEquals(-1, rnk.insert(0, 99, 0, 0, 0));
		assertEquals(-1, rnk.insert(3, 100, 0, 0, 0));
		assertEquals(-1, rnk.insert(-1, 100, 0, 0, 0));
		// Row 10 and stage 3 are outside the tables, so both calls change nothing.
		rnk.set(0, 10, 5, 5, 5, 5);
		rnk.set(3, 0, 5, 5, 5, 5);
		assertEquals(100, rnk.v0(0, 9));
		assertEquals(0, rnk.v0(0, 10));
		assertEquals(0, rnk.v1(3, 0));
		assertEquals(0, rnk.v2(0, -1));
		assertEquals(0, rnk.v3(-1, 0));
	}
}

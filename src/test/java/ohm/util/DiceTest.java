/*
 * Checks Dice by sampling many rolls: a roll of several dice stays between the dice count plus the
 * bonus and the count times the sides plus the bonus, and reaches each value in between. The
 * static roll covers 1 to n, openRoll throws again on a 20, and toString writes the count, the
 * sides and any bonus.
 */
package ohm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DiceTest {

	@Test
	public void rollSumsTheDiceAndAddsTheBonus() {
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 2000; i++) {
			int value = new Dice(2, 6, -1).roll();
			// With two six-sided dice and -1, the lowest total is 2-1=1 and the highest is
			// 12-1=11.
			assertTrue(value >= 1 && value <= 11);
			seen.add(value);
		}
		// Every one of the eleven totals must turn up at least once in the 2000 rolls.
		assertEquals(11, seen.size());
		// With no dice, a roll gives just the bonus.
		assertEquals(0, new Dice(0, 0, 0).roll());
		assertEquals(3, new Dice(0, 0, 3).roll());
	}

	@Test
	public void staticRollGivesOneToN() {
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 500; i++) {
			seen.add(Dice.roll(5));
		}
		assertEquals(Set.of(1, 2, 3, 4, 5), seen);
	}

	@Test
	public void openRollRollsAgainOnTwenty() {
		boolean pastTwenty = false;
		for (int i = 0; i < 3000; i++) {
			int value = Dice.openRoll();
			assertTrue(value >= 1);
			// a 20 is always thrown again, so the total is never 20 itself
			assertNotEquals(20, value);
			pastTwenty |= value > 20;
		}
		// At least one total above 20 must turn up, showing that a thrown 20 gets a further throw
		// added.
		assertTrue(pastTwenty);
	}

	@Test
	public void toStringWritesDiceAndBonus() {
		assertEquals("1d6+1", new Dice(1, 6, 1).toString());
		assertEquals("2d10", new Dice(2, 10, 0).toString());
		assertEquals("1d3-1", new Dice(1, 3, -1).toString());
		// With no dice and no bonus, only 0 is written.
		assertEquals("0", new Dice(0, 0, 0).toString());
	}
}

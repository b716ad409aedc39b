package ohm.util;

import java.util.Random;

/**
 * A throw of count dice with the given sides, plus a bonus: 1d6+1 is Dice(1, 6, 1).
 */
public class Dice {

	private static final Random random = new Random();

	private final int count;
	private final int sides;
	private final int bonus;

	public Dice(final int count, final int sides, final int bonus) {
		this.count = count;
		this.sides = sides;
		this.bonus = bonus;
	}

	/**
	 * The sum of count throws plus the bonus; without dice only the bonus.
	 */
	public int roll() {
		int retVal = bonus;
		for (int i = 0; i < count; i++) {
			retVal += roll(sides);
		}
		return retVal;
	}

	/**
	 * 1 to sides, each equally likely.
	 */
	public static int roll(final int sides) {
		return random.nextInt(sides) + 1;
	}

	/**
	 * An open d20: a 20 is thrown again and added, as often as 20 comes up, so 20 and more mark a
	 * critical and 1 a fumble.
	 */
	public static int openRoll() {
		int retVal = 0;
		int throwValue;
		do {
			throwValue = roll(20);
			retVal += throwValue;
		} while (throwValue == 20);
		return retVal;
	}

	/**
	 * As written on a sheet: 1d6+1, 2d10, 1d3-1, and the bonus alone without dice (0).
	 */
	public String toString() {
		final StringBuilder retVal = new StringBuilder();
		if (count > 0) {
			retVal.append(count).append("d").append(sides);
			if (bonus > 0) {
				retVal.append("+");
			}
			if (bonus != 0) {
				retVal.append(bonus);
			}
		} else {
			retVal.append(bonus);
		}
		return retVal.toString();
	}
}

package unnamed;

import java.util.Random;

/** Places the enemy cards shown on the enemies' ground of the map. */
public final class Dice
{
	private static final Random random = new Random();

	/** A card's x on the enemies' ground. */
	public static int roll()
	{
		return 250 + random.nextInt(110);
	}

	/** Card i's y: one lane a card, so cards stand apart. */
	public static int rollFor(int i)
	{
		return 12 + i % 5 * 40 + random.nextInt(6);
	}
}

package unnamed;

/** The game's state and the player's profile. */
public final class GameState
{
	/** 0 running, 2 loading or won, 3 lost, 4 stage 0 finished. */
	public static int state;
	public static boolean paused;
	public static GameState profile = new GameState();

	/** Bought content: unlocks[1] == 1 opens slots 4-9. */
	public int unlocks[] = new int[2];
	/**
	 * Stage 0's chapter, level and unlocked unit count at 0-2; stage 1's chapter (its own, 4), level
	 * and unlocked unit count at 9-11.
	 */
	public int records[] = {0, 0, 1, 0, 0, 0, 0, 0, 0, 4, 0, 10};

	public int[] currentProgress()
	{
		return new int[] {records[0], records[1], records[2]};
	}
}

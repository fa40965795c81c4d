package unnamed;

/** Settings of the level being played. */
public final class Config
{
	/** Night levels (chapter 2) allow the night-only units. */
	public static boolean nightMode;
}

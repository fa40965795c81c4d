package unnamed;

/** An enemy: a card on the enemies' ground before the battle, a walking piece in it. */
public final class Card extends Unit
{
	/** Enemy type ids: [chapter - 1] for chapters 1-3 and [3] for stage 1, by level. */
	public static final int levelTable[][][] = {
		{{0}, {0, 1}, {0, 1}, {1, 3}, {0, 1, 3}},
		{{0, 1}, {1, 2}, {0, 2, 3}, {1, 2, 3}, {2, 3, 4}},
		{{1, 2}, {2, 3}, {2, 4}, {3, 4}, {2, 4, 5}},
		{{0, 1, 2}, {1, 3, 4}, {2, 4, 5}, {3, 4, 5}, {1, 2, 3, 4, 5}}};

	public Card(UnitType type)
	{
		super(type);
		activate();
	}
}

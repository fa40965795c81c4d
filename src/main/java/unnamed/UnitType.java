package unnamed;

/** The figures of a unit or enemy type. */
public final class UnitType
{
	/** cost, category (1 = night only), hp, attack, ticks between attacks, speed of the 20 unit types */
	public static final UnitType units[] = build("\u690D\u7269", new int[][] {
		{50, 0, 60, 10, 20, 0}, {25, 0, 200, 0, 1, 0}, {75, 0, 60, 15, 20, 0}, {100, 0, 80, 20, 25, 0},
		{50, 0, 300, 0, 1, 0}, {125, 0, 60, 30, 30, 0}, {150, 0, 80, 25, 15, 0}, {75, 0, 400, 0, 1, 0},
		{100, 0, 70, 12, 8, 0}, {25, 1, 50, 15, 20, 0}, {75, 1, 60, 25, 20, 0}, {50, 1, 300, 0, 1, 0},
		{125, 1, 70, 40, 25, 0}, {175, 0, 90, 30, 15, 0}, {100, 0, 500, 0, 1, 0}, {200, 0, 80, 50, 25, 0},
		{150, 0, 100, 20, 10, 0}, {225, 0, 90, 60, 20, 0}, {250, 0, 600, 5, 10, 0}, {300, 0, 120, 80, 20, 0}});
	/** the same figures of the enemy types; attack is a bite */
	public static final UnitType enemies[] = build("\u50F5\u5C38", new int[][] {
		{0, 0, 100, 10, 10, 1}, {0, 0, 180, 10, 10, 1}, {0, 0, 300, 15, 10, 1},
		{0, 0, 120, 20, 10, 2}, {0, 0, 500, 20, 12, 1}, {0, 0, 800, 30, 12, 1}});

	public final int id, cost, category, hp, attack, reload, speed;
	public final String name;

	private UnitType(int id, String name, int f[])
	{
		this.id = id;
		this.name = name;
		cost = f[0];
		category = f[1];
		hp = f[2];
		attack = f[3];
		reload = f[4];
		speed = f[5];
	}

	private static UnitType[] build(String name, int table[][])
	{
		UnitType types[] = new UnitType[table.length];
		for (int i = 0; i < table.length; i++)
			types[i] = new UnitType(i, name + (i + 1), table[i]);
		return types;
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/** A unit of the player's: an entry of the catalog, a chosen slot, or a piece placed on the lawn. */
public class Unit
{
	public final UnitType type;
	/** In the catalog: 0 free, 1 chosen, 2 locked. */
	public int state;
	/** Map position and hit points once on the field. */
	public int x, y, hp;
	private int frame;

	public Unit(UnitType type)
	{
		this.type = type;
	}

	public void draw(Graphics g, int x, int y)
	{
		g.setColor(this instanceof Card ? 0x806040 : type.category == 1 ? 0x8050C0 : 0x40A040);
		g.fillRoundRect(x, y + (frame++ >> 3 & 1), 26, 34, 8, 8);
		g.setColor(0xFFFFFF);
		g.setFont(GfxUtil.font);
		g.drawString(String.valueOf(type.id + 1), x + 13, y + 10, Graphics.TOP | Graphics.HCENTER);
	}

	/** Greys a slot that cannot be used now. */
	public static void drawDisabled(Graphics g, int x, int y)
	{
		g.setColor(0x808080);
		for (int i = 0; i < 34; i += 2)
			g.drawLine(x, y + i, x + 25, y + i);
	}

	/** The held unit comes to life. */
	public void activate()
	{
		reset();
		hp = type.hp;
	}

	public void reset()
	{
		frame = 0;
	}
}

package com.client.siege;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Card;
import unnamed.Config;
import unnamed.GameState;
import unnamed.GfxUtil;
import unnamed.Unit;
import unnamed.UnitType;

/** The rules of a level: the catalog and chosen units, the wave of enemies, energy and results. */
public final class Battle
{
	public int chapter;
	public int level;
	public int unlockedIndex;
	public Vector chosenUnits = new Vector();
	public Vector backSprites = new Vector();
	public Vector frontSprites = new Vector();
	public static Vector effects = new Vector();
	public static int energy;
	/** Index is the unit type id; state 0 free, 1 chosen, 2 locked. */
	public Unit catalog[] = new Unit[20];
	private SiegeScreen screen;
	private int stage;
	private int wave[];
	private int entered;
	private int clock;

	public Battle()
	{
		for (int i = 0; i < 20; i++)
			catalog[i] = createUnit(i);
	}

	public void setScreen(SiegeScreen screen)
	{
		this.screen = screen;
	}

	/** Clears the field; the chosen units stay. */
	public void reset()
	{
		backSprites.removeAllElements();
		frontSprites.removeAllElements();
		effects.removeAllElements();
		entered = 0;
		clock = 0;
	}

	/** Sets the level, locks the catalog from index unlocked on and builds the wave. */
	public void load(int stage, int chapter, int level, int unlocked)
	{
		this.stage = stage;
		this.chapter = chapter;
		this.level = level;
		for (int i = 0; i < 20; i++)
			if (i >= unlocked)
				catalog[i].state = 2;
			else
			if (catalog[i].state == 2)
				catalog[i].state = 0;
		int ids[] = stage == 1 ? Card.levelTable[3][level % 5] : chapter == 0 ? new int[1] : Card.levelTable[chapter - 1][level];
		wave = new int[3 + level % 5 + 2 * chapter];
		for (int i = 0; i < wave.length; i++)
			wave[i] = ids[i % ids.length];
	}

	public void loadResources()
	{
		GfxUtil.loadImage("/lock.png");
	}

	public void start()
	{
		clock = 0;
	}

	/** One tick: energy grows, enemies enter, walk and eat, units shoot, the dead leave. */
	public void update()
	{
		if (GameState.paused || PopupManager.current != null || GameState.state != 0)
			return;
		clock++;
		if (clock % 8 == 0)
			energy += 5;
		if (entered < wave.length && clock % 100 == 40)
		{
			Card card = createCard(wave[entered]);
			card.x = MapView.WIDTH;
			card.y = MapView.LAWN_Y + entered++ * 2 % 5 * MapView.CELL + 3;
			frontSprites.addElement(card);
		}
		for (int i = frontSprites.size() - 1; i >= 0; i--)
		{
			Card card = (Card)frontSprites.elementAt(i);
			if (card.hp <= 0)
			{
				frontSprites.removeElementAt(i);
				continue;
			}
			Unit unit = nearest(backSprites, card.y, card.x - 30, card.x);
			if (unit == null)
				card.x -= card.type.speed;
			else
			if (clock % card.type.reload == 0)
				unit.hp -= card.type.attack;
			if (card.x < 0)
				GameState.state = 3;
		}
		for (int i = backSprites.size() - 1; i >= 0; i--)
		{
			Unit unit = (Unit)backSprites.elementAt(i);
			if (unit.hp <= 0)
			{
				backSprites.removeElementAt(i);
				continue;
			}
			Unit target = nearest(frontSprites, unit.y, unit.x, MapView.WIDTH);
			if (target != null && unit.type.attack > 0 && clock % unit.type.reload == 0)
			{
				target.hp -= unit.type.attack;
				effects.addElement(new int[] {target.x, target.y, 0});
			}
		}
	}

	/** The piece of pieces in row y nearest to from, up to to. */
	private static Unit nearest(Vector pieces, int y, int from, int to)
	{
		Unit found = null;
		for (int i = 0; i < pieces.size(); i++)
		{
			Unit unit = (Unit)pieces.elementAt(i);
			if (unit.y == y && unit.x >= from && unit.x <= to && (found == null || unit.x < found.x))
				found = unit;
		}
		return found;
	}

	public void updateEffects()
	{
		for (int i = effects.size() - 1; i >= 0; i--)
			if (++((int[])effects.elementAt(i))[2] > 4)
				effects.removeElementAt(i);
	}

	/** 0 while the level runs; once the whole wave is dead 1 (stage 0), 2 (stage 1) or 100 (last level). */
	public int checkResult()
	{
		if (entered < wave.length || frontSprites.size() > 0)
			return 0;
		return stage == 1 ? 2 : chapter == 3 && level == 4 ? 100 : 1;
	}

	/** Records the won level: the next level, and in stage 0 the next unit unlocked. */
	public void endLevel()
	{
		int records[] = GameState.profile.records;
		if (stage == 1)
		{
			records[10] = level + 1;
			return;
		}
		if (records[2] < 20)
			unlockedIndex = records[2]++;
		if (level < 4 || chapter < 3)
		{
			records[0] = level < 4 ? chapter : chapter + 1;
			records[1] = (level + 1) % 5;
		}
	}

	/** Adds catalog entry i to the first open slot when it is free. */
	public void chooseUnit(int i)
	{
		if (catalog[i].state == 0 && chosenUnits.size() < (GameState.profile.unlocks[1] == 1 ? 10 : 4))
		{
			catalog[i].state = 1;
			chosenUnits.addElement(catalog[i]);
		}
	}

	/** Removes the unit of slot, freeing its catalog entry; false when the slot is empty. */
	public boolean removeChosen(int slot)
	{
		if (slot >= chosenUnits.size())
			return false;
		((Unit)chosenUnits.elementAt(slot)).state = 0;
		chosenUnits.removeElementAt(slot);
		return true;
	}

	/** The catalog in 4 rows of 5: chosen greyed, locked with a lock, the cursor framed. */
	public void drawCatalog(Graphics g, int x, int y, int cursor)
	{
		for (int i = 0; i < 20; i++)
		{
			int cx = x + i % 5 * 35;
			int cy = y + i / 5 * 42;
			catalog[i].draw(g, cx, cy);
			if (catalog[i].state == 1)
				Unit.drawDisabled(g, cx, cy);
			else
			if (catalog[i].state == 2)
				GfxUtil.drawImage(g, GfxUtil.loadImage("/lock.png"), cx + 4, cy + 5, 0);
			if (i == cursor)
				GfxUtil.drawImage(g, GfxUtil.loadImage("/s_szk.png"), cx - 3, cy - 1, 0);
		}
	}

	/** The type id of the unit in slot, or -1 when it is dearer than the energy or night-only by day. */
	public int unitIdAt(int slot)
	{
		Unit unit = (Unit)chosenUnits.elementAt(slot);
		return unit.type.cost > energy || !Config.nightMode && unit.type.category == 1 ? -1 : unit.type.id;
	}

	public Unit createUnit(int id)
	{
		return new Unit(UnitType.units[id]);
	}

	public Card createCard(int id)
	{
		return new Card(UnitType.enemies[id]);
	}

	public Unit describeUnit(int id)
	{
		return catalog[id];
	}

	public Card describeCard(int id)
	{
		return createCard(id);
	}

	/** Name and figures of a unit; night-only units are marked. */
	public static void drawUnitInfo(Graphics g, int x, int y, Unit unit)
	{
		g.setColor(0xFFFFFF);
		PopupManager.drawText(g, unit.type.name + (unit.type.category == 1 ? " \u591C\u95F4" : "") + " \u80FD\u91CF " + unit.type.cost
			+ " \u751F\u547D " + unit.type.hp + " \u653B\u51FB " + unit.type.attack, x, y, 200);
	}

	public static void drawCardInfo(Graphics g, int x, int y, Card card)
	{
		g.setColor(0xFFFFFF);
		PopupManager.drawText(g, card.type.name + " \u751F\u547D " + card.type.hp + " \u653B\u51FB " + card.type.attack + " \u901F\u5EA6 " + card.type.speed, x, y, 200);
	}

	/** Puts unit on a free lawn cell and pays its cost; false when it cannot. */
	public boolean placeUnit(Unit unit, int col, int row)
	{
		int x = col * MapView.CELL + 7;
		int y = MapView.LAWN_Y + row * MapView.CELL + 3;
		if (col < 0 || col > 5 || row < 0 || row > 4 || unit.type.cost > energy || nearest(backSprites, y, x, x) != null)
			return false;
		energy -= unit.type.cost;
		unit.x = x;
		unit.y = y;
		backSprites.addElement(unit);
		return true;
	}
}

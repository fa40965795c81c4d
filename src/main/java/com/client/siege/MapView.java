package com.client.siege;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Card;
import unnamed.GfxUtil;
import unnamed.ScreenSize;
import unnamed.Unit;

/**
 * The map, wider than the screen: the lawn of the battle (5 rows of 6 cells) on the left, the
 * enemies' ground on the right. The scroll offset is shared by all drawing.
 */
public final class MapView
{
	static final int WIDTH = 400;
	static final int CELL = 40;
	static final int LAWN_Y = 10;
	private static int offset;
	public int targetCol;
	public int targetRow;
	private final Battle battle;

	public MapView(Battle battle)
	{
		this.battle = battle;
	}

	public void reset()
	{
		offset = 0;
		targetCol = 2;
		targetRow = 3;
	}

	/** Draws the map at the scroll offset; the lawn is darker at night. */
	public void draw(Graphics g, int x, int y)
	{
		g.setColor(0x806848);
		g.fillRect(x, y, ScreenSize.width, ScreenSize.height);
		int dark = battle.chapter == 2 ? 0x202020 : 0;
		for (int i = 0; i < 30; i++)
		{
			g.setColor(((i + i / 6) & 1) == 0 ? 0x50B040 - dark : 0x40A030 - dark);
			g.fillRect(x + i % 6 * CELL - offset, y + LAWN_Y + i / 6 * CELL, CELL, CELL);
		}
	}

	/** Moves the map by dx within its bounds; false when it is already at the bound. */
	public static boolean scroll(int dx)
	{
		int old = offset;
		offset = Math.max(0, Math.min(WIDTH - ScreenSize.width, offset + dx));
		return offset != old;
	}

	public static boolean canScrollLeft()
	{
		return offset > 0;
	}

	public static boolean canScrollRight()
	{
		return offset < WIDTH - ScreenSize.width;
	}

	/** Draws pieces at their map positions. */
	public static void drawSprites(Graphics g, Vector sprites)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Unit unit = (Unit)sprites.elementAt(i);
			unit.draw(g, unit.x - offset + 1, unit.y + 1);
		}
	}

	/** Draws the hits, {x, y, age} each, growing with age. */
	public static void drawEffects(Graphics g, Vector effects)
	{
		g.setColor(0xFFF040);
		for (int i = 0; i < effects.size(); i++)
		{
			int e[] = (int[])effects.elementAt(i);
			g.fillArc(e[0] - offset + 8 - e[2], e[1] + 12 - e[2], 8 + 2 * e[2], 8 + 2 * e[2], 0, 360);
		}
	}

	/** Draws the enemy cards at their positions, the one at highlight framed. */
	public static void drawCards(Graphics g, Card cards[], int highlight)
	{
		for (int i = 0; i < cards.length; i++)
		{
			cards[i].draw(g, cards[i].x - offset, cards[i].y);
			if (i == highlight)
				GfxUtil.drawImage(g, GfxUtil.loadImage("/s_szk.png"), cards[i].x - offset - 3, cards[i].y - 1, 0);
		}
	}

	/** Draws the held unit in the target cell. */
	public void drawPlacement(Graphics g, Unit unit)
	{
		int x = targetCol * CELL - offset + 1;
		int y = LAWN_Y + targetRow * CELL + 1;
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, CELL - 1, CELL - 1);
		unit.draw(g, x + 7, y + 3);
	}

	/** Moves the target cell inside the lawn. */
	public void handleKey(int key)
	{
		if (key == 1024 || key == 4)
			targetRow--;
		else
		if (key == 2048 || key == 256)
			targetRow++;
		else
		if (key == 4096 || key == 16)
			targetCol--;
		else
		if (key == 8192 || key == 64)
			targetCol++;
		targetRow = Math.max(0, Math.min(4, targetRow));
		targetCol = Math.max(0, Math.min(5, targetCol));
	}
}

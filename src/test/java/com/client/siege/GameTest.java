/*
 * Plays the game headlessly in an emulator: startPhone boots the MIDlet once and keeps its
 * AppController, and backToMenu resets the shared statics around every test. Tests mostly drive
 * their own SiegeScreen with tick and handleKey and read private fields by reflection, while
 * until, play and win step it to a mode, a level or a result.
 */
package com.client.siege;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import billing.Billing;
import unnamed.Card;
import unnamed.Config;
import unnamed.GameState;
import unnamed.Unit;

/** Plays the game in the emulator: the MIDlet starts as on the phone, and each screen gets the loop's ticks and keys. */
public class GameTest
{
	/**
	 * These are the bits keyPressed builds: game actions give bits 10-14, and codes -6, -7 and -8
	 * give bits 15, 16 and 19.
	 */
	static final int UP = 1024, DOWN = 2048, LEFT = 4096, RIGHT = 8192, FIRE = 16384, INFO = 32768, MENU = 65536, CLEAR = 524288;
	static AppController app;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", SiegeMIDlet.class.getName()});
		// Waits up to 100 times 50 ms for the constructor to publish instance.
		for (int i = 0; i < 100 && AppController.instance == null; i++)
			Thread.sleep(50);
		app = AppController.instance;
	}

	@Before
	@After
	public void backToMenu()
	{
		// Holding app's lock keeps a loop tick or paint out of the reset; setState(1) makes the
		// menu current, and its tick does nothing.
		synchronized (app)
		{
			app.setState(1);
			GameState.profile = new GameState();
			GameState.state = 0;
			GameState.paused = false;
			PopupManager.current = null;
			Billing.paid = false;
			Screen.soundEnabled = true;
		}
	}

	static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int mode(SiegeScreen s) throws Exception
	{
		return ((Integer)get(s, "mode")).intValue();
	}

	static void until(SiegeScreen s, int mode) throws Exception
	{
		// Ticks at most 300 times; on a timeout the assert reports which mode was reached.
		for (int i = 0; i < 300 && mode(s) != mode; i++)
			s.tick();
		assertEquals(mode, mode(s));
	}

	static void keys(SiegeScreen s, int... keys)
	{
		for (int k : keys)
			s.handleKey(k);
	}

	/** Draws s as the canvas would, which fails on a missing image or a region past its edge. */
	static void draw(Screen s)
	{
		s.render(Image.createImage(240, 320).getGraphics());
	}

	/** Starts stage, chapter, level, through the grid (unit 2 chosen) where the level has one. */
	static SiegeScreen play(int stage, int chapter, int level) throws Exception
	{
		int records[] = GameState.profile.records;
		records[0] = chapter;
		records[1] = records[10] = level;
		// Gives five unlocked units, and records[10] is the level for stage 1. Chapter 0 of stage
		// 0 has no grid, so only other levels wait for mode 6 and get the grid keys.
		records[2] = 5;
		SiegeScreen s = new SiegeScreen(app);
		s.setStage(stage);
		if (stage == 1 || chapter > 0)
		{
			until(s, 6);
			keys(s, FIRE, LEFT, LEFT, LEFT, UP, UP, FIRE);
		}
		until(s, 5);
		return s;
	}

	static Battle battle(SiegeScreen s) throws Exception
	{
		return (Battle)get(s, "battle");
	}

	/** Ticks until the result, every enemy killed as it comes. */
	static void win(SiegeScreen s) throws Exception
	{
		Vector enemies = battle(s).frontSprites;
		// Battle.update does nothing while a popup is current. The longest wave played, chapter 3
		// level 4, has 3 + 4 + 6 = 13 enemies, the last entering at clock 1240, well inside 3000
		// ticks.
		PopupManager.current = null;
		for (int i = 0; i < 3000 && ((Integer)get(s, "lastReward")).intValue() == 0; i++)
		{
			for (int j = 0; j < enemies.size(); j++)
				((Unit)enemies.elementAt(j)).hp = 0;
			s.tick();
		}
	}

	static int popup() throws Exception
	{
		// The loading popup's id is also -1.
		return PopupManager.current == null ? -1 : ((Integer)get(PopupManager.current, "id")).intValue();
	}

	@Test
	public void startShowsMainMenuAndKeysStartAStage() throws Exception
	{
		synchronized (app)
		{
			assertSame(app.menuPanel, app.screen);
			draw(app.screen);
			// KEY_NUM8 gives bit 256, which the menu reads as down. -5 goes through getGameAction
			// and must map to FIRE to start stage 1.
			app.keyPressed(Canvas.KEY_NUM8);
			app.keyPressed(-5);
			assertTrue(app.screen instanceof SiegeScreen);
			assertEquals(1, ((Integer)get(app.screen, "stage")).intValue());
			assertEquals(15, mode((SiegeScreen)app.screen));
		}
	}

	@Test
	public void chainLoadsScrollsAndReachesBattle() throws Exception
	{
		SiegeScreen s = new SiegeScreen(app);
		s.setStage(0);
		draw(s);
		until(s, 4);
		draw(s);
		// The map is 400 wide against a 240-pixel screen, so it can scroll right by up to 160.
		assertTrue(MapView.canScrollRight());
		until(s, 5);
		assertFalse(MapView.canScrollLeft());
		assertEquals(1, battle(s).chosenUnits.size());
		s = play(0, 1, 0);
		assertEquals(2, ((Unit)battle(s).chosenUnits.elementAt(0)).type.id);
		assertFalse(MapView.canScrollLeft());
	}

	@Test
	public void gridChoosesRemovesClearsAndShowsHints() throws Exception
	{
		GameState.profile.records[0] = 1;
		GameState.profile.records[2] = 5;
		SiegeScreen s = new SiegeScreen(app);
		s.setStage(0);
		until(s, 6);
		Battle b = battle(s);
		keys(s, FIRE, FIRE, DOWN, LEFT, LEFT, FIRE);
		assertEquals(1, b.chosenUnits.size());
		// records[2] = 5 makes Battle.load lock index 5 onward.
		assertEquals(2, b.catalog[5].state);
		keys(s, INFO, DOWN);
		assertNotNull(get(s, "hintUnit"));
		draw(s);
		keys(s, MENU, UP, FIRE);
		assertNull(get(s, "hintUnit"));
		assertEquals(2, b.chosenUnits.size());
		keys(s, UP, UP, FIRE);
		assertEquals(0, b.catalog[2].state);
		assertEquals(1, b.chosenUnits.size());
		keys(s, LEFT, DOWN, FIRE, UP, FIRE);
		assertEquals(0, b.chosenUnits.size());
		assertEquals(6, mode(s));
		keys(s, UP, UP, UP, UP, INFO);
		assertNotNull(get(s, "hintCard"));
		draw(s);
	}

	@Test
	public void lockedSlotAsksPurchaseAndOnlyPaidUnlocks() throws Exception
	{
		GameState.profile.records[0] = 1;
		SiegeScreen s = new SiegeScreen(app);
		s.setStage(0);
		until(s, 6);
		keys(s, UP, FIRE);
		// While the prompt is up, keys go to it and not to the screen. An unpaid confirm and then
		// a cancel leave unlocks[1] at 0, and only a paid confirm sets it.
		app.keyPressed(-6);
		keys(s, FIRE);
		app.keyPressed(-7);
		assertEquals(0, GameState.profile.unlocks[1]);
		Billing.paid = true;
		keys(s, FIRE);
		app.keyPressed(-7);
		assertEquals(0, GameState.profile.unlocks[1]);
		keys(s, FIRE);
		app.keyPressed(-6);
		assertEquals(1, GameState.profile.unlocks[1]);
		assertSame(app.menuPanel, app.screen);
	}

	@Test
	public void battlePlacesPaysDropsScrollsAndFights() throws Exception
	{
		SiegeScreen s = play(0, 0, 1);
		Battle b = battle(s);
		PopupManager.current = null;
		keys(s, LEFT, FIRE, UP, UP, UP, FIRE);
		assertEquals(50, Battle.energy);
		assertEquals(1, b.backSprites.size());
		keys(s, FIRE, UP, UP, UP, FIRE);
		assertNotNull(get(s, "selectedUnit"));
		draw(s);
		keys(s, CLEAR);
		assertNull(get(s, "selectedUnit"));
		// Every unit type costs at least 25.
		Battle.energy = 20;
		keys(s, FIRE);
		assertNull(get(s, "selectedUnit"));
		// 8 and 2 are the bits of number keys 3 and 1.
		keys(s, 8);
		assertTrue(MapView.canScrollLeft());
		keys(s, 2);
		assertFalse(MapView.canScrollLeft());
		Unit first = null;
		boolean hit = false;
		for (int i = 0; i < 400 && (first == null || b.frontSprites.contains(first)); i++)
		{
			s.tick();
			if (first == null && b.frontSprites.size() > 0)
				first = (Unit)b.frontSprites.elementAt(0);
			hit |= Battle.effects.size() > 0;
		}
		assertTrue(hit);
		assertFalse(b.frontSprites.contains(first));
		assertTrue(Battle.energy > 20);
		draw(s);
	}

	@Test
	public void tutorialShowsItsStepsInOrderWhileTheBattleWaits() throws Exception
	{
		SiegeScreen s = play(0, 0, 0);
		assertEquals(0, popup());
		draw(s);
		// Popup 0 holds Battle.update back, so energy has not grown from its start.
		for (int i = 0; i < 20; i++)
			s.tick();
		assertEquals(100, Battle.energy);
		keys(s, FIRE, LEFT);
		assertEquals(1, popup());
		keys(s, FIRE, RIGHT, LEFT);
		assertEquals(2, popup());
		keys(s, 32, FIRE);
		assertEquals(3, popup());
		keys(s, INFO, FIRE);
		assertEquals(4, popup());
	}

	@Test
	public void winShowsPopupsAndRewardThenFireLoadsTheNextChapter() throws Exception
	{
		SiegeScreen s = play(0, 0, 4);
		win(s);
		assertEquals(19, popup());
		keys(s, FIRE);
		assertEquals(10, popup());
		keys(s, FIRE);
		assertEquals(-1, popup());
		int records[] = GameState.profile.records;
		// endLevel after level 4 sets records[0] to chapter + 1 = 1 and records[1] to (4 + 1) % 5
		// = 0, and raises records[2] from 5 to 6. Popup 10 is the ending of chapter (10 - 7) >> 1
		// = 1.
		assertEquals(1, records[0]);
		assertEquals(0, records[1]);
		assertEquals(6, records[2]);
		assertEquals(5, battle(s).unlockedIndex);
		draw(s);
		keys(s, 8);
		assertEquals(5, mode(s));
		keys(s, FIRE);
		until(s, 4);
		assertEquals(1, battle(s).chapter);
		assertEquals(0, battle(s).level);
	}

	@Test
	public void lossAndLastLevelLeaveForTheMenuOnAKey() throws Exception
	{
		SiegeScreen s = play(0, 0, 1);
		PopupManager.current = null;
		// No units stand in the way: the enemy enters at x 400, walks 1 a tick and crosses x 0
		// about 400 ticks later.
		for (int i = 0; i < 1000 && GameState.state == 0; i++)
			s.tick();
		assertEquals(3, GameState.state);
		draw(s);
		keys(s, 8);
		assertSame(app.menuPanel, app.screen);
		s = play(0, 3, 4);
		win(s);
		// checkResult gives 100 for chapter 3 level 4, and endLevel leaves records[0] and [1]
		// where play set them.
		assertEquals(4, GameState.state);
		assertEquals(3, GameState.profile.records[0]);
		assertEquals(4, GameState.profile.records[1]);
		draw(s);
		keys(s, FIRE, 8);
		assertSame(app.menuPanel, app.screen);
	}

	@Test
	public void stageOneCyclesItsTableAndShowsNoNewUnit() throws Exception
	{
		SiegeScreen s = play(1, 4, 4);
		Battle b = battle(s);
		assertEquals(4, b.chapter);
		// Stage 1 reads levelTable[3] at level % 5: level 4 has 5 ids, and level 5 wraps to row 0
		// with 3.
		assertEquals(5, ((Card[])get(s, "enemyCards")).length);
		win(s);
		assertEquals(20, popup());
		keys(s, FIRE);
		assertEquals(-1, popup());
		// Stage 1's endLevel only sets records[10], so records[2] stays 5.
		assertEquals(5, GameState.profile.records[10]);
		assertEquals(5, GameState.profile.records[2]);
		draw(s);
		keys(s, FIRE);
		until(s, 4);
		assertEquals(5, b.level);
		assertEquals(3, ((Card[])get(s, "enemyCards")).length);
	}

	@Test
	public void gameMenuResumesRestartsHelpsMutesAndQuits() throws Exception
	{
		synchronized (app)
		{
			SiegeScreen s = play(0, 0, 1);
			PopupManager.current = null;
			keys(s, MENU);
			assertTrue(GameState.paused);
			draw(s);
			Object music = Screen.player;
			keys(s, FIRE);
			assertFalse(GameState.paused);
			assertNotSame(music, Screen.player);
			keys(s, MENU, DOWN, DOWN, DOWN, FIRE);
			assertFalse(Screen.soundEnabled);
			keys(s, MENU);
			assertFalse(((Boolean)get(s, "menuOpen")).booleanValue());
			assertNotEquals(javax.microedition.media.Player.STARTED, Screen.player.midi.getState());
			keys(s, MENU, DOWN, DOWN, FIRE);
			assertSame(app.menuPanel, app.screen);
			assertEquals(1, get(app.menuPanel, "page"));
			draw(app.menuPanel);
			app.menuPanel.handleKey(FIRE);
			keys(s, DOWN, DOWN, FIRE);
			assertEquals(2, get(app.menuPanel, "page"));
			app.menuPanel.handleKey(FIRE);
			assertSame(s, app.screen);
			keys(s, UP, UP, UP, FIRE);
			assertEquals(15, mode(s));
			until(s, 5);
			keys(s, FIRE, MENU, UP, FIRE);
			assertSame(app.menuPanel, app.screen);
		}
	}

	@Test
	public void slotsUnitsAndEnemiesFollowTheRules()
	{
		Battle b = new Battle();
		b.load(0, 1, 0, 12);
		b.reset();
		b.start();
		for (int i = 0; i < 5; i++)
			b.chooseUnit(new int[] {0, 1, 3, 9, 4}[i]);
		// There are four slots until unlocks[1] is 1, so the fifth choice is refused. Unit 9 is
		// night-only, so unitIdAt gives -1 by day.
		assertEquals(4, b.chosenUnits.size());
		GameState.profile.unlocks[1] = 1;
		b.chooseUnit(4);
		assertEquals(5, b.chosenUnits.size());
		Battle.energy = 100;
		Config.nightMode = false;
		assertEquals(-1, b.unitIdAt(3));
		Config.nightMode = true;
		assertEquals(9, b.unitIdAt(3));
		assertFalse(b.placeUnit(b.createUnit(0), 6, 0));
		Battle.energy = 40;
		assertFalse(b.placeUnit(b.createUnit(0), 1, 0));
		Unit wall = b.createUnit(1);
		wall.activate();
		// activate gives the wall 200 hp; with hp 0 it would be removed on the first update. The
		// wall stands at x 7 in the first enemy's lane, so the enemy stops at x 37 = 7 + 30 and
		// bites until the wall dies.
		assertTrue(b.placeUnit(wall, 0, 0));
		for (int i = 0; i < 2000 && b.backSprites.size() > 0; i++)
			b.update();
		Unit enemy = (Unit)b.frontSprites.elementAt(0);
		assertTrue(enemy.x > wall.x && enemy.x <= wall.x + 30);
	}
}

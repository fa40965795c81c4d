/*
 * Runs one siege level from loading through unit selection, the map scroll, the battle and its
 * result, switching between numbered modes. setStage starts at mode 15 (loading), whose ticks
 * build or reuse the Battle and MapView before moving to mode 4. Mode 4 scrolls the map and then
 * opens mode 6 (unit selection grid) or, after scrolling back, mode 5 (battle). render, handleKey
 * and tick each branch on mode and share the cursor, menu and hint fields with the static
 * GameState, Battle.energy and PopupManager.current. Every mode change must go through setMode,
 * which runs the entry steps for the new mode before it stores it.
 */
package com.client.siege;

import javax.microedition.lcdui.Graphics;

import unnamed.Card;
import unnamed.Config;
import unnamed.Dice;
import unnamed.GameState;
import unnamed.GfxUtil;
import unnamed.Navigator;
import unnamed.ScreenSize;
import unnamed.Unit;

public final class SiegeScreen extends Screen
{
	public SiegeScreen(AppController controller)
	{
		// Mode 1 has no case in render, handleKey or tick, so the screen does nothing until
		// setStage is called.
		this.mode = 1;
		this.animFrame = 0;
		this.hintCard = null;
		this.hintUnit = null;
		this.cursorRow = 0;
		this.cursorCol = 0;
		this.selectedUnit = null;
		this.lastReward = 0;
		this.tutorialStep = 0;
		this.dialogTicks = 0;
		this.enemyCards = null;
		this.menuIndex = 0;
		this.menuOpen = false;
		this.scrollDirection = 1;
		this.controller = controller;
	}
	
	public final void setStage(int stage)
	{
		this.stage = stage;
		// Mode 15 is the loading mode; its tick loads the level and then moves to mode 4.
		setMode(15);
	}
	
	public final void render(Graphics g)
	{
		// Modes without a case draw nothing.
		switch (mode)
		{
			case 4:
				if (mapView == null)
					return;
				// Mode 4 does not check menuOpen; renderSlots still calls renderMenu, which draws
				// only while menuOpen is set.
				mapView.draw(g, 1, 1);
				if (battle.chapter == 2)
				{
					g.setClip(0, 0, ScreenSize.width, 210);
					// Six 36 px tiles cover y 0 to 215, which the clip cuts off at 210.
					for (int i = 0; i < 6; i++)
						GfxUtil.drawImage(g, GfxUtil.loadImage("/tmbg.png"), 0, 36 * i, 0);

					g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
				}
				renderSlots(g, -1);
				renderBadge(g, ScreenSize.width - 50, ScreenSize.height - 100);
				return;

			case 5:
				if (menuOpen)
				{
					renderMenu(g);
					return;
				}
				// Layers are drawn back to front: map, back sprites, effects, slots, energy badge,
				// scroll arrows or placement preview, front sprites, night overlay, result banner,
				// popup, then the reward panel.
				g.setColor(0);
				g.fillRect(1, 1, ScreenSize.width - 2, ScreenSize.height - 2);
				mapView.draw(g, 1, 1);
				MapView.drawSprites(g, battle.backSprites);
				MapView.drawEffects(g, Battle.effects);
				// With no unit being placed, the two-row battle cursor highlights slot row*5+col,
				// for example row 1, column 3 gives slot 8.
				renderSlots(g, selectedUnit == null ? cursorRow * 5 + cursorCol : -1);
				renderBadge(g, ScreenSize.width - 50, ScreenSize.height - 100);
				if (selectedUnit == null)
				{
					// blinking scroll arrows
					if (System.currentTimeMillis() % 600L > 300L)
					{
						if (MapView.canScrollLeft())
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 0, 0, 20, 17, 0, 20, 5, 0);
						if (MapView.canScrollRight())
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 20, 0, 20, 17, 0, ScreenSize.width - 20, 5, Graphics.TOP | Graphics.RIGHT);
					} else
					{
						if (MapView.canScrollLeft())
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 0, 0, 20, 17, 0, 23, 5, 0);
						if (MapView.canScrollRight())
							GfxUtil.drawRegion(g, GfxUtil.loadImage("/t13.png"), 20, 0, 20, 17, 0, ScreenSize.width - 23, 5, Graphics.TOP | Graphics.RIGHT);
					}
				} else
				{
					mapView.drawPlacement(g, selectedUnit);
				}
				MapView.drawSprites(g, battle.frontSprites);
				renderBackground(g);
				// States 3 and 4 take different 24 px rows of /result.png, at source y 0 and 48.
				switch (GameState.state)
				{
					case 3:
						GfxUtil.drawImage(g, GfxUtil.loadImage("/tip.png"), ScreenSize.width >> 1, 100, Graphics.TOP | Graphics.HCENTER);
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/result.png"), 0, 0, 100, 24, 0, ScreenSize.width >> 1, 120, Graphics.TOP | Graphics.HCENTER);
						break;

					case 4:
						GfxUtil.drawImage(g, GfxUtil.loadImage("/tip.png"), ScreenSize.width >> 1, 100, Graphics.TOP | Graphics.HCENTER);
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/result.png"), 0, 48, 100, 24, 0, ScreenSize.width >> 1, 120, Graphics.TOP | Graphics.HCENTER);
						break;

					default:
						break;
				}
				if (PopupManager.current != null)
					PopupManager.current.draw(g);
				// A reward of 100 gives state 4 in tick, so it shows the result banner here and
				// not the reward panel.
				if (lastReward > 0 && lastReward != 100 && GameState.state == 2 && PopupManager.current == null)
				{
					MenuPanel.drawShade(g);
					GfxUtil.drawImage(g, GfxUtil.loadImage("/tip.png"), ScreenSize.width >> 1, 100, Graphics.TOP | Graphics.HCENTER);
					if (System.currentTimeMillis() % 600L > 200L)
						GfxUtil.drawImage(g, GfxUtil.loadImage("/5.png"), ScreenSize.width >> 1, 170, Graphics.BOTTOM | Graphics.HCENTER);
					if (stage == 1)
					{
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/word1.png"), 0, 680, 208, 40, 0, ScreenSize.width >> 1, 105, Graphics.TOP | Graphics.HCENTER);
					} else
					{
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/word1.png"), 0, 720, 208, 40, 0, ScreenSize.width >> 1, 105, Graphics.TOP | Graphics.HCENTER);
						// Stages other than 1 also show the catalog entry at battle.unlockedIndex
						// with its label row from /arm0.png, 15 px per index.
						battle.catalog[battle.unlockedIndex].draw(g, ScreenSize.width - 55, 105);
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/arm0.png"), 0, 15 * battle.unlockedIndex, 74, 15, 0, ScreenSize.width - 55 + 20, 150, Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;

			case 6:
				if (menuOpen)
				{
					renderMenu(g);
					break;
				}
				mapView.draw(g, 1, 1);
				// Enemy cards sit in grid column 5, rows 0 to 3; the row is highlighted only when
				// the cursor is there.
				MapView.drawCards(g, enemyCards, cursorCol == 5 && cursorRow < 4 ? cursorRow : -1);
				renderBackground(g);
				GfxUtil.drawImage(g, GfxUtil.loadImage("/s_bg.png"), 1, 1, 0);
				// Columns 0 to 4 of rows 0 to 3 give catalog indexes 0 to 19; column 5 gives -1,
				// so no catalog entry is highlighted.
				int cursorIndex = cursorCol < 5 ? cursorRow * 5 + cursorCol : -1;
				battle.drawCatalog(g, 10, 30, cursorIndex);
				// cursorIndex - 20 maps grid rows 4-5 onto chosen slots 0-9. For example, row 5, column 2
				// gives 27 - 20 = slot 7.
				renderSlots(g, cursorCol == 5 ? -1 : cursorIndex - 20);
				// Column 5, row 4 is the start button and row 5 is the clear button; these match
				// the selection keys in handleKey.
				renderButton(g, 0, 187, 227, cursorRow == 4 && cursorCol == 5);
				renderButton(g, 2, 187, 265, cursorRow == 5 && cursorCol == 5);
				// A unit hint takes precedence over a card hint, and either one is drawn over the
				// grid until key 65536 closes it.
				if (hintUnit != null)
				{
					GfxUtil.drawImage(g, GfxUtil.loadImage("/s_sm.png"), 1, 100, 0);
					Battle.drawUnitInfo(g, 10, 120, hintUnit);
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/word.png"), 0, 28, 26, 14, 0, ScreenSize.width - 15, 220, Graphics.BOTTOM | Graphics.RIGHT);
					return;
				}
				if (hintCard != null)
				{
					GfxUtil.drawImage(g, GfxUtil.loadImage("/s_sm.png"), 1, 100, 0);
					Battle.drawCardInfo(g, 10, 120, hintCard);
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/word.png"), 0, 28, 26, 14, 0, ScreenSize.width - 15, 220, Graphics.BOTTOM | Graphics.RIGHT);
				}
				return;

			case 15:
				if (PopupManager.current != null && PopupManager.current.isInState(2))
				{
					PopupManager.current.draw(g);
					return;
				}
				break;
		}
	}

	private void renderMenu(Graphics g)
	{
		// Callers such as renderSlots call this on every frame, so the check keeps the menu hidden
		// while it is closed.
		if (!menuOpen)
		{
			return;
		} else
		{
			MenuPanel.drawBackground(g, 0);
			g.setColor(0);
			g.setFont(GfxUtil.font);
			int x = ScreenSize.width >> 1;
			// Rows are 25 px apart from y 70. The focused row uses the 76 px column at source x 71
			// and is shifted 4 px left, and row 3 takes source y 112 while sound is off.
			for (int i = 0; i < 6; i++)
				if (menuIndex == i)
				{
					if (menuIndex == 3 && !Screen.soundEnabled)
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 71, 112, 76, 16, 0, x - 4, 70 + 25 * menuIndex, Graphics.TOP | Graphics.HCENTER);
					else
						GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 71, 16 * menuIndex, 76, 16, 0, x - 4, 70 + 25 * menuIndex, Graphics.TOP | Graphics.HCENTER);
				} else
				if (i == 3 && !Screen.soundEnabled)
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 0, 112, 71, 16, 0, x, 70 + i * 25, Graphics.TOP | Graphics.HCENTER);
				else
					GfxUtil.drawRegion(g, GfxUtil.loadImage("/sytemw.png"), 0, i * 16, 71, 16, 0, x, 70 + i * 25, Graphics.TOP | Graphics.HCENTER);

			// The two flags move 3 px inward and back on a 600 ms cycle beside the focused row.
			if (System.currentTimeMillis() % 600L > 300L)
			{
				GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), 50, 74 + 25 * menuIndex, 0);
				GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.width - 50, 74 + 25 * menuIndex, Graphics.TOP | Graphics.RIGHT);
			} else
			{
				GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), 53, 74 + 25 * menuIndex, 0);
				GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.width - 53, 74 + 25 * menuIndex, Graphics.TOP | Graphics.RIGHT);
			}
			MenuPanel.drawSoftKeys(g, 3, 2);
			return;
		}
	}

	/**
	 * Draws the animated icon, the current energy as digits and the stage info below it.
	 */
	private void renderBadge(Graphics g, int x, int y)
	{
		if (PopupManager.current == null)
			animFrame = animFrame != 100 ? animFrame + 1 : 0;
		GfxUtil.drawRegion(g, GfxUtil.loadImage("/ls.png"), animFrame % 3 * 24, 0, 24, 24, 0, x + 10, y, Graphics.TOP | Graphics.LEFT);
		// val is read before the 9999 clamp below, so the digits come from this copy.
		int val = Battle.energy;
		int numX = x - 2;
		int numY = y + 43;
		// Negative energy draws neither the label nor the digits, only the stage info.
		if (val >= 0)
		{
			if (Battle.energy > 9999)
				Battle.energy = 9999;
			GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), 0, 90, 43, 16, 0, numX, numY, Graphics.TOP | Graphics.LEFT);
			// The digits end at x + 33. For example, 305 draws 5 at x + 27, 0 at x + 21 and 3 at x
			// + 15.
			numX += 35;
			// The loop below draws nothing for 0, so a single 0 glyph is drawn here.
			if (val == 0)
			{
				GfxUtil.drawRegion(g, GfxUtil.loadImage("/number.png"), 0, 0, 6, 7, 0, (numX -= 6), numY + 5, 0);
			}
			// digits are drawn from right to left
			for (; val != 0; val /= 10)
			{
				int digit = val % 10;
				GfxUtil.drawRegion(g, GfxUtil.loadImage("/number.png"), digit * 6, 0, 6, 7, 0, (numX -= 6), numY + 5, 0);
			}
		}
		AppController.drawStageInfo(g, x, y + 60, stage, battle.chapter, battle.level);
	}

	/**
	 * Draws the ten chosen-unit slots in two rows of five; cursorSlot is the slot to highlight,
	 * and -1 or any value outside 0 to 9 highlights none.
	 */
	private void renderSlots(Graphics g, int cursorSlot)
	{
		GfxUtil.drawImage(g, GfxUtil.loadImage("/d_d.png"), 1, ScreenSize.height - 19, Graphics.BOTTOM | Graphics.LEFT);
		int count = battle.chosenUnits == null ? 0 : battle.chosenUnits.size();
		int x = 11;
		int y = 215;
		for (int i = 0; i < 10; i++)
		{
			if (count > i)
			{
				Unit unit = (Unit)battle.chosenUnits.elementAt(i);
				unit.draw(g, x, y);
				// A unit is greyed out in battle when its cost exceeds the current energy, or in
				// any mode when it has category 1 and night mode is off.
				if (mode == 5 && unit.type.cost > Battle.energy || !Config.nightMode && unit.type.category == 1)
					Unit.drawDisabled(g, x, y);
			}
			if (cursorSlot == i)
				GfxUtil.drawImage(g, GfxUtil.loadImage("/s_szk.png"), x - 3, y - 1, 0);
			// Unless unlocks[1] is 1, slots 4 to 9 show a lock; with it set, the limit is 10 and
			// no slot is locked.
			if (i >= (GameState.profile.unlocks[1] != 1 ? 4 : 10))
				GfxUtil.drawImage(g, GfxUtil.loadImage("/lock.png"), x + 4, y + 5, 0);
			// Slots are 35 px apart. After slot 4 the row moves 42 px down, from y 215 to 257, and
			// x returns to 11.
			x += 35;
			if (i == 4)
			{
				y += 42;
				x = 11;
			}
		}

		MenuPanel.drawSoftKeys(g, mode != 6 ? 3 : 0, 1);
		renderMenu(g);
	}

	private static void renderButton(Graphics g, int btnIndex, int x, int y, boolean focused)
	{
		GfxUtil.drawImage(g, GfxUtil.loadImage("/n_ks.png"), 187, y, 0);
		// Each button has two 14 px rows in /kssd.png, so index 0 uses rows 0 and 1 and index 2
		// uses rows 2 and 3, the second one for the focused state.
		GfxUtil.drawRegion(g, GfxUtil.loadImage("/kssd.png"), 0, (btnIndex + (focused ? 1 : 0)) * 14, 30, 14, 0, 193, y + 7, 0);
		if (focused)
			GfxUtil.drawImage(g, GfxUtil.loadImage("/sbutton.png"), 186, y - 2, 0);
	}

	private void setMode(int newMode)
	{
		// Cached images are cleared and a collection is requested on every mode change, before the
		// new mode loads its own resources.
		GfxUtil.clearCache();
		System.gc();
		switch (newMode)
		{
			case 6:
				selectedUnit = null;
				cursorRow = 0;
				// The selection grid opens with the cursor on row 0, column 2.
				cursorCol = 2;
				battle.catalog[0].reset();
				break;

			case 5:
				// Stage 0 shows an intro popup. Chapter 0 level 0 starts the tutorial at step 0
				// and moves tutorialStep to 1; other chapter 0 levels show popup 21; later
				// chapters show one only on level 0, for example chapter 2 shows popup 13 with 3.
				if (stage == 0)
					if (battle.chapter == 0)
					{
						if (battle.level == 0)
						{
							tutorialStep = 0;
							PopupManager.show(tutorialStep++, 2);
						} else
						{
							PopupManager.show(21, 2);
						}
					} else
					if (battle.level == 0)
						PopupManager.show(11 + (battle.chapter - 1 << 1), (battle.chapter << 1) - 1);
				cursorRow = 0;
				cursorCol = 1;
				battle.start();
				break;

			case 4:
				// mode still holds the previous mode here, because the new mode is stored only at
				// the end of setMode. Coming from the selection grid scrolls back without
				// restarting the music.
				if (mode == 6)
				{
					scrollDirection = -1;
				} else
				{
					scrollDirection = 1;
					if (battle.chapter == 2)
						Screen.playMusic("mid/bg2.mid", -1);
					else
						Screen.playMusic("mid/bg1.mid", -1);
				}
				if (stage == 1)
				{
					// Stage 1 cycles through five card sets by level % 5. Chapter 0 of stage 0
					// leaves enemyCards as it was.
					int count = Card.levelTable[3][battle.level % 5].length;
					enemyCards = new Card[count];
					for (int i = 0; i < count; i++)
					{
						Card card = battle.createCard(Card.levelTable[3][battle.level % 5][i]);
						card.x = Dice.roll();
						card.y = Dice.rollFor(i);
						enemyCards[i] = card;
					}

				} else
				if (battle.chapter >= 1)
				{
					// Chapters from 1 up read their cards from levelTable[chapter - 1][level], so
					// chapter 1, level 3 uses levelTable[0][3].
					int count = Card.levelTable[battle.chapter - 1][battle.level].length;
					enemyCards = new Card[count];
					for (int i = 0; i < count; i++)
					{
						Card card = battle.createCard(Card.levelTable[battle.chapter - 1][battle.level][i]);
						// Each card gets a random x from Dice.roll and a y from Dice.rollFor,
						// which takes the card's index.
						card.x = Dice.roll();
						card.y = Dice.rollFor(i);
						enemyCards[i] = card;
					}

				}
				break;

			case 15:
				dialogTicks = 0;
				lastReward = 0;
				// The state passes through 0 while any current popup is closed, and ends at 2 for
				// the loading run.
				GameState.state = 0;
				// Every new load starts with 100 energy.
				Battle.energy = 100;
				if (PopupManager.current != null)
					PopupManager.current.close();
				GameState.state = 2;
				PopupManager.startLoading();
				break;
		}
		mode = newMode;
	}

	public final void handleKey(int key)
	{
		switch (mode)
		{
			case 6:
				if (menuOpen)
				{
					handleMenuKey(key);
					return;
				}
				// While a hint is open, key 65536 closes it and every other key is ignored.
				if (hintUnit != null || hintCard != null)
				{
					switch (key)
					{
						default:
						break;

						case 65536: 
						hintUnit = null;
						hintCard = null;
						return;
					}
					break;
				}
				if (key == 32768)
				{
					if (cursorCol == 5 && cursorRow < 4)
					{
						// A cursor row past the last enemy card shows the last card.
						if (cursorRow < enemyCards.length)
							hintCard = battle.describeCard(enemyCards[cursorRow].type.id);
						else
							hintCard = battle.describeCard(enemyCards[enemyCards.length - 1].type.id);
					} else
					if (cursorCol < 5)
						if (cursorRow < 4)
						{
							// Rows 0 to 3 describe the catalog entry under the cursor. Rows 4 and
							// 5 describe the unit in that chosen slot, and an empty slot shows
							// nothing.
							hintUnit = battle.describeUnit(cursorRow * 5 + cursorCol);
						} else
						{
							int slot = (cursorRow - 4) * 5 + cursorCol;
							if (battle.chosenUnits != null && slot < battle.chosenUnits.size())
							{
								Unit unit = (Unit)battle.chosenUnits.elementAt(slot);
								hintUnit = battle.describeUnit(unit.type.id);
							}
						}
				}
				if (hintUnit != null || hintCard != null)
					return;
				switch (key)
				{
					default:
					break;

					case 1024: 
					case 4:
					// Up and down wrap across the six grid rows, and left and right wrap across
					// the six columns.
					cursorRow = cursorRow != 0 ? cursorRow - 1 : 5;
					break;

					case 2048: 
					case 256:
					cursorRow = cursorRow != 5 ? cursorRow + 1 : 0;
					break;

					case 4096: 
					case 16:
					cursorCol = cursorCol != 0 ? cursorCol - 1 : 5;
					break;

					case 8192: 
					case 64:
					cursorCol = cursorCol != 5 ? cursorCol + 1 : 0;
					break;

					case 65536: 
					menuOpen = true;
					menuIndex = 0;
					// Opening the menu stops the music; closing it in handleMenuKey restarts the
					// chapter's track.
					Screen.player.stop();
					break;

					case 16384: 
					case 32:
					if (cursorRow < 4 && cursorCol < 5)
					{
						int slot = cursorRow * 5 + cursorCol;
						// Entries whose state is 2 cannot be chosen.
						if (battle.catalog[slot].state != 2)
							battle.chooseUnit(slot);
					} else
					if (cursorRow >= 4 && cursorCol < 5)
					{
						int slot = (cursorRow - 4) * 5 + cursorCol;
						// extra slots are locked until unlocked
						if (slot >= 4 && GameState.profile.unlocks[1] < 1)
							controller.requestUnlock("01", "\u5361\u69FD\u6FC0\u6D3B,\u5728\u672A\u6765\u7684\u67D0\u4E00\u5929\uFF0C\u73AF\u5883\u6C61\u67D3\u4E25\u91CD\uFF0C\u75C5\u6BD2\u8086\u8650\uFF0C\u519C\u5E84\u548C\u4EBA\u4EEC\u7684\u751F\u6D3B\u6BCF\u5929\u90FD\u88AB\u50F5\u5C38\u6240\u56F0\u6270\uFF0C\u690D\u7269\u4EEC\u594B\u8D77\u53CD\u6297\uFF0C\u5F00\u59CB\u4E86\u4E00\u573A\u524D\u6240\u672A\u6709\u7684\u4FDD\u536B\u6218\u4E89", 2);
						else
							battle.removeChosen(slot);
					} else
					if (cursorCol == 5 && cursorRow == 4)
					{
						// At least one unit must be chosen. Entering mode 4 from mode 6 sets scrollDirection
						// to -1, so the scroll leads into the battle.
						if (battle != null && battle.chosenUnits != null && battle.chosenUnits.size() > 0)
							setMode(4);
					} else
					if (cursorCol == 5 && cursorRow == 5)
						while (battle.removeChosen(0)) ;
					// The clear button repeats removeChosen(0) until it returns false.
					break;
				}
				break;

			case 5:
				if (menuOpen)
				{
					handleMenuKey(key);
					return;
				}
				if (PopupManager.current != null)
				{
					PopupManager.current.handleKey(key);
					return;
				}
				// In states 3 and 4, any key clears the level and returns to the menu.
				if (GameState.state == 3)
				{
					clearAll();
					Navigator.returnToMenu(controller);
					return;
				}
				if (GameState.state == 4)
				{
					clearAll();
					Navigator.returnToMenu(controller);
					return;
				}
				// After a reward, only key 16384 or 32 reloads through setMode(15); other keys are
				// ignored.
				if (lastReward > 0 && GameState.state == 2)
				{
					if (key == 16384 || key == 32)
						setMode(15);
					return;
				}
				if (selectedUnit != null)
				{
					// While a unit is being placed, MapView gets every key first to move its
					// target. Key 524288 cancels placement and puts the target back at column 2,
					// row 3.
					mapView.handleKey(key);
					if (key == 524288)
					{
						selectedUnit = null;
						mapView.targetCol = 2;
						mapView.targetRow = 3;
					}
				} else
				{
					switch (key)
					{
						default:
						if (key == 8)
							MapView.scroll(30);
						else
						if (key == 2)
							MapView.scroll(-30);
						break;

						case 4096: 
						case 16:
						// The battle cursor has two rows of five slots: left and right wrap over
						// columns 0 to 4, and up or down toggles between rows 0 and 1.
						cursorCol = cursorCol != 0 ? cursorCol - 1 : 4;
						break;

						case 8192: 
						case 64:
						cursorCol = cursorCol != 4 ? cursorCol + 1 : 0;
						break;

						case 1024: 
						case 2048: 
						case 4:
						case 256:
						cursorRow = cursorRow != 1 ? 1 : 0;
						break;
					}
					// Tutorial steps 1 and 2 appear when the cursor reaches slot 0 in the first
					// level.
					if (stage == 0 && battle.chapter == 0 && battle.level == 0 && cursorRow == 0 && cursorCol == 0 && (tutorialStep == 1 || tutorialStep == 2))
					{
						PopupManager.show(tutorialStep++, 2);
						return;
					}
				}
				// Only keys 16384, 32 and 32768 go on to select or place; key 65536 opens the menu
				// and pauses the game only while the state is 0.
				if (key != 16384 && key != 32 && key != 32768)
				{
					if (key == 65536)
					{
						menuOpen = true;
						menuIndex = 0;
						Screen.player.stop();
						if (GameState.state == 0)
							GameState.paused = true;
					}
					return;
				}
				if (selectedUnit != null)
				{
					// If placeUnit returns false, the unit stays selected so the player can try
					// another target.
					if (battle.placeUnit(selectedUnit, mapView.targetCol, mapView.targetRow))
					{
						selectedUnit = null;
						if (stage == 0 && battle.chapter == 0 && battle.level == 0 && cursorRow == 0 && cursorCol == 0 && tutorialStep == 4)
						{
							PopupManager.show(tutorialStep++, 2);
							return;
						}
					}
				} else
				{
					// Each new selection starts its target at column 2, row 3.
					mapView.targetCol = 2;
					mapView.targetRow = 3;
					int slot = cursorRow * 5 + cursorCol;
					// Slots beyond the chosen units, and slots where unitIdAt returns a negative
					// id, select nothing.
					if (slot < battle.chosenUnits.size())
					{
						int id = battle.unitIdAt(slot);
						if (id >= 0)
						{
							if (stage == 0 && battle.chapter == 0 && tutorialStep == 3)
								PopupManager.show(tutorialStep++, 2);
							// A fresh unit is created from the id for each placement attempt.
							selectedUnit = battle.createUnit(id);
							selectedUnit.activate();
						}
					}
				}
				break;
		}
	}

	/**
	 * Frees cached images and sets GameState.state to 0 before the screen leaves for the menu.
	 */
	private static void clearAll()
	{
		GfxUtil.clearCache();
		GameState.state = 0;
		System.gc();
	}

	private void handleMenuKey(int key)
	{
		switch (key)
		{
			case 1024: 
			case 4:
				// The six menu rows wrap in both directions.
				menuIndex = menuIndex != 0 ? menuIndex - 1 : 5;
				return;

			case 2048: 
			case 256:
				menuIndex = menuIndex != 5 ? menuIndex + 1 : 0;
				return;

			case 16384: 
			case 32:
			case 32768: 
				// Rows: 0 resumes, 1 reloads the level, 2 opens help, 3 toggles sound, 4 opens
				// about, and 5 leaves to the main menu and closes any popup.
				switch (menuIndex)
				{
					default:
					break;

					case 0:
						menuOpen = false;
						GameState.paused = false;
						if (battle.chapter == 2)
							Screen.playMusic("mid/bg2.mid", -1);
						else
							Screen.playMusic("mid/bg1.mid", -1);
						break;

					case 1:
						menuOpen = false;
						// Reloading clears menuOpen first, so the loading mode is not blocked by
						// the menu check in tick.
						setMode(15);
						GameState.paused = false;
						break;

					case 2:
						if (controller.menuPanel == null)
							controller.menuPanel = new MenuPanel();
						controller.menuPanel.showHelp(this);
						break;

					case 3:
						Screen.soundEnabled = !Screen.soundEnabled;
						break;

					case 4:
						if (controller.menuPanel == null)
							controller.menuPanel = new MenuPanel();
						controller.menuPanel.showAbout(this);
						break;

					case 5:
						controller.setState(1);
						Navigator.returnToMenu(controller);
						menuOpen = false;
						GameState.paused = false;
						if (PopupManager.current != null)
						{
							PopupManager.current.close();
							PopupManager.current = null;
						}
						break;
				}
				return;

			// Back closes the menu like resume, and also puts the focus back on row 0.
			case 65536: 
				menuOpen = false;
				menuIndex = 0;
				GameState.paused = false;
				if (battle.chapter == 2)
					Screen.playMusic("mid/bg2.mid", -1);
				else
					Screen.playMusic("mid/bg1.mid", -1);
				break;
		}
	}

	private static void renderBackground(Graphics g)
	{
		if (Config.nightMode)
		{
			int y = 0;
			// Tiles are drawn at y 0, 36 and so on up to 180, inside a 238 by 210 clip, and the
			// clip is then restored to the full screen.
			for (g.setClip(0, 0, 238, 210); y <= 210; y += 36)
				GfxUtil.drawImage(g, GfxUtil.loadImage("/tmbg.png"), 0, y, 0);

			g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}
	}

	public final void tick()
	{
		// An open menu freezes every mode, including the battle and the loading countdown.
		if (menuOpen)
			return;
		switch (mode)
		{
			case 5:
				// Once a result is positive, this block is skipped, so the battle stops updating
				// while the reward or result is shown.
				if (lastReward <= 0)
				{
					lastReward = battle.checkResult();
					if (lastReward > 0 && GameState.state == 0)
					{
						// A result of 100 sets state 4; results 1 and 2 show popups 19 and 20.
						// Level 4 of chapters below 4 adds a chapter popup, for example chapter 2
						// shows 14 with 4.
						if (lastReward == 100)
						{
							GameState.state = 4;
						} else
						if (lastReward == 1)
						{
							PopupManager.show(19, 2);
						} else
						if (lastReward == 2)
							PopupManager.show(20, 2);
						if (battle.level == 4 && battle.chapter < 4)
						{
							PopupManager.show((battle.chapter - 1 << 1) + 12, battle.chapter << 1);
						}
						battle.endLevel();
						// When no state was set above, the level ends in state 2, which the reward
						// panel in render and the reward keys in handleKey wait for.
						if (GameState.state == 0)
							GameState.state = 2;
						Screen.playMusic("mid/win.mid", 1);
						return;
					}
					// A result that arrives while the state is not 0 does not return, and the
					// battle still updates on this tick.
					if (battle != null)
					{
						battle.update();
						battle.updateEffects();
					}
				}
				break;

			case 4:
				// The map scrolls 10 px per tick in scrollDirection. While MapView.scroll returns true,
				// the map is still moving.
				if (!MapView.scroll(scrollDirection * 10))
				{
					// Direction -1 means the scroll back has finished, so the battle begins.
					if (scrollDirection == -1)
					{
						setMode(5);
						return;
					}
					// The first chapter of stage 0 skips the selection grid: units are picked
					// here, and scrollDirection is flipped so the next stop enters the battle.
					if (stage == 0 && battle.chapter == 0)
					{
						battle.chooseUnit(0);
						if (battle.level == 1)
							battle.chooseUnit(1);
					} else
					{
						setMode(6);
					}
					// For stage 0 chapter 0 the screen stays in mode 4, and the flipped direction
					// scrolls back into the battle on the next ticks.
					scrollDirection = -1;
					return;
				}
				break;

			case 6:
				return;

			case 15:
				// The countdown runs only while the loading popup is in state 2.
				if (PopupManager.current == null || !PopupManager.current.isInState(2))
					return;
				dialogTicks++;
				// Tick 5 loads the level data and tick 8 loads resources and leaves for mode 4;
				// the other ticks only count.
				if (dialogTicks != 5)
				{
					if (dialogTicks == 8)
					{
						battle.loadResources();
						dialogTicks = 0;
						PopupManager.stopLoading();
						setMode(4);
					}
					return;
				}
				// The Battle and MapView are created once and reused on every later load, with
				// reset clearing them.
				if (battle == null)
				{
					battle = new Battle();
					battle.setScreen(this);
				}
				battle.reset();
				// Night mode is cleared before each load so it does not carry over; only stage 0
				// with progress[0] == 2 turns it back on.
				Config.nightMode = false;
				GameState.state = 0;
				if (stage == 1)
				{
					// Stage 1 takes its three load values from profile records 9 to 11, and other
					// stages take them from the current progress.
					battle.load(stage, GameState.profile.records[9], GameState.profile.records[10], GameState.profile.records[11]);
				} else
				{
					int progress[] = GameState.profile.currentProgress();
					battle.load(stage, progress[0], progress[1], progress[2]);
					if (progress[0] == 2)
						Config.nightMode = true;
				}
				selectedUnit = null;
				if (mapView == null)
					mapView = new MapView(battle);
				mapView.reset();
				break;
		}
	}

	/**
	 * Sign of the map scroll in mode 4: 1 scrolls out toward unit selection, and -1 scrolls back
	 * into the battle.
	 */
	private byte scrollDirection;
	private MapView mapView;
	private Battle battle;
	/**
	 * Current mode: 15 loading, 4 map scroll, 6 unit selection, 5 battle.
	 */
	private int mode;
	/**
	 * Grid cursor: 0 to 5 by 0 to 5 in mode 6, and row 0 to 1 by column 0 to 4 in mode 5.
	 */
	private int cursorRow;
	private int cursorCol;
	/**
	 * Unit being placed on the map in battle, or null while the slot cursor is active.
	 */
	private Unit selectedUnit;
	private AppController controller;
	/**
	 * Result from battle.checkResult: 0 or less while the level is running, 100 for the state 4
	 * result, and other positive values for a reward.
	 */
	private int lastReward;
	/**
	 * Next tutorial popup index, moved forward after each popup is shown in the first level.
	 */
	private int tutorialStep;
	private int stage;
	/**
	 * Ticks counted during loading, reset to 0 on entry and after tick 8.
	 */
	private int dialogTicks;
	/**
	 * Enemy cards built on entering mode 4; left unchanged for stage 0 chapter 0.
	 */
	private Card enemyCards[];
	private int menuIndex;
	private boolean menuOpen;
	private int animFrame;
	/**
	 * hintCard and hintUnit hold the open hint panel in mode 6; at most one is set, and both are
	 * cleared together.
	 */
	private Card hintCard;
	private Unit hintUnit;
}

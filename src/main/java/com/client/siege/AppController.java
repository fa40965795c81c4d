/*
 * Runs the single full-screen canvas and its loop thread, passing each tick, each paint and each
 * key (turned into one bit) to the current Screen. While an unlock prompt is up, ticks stop, paint
 * draws the prompt over the screen and keys answer the prompt. paint, keyPressed, setState and the
 * tick all lock this object, so they never interleave.
 */
package com.client.siege;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import billing.Billing;
import unnamed.GameState;
import unnamed.GfxUtil;
import unnamed.ScreenSize;

/** The full-screen canvas: runs the loop, hands key bits to the current screen, asks for purchases. */
public final class AppController extends Canvas implements Runnable
{
	static AppController instance;
	public MenuPanel menuPanel;
	Screen screen;
	private String unlockCode;
	private String unlockText;

	public AppController()
	{
		instance = this;
		setFullScreenMode(true);
		ScreenSize.width = getWidth();
		ScreenSize.height = getHeight();
		setState(1);
		// The thread starts last, after setState, so run never ticks a null screen.
		new Thread(this).start();
	}

	/** 1 shows the main menu. */
	public synchronized void setState(int state)
	{
		if (state == 1)
		{
			if (menuPanel == null)
				menuPanel = new MenuPanel();
			screen = menuPanel;
		}
	}

	/** Shows text with confirm and back; confirm charges code, and only a paid answer unlocks it. */
	public void requestUnlock(String code, String text, int price)
	{
		unlockCode = code;
		unlockText = text + " \u4EF7\u683C" + price + "\u5143";
	}

	public void run()
	{
		for (;;)
		{
			synchronized (this)
			{
				if (unlockText == null)
					screen.tick();
			}
			repaint();
			// serviceRepaints waits for paint, which needs this lock, so the call stays outside
			// the synchronized block.
			serviceRepaints();
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
			}
		}
	}

	protected synchronized void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
		screen.render(g);
		if (unlockText != null)
		{
			g.setColor(0x202838);
			g.fillRect(0, 60, ScreenSize.width, ScreenSize.height - 60);
			g.setColor(0xFFFFFF);
			PopupManager.drawText(g, unlockText, 20, 70, ScreenSize.width - 40);
			MenuPanel.drawSoftKeys(g, 3, 2);
		}
	}

	protected synchronized void keyPressed(int code)
	{
		int key = 0;
		// Digits become bits 0-9 and are tested before game actions, so 2, 4, 6 and 8 arrive as
		// digit bits (5 gives 32, a confirm). Unmapped codes leave key at 0 and are dropped.
		if (code >= KEY_NUM0 && code <= KEY_NUM9)
			key = 1 << code - KEY_NUM0;
		else
		if (code == -6)
			key = 1 << 15;
		else
		if (code == -7)
			key = 1 << 16;
		else
		if (code == -8)
			key = 1 << 19;
		else
			switch (getGameAction(code))
			{
				case UP:
					key = 1 << 10;
					break;

				case DOWN:
					key = 1 << 11;
					break;

				case LEFT:
					key = 1 << 12;
					break;

				case RIGHT:
					key = 1 << 13;
					break;

				case FIRE:
					key = 1 << 14;
					break;
			}
		if (key == 0)
			return;
		if (unlockText == null)
		{
			screen.handleKey(key);
			return;
		}
		// The prompt closes after any confirm, whether the charge is paid or not; 65536 closes it
		// without charging.
		if (Screen.isConfirm(key))
		{
			if (Billing.charge(unlockCode))
				GameState.profile.unlocks[Integer.parseInt(unlockCode)] = 1;
			unlockText = null;
		} else
		if (key == 65536)
			unlockText = null;
	}

	/** Which level is played: chapter-level in stage 0, the challenge level in stage 1. */
	public static void drawStageInfo(Graphics g, int x, int y, int stage, int chapter, int level)
	{
		g.setColor(0xFFFFFF);
		g.setFont(GfxUtil.font);
		// Stage 0 shows chapter and level counted from 1, so chapter 0 level 4 reads 1-5.
		g.drawString(stage == 1 ? "\u6311\u6218 " + (level + 1) : (chapter + 1) + "-" + (level + 1), x, y, Graphics.TOP | Graphics.LEFT);
	}
}

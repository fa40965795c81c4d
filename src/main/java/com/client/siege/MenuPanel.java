package com.client.siege;

import javax.microedition.lcdui.Graphics;

import unnamed.ScreenSize;

/** The main menu (stage 0, stage 1), and the help and about pages shown from the game menu. */
public final class MenuPanel extends Screen
{
	/** Soft key labels 0 info, 1 menu, 2 back, 3 ok, then the titles of help and about. */
	private static final String LABELS[] = {"\u4FE1\u606F", "\u83DC\u5355", "\u8FD4\u56DE", "\u786E\u5B9A", "\u5E2E\u52A9", "\u5173\u4E8E"};
	private static final String ITEMS[] = {"\u5F00\u59CB\u6E38\u620F", "\u6311\u6218\u6A21\u5F0F"};
	private static final String PAGES[] = {
		"\u65B9\u5411\u952E\u6216 2 4 6 8 \u79FB\u52A8\uFF0C5 \u6216\u786E\u5B9A\u952E\u9009\u62E9\uFF0C\u5DE6\u8F6F\u952E\u4FE1\u606F\uFF0C\u53F3\u8F6F\u952E\u83DC\u5355\uFF0C1 3 \u6EDA\u52A8\u5730\u56FE\uFF0C\u6E05\u9664\u952E\u653E\u4E0B\u690D\u7269",
		"\u4FDD\u536B\u6218 1.0"};
	/** 0 main menu, 1 help, 2 about. */
	private int page;
	private int index;
	private Screen back;

	public void render(Graphics g)
	{
		drawBackground(g, page);
		g.setColor(0xFFFFFF);
		if (page != 0)
		{
			PopupManager.drawText(g, PAGES[page - 1], 12, 60, ScreenSize.width - 24);
			drawSoftKeys(g, -1, 2);
			return;
		}
		for (int i = 0; i < 2; i++)
		{
			g.setColor(i == index ? 0xFFE000 : 0xFFFFFF);
			g.drawString(ITEMS[i], ScreenSize.width >> 1, 130 + 30 * i, Graphics.TOP | Graphics.HCENTER);
		}
		drawSoftKeys(g, 3, -1);
	}

	public void handleKey(int key)
	{
		if (page != 0)
		{
			page = 0;
			AppController.instance.screen = back;
		} else
		if (key == 1024 || key == 4 || key == 2048 || key == 256)
		{
			index ^= 1;
		} else
		if (isConfirm(key))
		{
			SiegeScreen siege = new SiegeScreen(AppController.instance);
			AppController.instance.screen = siege;
			siege.setStage(index);
		}
	}

	public void tick()
	{
	}

	public void showHelp(Screen back)
	{
		show(back, 1);
	}

	public void showAbout(Screen back)
	{
		show(back, 2);
	}

	private void show(Screen back, int page)
	{
		this.back = back;
		this.page = page;
		AppController.instance.screen = this;
	}

	/** Darkens what is under a panel. */
	public static void drawShade(Graphics g)
	{
		g.setColor(0);
		for (int y = 0; y < ScreenSize.height; y += 2)
			g.drawLine(0, y, ScreenSize.width, y);
	}

	/** The menu background with the title of page: 0 menu, 1 help, 2 about. */
	public static void drawBackground(Graphics g, int page)
	{
		g.setColor(0x203048);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
		g.setColor(0xFFFFFF);
		g.drawString(LABELS[page == 0 ? 1 : page + 3], ScreenSize.width >> 1, 20, Graphics.TOP | Graphics.HCENTER);
	}

	/** Soft key labels (0 info, 1 menu, 2 back, 3 ok; -1 none) in the bottom corners. */
	public static void drawSoftKeys(Graphics g, int left, int right)
	{
		g.setColor(0xFFFFFF);
		if (left >= 0)
			g.drawString(LABELS[left], 2, ScreenSize.height - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (right >= 0)
			g.drawString(LABELS[right], ScreenSize.width - 2, ScreenSize.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}
}

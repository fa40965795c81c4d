package com.client.siege;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GfxUtil;
import unnamed.ScreenSize;

/** Message popups, one at a time: one shown while another is up waits its turn. */
public final class PopupManager
{
	/** Texts of popups 0-4 (tutorial), 19, 20 (level won) and 21 (level hint). */
	private static final String TEXTS[] = {
		"\u50F5\u5C38\u4ECE\u53F3\u8FB9\u6765\u4E86\uFF0C\u5B88\u4F4F\u8349\u5730\uFF01",
		"\u5DE6\u53F3\u952E\u9009\u62E9\u5361\u69FD",
		"\u6309\u786E\u5B9A\u952E\u53D6\u51FA\u690D\u7269",
		"\u65B9\u5411\u952E\u79FB\u52A8\uFF0C\u786E\u5B9A\u952E\u79CD\u4E0B",
		"\u80FD\u91CF\u4F1A\u968F\u65F6\u95F4\u589E\u957F",
		"\u8FC7\u5173\uFF01", "\u6311\u6218\u6210\u529F\uFF01", "\u522B\u8BA9\u50F5\u5C38\u901A\u8FC7\u8349\u5730"};
	public static PopupManager current;
	private static final Vector waiting = new Vector();
	private final int id;
	private final int picture;
	/** 2 while shown, 0 once closed. */
	private int state = 2;

	private PopupManager(int id, int picture)
	{
		this.id = id;
		this.picture = picture;
	}

	/** Popup id, with picture beside its text: 0-4, 19-21 as TEXTS, 11/13/15 openings, 10/12/14/16 endings. */
	public static void show(int id, int picture)
	{
		PopupManager popup = new PopupManager(id, picture);
		if (current == null)
			current = popup;
		else
			waiting.addElement(popup);
	}

	/** The loading popup; it is shown at once and drops popups of the level before. */
	public static void startLoading()
	{
		waiting.removeAllElements();
		current = new PopupManager(-1, -1);
	}

	public static void stopLoading()
	{
		if (current != null)
			current.close();
	}

	public boolean isInState(int state)
	{
		return this.state == state;
	}

	/** Closes this popup, and the next waiting one shows. */
	public void close()
	{
		state = 0;
		if (current == this)
		{
			current = waiting.isEmpty() ? null : (PopupManager)waiting.elementAt(0);
			if (current != null)
				waiting.removeElementAt(0);
		}
	}

	public void handleKey(int key)
	{
		if (Screen.isConfirm(key))
			close();
	}

	public void draw(Graphics g)
	{
		int w = ScreenSize.width - 40;
		g.setColor(0xF0E8C0);
		g.fillRect(20, 90, w, 100);
		g.setColor(0);
		g.drawRect(20, 90, w, 100);
		if (picture >= 0)
			GfxUtil.drawRegion(g, GfxUtil.loadImage("/head.png"), 0, picture * 40, 40, 40, 0, 26, 100, 0);
		drawText(g, text(), 72, 100, w - 60);
	}

	private String text()
	{
		if (id < 0)
			return "\u52A0\u8F7D\u4E2D...";
		if (id >= 10 && id <= 16)
			return "\u7B2C" + (id - 7 >> 1) + "\u7AE0" + ((id & 1) == 1 ? "\u5F00\u59CB" : "\u5B8C\u6210");
		return TEXTS[id < 5 ? id : id - 14];
	}

	/** Draws s from x, y, wrapped to lines of width w. */
	static void drawText(Graphics g, String s, int x, int y, int w)
	{
		g.setFont(GfxUtil.font);
		int start = 0;
		for (int i = 0; i < s.length(); i++)
			if (GfxUtil.font.substringWidth(s, start, i + 1 - start) > w)
			{
				g.drawString(s.substring(start, i), x, y, Graphics.TOP | Graphics.LEFT);
				y += GfxUtil.font.getHeight();
				start = i;
			}
		g.drawString(s.substring(start), x, y, Graphics.TOP | Graphics.LEFT);
	}
}

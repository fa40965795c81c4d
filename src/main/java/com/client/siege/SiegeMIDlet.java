/*
 * Creates the AppController canvas on the first startApp only and shows it on every start, so a
 * resumed app keeps its running game.
 */
package com.client.siege;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts. */
public final class SiegeMIDlet extends MIDlet
{
	private AppController controller;

	protected void startApp()
	{
		if (controller == null)
			controller = new AppController();
		Display.getDisplay(this).setCurrent(controller);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}

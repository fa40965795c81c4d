package com.client.siege;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/** What AppController shows: it draws, takes key bits and runs a tick of the loop. */
public abstract class Screen
{
	public static boolean soundEnabled = true;
	public static Player player;

	public abstract void render(Graphics g);

	public abstract void handleKey(int key);

	public abstract void tick();

	/** Fire, 5 or left soft: the keys that confirm. */
	static boolean isConfirm(int key)
	{
		return key == 16384 || key == 32 || key == 32768;
	}

	/** Plays the MIDI resource name, loops -1 for ever or 1 once; silent while sound is off. */
	public static void playMusic(String name, int loops)
	{
		try
		{
			if (player != null)
				player.midi.close();
			player = new Player(Manager.createPlayer(Screen.class.getResourceAsStream("/" + name), "audio/midi"));
			player.midi.setLoopCount(loops);
			if (soundEnabled)
				player.midi.start();
		} catch (Exception e)
		{
		}
	}

	/** The music playing; stop() throws nothing. */
	public static final class Player
	{
		final javax.microedition.media.Player midi;

		Player(javax.microedition.media.Player midi)
		{
			this.midi = midi;
		}

		public void stop()
		{
			try
			{
				midi.stop();
			} catch (Exception e)
			{
			}
		}
	}
}

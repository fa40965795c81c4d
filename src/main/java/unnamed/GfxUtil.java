/*
 * Caches images by resource name so each loads once, until clearCache empties the cache. It also
 * holds the small system font that the game's text is drawn in.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Images loaded once and kept until clearCache, and the game's font. */
public final class GfxUtil
{
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Hashtable cache = new Hashtable();

	public static Image loadImage(String name)
	{
		Image img = (Image)cache.get(name);
		if (img == null)
		{
			try
			{
				img = Image.createImage(name);
			} catch (IOException e)
			{
				// A resource that cannot be read throws an unchecked exception carrying its name,
				// so callers need no IOException handling.
				throw new RuntimeException(name);
			}
			cache.put(name, img);
		}
		return img;
	}

	public static void clearCache()
	{
		cache.clear();
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
	{
		g.drawImage(img, x, y, anchor);
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
	{
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}
}

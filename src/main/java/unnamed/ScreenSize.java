package unnamed;

/** The canvas size, set by AppController once it is full screen. */
public final class ScreenSize
{
	public static int width = 240;
	public static int height = 320;
}

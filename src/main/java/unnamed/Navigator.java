package unnamed;

import com.client.siege.AppController;

/** Leaves a play session for the main menu. */
public final class Navigator
{
	public static void returnToMenu(AppController controller)
	{
		controller.setState(1);
	}
}

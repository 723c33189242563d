package javax.microedition.lcdui;

/** Test helper: presses a screen's command the way the device's soft key does. */
public final class Press
{
	public static void command(Displayable screen, int index)
	{
		screen.getCommandListener().commandAction((Command) screen.getCommands().elementAt(index), screen);
	}
}

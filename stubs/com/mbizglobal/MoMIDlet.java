// Stand-in for the distribution platform's MIDlet base class (com.mbizglobal.MoMIDlet), which cannot be had.
// It answers the trial (demo) mode always, a platform that offers the language menu, and IGP support.
package com.mbizglobal;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class MoMIDlet extends MIDlet implements CommandListener
{
	// Only tests write this. Every mode but 1 is the timed demo; the stand-in never grants the full game itself.
	public static int	testGameMode	= 0;

	private boolean		vibration		= true;

	public int getGameMode()
	{
		return testGameMode;
	}

	// 6 is a platform that offers the language menu.
	public static int getPlatform()
	{
		return 6;
	}

	public boolean IGPSupport()
	{
		return true;
	}

	public void setVibration(boolean on)
	{
		vibration = on;
	}

	/** Hands the display back to the game after a platform screen. */
	public abstract void resumeToMIDlet();

	/** Commands of the platform screens, passed on to them. */
	public abstract void commandAction(Command command);

	public void commandAction(Command command, Displayable displayable)
	{
		commandAction(command);
	}
}

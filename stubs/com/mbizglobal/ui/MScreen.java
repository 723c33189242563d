// Stand-in for the distribution platform's front screens (com.mbizglobal.ui.MScreen), which cannot be had.
// Each page is a plain Form naming it, with one command that hands back to the game.
package com.mbizglobal.ui;

import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class MScreen
{
	private final MoMIDlet	midlet;

	public MScreen(MoMIDlet midlet)
	{
		this.midlet = midlet;
	}

	public void showFirstScreen()
	{
		open("Front screen", "Play");
	}

	public void start()
	{
		open("Front screen", "Play");
	}

	public void show(int type)
	{
		open("Page " + type, "Back");
	}

	// The stand-in's pages raise no platform events.
	public void eventAction(int type, String data)
	{
	}

	// Every command reaching here is the one command of a stand-in page.
	public void commandAction(Command command)
	{
		midlet.resumeToMIDlet();
	}

	private void open(String name, String commandLabel)
	{
		Form form = new Form(name);
		form.addCommand(new Command(commandLabel, Command.OK, 1));
		// MoMIDlet passes the command to the MIDlet's commandAction(Command), which hands it back here.
		form.setCommandListener(midlet);
		Display.getDisplay(midlet).setCurrent(form);
	}
}

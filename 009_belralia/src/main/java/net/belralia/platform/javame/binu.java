/*
 * MIDlet entry point. The constructor shows the game canvas and connects a PlatformHost and a
 * GameClient to it. The lifecycle callbacks drive the engine through a synchronized state: 0
 * before start or while paused, 1 running, 2 stopped. Start resumes only from 0, pause compacts
 * only from 1, and stop saves only once, so after a stop later start and pause calls do nothing.
 */
package net.belralia.platform.javame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.belralia.client.GameClient;
import ui.GameCanvas;

public class binu extends MIDlet
{
	/**
	 * Shared by all instances and fetched on first use by getDisplay.
	 */
	static private Display display=null;
	private GameClient engine;
	private int state;

	public binu() {
		try	{
			this.state = 0;
			GameCanvas canvas = new GameCanvas();
			showDisplayable(canvas);

			PlatformHost host = new PlatformHost(this, canvas);
			engine = new GameClient(host, canvas);
		} catch (Exception e) {	e.printStackTrace(); }
	}

	public final Display getDisplay() {
		if (display == null) {
			display = Display.getDisplay(this);
		}
		return display;	
	}

	public final void showDisplayable(Displayable displayable) {
		getDisplay().setCurrent(displayable);
	}
	
	public void startApp() {
		startEngine();
	}

	private synchronized void startEngine() {
		if (this.state == 0) {
			engine.resumeSession();
			this.state = 1;
		}
	}

	public void pauseApp() {
		pauseEngine();
	}

	private synchronized void pauseEngine() {
		if (this.state == 1) {
			engine.compact();
			this.state = 0;
		}
	}

	public void destroyApp(boolean arg) {
		stopEngine();
	}

	/**
	 * Stops the engine before notifyDestroyed, because destroyApp is not invoked when the MIDlet
	 * destroys itself.
	 */
	public final void exit() {
		stopEngine();
		notifyDestroyed();
	}

	private synchronized void stopEngine() {
		if (this.state != 2) {
			engine.saveAndExit();
			this.state = 2;
		}
	}
}

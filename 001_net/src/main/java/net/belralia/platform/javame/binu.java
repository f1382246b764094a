package net.belralia.platform.javame;

import app.ui.CanvasWrapper;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.belralia.client.AppCore;

/**
 * Starting point for MIDLet application.
 */
public class binu extends MIDlet {
	/**
	 * Shared by all instances and filled on the first getDisplay call.
	 */
	private static Display display = null;

	private AppCore core;

	private static final int STATE_STOPPED = 0;

	private static final int STATE_STARTED = 1;

	private static final int STATE_FINISHED = 2;

	/**
	 * Moves from STOPPED to STARTED on start and back on pause. It moves to FINISHED once and
	 * never leaves it, so a later startApp does not restart core.
	 */
	private int state;

	/**
	 * Creates the app object.
	 */
	public binu() {
		super();

		try {
			state = STATE_STOPPED;

			// Create our main UI creation wrapper class
			final CanvasWrapper wrapper = new CanvasWrapper();

			// Set to the display
			setScreen(wrapper);

			final MidletPlatform platform = new MidletPlatform(this, wrapper);
			core = new AppCore(platform, wrapper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Display getDisplay() {
		if (display == null) {
			display = Display.getDisplay(this);
		}

		return display;
	}

	/**
	 * Sets the currently active screen.
	 * 
	 * @param screen
	 *            The screen to show.
	 */
	public final void setScreen(final Displayable screen) {
		final Display d = getDisplay();
		d.setCurrent(screen);
	}

	/**
	 * Called when this midlet is started or resumed.
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		resume();
	}

	/**
	 * The lifecycle methods are synchronized, so calls from different threads change state one at
	 * a time.
	 */
	private synchronized void resume() {
		if (state == STATE_STOPPED) {
			core.start();
			state = STATE_STARTED;
		}
	}

	/**
	 * Called when this midlet is paused.
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		pause();
	}

	private synchronized void pause() {
		if (state == STATE_STARTED) {
			core.pause();
			state = STATE_STOPPED;
		}
	}

	/**
	 * Called when this midlet is stopped.
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		stop();
	}

	/**
	 * Closes the application.
	 */
	public final void quit() {
		// stop runs core.stop at most once, whether quit or destroyApp comes first.
		// notifyDestroyed then tells the platform that the MIDlet has ended.
		stop();
		notifyDestroyed();
	}

	private synchronized void stop() {
		if (state != STATE_FINISHED) {
			core.stop();
			state = STATE_FINISHED;
		}
	}
}

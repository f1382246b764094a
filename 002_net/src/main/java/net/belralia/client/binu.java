/*
 * MIDlet entry point that shows a splash screen and passes lifecycle events to a MidletController.
 * state is 0 when not running, 1 when running and 2 when destroyed. Synchronized transitions make
 * each controller call happen once per change, and once destroyed, start and pause do nothing.
 */
package net.belralia.client;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.render.SplashCanvas;

public class binu extends MIDlet {
    /**
     * One Display is fetched lazily and shared.
     */
    private static Display display = null;
    private MidletController controller;
    private int state;

    public binu() {
        try {
            this.state = 0;
            SplashCanvas splash;
            // The splash is shown before the controller is built, and the same splash is passed to
            // it.
            this.show(splash = new SplashCanvas());
            this.controller = new MidletController(this, splash);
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

    public final void show(Displayable displayable) {
        this.getDisplay().setCurrent(displayable);
    }

    public void startApp() {
        this.startGame();
    }

    private synchronized void startGame() {
        if (this.state == 0) {
            this.controller.resume();
            this.state = 1;
        }
    }

    public void pauseApp() {
        this.pauseGame();
    }

    private synchronized void pauseGame() {
        if (this.state == 1) {
            this.controller.suspendApp();
            this.state = 0;
        }
    }

    public void destroyApp(boolean unconditional) {
        this.stopGame();
    }

    public final void quit() {
        this.stopGame();
        this.notifyDestroyed();
    }

    private synchronized void stopGame() {
        // destroyApp and quit both end here, so onLowMemory runs only on the first of them.
        if (this.state != 2) {
            this.controller.onLowMemory();
            this.state = 2;
        }
    }
}

/*
 * Runs the app's lifecycle: the constructor shows a new canvas, wraps it and this MIDlet in a
 * PlatformAdapter, and builds the NavigationController over both. The lifecycle callbacks then
 * move a state field between 0 (not started or paused), 1 (running) and 2 (stopped) through
 * synchronized helpers, so each client call fires once per transition.
 */
package net.belralia.platform.javame;

import app.ui.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.belralia.client.NavigationController;

public class binu extends MIDlet {
    // Fields.
    private static Display display = null;
    private NavigationController client;
    private int state;

    // Constructors.
    public binu() {
        try {
            state = 0;
            GameCanvas canvas = new GameCanvas();
            showDisplayable(canvas);
            PlatformAdapter adapter = new PlatformAdapter(this, canvas);
            client = new NavigationController(adapter, canvas);
        } catch (Exception me) {
            me.printStackTrace();
        }
    }

    // Accessors and mutators.
    public final Display getDisplay() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        return display;
    }

    public final void showDisplayable(Displayable aScreen) {
        getDisplay().setCurrent(aScreen);
    }

    // Application commands.
    public void startApp() {
        startClient();
    }

    private synchronized void startClient() {
        if (state == 0) {
            client.initialize();
            state = 1;
        }
    }

    public void pauseApp() {
        pauseClient();
    }

    private synchronized void pauseClient() {
        // Only a running client is paused; state 0 lets a later startApp initialize it again.
        if (state == 1) {
            client.collectMemory();
            state = 0;
        }
    }

    public void destroyApp(boolean aBoolean) {
        stopClient();
    }

    public final void quit() {
        stopClient();
        notifyDestroyed();
    }

    private synchronized void stopClient() {
        // Reset runs once; after state 2, startApp and pauseApp change nothing.
        if (state != 2) {
            client.reset();
            state = 2;
        }
    }
}

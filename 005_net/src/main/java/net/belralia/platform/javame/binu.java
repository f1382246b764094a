package net.belralia.platform.javame;

import app.ui.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.belralia.client.NavigationManager;

/**
 * Java ME MIDlet entry point for the client application.
 *
 * <p>This class implements the {@code MIDlet} lifecycle and coordinates
 * the creation of the platform integration layer ({@link MidletPlatform})
 * and the application core ({@link NavigationManager}).</p>
 */
public class binu extends MIDlet {

    /** Static display instance for managing the UI. */
    private static Display display = null;

    /** Reference to the client application core. */
    private NavigationManager client;

    /** Application lifecycle state: 0 not running, 1 running, 2 stopped. */
    private int state;

//-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------

    /**
     * Constructs the binu MIDlet by initializing the rendering canvas,
     * the platform integration layer and the client core.
     *
     * <p>Any exception thrown during construction is caught and its
     * stack trace printed.</p>
     */
    public binu() {
        try {
            this.state = 0;
            GameScreen canvas = new GameScreen();
            setScreen(canvas);
            MidletPlatform platform = new MidletPlatform(this, canvas);
            this.client = new NavigationManager(platform, canvas);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    //-------------------------------------------------------------------------
    // Display Management
    //-------------------------------------------------------------------------

    /**
     * Returns the static Display instance, creating it if necessary.
     *
     * @return the Display instance for UI management
     */
    public final Display getDisplay() {
        if (display == null) {
            // Display.getDisplay gives this MIDlet's single Display; it is fetched once and reused
            // by every screen change.
            display = Display.getDisplay(this);
        }
        return display;
    }

    /**
     * Sets the current displayable on the display.
     *
     * @param displayable the displayable to show
     */
    public final void setScreen(Displayable displayable) {
        getDisplay().setCurrent(displayable);
    }

    //-------------------------------------------------------------------------
    // MIDlet Lifecycle
    //-------------------------------------------------------------------------

    /**
     * Called when the MIDlet is started (or resumed from pause).
     *
     * <p>Starts the client application core only when the state is 0.</p>
     */
    public void startApp() {
        startClient();
    }

    /**
     * Starts the client application core if not already running.
     *
     * <p>This method is synchronized to ensure thread-safe state transitions
     * when called from multiple lifecycle callbacks.</p>
     */
    private synchronized void startClient() {
        if (this.state == 0) {
            this.client.startLoad();
            this.state = 1;
        }
    }

    /**
     * Called when the MIDlet is paused.
     *
     * <p>Pauses the client application core by calling its suspend method
     * and transitions the lifecycle state.</p>
     */
    public void pauseApp() {
        pauseClient();
    }

    /**
     * Pauses the client application core if currently running.
     *
     * <p>This method is synchronized to ensure thread-safe state transitions.</p>
     */
    private synchronized void pauseClient() {
        if (this.state == 1) {
            this.client.suspend();
            // Pausing returns the state to 0, so every later startApp calls startLoad again.
            this.state = 0;
        }
    }

    /**
     * Called when the MIDlet is about to be destroyed.
     *
     * @param unconditional indicates whether the destruction is unconditional
     */
    public void destroyApp(boolean unconditional) {
        stopClient();
    }

    /**
     * Terminates the MIDlet and stops the client.
     *
     * <p>Called by {@link MidletPlatform#close3()} to initiate clean shutdown.
     * Notifies the runtime that the MIDlet has been destroyed.</p>
     */
    public final void exit() {
        stopClient();
        // notifyDestroyed does not invoke destroyApp, so the client has to be stopped here first.
        notifyDestroyed();
    }

    /**
     * Stops the client application core if not already stopped.
     *
     * <p>This method is synchronized to ensure thread-safe state transitions.</p>
     */
    private synchronized void stopClient() {
        // State 2 is final: start and pause ignore it, and a second stop, for example from
        // destroyApp after exit, does nothing.
        if (this.state != 2) {
            this.client.stop();
            this.state = 2;
        }
    }
}

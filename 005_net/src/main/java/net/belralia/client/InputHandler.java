package net.belralia.client;

import net.belralia.shared.ProtocolException;

/**
 * Routes user input (clicks, keypresses, command selections) to the
 * {@link SegmentRouter} and switches the UI mode through the session controller.
 *
 * <p>Every public method only acts while {@link NavigationManager#isWaiting()}
 * is {@code true}.</p>
 *
 * <p>Two action methods are provided:
 * {@link #handleAction(int)} reports {@link ProtocolException}s and lets other
 * runtime exceptions through, while {@link #handleActionSafely(int)} reports
 * every exception.</p>
 */
public final class InputHandler {
    /** Receives the errors raised while handling input. */
    private NavigationManager  log;

    /** Target of the outgoing commands. */
    private SegmentRouter  router;

    /** View whose size gives the current orientation. */
    private Screen2       view;

    /** Session controller used for UI mode transitions. */
    private app.util.SessionController           ui;

    /**
     * Constructs a new handler.
     *
     * @param log  error-reporting callback
     * @param router outgoing-command target
     * @param view on-screen view, used for the orientation check
     * @param canvas renderer (not kept)
     * @param ui session controller for UI mode transitions
     */
    public InputHandler(NavigationManager log, SegmentRouter router, Screen2 view, AbstractRenderer canvas, app.util.SessionController ui) {
        // The renderer argument is not stored.
        this.log  = log;
        this.router = router;
        this.view = view;
        this.ui   = ui;
    }

    /**
     * Returns whether the supplied orientation matches that of the view.
     * The UI is switched to the select mode if not, and to the game mode if so.
     *
     * @param sizeCode orientation as computed by {@link #compareSizes(int, int)}
     * @return {@code true} if the orientations match; {@code false} otherwise
     */
    public final boolean matchesSize(int sizeCode) {
        // compareSizes gives 1 for wider-than-tall and 0 otherwise; for example, 320x240 gives 1.
        int i = compareSizes(view.getWidth(), view.getHeight());
        boolean result = true;

        // Every call switches the UI mode: select mode on a mismatch, game mode on a match.
        if (i != sizeCode) {
            result = false;
            ui.enterSelect();
        } else ui.enterGame();

        return result;
    }

    /**
     * Returns whether the viewport is wider than tall.
     *
     * @param w viewport width
     * @param h viewport height
     * @return {@code 1} if {@code h < w}, else {@code 0}
     */
    public static int compareSizes(int w, int h) {
        int result = 0;
        // A square viewport (h == w) gives 0, the same as portrait.
        if (h < w) result = 1;
        return result;
    }

    /**
     * Handles the command identified by {@code keyCode}
     * (converted via {@code getLayoutValue}).  Out-of-memory errors and
     * {@link ProtocolException}s are reported to the error callback.
     *
     * @param keyCode key code; converted via {@code getLayoutValue}
     */
    public final void handleAction (int keyCode) {
        try {
            // Outside the waiting state the key is silently ignored, with no error reported.
            if (NavigationManager.isWaiting()) {
                int i = router.getLayoutValue(keyCode);
                dispatchCommand(i);
            }
        }

        catch (OutOfMemoryError e) {
            log.onOutOfMemory (e);
        }

        catch (ProtocolException e) {
            // Only ProtocolException is reported here; other runtime exceptions propagate to the
            // caller.
            log.onFailure (e);
        }
    }

    /** Variant of {@link #handleAction(int)} that reports all exceptions. */
    public final void handleActionSafely(int keyCode) {
        try {
            if (NavigationManager.isWaiting()) {
                int i = router.getLayoutValue(keyCode);
                dispatchCommand(i);
            }
        }

        catch (OutOfMemoryError e) {
            log.onOutOfMemory (e);
        }

        catch (Exception e) {
            // Catches every exception, so nothing propagates to the caller.
            log.onException (e);
        }
    }

    /**
     * Sends command 17.
     *
     * @return {@code true} if a command was sent
     */
    public final boolean sendCancel() {
        boolean result = false;

        try {
            if (NavigationManager.isWaiting()) {
                // result is set before sending, so the method returns true even when sendCommand
                // throws.
                result = true;
                router.sendCommand(17);
            }
        }

        catch (OutOfMemoryError e) {
            log.onOutOfMemory (e);
        }

        catch (Exception e) {
            log.onException (e);
        }

        return result;
    }

    /**
     * Sends command 16.
     *
     * @return {@code true} if a command was sent
     */
    public final boolean sendConfirm() {
        boolean result = false;

        try {
            if (NavigationManager.isWaiting()) {
                // result is set before sending, so the method returns true even when sendCommand
                // throws.
                result = true;
                router.sendCommand(16);
            }
        }

        catch (OutOfMemoryError e) {
            log.onOutOfMemory (e);
        }

        catch (Exception e) {
            log.onException (e);
        }

        return result;
    }

    /**
     * Passes a click to the active queue.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @return {@code true} if the click hit a position
     */
    public final boolean applyAtPosition(int x, int y) {
        boolean result = false;

        try {
            if (NavigationManager.isWaiting()) {
                MemoryStats.markNow();

                StatusTracker status = router.activeQueue().clickAt(x, y);

                // The assignment makes result equal hasPosition(); play mode is entered only when
                // a position was hit.
                if (result = status.hasPosition()) {
                    ui.enterPlay();
                }
            }
        }

        catch (OutOfMemoryError e) {
            log.onOutOfMemory (e);
        }

        catch (Exception e) {
            log.onException (e);
        }
        return result;
    }

    /**
     * Passes a click to the active queue; behaves like
     * {@link #applyAtPosition(int, int)}.
     *
     * @param col  x-coordinate
     * @param row  y-coordinate
     * @return {@code true} if the click hit a position
     */
    public final boolean applyAtCell(int col, int row) {
        boolean result = false;

        try {
            if (NavigationManager.isWaiting()) {
                MemoryStats.markNow();

                // col and row go to the same clickAt(x, y) call as in applyAtPosition.
                StatusTracker status = router.activeQueue().clickAt(col, row);

                if (result = status.hasPosition()) {
                    ui.enterPlay();
                }
            }
        }

        catch (OutOfMemoryError e) {
            log.onOutOfMemory (e);
        }

        catch (Exception e) {
            log.onException (e);
        }

        return result;
    }

    /**
     * Passes a placement request to the segment router.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @return the router's result
     */
    public final boolean tryPlace (int x, int y) {
        boolean result = false;

        try {
            if (NavigationManager.isWaiting()) {
                result = router.place (x, y);
            }
        }

        catch (OutOfMemoryError e) {
            log.onOutOfMemory (e);
        }

        catch (Exception e) {
            log.onException (e);
        }

        return result;
    }

    /**
     * Handles a command number.  Commands 14 to 17 are first offered to the
     * active queue and only sent when the queue does not handle them;
     * everything else is sent directly.
     *
     * @param protocolNumber command number
     * @throws ProtocolException on low-level submission failure
     */
    private void dispatchCommand(int protocolNumber) throws ProtocolException {
        // Marked even when the UI has failed and nothing is dispatched.
        MemoryStats.markNow();

        // While the UI is failed, no command is sent and the mode is not changed.
        if (! ui.isFailed()) {
            switch (protocolNumber) {
                case 14: {
                    // Falls back to sending command 16
                    if (router.activeQueue().handleUp()) {
                        ui.enterPlay();
                        break;
                    }
                    // If the queue does not consume command 14, command 16 is sent instead.
                    router.sendCommand (16);
                    break;
                }
                case 15: {
                    // Falls back to sending command 17
                    if (router.activeQueue().handleDown()) {
                        ui.enterPlay();
                        break;
                    }
                    // If the queue does not consume command 15, command 17 is sent instead.
                    router.sendCommand (17);
                    break;
                }
                case 16: {
                    if (router.activeQueue().handleConfirm()) {
                        ui.enterPlay();
                    } else {
                        router.sendCommand (protocolNumber);
                    }
                    break;
                }
                case 17: {
                    if (router.activeQueue().handleCancel()) {
                        ui.enterPlay();
                    } else {
                        router.sendCommand (protocolNumber);
                    }
                    break;
                }
                case 18: {
                    // The mode switches before sending, so it has changed even if the send throws.
                    ui.enterPlay();
                    router.sendCommand (18);
                    break;
                }
                default: {
                    router.sendCommand (protocolNumber);        // Send the packet
                    break;
                }
            }
        }
    }
}

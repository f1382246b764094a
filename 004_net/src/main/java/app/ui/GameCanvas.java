/*
 * Shows the client's game screen and feeds touch and key input to a TurnController. The host calls
 * show to hand over the worker, packet builder and send queue, then attach, which builds the
 * GameRenderer and controller from them and triggers the first layout. After that, the
 * ViewCallback methods pass scene data to the renderer or drive the AnimationRunner that was given
 * the three sprites. Each paint builds a frame for the worker's current phase in an off-screen
 * buffer, copies it to the screen, and for scene phases lets the renderer draw its overlay
 * directly on screen. The handlers that catch errors pass out-of-memory errors and exceptions to
 * the NavigationController.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import net.belralia.client.AnimatedSprite;
import net.belralia.client.AnimationRunner;
import net.belralia.client.CachedImage;
import net.belralia.client.ClientSession;
import net.belralia.client.ClientUtils;
import net.belralia.client.ClientWorker;
import net.belralia.client.ClipGraphics;
import net.belralia.client.ConfigSettings;
import net.belralia.client.NavigationController;
import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.Rectangle;
import net.belralia.client.SendQueue;
import net.belralia.client.Stats;
import net.belralia.client.SwipeDetector;
import net.belralia.client.TextMeasurer;
import net.belralia.client.TurnController;
import net.belralia.client.ViewCallback;
import net.belralia.client.comms.PacketBuilder;
import net.belralia.platform.javame.ResourceImages;

/**
 * The main game canvas view.
 *
 * <p>Renders the client's current phase into an off-screen buffer and
 * supports toolbar buttons, swipe detection, and keyboard navigation.</p>
 */
public final class GameCanvas extends Canvas implements ViewCallback
{
    /**
     * Gates painting, resizing and input; it is set by initialise and attach, and until then paint
     * draws nothing and sizeChanged builds no buffer.
     */
    private boolean started;
    private NavigationController app;
    private SendQueue screen;
    private GameRenderer renderer;
    private PacketBuilder comms;
    /**
     * Off-screen buffer sized to the last accepted sizeChanged dimensions; while it is null, paint
     * draws straight to the screen graphics and skips the overlay pass.
     */
    private Image frame;
    private Graphics frameGraphics;
    /**
     * Last laid-out size; a width of 0 marks that no layout has happened yet, which sizeChanged
     * uses to compute frameDelay only once.
     */
    private int width;
    private int height;
    /**
     * Result of TurnController.compareSize on the first layout, passed back to isTurnSet whenever
     * the width later changes.
     */
    private int frameDelay;
    /**
     * Input is accepted only while this is true; it is volatile, so writes from updateRunning are
     * visible to the threads that deliver pointer and key events.
     */
    private volatile boolean running;
    private SwipeDetector touch;
    private TurnController input;
    private AnimatedSprite menuButton;
    private AnimatedSprite titleBar;
    private AnimatedSprite helpButton;
    private AnimationRunner layout;
    /**
     * A ClipGraphics around the screen Graphics for the renderer's overlay, pointed at the new
     * Graphics on each paint rather than reallocated.
     */
    private ClipGraphics wrapper;
    private ClientWorker game;
    /**
     * Text for phase 10, set by showMessage; while it is null that phase shows only the backdrop
     * and logo.
     */
    private String message;

    /**
     * Initialises the game canvas and starts the layout system.
     */
    public GameCanvas()
    {
        this.setFullScreenMode(true);
        // The three sprites get fixed positions and are handed to the AnimationRunner, from which
        // paint later takes the dirty rectangles it clears.
        this.menuButton = new AnimatedSprite(ResourceImages.getMenuButtonFrames(),
                68, 60);
        this.titleBar = new AnimatedSprite(ResourceImages.getTitleBarFrames(),
                105, 16);
        this.helpButton = new AnimatedSprite(ResourceImages.getHelpButtonFrames(),
                60, 20);
        this.layout = new AnimationRunner(this,
                this.menuButton, this.titleBar, this.helpButton);
        this.layout.start();
        this.running = true;
        // A swipe detector exists only on devices that report both presses and drags; its
        // threshold starts from the screen height and is reset on each resize.
        if (this.hasPointerEvents() && this.hasPointerMotionEvents())
        {
            this.getWidth();
            this.touch = new SwipeDetector(this.getHeight());
        }

        Manager.getSupportedContentTypes((String) null);
    }

    // ── ViewCallback ──────────────────────────────────────────────────────

    /** {@inheritDoc} */
    public final void show(ClientWorker worker, PacketBuilder packetBuilder, SendQueue sendQueue)
    {
        // Only stores these references; attach reads them to build the renderer and controller, so
        // show must run before attach.
        this.game = worker;
        this.comms = packetBuilder;
        this.screen = sendQueue;
    }

    /** {@inheritDoc} */
    public final void initialise()
    {
        this.started = true;
        this.layout.start();

    }

    /** {@inheritDoc} */
    public final void resume()
    {
        this.layout.stop();
    }

    /** {@inheritDoc} */
    public final void setActive(boolean active) {
        layout.show(active);
    }

    /** {@inheritDoc} */
    public final void pause()
    {
        this.layout.resume();
        this.renderer.reset();
    }

    /** {@inheritDoc} */
    public final void onBack()
    {
        this.layout.showFirst();
    }

    /** {@inheritDoc} */
    public final void onForward()
    {
        this.layout.showSecond();

    }

    /** {@inheritDoc} */
    public final void handleEvent(PupSegment segment)
    {
        // The scene is swapped between two time checks, and running out of memory while building
        // it is reported to the navigation controller instead of propagating.
        try
        {
            ClientUtils.checkTime();
            this.renderer.setScene(segment);
            ClientUtils.checkTime();
        }
        catch (OutOfMemoryError error)
        {
            this.app.onOutOfMemory(error);
        }
    }

    /** {@inheritDoc} */
    public final void setLayer(PacketBundle bundle)
    {
        // The bundle becomes the renderer's element, and the canvas is repainted synchronously so
        // it appears at once.
        this.renderer.setElement(bundle);

        this.clearScreen();
    }

    /** {@inheritDoc} */
    public final void onSuspend()
    {
        GameCanvas canvas = this;
        canvas.layout.pause();
        canvas.clearScreen();
    }

    /** {@inheritDoc} */
    public final void onRestore()
    {
        GameCanvas canvas = this;
        canvas.layout.pause();
        canvas.clearScreen();
    }

    /** {@inheritDoc} */
    public final void setItems(CachedImage[] entries)
    {
        // Same pattern as handleEvent, with a synchronous repaint after the entries are added.
        try
        {
            ClientUtils.checkTime();
            this.renderer.addEntries(entries);
            this.clearScreen();
            ClientUtils.checkTime();
        }
        catch (OutOfMemoryError error)
        {
            this.app.onOutOfMemory(error);
        }
    }

    /** {@inheritDoc} */
    public final void flush()
    {
        // Clears the renderer's element; repaint followed by serviceRepaints makes the paint
        // finish before this returns.
        this.renderer.clearElement();
        this.repaint();
        this.serviceRepaints();
    }

    /** {@inheritDoc} */
    public final void disposeView()
    {
        this.layout.showThird();
    }

    /** {@inheritDoc} */
    public final void refresh()
    {
        this.layout.pause();
    }


    public final void showNotify()
    {
    }
    public final void hideNotify()
    {
    }

    /** {@inheritDoc} */
    public final void attach(NavigationController navigation, ClientSession session)
    {
        try
        {
            // Width and height are zeroed so that the sizeChanged call below always sees a change
            // and treats it as the first layout, which creates the buffer and computes frameDelay.
            this.app = navigation;
            this.renderer = new GameRenderer(navigation, this.screen, this, session, this.comms, this.game);
            this.input = new TurnController(navigation, this.comms, this, this.renderer, this.game);
            this.started = true;
            this.running = true;
            this.width = 0;
            this.height = 0;
            this.sizeChanged(this.getWidth(), this.getHeight());
        }
        catch (OutOfMemoryError error)
        {
            navigation.onOutOfMemory(error);
        }

    }

    /**
     * Re-creates the off-screen buffer when the display size changes.
     */
    public final void sizeChanged(int newWidth, int newHeight)
    {
        // Resizing is ignored until a worker is present and reports loading; a resize that arrives
        // earlier is dropped here.
        if (this.game == null || !this.game.isLoading())
        {
            return;
        }

        boolean firstLayout = false;
        boolean widthChanged = false;

        try
        {
            ClientUtils.checkTime();
            if (this.started)
            {
                firstLayout = this.width == 0;
                // Only a real change rebuilds anything. For example, going from 240x320 to 320x240
                // sets widthChanged, creates a 320x240 image, resizes the renderer, lays out the
                // sprites again and then calls updateRunning, because this is not the first
                // layout; a change in height alone rebuilds everything but skips updateRunning.
                if (newWidth != this.width || newHeight != this.height)
                {
                    if (this.touch != null)
                    {
                        this.touch.setThreshold(newHeight);
                    }

                    if (this.width != newWidth)
                    {
                        widthChanged = true;
                    }

                    this.width = newWidth;
                    this.height = newHeight;
                    // A new Image replaces the buffer, so whatever was drawn into the old one is
                    // gone until the next paint.
                    this.frame = Image.createImage(this.width, this.height);
                    this.frameGraphics = this.frame.getGraphics();
                    this.renderer.setSize(this.width, this.height);
                    this.layout.layoutSprites(this.width, this.height);
                    if (firstLayout)
                    {
                        this.frameDelay = TurnController.compareSize(this.width, this.height);
                    }
                    else if (widthChanged)
                    {
                        this.updateRunning();
                    }
                }
            }

            ClientUtils.checkTime();
        }
        catch (OutOfMemoryError error)
        {
            this.app.onOutOfMemory(error);
        }

    }

    /**
     * Re-evaluates whether input is accepted and repaints.
     */
    private synchronized void updateRunning()
    {
        // Asks the controller again whether turns are allowed for the stored frameDelay, then
        // repaints; the method is synchronized on the canvas, so overlapping calls run one at a
        // time.
        this.running = this.input.isTurnSet(this.frameDelay);
        this.clearScreen();
    }

    /**
     * Triggers a repaint of the canvas.
     */
    public final void clearScreen()
    {
        // Does not erase anything: repaint plus serviceRepaints forces the pending paint to run
        // before returning.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Renders the current canvas state.
     *
     * <p>Draws the current phase into the off-screen buffer when one
     * exists, shows the buffer, and for scene phases lets the renderer
     * draw directly onto the screen.</p>
     */
    public final void paint(Graphics g)
    {
        boolean sceneDone = false;
        if (this.started)
        {
            // When the buffer exists, the whole frame is built off screen and copied to the screen
            // with a single drawImage below.
            Graphics drawTarget = g;
            if (this.frame != null)
            {
                drawTarget = this.frameGraphics;
            }

            // phase stays 0 if an exception is thrown before getPhase, which keeps the direct
            // overlay pass off.
            int phase = 0;

            try
            {
                // The title is drawn when the worker flags a first run, and the flag is cleared
                // right after, so the title is drawn once each time the flag is set.
                if (this.game.isFirstRun())
                {
                    this.drawTitle(drawTarget);
                    this.game.clearFirstRun();
                }

                ClientUtils.checkTime();
                switch (phase = this.game.getPhase())
                {
                    case 0:
                        if (this.game.isFirstRun())
                        {
                            this.drawTitle(drawTarget);
                            this.game.clearFirstRun();
                        }
                        break;
                    case 1:
                        Graphics target = drawTarget;
                        GameCanvas canvas = this;
                        Rectangle dirty;
                        // Phases 1 and 3 fill the rectangle the layout reports as changed with
                        // flagZero before painting their sprite. The clip stays narrowed to that
                        // rectangle, so the sprite redraws only inside it. With no dirty
                        // rectangle, the sprite paints under the existing clip.
                        if ((dirty = canvas.layout.takeDirtyRect()) != null)
                        {
                            target.setClip(dirty.x, dirty.y, dirty.width, dirty.height);
                            target.setColor(ConfigSettings.flagZero);
                            target.fillRect(dirty.x, dirty.y, dirty.width, dirty.height);
                        }

                        canvas.menuButton.paint(target);
                        break;
                    case 2:
                        target = drawTarget;
                        canvas = this;
                        canvas.menuButton.paint(target);
                        break;
                    case 3:
                        target = drawTarget;
                        canvas = this;
                        Rectangle dirtyArea;
                        if ((dirtyArea = canvas.layout.takeDirtyRect()) != null)
                        {
                            target.setClip(dirtyArea.x, dirtyArea.y, dirtyArea.width, dirtyArea.height);
                            target.setColor(ConfigSettings.flagZero);
                            target.fillRect(dirtyArea.x, dirtyArea.y, dirtyArea.width, dirtyArea.height);
                        }

                        canvas.titleBar.paint(target);
                        break;
                    case 4:
                        target = drawTarget;
                        canvas = this;
                        // The dirty rectangle is taken but not filled, so the help button is drawn
                        // over the previous pixels.
                        canvas.layout.takeDirtyRect();
                        canvas.helpButton.paint(target);
                        break;
                    // Scene phases hand drawing to the renderer; phase 6 skips it once the worker
                    // reports done, which leaves sceneDone false.
                    case 5:
                        sceneDone = this.renderScene(drawTarget);
                        break;
                    case 6:
                        if (!this.game.isDone())
                        {
                            sceneDone = this.renderScene(drawTarget);
                        }
                        break;
                    case 7:
                        target = drawTarget;
                        canvas = this;
                        // The current clip is saved, narrowed to the overlay image at the help
                        // button's X2/Y2 corner, and restored afterwards, so later drawing is not
                        // limited to the overlay.
                        int clipX = target.getClipX();
                        int clipY = target.getClipY();
                        int clipWidth = target.getClipWidth();
                        int clipHeight = target.getClipHeight();
                        Image overlay = ResourceImages.getOverlayImage();
                        int overlayX = canvas.helpButton.getX2();
                        int overlayY = canvas.helpButton.getY2();
                        target.setClip(overlayX, overlayY, overlay.getWidth(), overlay.getHeight());
                        target.drawImage(overlay, overlayX, overlayY, 20);
                        target.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    case 9:
                        target = drawTarget;
                        Displayable display = this;
                        int fullWidth = ((Displayable)display).getWidth();
                        int fullHeight = display.getHeight();
                        target.setClip(0, 0, fullWidth, fullHeight);
                        target.setColor(ConfigSettings.flagZero);
                        target.fillRect(0, 0, fullWidth, fullHeight);
                        Image splash = ResourceImages.getSplashImage();
                        // Anchor 20 is TOP|LEFT. Subtraction binds before the shift, so the image
                        // is centred: a 240-wide screen with a 100-wide splash gives x = 70.
                        target.drawImage(splash, fullWidth - splash.getWidth() >> 1, fullHeight - splash.getHeight() >> 1, 20);
                        break;
                    case 10:
                        int textY;
                        target = drawTarget;
                        canvas = this;
                        // The message starts one line height below the bottom of the logo placed
                        // by drawBackdrop, and each line is centred with anchor 17 (TOP|HCENTER).
                        textY = canvas.drawBackdrop(target);
                        String text = canvas.message;
                        int centreX = ((Displayable)canvas).getWidth() >> 1;
                        Image logo = ResourceImages.getLogo();
                        Font font = Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                                javax.microedition.lcdui.Font.STYLE_PLAIN, 0);
                        int lineHeight = font.getHeight();
                        target.setFont(font);
                        target.setColor(ConfigSettings.colorMask);
                        int canvasWidth = ((Displayable)canvas).getWidth();
                        Font measureFont = font;
                        int wrapLimit = canvasWidth;
                        String[] lines = null;
                        if (text != null)
                        {
                            // Text is wrapped only when it is wider than the screen minus a
                            // 4-pixel margin; on a 240-pixel screen, text up to 236 pixels wide is
                            // drawn as one line.
                            int available = wrapLimit - 4;
                            if (measureFont.stringWidth(text) <= available)
                            {
                                lines = new String[]{text};
                            }
                            else
                            {
                                lines = ClientUtils.wrapText(text,
                                        new TextMeasurer(measureFont), available);
                            }
                        }

                        String[] wrapped = lines;
                        if (lines != null)
                        {
                            textY += logo.getHeight() + lineHeight;

                            for (int index = 0; index < wrapped.length; ++index)
                            {
                                // Null entries from wrapText still advance textY, which leaves a
                                // blank line.
                                if (wrapped[index] != null)
                                {
                                    target.drawString(wrapped[index], centreX, textY, 17);
                                }

                                textY += lineHeight;
                            }
                        }
                    // Phase 10 falls through into the empty default, and phases not listed, such
                    // as 8, draw nothing into the buffer.
                    default:
                }
                ClientUtils.checkTime();
            }
            catch (OutOfMemoryError error)
            {
                this.app.onOutOfMemory(error);
            }
            catch (Exception e)
            {
                this.app.onException(e);
            }

            // The buffer is copied only if it exists; without it, drawing has already gone to the
            // screen and the overlay pass below is skipped.
            if (this.frame != null)
            {
                g.drawImage(this.frame, 0, 0, 20);
                boolean drawDirect = false;
                // Phases 2, 4, 5, 6 and 7 set drawDirect and fall through to the shared block, so
                // the renderer's overlay is drawn straight onto the screen on top of the copied
                // buffer; every other phase reaches the block with drawDirect false and does
                // nothing.
                switch (phase)
                {
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        drawDirect = true;
                    case 3:
                    case 8:
                    default:
                        if (drawDirect)
                        {
                            Graphics direct = g;
                            boolean finished = sceneDone;
                            GameCanvas canvas = this;

                            try
                            {
                                if (canvas.wrapper == null)
                                {
                                    canvas.wrapper = new ClipGraphics(direct);
                                }
                                else
                                {
                                    canvas.wrapper.setGraphics(direct);
                                }

                                canvas.renderer.paintOverlay(canvas.wrapper);
                                // When render reported done, the sprites are hidden and the worker
                                // finishes loading, but only after that frame's overlay has been
                                // drawn.
                                if (finished)
                                {
                                    canvas.layout.hideAll();
                                    canvas.game.finishLoad();
                                }
                            }
                            catch (OutOfMemoryError error)
                            {
                                canvas.app.onOutOfMemory(error);
                            }
                            catch (Exception e)
                            {
                                canvas.app.onException(e);
                            }
                        }
                }
            }
        }
    }

    /**
     * Delegates to the renderer and records render timing statistics.
     */
    private boolean renderScene(Graphics target)
    {
        boolean done = false;
        // Rendering and timing happen only while loading; otherwise false is returned and paint
        // does not finish the load. Each call adds its elapsed milliseconds to Stats.uptime and
        // adds one to Stats.openCount.
        if (this.game.isLoading())
        {
            long start = System.currentTimeMillis();
            done = this.renderer.render(target);
            long end;
            long elapsed = (end = System.currentTimeMillis()) - start;
            Stats.uptime += elapsed;
            ++Stats.openCount;
        }

        return done;
    }

    /**
     * Handles pointer press - begins swipe tracking and forwards the press.
     */
    public final void pointerPressed(int x, int y)
    {
        try
        {

            // The press both starts swipe tracking and goes to the controller, so a tap still
            // works when no swipe follows.
            if (!this.game.isFailed() && this.started && this.game.isLoading() && this.running)
            {
                this.touch.beginSwipe(x, y);
                this.input.onPointerPress(x, y);
            }
        }
        catch (OutOfMemoryError error)
        {
            this.app.onOutOfMemory(error);
        }
        catch (Exception e)
        {
            this.app.onException(e);
        }

    }

    /**
     * Handles pointer drag - ignores horizontal swipes, otherwise forwards the drag.
     */
    public final void pointerDragged(int x, int y)
    {
        try
        {

            if (!this.game.isFailed() && this.started && this.game.isLoading() && this.running)
            {
                this.touch.recordMove(x, y);
                if (!this.touch.detectSwipe())
                {
                    this.input.onPointerDrag(x, y);
                }
                else
                {
                    // Once a swipe is detected, horizontal swipes are kept for pointerReleased and
                    // are not forwarded as drags; any other detected swipe is still passed on as a
                    // drag.
                    if (this.touch.isSwipeLeft() || this.touch.isSwipeRight())
                    {
                        return;
                    }

                    this.input.onPointerDrag(x, y);
                }
            }
        }
        catch (OutOfMemoryError error)
        {
            this.app.onOutOfMemory(error);
        }
        catch (Exception e)
        {
            this.app.onException(e);
        }

    }

    /**
     * Handles pointer release - completes swipe detection or processes a click.
     */
    public final void pointerReleased(int x, int y)
    {
        try
        {
            // In the failed state, a release only asks the worker to refresh its text and skips
            // swipe and click handling.
            if (this.game.isFailed())
            {
                this.game.refreshText();
            }
            else if (this.started && this.game.isLoading() && this.running)
            {
                this.touch.recordEnd(x, y);
                if (this.touch.detectSwipe())
                {
                    // A left swipe advances the turn and a right swipe retreats it; a detected
                    // swipe in neither direction, or no swipe at all, is handled as an ordinary
                    // release.
                    if (this.touch.isSwipeLeft())
                    {
                        this.input.tryAdvance();
                    }
                    else if (this.touch.isSwipeRight())
                    {
                        this.input.tryRetreat();
                    }
                    else
                    {
                        this.input.onPointerRelease(x, y);
                    }
                }
                else
                {
                    this.input.onPointerRelease(x, y);
                }
            }
        }
        catch (OutOfMemoryError error)
        {
            this.app.onOutOfMemory(error);
        }
        catch (Exception e)
        {
            this.app.onException(e);
        }

    }

    /**
     * Handles key press - handles error click or dispatches to key handling.
     */
    public final void keyPressed(int keyCode)
    {
        // Same failed-state handling as pointerReleased; other keys reach the controller only
        // under the usual gating. Unlike the pointer handlers, the key handlers catch no errors.
        if (this.game.isFailed())
        {
            this.game.refreshText();
        }
        else
        {
            if (this.started && this.game.isLoading() && this.running)
            {
                this.input.onKeyPress(keyCode);
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
    }

    /**
     * Handles key repeat - dispatches to key handling.
     */
    public final void keyRepeated(int keyCode)
    {
        if (!this.game.isFailed() && this.started && this.game.isLoading() && this.running)
        {
            this.input.onKeyRepeat(keyCode);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isReady()
    {
        // Ready means the canvas is currently shown on the display.
        return ((Displayable)this).isShown();
    }

    /**
     * Displays a full-screen message to the user.
     */
    public final void showMessage(String text)
    {
        try
        {
            // Stopping the layout can throw; any Throwable is swallowed, so the message is still
            // stored and painted.
            this.layout.stop();
        }
        catch (Throwable ignored)
        {
        }

        this.message = text;
        this.clearScreen();
    }

    /**
     * Draws the title screen.
     */
    private void drawTitle(Graphics g)
    {
        int logoTop = this.drawBackdrop(g);
        int centreX = this.getWidth() >> 1;
        // The title image sits 5 pixels below the logo's bottom edge and the subtitle directly
        // beneath it; without a title image, the subtitle takes the title's place.
        int y = logoTop + ResourceImages.getLogo().getHeight() + 5;
        Image image;
        if ((image = ResourceImages.getTitleImage()) != null)
        {
            g.drawImage(image, centreX, y, 17);
            y += image.getHeight();
        }

        if ((image = ResourceImages.getSubtitleImage()) != null)
        {
            g.drawImage(image, centreX, y, 17);
        }

    }

    /**
     * Draws the title background and logo; returns the logo's top edge.
     */
    private int drawBackdrop(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(ConfigSettings.flagZero);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        Image logo = ResourceImages.getLogo();
        Graphics target = g;
        Image image = logo;
        GameCanvas canvas = this;
        GameCanvas owner = canvas;

        int canvasWidth = canvas.getWidth();
        int canvasHeight = owner.getHeight();
        // The logo's y is one eighth of the height not covered by the logo: a 320-high screen and
        // an 80-high logo give (320 - 80) >> 3 = 30. The x position centres the logo the same way.
        int logoY = canvasHeight - logo.getHeight() >> 3;
        target.drawImage(image, canvasWidth - image.getWidth() >> 1, logoY, 20);
        return logoY;
    }
}

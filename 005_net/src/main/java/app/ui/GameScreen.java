package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.SessionController;
import net.belralia.client.AnimationRunner;
import net.belralia.client.CachedImage;
import net.belralia.client.ClientUtils;
import net.belralia.client.ConnectionManager;
import net.belralia.client.GameConfig;
import net.belralia.client.GraphicsWrapper;
import net.belralia.client.InputHandler;
import net.belralia.client.MemoryStats;
import net.belralia.client.NavigationManager;
import net.belralia.client.ObjectManager;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.Rectangle;
import net.belralia.client.Refreshable;
import net.belralia.client.Screen2;
import net.belralia.client.SegmentRouter;
import net.belralia.client.SpriteView;
import net.belralia.client.SwipeDetector;
import net.belralia.client.TextMeasurer;
import net.belralia.platform.javame.ImageLoader;

/**
 * Main canvas of the client.
 *
 * <p>It paints the current phase (splash, connection sprites, rendered
 * content or a status message) and forwards key and pointer input to
 * the {@link InputHandler}. It coordinates three collaborators:</p>
 *
 * <ul>
 *   <li>{@link ScreenRenderer}, which draws the content.</li>
 *   <li>{@link net.belralia.client.InputHandler}, which handles keypad and
 *       pointer input.</li>
 *   <li>{@link net.belralia.client.AnimationRunner}, which animates the
 *       connection sprites.</li>
 * </ul>
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #init} provides collaborator references.</li>
 *   <li>{@link #show} makes the canvas active and starts the
 *       connection animation.</li>
 *   <li>{@link #bind} constructs the renderer and input handler.</li>
 *   <li>Subsequent {@link #sizeChanged} events recompute layout geometry.</li>
 * </ol>
 *
 * <h3>Rendering pipeline</h3>
 * <p>Drawing is performed to an off-screen {@link javax.microedition.lcdui.Image}
 * ("back buffer") when one exists and then copied to the display.</p>
 */
public final class GameScreen extends Canvas implements Refreshable, Screen2 {

    /** When {@code true}, this screen is actively rendering. */
    private boolean running;
    /** Receives out-of-memory errors and exceptions. */
    private NavigationManager reporter;
    /** Passed to the renderer when it is created. */
    private ObjectManager objects;
    /**
     * The renderer; non-null after {@link #bind}.
     *
     * @see #bind
     */
    private ScreenRenderer renderer;
    /** Passed to the renderer and the input handler. */
    private SegmentRouter router;
    /** Off-screen image for double-buffered rendering. */
    private Image backBuffer;
    /** Graphics context obtained from the back buffer image. */
    private Graphics backGraphics;
    /** Current canvas width in pixels. */
    private int bufferWidth;
    /** Current canvas height in pixels. */
    private int bufferHeight;
    /** Cached result of {@link InputHandler#compareSizes}. */
    private int sizeCode;
    /**
     * When {@code false}, input events are ignored; updated by
     * {@link #recomputeLayout()}.
     */
    private volatile boolean ready;
    /** Pointer-drag gesture recognizer; only created when pointer events are supported. */
    private SwipeDetector pointerTracker;
    /** Maps key presses and taps to actions. */
    private InputHandler inputHandler;

    /** Sprite drawn in phases 1 and 2. */
    private SpriteView connectionIcon;
    /** Sprite drawn in phase 3. */
    private SpriteView pageIcon;
    /** Sprite drawn in phase 4; its position also places the phase 7 icon. */
    private SpriteView loadingIcon;
    /** Animates the three connection sprites. */
    private AnimationRunner overlay;

    private GraphicsWrapper graphicsAdapter;
    /** Application state: active, failed and current phase. */
    private SessionController game;

    /** Status message drawn in phase 10. */
    private String message;

    /**
     * Constructs the screen, creates the connection sprites and starts
     * the animation immediately.
     */
    public GameScreen() {
        // Full-screen mode is set before anything is laid out, so later getWidth and getHeight
        // calls report the whole display.
        setFullScreenMode(true);
        connectionIcon = new SpriteView(ImageLoader.loadConnectionIcon(), 68, 60);
        pageIcon = new SpriteView(ImageLoader.loadPageIcon(), 105, 16);
        loadingIcon = new SpriteView(ImageLoader.loadLoadingIcon(), 60, 20);
        // The overlay animates the three connection sprites and starts here, so it already runs
        // before show is called.
        overlay = new AnimationRunner(this, connectionIcon, pageIcon,
                loadingIcon);
        overlay.start();

        // Input starts enabled; only a width change that no longer matches the cached size code
        // turns it off.
        ready = true;

        // The tracker exists only when both pointer presses and pointer motion are supported;
        // other paths must allow for it being null.
        if (hasPointerEvents() && hasPointerMotionEvents()) {
            getWidth();
            // The swipe threshold depends on the canvas height and is reset on every resize.
            pointerTracker = new SwipeDetector(getHeight());
        }
    }

    /**
     * Provides the screen with references to shared services.
     *
     * @param game     the application state
     * @param router   passed on to the renderer and input handler
     * @param objects  passed on to the renderer
     */
    public final void init(SessionController game, SegmentRouter router, ObjectManager objects) {
        // Must run before bind, which passes these three to the renderer and input handler;
        // sizeChanged does nothing while game is null.
        this.game = game;
        this.router = router;
        this.objects = objects;
    }

    /** Makes the canvas active and starts the connect animation. */
    public final void show() {
        running = true;
        overlay.start();
    }

    /** Stops the connect animation. */
    public final void clear() {
        overlay.stop();
    }

    /** Repaints the canvas via {@link #hide}. */
    public final void refresh2() {
        hide();
    }

    /**
     * Toggles the busy overlay.
     *
     * @param busy whether the overlay plays
     */
    public final void setBusy(boolean busy) {
        overlay.play(busy);
    }

    /** Switches the overlay to its idle state. */
    public final void pause() {
        overlay.showIdle();
    }

    /** Switches the overlay to its hover state. */
    public final void resume() {
        overlay.showHover();
    }

    /**
     * Passes a menu data segment to the renderer.
     *
     * @param menu the menu data
     */
    public final void setMenu(PacketSegment menu) {
        // Needs bind to have run so renderer is set; only OutOfMemoryError is caught here, so
        // other exceptions reach the caller.
        try {
            ClientUtils.checkMemory();
            renderer.updateState(menu);
            ClientUtils.checkMemory();



        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        }
    }

    /** Stops overlay playback and pops the renderer's clip. */
    public final void refresh() {
        overlay.stopPlaying();
        renderer.popClip();
    }

    /** Pauses the overlay and repaints. */
    public final void repaint2() {
        overlay.pause();
        hide();
    }

    /** Pauses the overlay and repaints. */
    public final void scrollToTop() {
        overlay.pause();
        hide();
    }

    /**
     * Repaints synchronously, so the new object is on screen when this returns.
     */
    public final void addWidget(PupBundle widget) {
        renderer.setCurrentObject(widget);
        hide();
    }

    /** Clears the renderer's frame and repaints immediately. */
    public final void update() {
        // Same synchronous repaint as hide, after the renderer's current object is cleared.
        renderer.clearCurrentObject();
        repaint();
        serviceRepaints();
    }

    /** Plays the overlay's press animation. */
    public final void onPaint() {
        overlay.playPress();
    }

    /** Pauses the connect animation. */
    public final void dispose() {
        overlay.pause();
    }

    /** MIDP lifecycle callback — no-op. */
    public final void showNotify() {
    }

    /** MIDP lifecycle callback — no-op. */
    public final void hideNotify() {
    }

    /**
     * Constructs the renderer and input handler, flips {@link #running}
     * to {@code true} and lays out the screen.
     */
    public final void bind(NavigationManager reporter,
                           ConnectionManager connection) {

        try {
            // Stored first so error handlers in later callbacks have a reporter; this catch uses
            // the parameter.
            this.reporter = reporter;
            renderer = new ScreenRenderer(reporter, objects, this, connection, router, game);
            // The renderer is built first because the input handler takes it as an argument.
            inputHandler = new InputHandler(reporter, router, this, renderer, game);
            running = true;


            ready = true;
            // Zeroing the stored size makes the following sizeChanged call treat this as a first
            // layout: the buffer is always rebuilt and the size code is cached instead of
            // compared.
            bufferWidth = 0;
            bufferHeight = 0;
            sizeChanged(getWidth(), getHeight());

        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        }
    }

    /**
     * Called by the LCDUI framework when the canvas dimensions
     * change. Ignores unchanged sizes, recreates the back buffer,
     * recomputes the sprite layout, and then either computes the size
     * code (first layout) or calls {@link #recomputeLayout()} when the
     * width changed.
     *
     * @param w the new canvas width in pixels
     * @param h the new canvas height in pixels
     */
    public final void sizeChanged(int w, int h) {
        if (game == null || !game.isActive()) {
            return;
        }

        try {
            boolean sizeChanged = false;
            ClientUtils.checkMemory();





            // Size events before show or bind are dropped; bind replays the current size.
            if (running) {
                if (bufferWidth == 0) {
                    sizeChanged = true;
                }

                // An unchanged size keeps the existing back buffer.
                if (w != bufferWidth || h != bufferHeight) {
                    if (pointerTracker != null) {
                        pointerTracker.setThreshold(h);
                    }
                    // Read before bufferWidth is overwritten; a height-only change resizes without
                    // rechecking the size code.
                    boolean needsRecompute = (bufferWidth != w);
                    bufferWidth = w;
                    bufferHeight = h;
                    // A new blank buffer replaces the old one on every resize; its content appears
                    // only after the next paint.
                    backBuffer = Image.createImage(bufferWidth, bufferHeight);
                    backGraphics = backBuffer.getGraphics();


                    renderer.setSize(bufferWidth, bufferHeight);

                    // Each sprite is centred horizontally and bottom-aligned, e.g. a
                    // 60-pixel-wide, 20-pixel-high sprite on 240x320 sits at (90, 300).
                    connectionIcon.setPosition2((bufferWidth - connectionIcon.getWidth()) >> 1, bufferHeight - connectionIcon.getHeight());
                    pageIcon.setPosition2((bufferWidth - pageIcon.getWidth()) >> 1, bufferHeight - pageIcon.getHeight());
                    loadingIcon.setPosition2((bufferWidth - loadingIcon.getWidth()) >> 1, bufferHeight - loadingIcon.getHeight());

                    // The size code is cached only on the first layout; later width changes are
                    // checked against that first value.
                    if (sizeChanged) {
                        sizeCode = InputHandler.compareSizes(bufferWidth, bufferHeight);
                    } else if (needsRecompute) {
                        recomputeLayout();
                    }
                }
            }
            ClientUtils.checkMemory();

        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        }
    }

    /**
     * Asks the input handler whether the cached size code still
     * matches; input is accepted only if it does. Then repaints.
     */
    private synchronized void recomputeLayout() {
        // When the match fails, all pointer and key input is ignored until a later width change
        // matches again or bind runs.
        ready = inputHandler.matchesSize(sizeCode);
        hide();
    }

    /**
     * Schedules a {@code paint()} call and waits for it to complete
     * via {@link #serviceRepaints()}.
     */
    public final void hide() {
        // serviceRepaints blocks until paint has finished, so state set before hide is always in
        // the painted frame.
        repaint();
        serviceRepaints();
    }

    /**
     * Renders the current phase to the off-screen back buffer and
     * composites the result onto the display.
     *
     * <p>The method operates in two phases:</p>
     * <ol>
     *   <li>Select the drawing surface: back buffer if available,
     *       otherwise the platform-supplied graphics context.</li>
     *   <li>Dispatch on the current application phase to paint the
     *       appropriate screen content.</li>
     * </ol>
     * After painting, the back buffer is drawn to the display if it
     * exists, and for some phases the renderer draws on top of it.</p>
     *
     * <p>{@link OutOfMemoryError} and other exceptions are routed to
     * the reporter.</p>
     *
     * @param graphics the platform graphics context (directly drawable)
     */
    public final void paint(Graphics graphics) {
        // Nothing is painted until show or bind sets running.
        if (!running) {
            return;
        }

        Graphics g = graphics;
        boolean justFinishedAnimation = false;

        // Use back buffer for rendering if available
        if (backBuffer != null) {
            // With a buffer, all phase drawing goes off-screen and the platform context only gets
            // the copy and the renderer's top layer.
            g = backGraphics;
        }

        // Starts at 0 so that, if reading the phase throws, the copy step below skips the
        // renderer's top layer.
        int phase = 0;
        try {
            if (game.isFirstRun()) {
                drawSplash(g);
                game.clearFirstRun();
            }
            ClientUtils.checkMemory();
            phase = game.getPhase();
            switch (phase) {
                case 0: {
                    if (game.isFirstRun()) {
                        drawSplash(g);
                        game.clearFirstRun();
                    }
                    break;
                }
                case 1: {
                    Rectangle dirty;
                    // Only the area the animation marked dirty is cleared; that clip stays on the
                    // shared context until a later step resets it.
                    if ((dirty = overlay.takeDirtyRect()) != null) {
                        g.setClip(dirty.x, dirty.y, dirty.width, dirty.height);
                        g.setColor(GameConfig.splashBackground);
                        g.fillRect(dirty.x, dirty.y, dirty.width, dirty.height);

                    }
                    connectionIcon.paint(g);
                    break;
                }
                case 2: {
                    connectionIcon.paint(g);
                    break;
                }
                case 3: {
                    Rectangle dirty;
                    if ((dirty = overlay.takeDirtyRect()) != null) {
                        g.setClip(dirty.x, dirty.y, dirty.width, dirty.height);
                        g.setColor(GameConfig.splashBackground);
                        g.fillRect(dirty.x, dirty.y, dirty.width, dirty.height);

                    }
                    pageIcon.paint(g);
                    break;
                }
                case 4: {
                    // The dirty rectangle is taken but not used here
                    overlay.takeDirtyRect();
                    loadingIcon.paint(g);
                    break;
                }
                case 5:
                    justFinishedAnimation = renderFrame(g);
                    break;
                case 6:
                    // Once the game is ready, phase 6 draws nothing new and the buffer keeps its
                    // previous frame.
                    if (!game.isReady()) {
                        justFinishedAnimation = renderFrame(g);
                    }
                    break;
                case 7: {
                    // The clip is saved so the icon's narrow clip does not stay on the shared
                    // back-buffer context.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    Image image = ImageLoader.loadFdIcon();
                    // The icon takes the loading sprite's top-left corner, appearing where that
                    // sprite was.
                    int x = loadingIcon.getX2();
                    int y = loadingIcon.getY2();
                    g.setClip(x, y, image.getWidth(), image.getHeight());
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);

                    break;
                }
                case 9: {
                    int color = g.getColor();
                    int width = getWidth();
                    int height = getHeight();
                    g.setClip(0, 0, width, height);
                    g.setColor(GameConfig.splashBackground);
                    g.fillRect(0, 0, width, height);
                    g.setColor(16711680);
                    // Example on 240x320: mark width 48, bar height 128, total 186, placed at (96,
                    // 67); the bar ends at y 195 and the disc starts at 205.
                    int markWidth = width / 5;
                    int barHeight = height * 2 / 5;
                    int markHeight = barHeight + 10 + markWidth;
                    int markX = (width - markWidth) >> 1;
                    int markY = (height - markHeight) >> 1;
                    g.fillRect(markX, markY, markWidth, barHeight);
                    int barBottom = markY + barHeight;
                    // Arc sizes equal to the square's side make the rounded rectangle a full
                    // circle.
                    g.fillRoundRect(markX, barBottom + 10, markWidth, markWidth, markWidth, markWidth);
                    // Only the colour is restored; the clip stays at the full screen.
                    g.setColor(color);
                    break;
                }
                case 10: {
                    int logoY = drawHeader(g);


                    // Read once so the measured and drawn text is the same string even if
                    // showMessage runs meanwhile.
                    String message = this.message;

                    int centerX = getWidth() >> 1;
                    Image image = ImageLoader.loadLogo();
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    int textHeight = font.getHeight();
                    g.setFont(font);
                    g.setColor(GameConfig.splashText);
                    int width = getWidth();
                    String[] lines = null;
                    if (message != null) {
                        // Leaves a 2-pixel margin on each side, e.g. 236 pixels on a 240-pixel
                        // screen.
                        int maxWidth = width - 4;
                        int textWidth = font.stringWidth(message);
                        if (textWidth <= maxWidth) {
                            lines = new String[]{message};
                        } else {
                            lines = ClientUtils.wrapText(message, new TextMeasurer(font), maxWidth);
                        }
                    }
                    if (lines != null) {
                        // Text starts one line height below the logo's bottom; null lines still
                        // advance y and leave a blank row.
                        int y = logoY + image.getHeight() + textHeight;
                        for (int i = 0; i < lines.length; ++i) {
                            if (lines[i] != null) {
                                g.drawString(lines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
                            }
                            y += textHeight;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            ClientUtils.checkMemory();


        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        } catch (Exception e) {
            reporter.onException(e);
        }

        // Copy back buffer to physical screen
        if (backBuffer != null) {
            // Runs after the catch, so a frame that failed still shows the last buffered content.
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            boolean renderOnTop = false;
            // Only these phases draw the renderer over the copied buffer; this needs bind to have
            // set the renderer.
            switch (phase) {
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                    renderOnTop = true;
                    break;
            }
            if (renderOnTop) {
                try {
                    // One wrapper is reused and re-pointed each frame, because an MIDP paint
                    // Graphics is valid only for that call.
                    if (graphicsAdapter == null) {
                        graphicsAdapter = new GraphicsWrapper(graphics);
                    } else {
                        graphicsAdapter.setGraphics(graphics);
                    }
                    renderer.render(graphicsAdapter);


                    // The finished animation starts the connection only here, so this happens only
                    // when a back buffer exists.
                    if (justFinishedAnimation) {
                        overlay.reset();
                        game.startConnect();
                    }

                } catch (OutOfMemoryError ex) {
                    reporter.onOutOfMemory(ex);
                } catch (Exception ex2) {
                    reporter.onException(ex2);
                }
            }
        }
    }

    /**
     * Renders one frame through the renderer and records its duration
     * in {@link MemoryStats}. Does nothing unless the application is active.
     *
     * @param g the graphics context to render into
     * @return {@code true} if the renderer reports the animation finished
     */
    private boolean renderFrame(Graphics g) {
        boolean animationFinished = false;
        if (game.isActive()) {
            long renderStart = System.currentTimeMillis();
            animationFinished = renderer.paintFrame(g);
            long renderEnd = System.currentTimeMillis();
            // Totals accumulate, so renderTime / renderCount is the mean; frames of 40, 50 and 60
            // ms give 150 and 3, a mean of 50.
            MemoryStats.renderTime += renderEnd - renderStart;
            MemoryStats.renderCount++;
        }
        return animationFinished;
    }

    /**
     * Forwards a batch of images to the renderer and repaints
     * immediately to reflect the change.
     *
     * @param sprites the images
     */
    public final void setItems(CachedImage[] sprites) {
        try {

            ClientUtils.checkMemory();



            renderer.cacheSprites(sprites);
            hide();

            ClientUtils.checkMemory();



        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        }
    }

    /**
     * Handles a stylus press.
     *
     * <p>Ignored if a failure is pending, the screen is not running,
     * the application is not active, or input is not ready.</p>
     *
     * <p>The press is forwarded to the {@link #pointerTracker} to
     * begin recording a potential swipe gesture, and then to the
     * {@link #inputHandler}.</p>
     *
     * @param x the pixel x-coordinate of the press
     * @param y the pixel y-coordinate of the press
     */
    public final void pointerPressed(int x, int y) {
        try {

            // Unlike a release or key press, a press during a failure is ignored without showing
            // the error.
            if (!game.isFailed() && running && game.isActive() && ready) {


                if (pointerTracker != null) {
                    pointerTracker.beginTouch(x, y);
                }
                inputHandler.applyAtPosition(x, y);
            }

        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        } catch (Exception e) {
            reporter.onException(e);
        }
    }

    /**
     * Handles a stylus drag.
     *
     * <p>Tracks drag movement via the {@link #pointerTracker}; the drag
     * is forwarded to the input handler unless a left or right swipe
     * is detected.</p>
     *
     * @param x the pixel x-coordinate of the current pointer position
     * @param y the pixel y-coordinate of the current pointer position
     */
    public final void pointerDragged(int x, int y) {
        try {

            if (game.isFailed() || !running || !game.isActive() || !ready) {
                return;
            }
            pointerTracker.recordMove(x, y);
            // Horizontal swipes are swallowed so they do not move the cell; any other drag,
            // swiping or not, still reaches the handler.
            if (!pointerTracker.detectSwipe()) {
                inputHandler.applyAtCell(x, y);
                return;
            } else if (pointerTracker.isSwipeLeft() || pointerTracker.isSwipeRight()) {
                return;
            } else {

                inputHandler.applyAtCell(x, y);
                return;
            }
        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        } catch (Exception e) {
            reporter.onException(e);
        }
    }

    /**
     * Processes a stylus release.
     *
     * <p>If a failure is pending, the error is shown. If input is not
     * ready ({@code ready == false}), the event is discarded.</p>
     *
     * <p>A release is interpreted via the {@link #pointerTracker}:</p>
     * <ul>
     *   <li>Swipe-left → cancel.</li>
     *   <li>Swipe-right → confirm.</li>
     *   <li>Otherwise → the input handler's {@code tryPlace}.</li>
     * </ul>
     *
     * @param x the x-coordinate of the release
     * @param y the y-coordinate of the release
     */
    public final void pointerReleased(int x, int y) {
        try {


            // The error is shown on release even when the screen is not running or input is off.
            if (game.isFailed()) {
                game.showError();
                return;
            }
            if (!running || !game.isActive() || !ready) {
                return;
            }


            if (pointerTracker != null) {
                // The end point is recorded first so swipe detection sees the whole stroke.
                pointerTracker.recordEnd(x, y);
            }
            if (pointerTracker != null && pointerTracker.detectSwipe()) {
                if (pointerTracker.isSwipeLeft()) {
                    inputHandler.sendCancel();
                    return;
                } else if (pointerTracker.isSwipeRight()) {
                    inputHandler.sendConfirm();
                    return;
                }
            }
            // Taps and swipes that are neither left nor right both end in a placement attempt.
            inputHandler.tryPlace(x, y);

        } catch (OutOfMemoryError e) {
            reporter.onOutOfMemory(e);
        } catch (Exception e) {
            reporter.onException(e);
        }
    }

    /**
     * Handles a keypad/d-pad key press. On a failure, shows the
     * error. Otherwise forwards the key to the input handler if the
     * application is in an active phase.
     *
     * @param keyCode the platform-specific key code
     */
    public final void keyPressed(int keyCode) {
        // There is no try here, so exceptions from the handler are not routed to the reporter.
        if (game.isFailed()) {
            game.showError();
            return;
        }


        if (!running || !game.isActive() || !ready) {
            return;
        }

        inputHandler.handleAction(keyCode);
    }

    /** MIDP input handler — no-op for key releases. */
    public final void keyReleased(int keyCode) {
    }

    /** Handles key repeat (held key) by forwarding to the input handler. */
    public final void keyRepeated(int keyCode) {
        // A held key during a failure is dropped without showing the error.
        if (game.isFailed() || !running || !game.isActive() || !ready) {
            return;
        }

        inputHandler.handleActionSafely(keyCode);
    }

    /** Returns whether this canvas is currently visible. */
    public final boolean isVisible() {
        return isShown();
    }

    /**
     * Updates the status message. Stops the connect animation, ignoring
     * any failure, then stores the message and repaints.
     *
     * @param text the status message to display
     */
    public final void showMessage(String text) {

        // Any failure to stop the overlay is swallowed so the message is still stored and shown.
        try {
            overlay.stop();
        } catch (Throwable ignored) {
        }

        message = text;
        hide();
    }

    /**
     * Draws the splash screen: header (logo) and the two optional
     * images, centered horizontally below the header.
     *
     * @param g the graphics context to render into
     */
    private void drawSplash(Graphics g) {
        int logoY = drawHeader(g);
        int centerX = getWidth() >> 1;
        // The first image starts 5 pixels below the logo.
        int y = logoY + ImageLoader.loadLogo().getHeight() + 5;
        Image ad1 = ImageLoader.loadAd1();
        // Both images are optional; y advances only past the first, since nothing is drawn after
        // the second.
        if (ad1 != null) {
            g.drawImage(ad1, centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += ad1.getHeight();
        }
        Image ad2 = ImageLoader.loadAd2();
        if (ad2 != null) {
            g.drawImage(ad2, centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Fills the screen with the background color and draws the logo
     * centered horizontally near the top.
     *
     * @param g the graphics context to render into
     * @return the y-coordinate of the logo
     */
    private int drawHeader(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // The clip is reset because earlier phases can leave a narrower clip on the shared
        // context.
        g.setClip(0, 0, width, height);
        g.setColor(GameConfig.splashBackground);
        g.fillRect(0, 0, width, height);

        Image image = ImageLoader.loadLogo();
        int x = (width - image.getWidth()) >> 1;
        // The logo sits one eighth of the way down the free space; a 320-pixel screen with an
        // 80-pixel logo gives y = 30.
        int y = (height - image.getHeight()) >> 3;

        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        return y;
    }
}

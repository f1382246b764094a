package net.belralia.client;

/**
 * Sprite-frame animator driven by a background thread.
 *
 * <p>While active, the thread advances the current {@link SpriteView} by one
 * frame and invokes the {@link Refreshable}, pausing about 100 ms between
 * frames.  The dirty rectangle set by the state changes is taken via
 * {@link #takeDirtyRect()}.</p>
 */
public final class AnimationRunner implements Runnable {

    private Thread          thread;
    private volatile boolean         stopRequested; // Should terminate or not?
    private volatile boolean         active;        // Are we currently running?
    
    private long                    lastFrameTime;  // Time the current animation was started
    private long                    previousFrame;  // Time of the last frame, or -1
    private Refreshable         updater;        // Set by constructor
    
    private SpriteView        idleFrame;     // Set by constructor
    private SpriteView        hoverFrame;    // Set by constructor
    private SpriteView        pressFrame;    // Set by constructor
    
    private SpriteView        currentFrame;  // Currently displayed image
    private Rectangle               dirtyRect;     // Keep track of dirty zone
        
    /**
    * Creates a new animation runner.
    *
    * @param updater The component that will be updated with each frame.
    * @param idleFrame The idle look.
    * @param hoverFrame The hover look.
    * @param pressFrame The pressed look.
    *
    */
    public AnimationRunner (final Refreshable updater, final SpriteView idleFrame, final SpriteView hoverFrame, final SpriteView pressFrame) {
        // stopRequested starts true because start() only creates a thread while it is true; the
        // first start() call therefore launches the thread.
        this.stopRequested = true;
        this.active        = false;
        
        this.updater    = updater;
        this.idleFrame  = idleFrame;
        this.hoverFrame = hoverFrame;
        this.pressFrame = pressFrame;
        
        this.dirtyRect  = new Rectangle();
    }
    
    /** Starts the animation thread (not the animation itself). */
    public final void start() {
        // A second start() without an intervening stop() does nothing, so at most one thread is
        // started per stop/start cycle.
        if (stopRequested) {
            this.thread = new Thread(this, "AnimationThread");
            thread.setPriority (Thread.NORM_PRIORITY);
            
            this.stopRequested = false;
            this.active        = false;
            
            thread.start();
        }
    }
    
    /** Shuts down the animation thread. */
    public final void stop() {
        // Both flags are cleared before the interrupt so that the thread, once woken from sleep or
        // wait, sees the stop request and leaves its loop.
        this.stopRequested = true;
        this.active        = false;
        
        if (thread != null) {
            // The interrupt wakes the thread from wait() or sleep(); run() catches the resulting
            // exception and then re-tests stopRequested.
            try     {   thread.interrupt();   }
            catch (Exception e) {}
            finally {   thread = null;             }
        }
    }
    
    /**
    * Starts animating the idle look.
    *
    * @param enableFill true: first fill the idle look with white.
    *
    */
    public synchronized final void play (boolean enableFill) {
        dirtyRect.set (0,0,0,0);
        if (enableFill)
            idleFrame.enableFill (0xFFFFFF);
        currentFrame = idleFrame;

        // previousFrame of -1 marks that no frame has been shown yet, so run() measures the first
        // frame from lastFrameTime.
        lastFrameTime = System.currentTimeMillis();
        previousFrame = -1;

        active = true;
        
        // Wakes the thread parked in run(); this method is synchronized, so it holds the monitor
        // that notify() requires.
        this.notify();
    }

    /** Marks the idle look's area dirty and switches to the hover look. */
    public synchronized final void showIdle() {
        dirtyRect.set (idleFrame.getX2(), idleFrame.getY2(), idleFrame.getWidth(), idleFrame.getHeight());
        this.currentFrame = hoverFrame;
    }

    /** Marks the hover look's area dirty and switches to the pressed look. */
    public synchronized final void showHover() {
        dirtyRect.set (hoverFrame.getX2(), hoverFrame.getY2(), hoverFrame.getWidth(), hoverFrame.getHeight());
        this.currentFrame = pressFrame;
    }
    
    /** Stops animating, fills the idle look with white and clears the dirty area. */
    public synchronized final void reset() {
        active = false;
        idleFrame.enableFill (0xFFFFFF);
        dirtyRect.set (0,0,0,0);
    }
    
    /** Starts animating the pressed look and marks its area dirty. */
    public synchronized final void playPress() {
        dirtyRect.set (pressFrame.getX2(), pressFrame.getY2(), pressFrame.getWidth(), pressFrame.getHeight());
        currentFrame = pressFrame;

        lastFrameTime = System.currentTimeMillis();
        previousFrame = -1;

        active = true;

        this.notify();
    }

    public synchronized final void pause() {
        this.active = false;
    }

    public synchronized final void stopPlaying() {
        this.active = false;
    }

    public final void run() {
        long currentTime;
        long elapsedTime;
        long timePerFrame;
        
        while (!stopRequested) {
            try {
                if (active) {
                    currentTime = System.currentTimeMillis();
                    elapsedTime = currentTime - lastFrameTime;
                    
                    // Time since the last frame, or since the start for the first one
                    timePerFrame = (previousFrame != -1) ? currentTime - previousFrame : elapsedTime;
                    // Keeps frames at least 40 ms apart; for example, if 15 ms have passed since
                    // the last frame, the thread sleeps 25 ms.
                    if (timePerFrame < 40)
                        try {   Thread.sleep(40 - timePerFrame);   }
                        catch (Exception e) {}
                    
                    // Taken after the spacing sleep, so the next gap is measured from when this
                    // frame actually started.
                    previousFrame = System.currentTimeMillis();
                    
                    currentFrame.advanceFrame();
                    
                    updater.refresh2();
                    
                    // Checked both before and after the 100 ms pause, so a stop() during the pause
                    // ends the thread without drawing another frame.
                    if (stopRequested)
                        return;
                    else
                        try {   Thread.sleep (100);   }
                        catch (InterruptedException ie) {}
                    
                    if (stopRequested)
                        return;
                } else {
                    synchronized(this) {
                        // Re-tested under the lock: a play() that ran between the unsynchronized
                        // test and here has already set active, and waiting would otherwise miss
                        // its notify().
                        if (!active) {
                            this.wait();
                        }
                    }
                }
                
            } catch (OutOfMemoryError oome) {
                
            } catch (Exception e) {
                
            }
        }
    }

    /**
    * Asks which part of the component must be repainted, and clears it.
    *
    * @return A rectangle with the dirty region's coordinates, or null if there is none.
    *
    */
    public final Rectangle takeDirtyRect() {
        Rectangle res = null;
        
        // A width of 0 means nothing is dirty; a region is returned as a copy and then cleared, so
        // each region is reported once.
        if (dirtyRect.width != 0) {
            res = new Rectangle();
            res.set (
    dirtyRect.x,
    dirtyRect.y,
    dirtyRect.width,
    dirtyRect.height);
            dirtyRect.set (0,0,0,0);
        }
        
        return res;
    }
    
}

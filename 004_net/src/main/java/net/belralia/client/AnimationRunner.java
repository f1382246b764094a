/*
 * Runs a background thread that steps one of three sprites through its frames and asks the screen
 * to redraw after each frame. Frames are spaced at least 40 ms apart, and the thread sleeps 100 ms
 * after each one. start and stop create and interrupt the thread. show and showThird pick a
 * sprite, reset the timing, set paused to true (the state in which run animates) and notify the
 * waiting thread. showFirst and showSecond record the previous sprite's bounds in dirtyRect and
 * move on to the next sprite, and takeDirtyRect hands that area out once. The synchronized methods
 * share the monitor the run loop waits on.
 */
package net.belralia.client;

public final class AnimationRunner implements Runnable {
	private Thread thread;
	/**
	 * Starts true so that start can create the first thread; volatile so run sees a stop made from
	 * another thread.
	 */
	private volatile boolean stopped;
	/**
	 * While false, run blocks in wait() until show or showThird sets it to true and calls notify;
	 * pause, resume and hideAll set it false, which parks the loop on its next pass.
	 */
	private volatile boolean paused;
	private long startTime;
	private long lastFrameTime;
	private ViewCallback screen;
	private AnimatedSprite firstSprite;
	private AnimatedSprite secondSprite;
	private AnimatedSprite thirdSprite;
	private AnimatedSprite currentSprite;
	private Rectangle dirtyRect;

	public AnimationRunner(ViewCallback screen, AnimatedSprite first, AnimatedSprite second, AnimatedSprite third) {
		this.stopped = true;
		this.paused = false;
		this.screen = screen;
		this.firstSprite = first;
		this.secondSprite = second;
		this.secondSprite.setBackgroundColor(ConfigSettings.flagZero);
		this.thirdSprite = third;
		this.dirtyRect = new Rectangle();
	}

	public final void start() {
		if(this.stopped) {
			this.thread = new Thread(this, "AnimationThread");
			this.thread.setPriority(5);
			this.stopped = false;
			this.paused = false;
			this.thread.start();
		}
	}

	public final void stop() {
		this.stopped = true;
		this.paused = false;
		if(this.thread != null) {
			try {
				this.thread.interrupt();
			} catch(Exception e) {
				return;
			} finally {
				this.thread = null;
			}

		}
	}

	public final synchronized void show(boolean white) {
		this.dirtyRect.set(0, 0, 0, 0);
		if(white) {
			this.firstSprite.setBackgroundColor(16777215);
		} else {
			this.firstSprite.setBackgroundColor(ConfigSettings.flagZero);
		}

		this.currentSprite = this.firstSprite;
		this.startTime = System.currentTimeMillis();
		// -1 marks that no frame has been drawn yet, so run measures the first interval from
		// startTime instead.
		this.lastFrameTime = -1L;
		this.paused = true;
		// Comes after paused is set to true, so the woken loop sees it and animates rather than
		// waiting again.
		this.notify();
	}

	public final synchronized void showFirst() {
		// Records where the first sprite was so the drawer can repaint that area through
		// takeDirtyRect; the second sprite then becomes the one run advances.
		this.dirtyRect.set(this.firstSprite.getX2(), this.firstSprite.getY2(), this.firstSprite.getWidth(), this.firstSprite.getHeight());
		this.currentSprite = this.secondSprite;
	}

	public final synchronized void showSecond() {
		this.dirtyRect.set(this.secondSprite.getX2(), this.secondSprite.getY2(), this.secondSprite.getWidth(), this.secondSprite.getHeight());
		this.currentSprite = this.thirdSprite;
	}

	public final synchronized void hideAll() {
		this.paused = false;
		this.firstSprite.setBackgroundColor(16777215);
		this.dirtyRect.set(0, 0, 0, 0);
	}

	public final synchronized void showThird() {
		this.dirtyRect.set(this.thirdSprite.getX2(), this.thirdSprite.getY2(), this.thirdSprite.getWidth(), this.thirdSprite.getHeight());
		this.currentSprite = this.thirdSprite;
		this.startTime = System.currentTimeMillis();
		this.lastFrameTime = -1L;
		this.paused = true;
		this.notify();
	}

	public final synchronized void pause() {
		this.paused = false;
	}

	public final synchronized void resume() {
		this.paused = false;
	}

	public final void run() {
		while(!this.stopped) {
			try {
				if(!this.paused) {
					synchronized(this) {
						// wait releases the monitor, and continue rechecks stopped and paused
						// after waking; an interrupt from stop lands in the Exception handler
						// below, after which the while condition ends the loop.
						this.wait();
						continue;
					}
				}

				long now = System.currentTimeMillis();
				long sinceStart = now - this.startTime;
				// Example: with startTime 1000 and no frame drawn yet, a call at 1025 gives 25 ms,
				// so the loop sleeps 15 ms.
				long sinceLastFrame = this.lastFrameTime != -1L?now - this.lastFrameTime:sinceStart;
				// keep at least 40 ms between frames
				if(sinceLastFrame < 40L) {
					try {
						Thread.sleep(40L - sinceLastFrame);
					} catch(Exception e) {
					}
				}

				this.lastFrameTime = System.currentTimeMillis();
				this.currentSprite.nextFrame();
				this.screen.clearScreen();
				// Checked after drawing so that a stop during the frame ends the thread before the
				// 100 ms sleep.
				if(this.stopped) {
					return;
				}

				try {
					Thread.sleep(100L);
				} catch(InterruptedException e) {
				}
			} catch(OutOfMemoryError e) {
				continue;
			} catch(Exception e) {
				continue;
			}

			if(!this.stopped) {
				continue;
			}

			return;
		}

	}

	/**
	 * Returns a copy of the pending area and clears it, or returns null when its width is 0, so
	 * each area is handed out once.
	 */
	public final Rectangle takeDirtyRect() {
		Rectangle rect = null;
		if(this.dirtyRect.width != 0) {
			rect = new Rectangle();
			rect.set(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height);
			this.dirtyRect.set(0, 0, 0, 0);
		}

		return rect;
	}

	// centres each sprite horizontally and aligns it to the bottom edge
	public final void layoutSprites(int width, int height) {
		int x;
		int y;
		// Subtraction binds tighter than the shift, so this is (width - spriteWidth) / 2; for
		// width 240 and a 100-wide sprite x is 70, and height 320 with an 80-high sprite gives y
		// 240.
		x = width - this.firstSprite.getWidth() >> 1;
		y = height - this.firstSprite.getHeight();
		this.firstSprite.setPosition2(x, y);
		x = width - this.secondSprite.getWidth() >> 1;
		y = height - this.secondSprite.getHeight();
		this.secondSprite.setPosition2(x, y);
		x = width - this.thirdSprite.getWidth() >> 1;
		y = height - this.thirdSprite.getHeight();
		this.thirdSprite.setPosition2(x, y);
	}
}

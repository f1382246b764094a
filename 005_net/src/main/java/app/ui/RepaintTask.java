package app.ui;

import java.util.TimerTask;

/**
 * A timer task that repaints its parent screen once per tick
 * until the given period has elapsed.
 */
public final class RepaintTask extends TimerTask {
	/**
	 * Construct a new RepaintTask.
	 */
	public RepaintTask(MediaScreen parent, long interval, long delay) {
		// The delay argument is not stored; the tick count comes from the interval alone.
		this.parent = parent;
		this.periodMillis = interval;
		this.tickCount = 0;
		// Rounds up so a partial second still gets a tick: 2500 ms gives 3 ticks, and 0 ms gives
		// 0.
		this.totalTicks = (int) Math.ceil((double) interval / (double) 1000);
		this.finished = false;
	}

	/**
	 * Get the fraction of the current period that has elapsed.
	 */
	public final double progress() {
		// Reports 0 until the first tick has set startTime. Later calls are not capped at 1.
		double delta = 0;
		if (this.tickCount > 0) {
			long time = System.currentTimeMillis();
			delta = (double) (time - this.startTime) / (double) this.periodMillis;
		}
		return delta;
	}

	/* Definition for abstract method in superclass */
	public final void run() {
		// make sure we're running
		if (!this.finished) {
			// copy in the current time
			if (this.tickCount == 0) {
				// The start is taken on the first run, not at construction, so progress counts
				// from the first tick.
				this.startTime = System.currentTimeMillis();
			}
			// stop retriggering
			if (this.tickCount == this.totalTicks) {
				if ((this.finished = true)) {
					switch (this.parent.state) {
						case 3:
							this.parent.release();
							break;
					}
				}
				return;
			}
			// The count rises before the repaint, so progress() during that paint already sees a
			// started period.
			this.tickCount++;
			this.parent.repaint();
			this.parent.serviceRepaints();
		}
	}

	/**
	 * A reference to the parent screen for which
	 * this task provides animation information.
	 */
	private final MediaScreen parent;

	/**
	 * Set once the period has elapsed.
	 */
	private volatile boolean finished;

	/**
	 * The number of ticks run so far.
	 */
	private int tickCount;

	/**
	 * The period in milliseconds.
	 */
	private long periodMillis;

	/**
	 * The total number of times a timer event will
	 * have to complete to satisfy the millisecond
	 * interval.
	 */
	private int totalTicks;

	/**
	 * The time in milliseconds at which the task was started.
	 */
	private long startTime;
}

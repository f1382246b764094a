package net.belralia.platform.javame;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Plays LED and sound alerts.
 */
public final class FeedbackPlayer implements Runnable {
	/** Alert duration in millis. */
	private static final int DURATION = 500;

	/** Max alert pulses to play. */
	private static final int MAX_DURATION = 16;

	private Display display;

	private boolean vibrate;

	private boolean flashBacklight;

	private boolean playSound;

	private int[] durations;

	private boolean[] states;

	private Thread thread;

	private volatile boolean stopped;

	private int count;

	private int index;

	/**
	 * Constructor.
	 * 
	 * @param display
	 *            The display to control.
	 */
	public FeedbackPlayer(Display display) {
		this.display = display;
		this.durations = new int[MAX_DURATION];
		this.states = new boolean[MAX_DURATION];
		this.stopped = true;
	}

	/**
	 * Plays the specified sequence of alerts.
	 * 
	 * @param v
	 *            Indicates if the phone should vibrate.
	 * @param b
	 *            Indicates if the backlight should flash.
	 * @param s
	 *            Indicates if a sound should be played.
	 * @param seq
	 *            A 16 bit value encoding the sequence of true and false.
	 */
	public final void play(boolean v, boolean b, boolean s, int seq) {
		this.vibrate = v;
		this.flashBacklight = b;
		this.playSound = s;

		int i, j = 0;
		boolean state, prevState = false;

		// Walks bits 15 down to 0 and merges equal neighbours into one segment, adding 500 ms per
		// bit. Example: 0xF00F gives on 2000, off 4000, on 2000, count 3. Alternating bits give
		// the most segments, 16. Zero gives one 8000 ms off segment. Bits above 15 are ignored.
		for (i = MAX_DURATION - 1; i >= 0; i--) {
			state = (seq & (1 << i)) != 0;

			if (i == MAX_DURATION - 1) {
				durations[j] = DURATION;
				states[j] = state;
			} else if (state == prevState) {
				durations[j] += DURATION;
			} else {
				j++;
				durations[j] = DURATION;
				states[j] = state;
			}

			prevState = state;
		}

		count = j + 1;
		index = 0;
		thread = new Thread(this);
		stopped = false;
		thread.start();
	}

	/**
	 * Thread that plays the specified alerts. This thread automatically sleeps
	 * and exits on completion of sequence playing.
	 */
	public final void run() {
		// The sound plays once per sequence, not once per on segment.
		if (playSound) {
			AlertType alertType = AlertType.INFO;
			alertType.playSound(display);
		}

		int duration = 0;
		boolean state;

		while (!stopped) {
			duration = durations[index];
			state = states[index];

			// Off segments only sleep, which makes the gap between pulses.
			if (state) {
				if (vibrate) {
					display.vibrate(duration);
				}

				if (flashBacklight) {
					display.flashBacklight(duration);
				}
			}

			try {
				Thread.sleep(duration);
			} catch (InterruptedException e) {
				// Not interested.
			}

			index++;

			if (index == count) {
				break;
			}
		}

		try {
			thread.interrupt();
		} catch (Exception e) {
			// Not interested.
		}

		stopped = true;
		thread = null;
	}

}

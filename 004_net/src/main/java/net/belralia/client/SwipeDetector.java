/*
 * Records up to ten touch samples per gesture and classifies a mostly vertical, fast-enough drag
 * as an up or down swipe. beginTouch must come first, since it resets the buffer and clock.
 * moveTouch and endTouch then append samples, and detectSwipe compares only the first and last
 * stored ones.
 */
package net.belralia.client;

public final class SwipeDetector {

	private static float SCALE = 0.2f;
	
	// 0 = none, 1 = up, 2 = down.
	private int direction;
	
	private int threshold;
	
	// Each sample is x, y, type (0 = start, 1 = drag, 2 = done) and elapsed time.
	private int[] samples = new int[10 * 4];
	
	private int writeIndex;
	
	private int count;
	
	private long startTime;
	
	public SwipeDetector(int elementHeight) {
		// The threshold is 20% of the element height, so a height of 100 needs a vertical travel
		// of more than 20 pixels.
		threshold = (int) (elementHeight * SCALE);
	}
	
	public final void setElementHeight(int elementHeight) {
		threshold = (int) (elementHeight * SCALE);
	}
	
	public final boolean isSwipeUp() {
		return (direction == 1) ? true : false;
	}
	
	public final boolean isSwipeDown() {
		return (direction == 2) ? true : false;
	}
	
	public final void beginTouch(int x, int y) {
		writeIndex = 0;
		count = 0;
		startTime = System.currentTimeMillis();
		addSample(x, y, 0);
	}
	
	public final void moveTouch(int x, int y) {
		addSample(x, y, 1);
	}
	
	public final void endTouch(int x, int y) {
		addSample(x, y, 2);
	}
	
	public final boolean detectSwipe() {
		boolean found = false;
		if (count > 1) {
			// The direction is reset only when there are at least two samples; otherwise the
			// previous result remains.
			direction = 0;
			
			// Check the magnitude of our drag.
			int endIndex = count - 1;
			int beginX = samples[0];
			int beginY = samples[1];
			int beginTime = samples[3];
			int endX = samples[endIndex << 2];
			int endY = samples[(endIndex << 2) + 1];
			int endTime = samples[(endIndex << 2) + 3];
			
			int dy = Math.abs(beginY - endY);
			
			int swipeTime = endTime - beginTime;
			
			// Check for a huge valid swipe.
			if (dy != 0 && swipeTime != 0) {
				int dx = Math.abs(beginX - endX);
				if (dx <= 250) {
					// The speed is in pixels per second: for example, dy 120 over 300 ms gives
					// 400, which passes.
					int velocity = (1000 * dy) / swipeTime;
					if (velocity > 200) {
						if (beginY - endY > threshold) {
							direction = 1;
							found = true;
						} else if (endY - beginY > threshold) {
							direction = 2;
							found = true;
						}
					}
				}			
			}
		}
		
		return found;
	}
	
	private void addSample(int x, int y, int type) {
		// Samples past the tenth are dropped, so the "end" may be the tenth sample rather than the
		// lift point.
		if (count < (samples.length >> 2)) {
			samples[writeIndex] = x;
			samples[writeIndex + 1] = y;
			samples[writeIndex + 2] = type;
			samples[writeIndex + 3] = (count == 0) ? 0 : (int) (System.currentTimeMillis() - startTime);
			writeIndex += 4;
			count++;
		}
	}
	
}

/*
 * Records up to ten touch samples from one gesture and decides whether it was a fast, mostly
 * vertical swipe. beginTouch must open each gesture, since it resets the history and the clock.
 * recordMove and recordEnd append samples. detectSwipe compares the first and last samples and
 * sets the direction read by isSwipeLeft and isSwipeRight.
 */
package net.belralia.client;

public final class SwipeDetector
{
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int NONE = 0;
	private static final int START = 0;
	private static final int MOVE = 1;
	private static final int END = 2;
	private static final float SWIPE_RATIO = 0.2F;
	private static float sensitivityRatio = SWIPE_RATIO;

	private int sampleCount;
	/**
	 * Four ints per sample: x, y, sample type and milliseconds since beginTouch; 40 ints hold ten
	 * samples.
	 */
	private int[] history;
	private int historyIndex;
	private long startTime;
	private int direction;
	private int threshold;

	public SwipeDetector(int size)
	{
		this.history = new int[40];
		// Minimum vertical travel is 20% of the size given, e.g. 1000 gives 200.
		this.threshold = ((int) (size * sensitivityRatio));
	}

	public void setThreshold(int density)
	{
		this.threshold = ((int) (density * sensitivityRatio));
	}

	public boolean isSwipeLeft()
	{
		return this.direction == LEFT;
	}

	public boolean isSwipeRight()
	{
		return this.direction == RIGHT;
	}

	public void beginTouch(int x, int y)
	{
		this.historyIndex = 0;
		this.sampleCount = 0;
		this.startTime = System.currentTimeMillis();
		recordSample(x, y, START);
	}

	public void recordMove(int x, int y)
	{
		recordSample(x, y, MOVE);
	}

	public void recordEnd(int x, int y)
	{
		recordSample(x, y, END);
	}

	public boolean detectSwipe()
	{
		boolean detected = false;
		// With fewer than two samples, direction keeps its previous value.
		if (this.sampleCount > 1)
		{
			int startX = this.history[0];
			int startY = this.history[1];
			int startTime = this.history[3];
			// Offset of the last sample; with 3 samples it is 8.
			int lastIdx = (this.sampleCount - 1) * 4;
			int endX = this.history[lastIdx];
			int endY = this.history[(lastIdx + 1)];
			int endTime = this.history[(lastIdx + 3)];
			this.direction = NONE;
			int dt = endTime - startTime;
			int dy = Math.abs(startY - endY);
			if ((dy != 0) && (dt != 0))
			{
				int dx = Math.abs(startX - endX);
				// Horizontal drift of more than 250 rejects the gesture.
				if (dx <= 250)
				{
					// Vertical speed per second: 300 over 500 ms gives 600, above the 200
					// required.
					int speed = dy * 1000 / dt;
					if (speed > 200)
					{
						// Travel toward smaller y beyond the threshold counts as LEFT, and toward
						// larger y as RIGHT.
						if (startY - endY > this.threshold)
						{
							this.direction = LEFT;
							detected = true;
						}
						else if (endY - startY > this.threshold)
						{
							this.direction = RIGHT;
							detected = true;
						}
					}
				}
			}
		}
		return detected;
	}

	private void recordSample(int x, int y, int type)
	{
		// Samples after the tenth are dropped, so a long drag is judged by its tenth sample rather
		// than where it ended.
		if (this.sampleCount < 10)
		{
			this.history[this.historyIndex] = x;
			this.history[(this.historyIndex + 1)] = y;
			this.history[(this.historyIndex + 2)] = type;
			if (this.sampleCount == 0)
			{
				this.history[(this.historyIndex + 3)] = 0;
			}
			else
			{
				this.history[(this.historyIndex + 3)] = ((int) (System.currentTimeMillis() - this.startTime));
			}
			this.historyIndex += 4;
			this.sampleCount += 1;
		}
	}
}

/*
 * Repaints a PlayerCanvas2 once per timer run, for one run per started second of the duration, and
 * then stops; getProgress reports elapsed time as a fraction of the duration.
 */
package app.ui;

import java.util.TimerTask;

public final class RepaintTimerTask extends TimerTask 
{
	private long durationMillis;
	private long startTime;
	private int totalTicks;
	private int tickCount;
	private volatile boolean finished;
	private final PlayerCanvas2 owner;

	public RepaintTimerTask(PlayerCanvas2 owner, long duration, long preDelay)
	{
		this.owner = owner;
		this.durationMillis = duration;
		this.tickCount = 0;
		// One tick per started second: 2500 ms gives 3 and 0 ms gives 0, so in the second case the
		// first run finishes at once.
		this.totalTicks = (int) Math.ceil((double) this.durationMillis / 1000d);
		this.finished = false;
	}    
	
	public final double getProgress()
	{
		double result = 0d;
		
		// Stays 0 until the first run, so a zero duration is never divided by; the ratio can pass
		// 1 once time runs over.
		if (tickCount > 0)
		{
	        long ellapsedTime = System.currentTimeMillis() - startTime; 
	                
	        result = (double) ellapsedTime / durationMillis;
		}

		return result;
	}	
	
	public final void run() 
	{
		if (!finished)
		{
			if (tickCount == 0)
			{
				startTime = System.currentTimeMillis();
			}
		
			if (tickCount == totalTicks) 
			{
				finished = true;
				
				// state 3 releases the owner once all ticks have run
				switch (owner.stateCode)
				{
					case(3):
					{
						this.owner.release();
						break;
					}
				}
			} 
			else 
			{
				tickCount++;
				
				owner.repaint();
				owner.serviceRepaints();
			}		
		}
	}
}

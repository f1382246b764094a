/*
 * Runs a background thread that advances the current panel one frame at a time and refreshes the
 * view while animating, and waits on its own monitor otherwise. startAnimation and startIdle
 * choose a panel, reset the timing and notify the thread; pause, halt and reset clear the flag so
 * the loop goes back to waiting. setToStart and setToEnd record the area of the panel being
 * replaced and switch the current panel, and takeDirtyRect hands that area once to the drawing
 * code. start must be called before any animation can run.
 */
package net.belralia.client;

public final class Animator
implements Runnable
{
	private Thread thread;
	/**
	 * Starts as true so that the first call to start creates the thread; further calls do nothing
	 * while the thread runs.
	 */
	private volatile boolean stopRequested = true;
	private volatile boolean animating = false;
	private long startTime;
	private long lastFrameTime;
	private GameView view;
	private Panel startPanel;
	private Panel endPanel;
	private Panel idlePanel;
	private Panel currentPanel;
	private Rectangle dirtyRect;
	
	public Animator(GameView view, Panel startPanel, Panel endPanel, Panel idlePanel)
	{
		this.view = view;
		this.startPanel = startPanel;
		this.endPanel = endPanel;
		this.endPanel.setColor(Theme.backgroundColor);
		this.idlePanel = idlePanel;
		dirtyRect = new Rectangle();
	}
	
	public final void start()
	{
		if (stopRequested)
		{
			thread = new Thread(this, "AnimationThread");
			thread.setPriority(5);
			stopRequested = false;
			animating = false;
			thread.start();
		}
	}
	
	public final void stop()
	{
		stopRequested = true;
		animating = false;
		
		if (thread != null)
		{
			try
			{
				// Interrupting wakes the thread from sleep or wait; the resulting exception is
				// caught in run, which then sees stopRequested and exits.
				thread.interrupt();
			}
			catch (Exception e)
			{
				;
			}
			finally
			{
				thread = null;
			}
		}
	}
	
	public final synchronized void startAnimation(boolean useWhite)
	{
		dirtyRect.set(0, 0, 0, 0);
		
		if (useWhite)
		{
			// 16777215 is 0xFFFFFF, which is white.
			startPanel.setColor(16777215);
		}
		else
		{
			startPanel.setColor(Theme.backgroundColor);
		}
		
		currentPanel = startPanel;
		startTime = System.currentTimeMillis();
		// -1 marks the first frame, so its delay is measured from startTime.
		lastFrameTime = -1L;
		animating = true;
		notify();
	}
	
	public final synchronized void setToStart()
	{
		dirtyRect.set(startPanel.getX(), startPanel.getY(), startPanel.getWidth(), startPanel.getHeight());
		currentPanel = endPanel;
	}
	
	public final synchronized void setToEnd()
	{
		dirtyRect.set(endPanel.getX(), endPanel.getY(), endPanel.getWidth(), endPanel.getHeight());
		currentPanel = idlePanel;
	}
	
	public final synchronized void reset()
	{
		animating = false;
		startPanel.setColor(16777215);
		dirtyRect.set(0, 0, 0, 0);
	}
	
	public final synchronized void startIdle()
	{
		dirtyRect.set(idlePanel.getX(), idlePanel.getY(), idlePanel.getWidth(), idlePanel.getHeight());
		currentPanel = idlePanel;
		startTime = System.currentTimeMillis();
		lastFrameTime = -1L;
		animating = true;
		notify();
	}
	
	public final synchronized void pause()
	{
		animating = false;
	}
	
	public final synchronized void halt()
	{
		animating = false;
	}
	
	public final void run()
	{
		while (!stopRequested)
		{
			try
			{
				if (animating)
				{
					long now;
					long sinceStart;
					sinceStart = (now = System.currentTimeMillis()) - startTime;
					long elapsed;
					
					if (lastFrameTime == -1L)
					{
						elapsed = sinceStart;
					}
					else
					{
						elapsed = now - lastFrameTime;
					}
					
					// keep at least 40 ms between frames
					if (elapsed < 40L)
					{
						try
						{
							Thread.sleep(40L - elapsed);
						}
						catch (Exception e)
						{
							;
						}
					}
					
					lastFrameTime = System.currentTimeMillis();
					currentPanel.nextFrame();
					view.refresh();
					if (stopRequested)
					{
						break;
					}
					
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e)
					{
						;
					}
					
					if (stopRequested)
					{
						break;
					}
				}
				else
				{
					synchronized (this)
					{
						// The flag is checked again under the lock so that a startAnimation call
						// made after the unsynchronized check is not missed and the thread does
						// not wait forever.
						if (!animating)
						{
							wait();
						}
					}
				}
			}
			catch (OutOfMemoryError e)
			{
				;
			}
			catch (Exception e)
			{
				;
			}
		}
	}
	
	public final Rectangle takeDirtyRect()
	{
		Rectangle rect = null;
		
		// A width of 0 means no area is pending; otherwise a copy is returned and the stored area
		// is cleared, so each area is repainted once.
		if (dirtyRect.width != 0)
		{
			rect = new Rectangle();
			rect.set(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
			dirtyRect.set(0, 0, 0, 0);
			return rect;
		}
		else
		{
			return null;
		}
	}
	
	// Centres each panel horizontally and aligns it to the bottom edge.
	public final void layoutPanels(int width, int height)
	{
		// Subtraction binds tighter than >>, so this is (width - panel width) / 2; for example,
		// width 240 and panel 100 give 70.
		int startX = width - startPanel.getWidth() >> 1;
		int startY = height - startPanel.getHeight();
		startPanel.setPosition(startX, startY);
		int endX = width - endPanel.getWidth() >> 1;
		int endY = height - endPanel.getHeight();
		endPanel.setPosition(endX, endY);
		int idleX = width - idlePanel.getWidth() >> 1;
		int idleY = height - idlePanel.getHeight();
		idlePanel.setPosition(idleX, idleY);
	}
}

/*
 * Runs a background thread that wakes every half second, checks one pending action against its
 * timeout and, once it expires, calls the navigation callback. Public and event-driven methods
 * replace that action through schedule. They are gated by a phase field, which is 0 after stop, 1
 * after start or resume, 2 after pause and 3 after abort, and is shared under the object's
 * monitor. While phase is 1 and the keep-alive is pending, each tick also runs channel polling,
 * garbage collection, stats, status and timing reports, each on its own interval. Nothing runs
 * until start is called.
 */
package net.belralia.client;

import net.belralia.shared.ProtocolException;

public final class Heartbeat implements listener.Listener, Runnable
{
	/**
	 * Action codes stored in pendingAction; KEEP_ALIVE (1) is declared at the end of the class.
	 */
	private static final int PING = 2;
	private static final int REPAINT = 3;
	private static final int TIMER_CANCEL = 5;
	private static final int ABORTED = 7;
	private static final int PERIODIC_REFRESH = 8;
	private static final int REPORT_REFRESH = 9;
	private static final int CONNECTION_TEST = 10;

	private static final int TIMER_EXTEND = 6;

	/**
	 * Milliseconds slept between checks, so timeouts and intervals are only honoured to within
	 * about this amount.
	 */
	private static final int TICK_DELAY = 500;
	private static final int PING_TIMEOUT = 20000;
	/**
	 * Copied from GameConfig when the object is built, so later changes to those settings do not
	 * reach an existing instance.
	 */
	private final int initialDelay = GameConfig.pingDelay;
	private final int repeatDelay = GameConfig.pingPeriod;
	private final int statsDelay = GameConfig.statsDelay;
	private final int statsPeriod = GameConfig.statsPeriod;
	private final int statusDelay = GameConfig.statusDelay;
	private final int statusPeriod = GameConfig.statusPeriod;
	private static final int GC_INTERVAL = 10000;
	private static final int POLL_INTERVAL = 1000;
	private static final int CONNECTION_TEST_TIMEOUT = 5000;
	private NavigationManager callback;
	private Thread thread;
	private int priority;
	/**
	 * Read by the loop without locking, hence volatile; stopped is true until start and again
	 * after stop or a shutdown action.
	 */
	private volatile boolean stopped;
	private volatile int phase;

	public Heartbeat(NavigationManager callback, int priority)
	{
		this.callback = callback;
		this.priority = priority;
		this.stopped = true;
		this.pendingAction = 0;
		this.phase = 0;
	}

	/**
	 * Does nothing if the loop is already running; otherwise records startTime, which is the base
	 * for the first interval of each periodic task in run.
	 */
	public synchronized void start()
	{
		if (!this.stopped)
		{
			return;
		}
		this.stopped = false;
		// Truncated to int; differences between equally truncated times stay correct for short
		// spans because int arithmetic wraps.
		this.startTime = (int) System.currentTimeMillis();
		this.phase = 1;
		this.thread = new Thread(this, "Heartbeat");
		this.thread.setPriority(this.priority);
		this.thread.start();
	}

	/**
	 * Joins outside the monitor because the loop takes the same lock on each tick; holding it
	 * while joining could leave the loop blocked and the join waiting forever.
	 */
	public void stop()
	{
		Thread t;
		synchronized (this)
		{
			this.stopped = true;
			this.phase = 0;
			t = this.thread;
		}
		if (t != null)
		{
			try
			{
				t.join();
			}
			catch (Exception ignored)
			{
			}
			finally
			{
				synchronized (this)
				{
					// Clears the reference only if no newer thread was started while this one was
					// being joined.
					if (this.thread == t)
					{
						this.thread = null;
					}
				}
			}
		}
	}

	@Override
	public void handleEvent(int evt)
	{
		// Event codes other than these four are ignored.
		switch (evt)
		{
			case 900:
				onPeriodicTask();
				break;
			case 901:
				onReport();
				break;
			case 902:
				onReset();
				break;
			case 907:
				onShutdown();
				break;
		}
	}

	/**
	 * Schedules a connection test in any phase; unless something replaces it within five seconds,
	 * the loop stops itself and the callback shuts down.
	 */
	public synchronized void requestPing()
	{
		schedule(CONNECTION_TEST, CONNECTION_TEST_TIMEOUT);
	}

	public synchronized void requestKeepAlive()
	{
		if (this.phase != 1)
		{
			return;
		}
		schedule(PING, PING_TIMEOUT);
	}

	public synchronized void onActivity()
	{
		if (this.phase != 1)
		{
			return;
		}
		scheduleDefault();
	}

	public synchronized void requestRefresh()
	{
		if (this.phase != 1)
		{
			return;
		}
		schedule(REPAINT, PING_TIMEOUT);
	}

	public synchronized void onInput()
	{
		if (this.phase != 1)
		{
			return;
		}
		scheduleDefault();
	}

	/**
	 * With the pending action cleared, the loop idles with no timeouts or periodic tasks until
	 * resume schedules the keep-alive again.
	 */
	public synchronized void pause()
	{
		if (this.phase != 1)
		{
			return;
		}
		this.phase = 2;
		clearPending();
	}

	private synchronized void clearPending()
	{
		this.pendingAction = 0;
		this.actionTimeout = -1;
		this.actionStartTime = -1;
	}

	public synchronized void requestCheck()
	{
		if (this.phase != 2)
		{
			return;
		}
		schedule(TIMER_CANCEL, 0);
	}

	/**
	 * Works from any phase; the interrupt cuts the current sleep short so the zero-timeout ABORTED
	 * action is checked sooner.
	 */
	public synchronized void abort()
	{
		this.phase = 3;
		schedule(ABORTED, 0);
		try
		{
			this.thread.interrupt();
		}
		catch (Exception ignored)
		{
		}
	}

	public synchronized void requestReconnect()
	{
		if (this.phase != 2)
		{
			return;
		}
		schedule(TIMER_EXTEND, PING_TIMEOUT);
	}

	public synchronized void resume()
	{
		if (this.phase != 2)
		{
			return;
		}
		this.phase = 1;
		scheduleDefault();
	}

	/**
	 * Returns to phase 1 without scheduling anything; whatever is pending is left as it is.
	 */
	public synchronized void clearAbort()
	{
		if (this.phase != 3)
		{
			return;
		}
		this.phase = 1;
	}

	@Override
	public void run()
	{
		while (!this.stopped)
		{
			try
			{
				if (this.pendingAction != 0)
				{
					int now = (int) System.currentTimeMillis();
					int action;
					boolean timedOut;
					// Reads the action and its timeout check together under the lock, so a
					// concurrent schedule cannot pair one action with another's start time.
					synchronized (this)
					{
						action = this.pendingAction;
						timedOut = isTimedOut(now);
					}
					if (timedOut)
					{
						switch (action)
						{
							// On keep-alive expiry, a ready callback gets the time marked and the
							// keep-alive rearmed; otherwise this loop ends and the callback
							// restarts.
							case KEEP_ALIVE:
								if (this.callback.isReady())
								{
									MemoryStats.markNow();
									scheduleDefault();
								}
								else
								{
									clearPending();
									this.thread = null;
									this.stopped = true;
									this.callback.restart();
								}
								break;

							case PING:
								scheduleDefault();
								this.callback.resetSession();
								break;

							case REPAINT:
								scheduleDefault();
								this.callback.startPreview();
								break;

							case TIMER_CANCEL:
								clearPending();
								this.callback.cancelTimer();
								break;

							case TIMER_EXTEND:
								clearPending();
								this.callback.flushState();
								break;

							case ABORTED:
								clearPending();
								this.callback.recover();
								break;

							case PERIODIC_REFRESH:
								clearPending();
								this.callback.refresh();
								break;

							case REPORT_REFRESH:
								clearPending();
								this.callback.refresh();
								break;

							// The connection test was not replaced in time, so the loop ends after
							// this iteration.
							case CONNECTION_TEST:
								clearPending();
								this.thread = null;
								this.stopped = true;
								this.callback.shutdown();
								break;
						}
					}
					// Periodic work runs only in phase 1 with the keep-alive pending, so any other
					// scheduled action suspends it.
					if ((this.phase == 1) && (this.pendingAction == KEEP_ALIVE))
					{
						int delta = this.lastPollTime == -1 ? now - this.startTime : now - this.lastPollTime;
						// Polls on every tick until the first collection has run, and after that
						// only once POLL_INTERVAL has passed since the last poll, which is
						// measured from startTime before the first poll.
						if ((this.gcTime == -1) || (delta >= POLL_INTERVAL))
						{
							this.lastPollTime = now;
							this.callback.getChannel().pollPending();
						}
						// Both branches do the same thing: they collect once GC_INTERVAL has
						// passed since start or since the previous collection, so at 10 s and then
						// every 10 s.
						delta = this.gcTime == -1 ? now - this.startTime : now - this.gcTime;
						if (this.gcTime == -1)
						{
							if (delta >= GC_INTERVAL)
							{
								this.gcTime = now;
								System.gc();
							}
						}
						else if (delta >= GC_INTERVAL)
						{
							this.gcTime = now;
							System.gc();
						}
						delta = this.lastStatsTime == -1 ? now - this.startTime : now - this.lastStatsTime;
						// The first report comes statsDelay after start and later ones every
						// statsPeriod; the status and timing blocks below follow the same pattern.
						if (delta >= (this.lastStatsTime == -1 ? this.statsDelay : this.statsPeriod))
						{
							this.lastStatsTime = now;
							this.callback.reportStats();
						}
						delta = this.lastStatusTime == -1 ? now - this.startTime : now - this.lastStatusTime;
						if (delta >= (this.lastStatusTime == -1 ? this.statusDelay : this.statusPeriod))
						{
							this.lastStatusTime = now;
							this.callback.onStart();
						}
						delta = this.lastSampleTime == -1 ? now - this.startTime : now - this.lastSampleTime;
						boolean trigger = false;
						if (this.lastSampleTime == -1)
						{
							if (delta >= this.initialDelay)
							{
								this.lastSampleTime = now;
								trigger = true;
							}
						}
						else if (delta >= this.repeatDelay)
						{
							this.lastSampleTime = now;
							trigger = true;
						}
						if (trigger)
						{
							try
							{
								// The sequence runs from 0 to 499 and wraps: after 499 is sent it
								// becomes 500 and then 0. A protocol failure skips this report
								// without stopping the loop.
								this.callback.reportTimings(this.sequence++);
								this.sequence %= 500;
							}
							catch (ProtocolException ignored)
							{
							}
						}
					}
				}
				// An interrupt only ends this sleep early; the loop continues unless stopped is
				// set.
				Thread.sleep(TICK_DELAY);
			}
			catch (InterruptedException ignored)
			{
			}
		}
	}

	private synchronized void onPeriodicTask()
	{
		if (this.phase != 1)
		{
			return;
		}
		schedule(PERIODIC_REFRESH, 120000);
	}

	private synchronized void onReport()
	{
		if (this.phase != 1)
		{
			return;
		}
		schedule(REPORT_REFRESH, 120000);
	}

	private synchronized void onReset()
	{
		if (this.phase != 1)
		{
			return;
		}
		clearPending();
	}

	private synchronized void onShutdown()
	{
		if (this.phase != 1)
		{
			return;
		}
		MemoryStats.markNow();
		scheduleDefault();
	}

	/**
	 * Overwrites the single pending action and restarts its clock, so a newer request always
	 * replaces an older one.
	 */
	private synchronized void schedule(int action, int timeout)
	{
		this.pendingAction = action;
		this.actionTimeout = timeout;
		this.actionStartTime = (int) System.currentTimeMillis();
	}

	private synchronized void scheduleDefault()
	{
		schedule(KEEP_ALIVE, 300000);
	}

	/**
	 * The keep-alive is timed from MemoryStats.markStamp when it is not -1, so a recent mark
	 * postpones expiry; other actions are timed from scheduling. The comparison is strict, so a
	 * zero timeout fires on the first tick at least 1 ms later.
	 */
	private synchronized boolean isTimedOut(int now)
	{
		int elapsed;
		if (this.pendingAction == KEEP_ALIVE)
		{
			int markedAt = (int) MemoryStats.markStamp;
			if (markedAt == -1)
			{
				elapsed = now - this.actionStartTime;
			}
			else
			{
				elapsed = now - markedAt;
			}
		}
		else
		{
			elapsed = now - this.actionStartTime;
		}
		return elapsed > this.actionTimeout;
	}

	/**
	 * Millisecond times truncated to int; -1 means the related task has not yet run.
	 */
	private int actionStartTime;
	private int lastSampleTime = -1;
	private int lastStatsTime = -1;
	private int lastStatusTime = -1;
	private int lastPollTime = -1;
	private int actionTimeout;
	private int pendingAction;
	private int startTime = -1;
	private int gcTime = -1;
	private int sequence = 0;

	private static final int KEEP_ALIVE = 1;
}

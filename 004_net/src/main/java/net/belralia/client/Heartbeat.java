package net.belralia.client;

import net.belralia.shared.BufferException;

/**
 * Runs periodic actions on a separate thread.
 *
 * The Heartbeat class runs periodic actions on a separate thread, allowing multiple
 * time-dependent tasks to be run without having to keep track of individual timers. See
 * the pending actions below for the tasks managed.
 */
public final class Heartbeat implements Runnable {

	/**
	 * All delays are in milliseconds, read once when the object is built; later changes to
	 * ConfigSettings have no effect on this instance.
	 */
	private final int firstBeatDelay = ConfigSettings.cacheTtl;			// Time before the first refresh
	private final int beatRepeatDelay = ConfigSettings.cacheTtlMax;			// Time between repeating refreshes
	private final int firstPingDelay = ConfigSettings.sessionLimit;			// Time before the first ping
	private final int pingRepeatDelay = ConfigSettings.maxCacheSize;	// Time between repeating pings
	private final int firstKeepAliveDelay = ConfigSettings.readTimeout;
	private final int keepAliveRepeatDelay = ConfigSettings.writeTimeout;

	private NavigationController listener;		// The listener interface to send events to.
	/**
	 * Times are truncated to int. Differences stay correct across wraparound because int
	 * subtraction wraps the same way as the long value would.
	 */
	private int startTime = -1;						// The time the heart began beating.
	private int lastGcTime = -1;					// The last time we called the garbage collector.
	private int lastBeatTime = -1;						// The last time the display was refreshed.
	private int lastPingTime = -1;						// The last time the server was pinged.
	private int lastKeepAliveTime = -1;
	private int pendingAction;							// The pending action.
	private int pendingTimeout;						// The pending action timeout.
	private int actionStartTime;					// The pending action start time.
	private volatile boolean stopped;				// Whether the heart is stopped.
	private Thread thread;							// The thread that runs our timers.
	private int priority;							// The priority of our thread.
	/**
	 * 0 means stopped. It is volatile because the heartbeat thread reads it outside any lock.
	 */
	private volatile int status;
	private int keepAliveSeq = 0;
	
	private static final int STATUS_NORMAL = 1;
	private static final int STATUS_RENDERING = 2;
	private static final int STATUS_LOADING = 3;
	
	// Pending actions.
	private static final int SEND_SYNC = 1;
	private static final int REFRESH_DISPLAY = 2;
	private static final int UPDATE_BOUNDS = 3;
	private static final int RESUME_LOADING = 5;
	private static final int ENABLE_INPUT = 6;
	private static final int RETRY_SESSION = 7;
	private static final int CLEAR_HISTORY = 8;
	private static final int CLEAR_ON_SCROLL = 9;
	private static final int SHUTDOWN = 10;
	
	/**
	 * Initializes a new heartbeat with a given listener event and priority.
	 *
	 * The heartbeat is not started by this constructor; call start() to begin.
	 * @param listener The event listener interface.
	 * @param priority The priority for the heartbeat thread.
	 */
	public Heartbeat(NavigationController listener, int priority) {
		this.listener = listener;
		this.priority = priority;
		
		stopped = true;
		pendingAction = 0;
		status = 0;
	}

	/**
	 * Starts the heart beating.
	 */
	public synchronized void start() {
		// A running heart ignores start(), so repeated calls never spawn a second thread.
		if (stopped) {
			stopped = false;
			startTime = (int) System.currentTimeMillis();
			status = STATUS_NORMAL;
			
			thread = new Thread(this, "Heartbeat");
			thread.setPriority(priority);
			thread.start();
		}
	}

	/**
	 * Stops the heart and waits for its thread to end.
	 */
	public void stop() {
		// The join happens outside the lock because the heartbeat thread calls synchronized
		// methods; joining while holding the lock could deadlock.
		Thread t;
		synchronized (this) {
			stopped = true;
			status = 0;
			t = thread;
		}
		
		if (t != null) {
			try {
				t.join();
			} catch (Exception jex) {
				// ignore
			} finally {
				synchronized (this) {
					// A later start() may already have replaced the thread, so only the joined one
					// is cleared.
					if (thread == t) {
						thread = null;
					}
				}
			}
		}
	}
	
	/**
	 * Only one action can be pending, and each setPending replaces the previous one. Scheduling is
	 * ignored unless the status is normal.
	 */
	public synchronized void scheduleClearHistory() {
		if (status == STATUS_NORMAL) {
			setPending(CLEAR_HISTORY, 2 * 60 * 1000);
		}
	}
	
	public synchronized void scheduleClearOnScroll() {
		if (status == STATUS_NORMAL) {
			setPending(CLEAR_ON_SCROLL, 2 * 60 * 1000);
		}
	}
	
	public synchronized void cancelPending() {
		if (status == STATUS_NORMAL) {
			clearPending();
		}
	}
	
	public synchronized void markSent() {
		if (status == STATUS_NORMAL) {
			Stats.markSendTime();
			scheduleNextCheck();
		}
	}
	
	/**
	 * Scheduled regardless of status.
	 */
	public synchronized void scheduleShutdown() {
		setPending(SHUTDOWN, 5 * 1000);
	}
	
	public synchronized void scheduleRefreshDisplay() {
		if (status == STATUS_NORMAL) {
			setPending(REFRESH_DISPLAY, 20 * 1000);
		}
	}
	
	public synchronized void cancelRefreshDisplay() {
		if (status == STATUS_NORMAL) {
			scheduleNextCheck();
		}
	}
	
	public synchronized void scheduleUpdateBounds() {
		if (status == STATUS_NORMAL) {
			setPending(UPDATE_BOUNDS, 20 * 1000);
		}
	}
	
	public synchronized void cancelUpdateBounds() {
		if (status == STATUS_NORMAL) {
			scheduleNextCheck();
		}
	}
	
	/**
	 * Clears any pending action. While rendering, only resume-loading and enable-input can be
	 * scheduled.
	 */
	public synchronized void beginRendering() {
		if (status == STATUS_NORMAL) {
			status = STATUS_RENDERING;
			clearPending();
		}
		
	}
	
	public synchronized void scheduleResumeLoading() {
		if (status == STATUS_RENDERING) {
			setPending(RESUME_LOADING, 0);
		}
	}
	
	/**
	 * The timeout of 0 makes the retry due at once, and the interrupt cuts the 500 ms sleep short.
	 * With no thread running, the resulting exception is ignored.
	 */
	public synchronized void retrySession() {
		status = STATUS_LOADING;
		setPending(RETRY_SESSION, 0);
		try {
			thread.interrupt();
		} catch (Exception e) {
			// ignore
		}
	}
	
	public synchronized void scheduleEnableInput() {
		if (status == STATUS_RENDERING) {
			setPending(ENABLE_INPUT, 20 * 1000);
		}
	}
	
	public synchronized void endRendering() {
		if (status == STATUS_RENDERING) {
			status = STATUS_NORMAL;
			scheduleNextCheck();
		}
	}
	
	/**
	 * Schedules nothing, so the periodic checks stay idle until a sync is scheduled.
	 */
	public synchronized void endLoading() {
		if (status == STATUS_LOADING) {
			status = STATUS_NORMAL;
		}
	}
	
	/**
	 * Handles timer callbacks for the heartbeat thread.
	 *
	 * This function processes timers and takes the appropriate actions based on the
	 * current time.
	 */
	public final void run() {
		// Polls every 500 ms, so an action fires up to about half a second after it becomes due.
		while (!stopped) {
			try {
				if (pendingAction != 0) {
					int now = (int) System.currentTimeMillis();
					if (isTimedOut(now)) {
						switch (pendingAction) {
						case CLEAR_HISTORY:
							clearPending();
							listener.clearHistory();
							break;
							
						case CLEAR_ON_SCROLL:
							clearPending();
							listener.clearHistory();
							break;
							
						case RETRY_SESSION:
							clearPending();
							listener.finishSession();
							break;
							
						case ENABLE_INPUT:
							clearPending();				// Clear the pending action.
							listener.updateDisplay();
							break;
							
						// If a sync is still pending the check is rescheduled; otherwise the heart
						// stops and the loop exits before restart() is called.
						case SEND_SYNC:
							if (listener.hasPendingSync()) {
								Stats.markSendTime();
								scheduleNextCheck();
							} else {
								clearPending();			// Clear the pending action.
								thread = null;
								stopped = true;			// Stop the heart.
								listener.restart();
							}
							break;
								
						case REFRESH_DISPLAY:
							// Rescheduling before the callback lets the listener replace the new
							// action from inside the call.
							scheduleNextCheck();	// Schedule the next sync.
							listener.syncState();
							break;
								
						case UPDATE_BOUNDS:
							scheduleNextCheck();	// Schedule the next sync.
							listener.endRender();
							break;
							
						case RESUME_LOADING:
							clearPending();
							listener.resumeLoading();
							break;
						
						case SHUTDOWN:
							clearPending();
							thread = null;
							stopped = true;
							listener.shutdown();
							break;
						}
					}
						
					// Round-robin elements.
					if (status == STATUS_NORMAL && pendingAction == SEND_SYNC) {
						boolean restart = false;
						
						// Garbage collect periodically.
						long gcLapse = (lastGcTime == -1) ? (now - startTime) : (now - lastGcTime);
						if (lastGcTime == -1) {
							if (gcLapse >= 10000) {							// 10 seconds have passed.
								lastGcTime = now;							// Update us.
								System.gc();							// Go.
							}
						} else if (gcLapse >= 10000) {						// 10 seconds have passed.
							lastGcTime = now;							// Update us.
							System.gc();								// Go.
						}
						
						long beatLapse = (lastBeatTime == -1) ? (now - startTime) : (now - lastBeatTime);
						// Check if the refresh period has lapsed.
						if (lastBeatTime == -1) {
							if (beatLapse >= firstBeatDelay) {
								restart = true;							// Restart
							}
						} else if (beatLapse >= beatRepeatDelay) {
							restart = true;							// Restart
						}
								
						// Restart if necessary.
						if (restart) {
							lastBeatTime = now;
							listener.refresh();
						}
						
						long pingLapse = (lastPingTime == -1) ? (now - startTime) : (now - lastPingTime);
						
						boolean ping = false;
						
						if (lastPingTime == -1) {
							if (pingLapse >= firstPingDelay) {
								ping = true;
							}
						} else {
							if (pingLapse >= pingRepeatDelay) {
								ping = true;
							}
						}
						
						if (ping) {
							lastPingTime = now;
							listener.requestRetryPing();
						}

						long keepAliveLapse = (lastKeepAliveTime == -1) ? (now - startTime) : (now - lastKeepAliveTime);
						
						boolean chatter = false;
						if (lastKeepAliveTime == -1) {
							if (keepAliveLapse >= firstKeepAliveDelay) {
								chatter = true;
							}
						} else {
							if (keepAliveLapse >= keepAliveRepeatDelay) {
								chatter = true;
							}
						}
						
						if (chatter) {
							lastKeepAliveTime = now;
							try {
								listener.removeData(keepAliveSeq++);
								// The sequence cycles through 0..499.
								keepAliveSeq %= 500;
							} catch (BufferException bex) {
								// ignore
							}
						}
					}
				}

				// An interrupt wakes the loop early so that it re-checks stopped and the pending
				// action.
				Thread.sleep(500);
			} catch (InterruptedException iex) {
				// ignore
			}
		}
	}

	/**
	 * Sets the current action.
	 * @param action  The new pending action.
	 * @param timeout The time in milliseconds before the action is due.
	 */
	private synchronized void setPending(int action, int timeout) {
		pendingAction = action;
		pendingTimeout = timeout;
		// The timeout counts from the moment of scheduling.
		actionStartTime = (int) System.currentTimeMillis();
	}

	/**
	 * Clears the pending action.
	 */
	private synchronized void clearPending() {
		pendingAction = 0;
		pendingTimeout = -1;
		actionStartTime = -1;
	}

	/**
	 * Convenience function for scheduling the next sync operation.
	 */
	private synchronized void scheduleNextCheck() {
		setPending(SEND_SYNC, 2 * 60 * 1000);
	}

	/**
	 * Determines if an action has timed out.
	 *
	 * For a pending sync, the lapse is measured from the last send time when one is known.
	 * @param currentTime The current system time (used to avoid multiple syscalls).
	 * @return true if the pending action has timed out, false otherwise.
	 */
	private synchronized boolean isTimedOut(int currentTime) {
		boolean timedOut = false;

		// If we are on a sync call, we want to make sure we don't send one
		// immediately after the last one.
		int lapse;
		
		// Consider the last send time.
		if (pendingAction == SEND_SYNC) {
			// A value of -1 means nothing was sent yet. Otherwise any send pushes the sync back,
			// because the lapse is measured from the last send.
			int lastSendTime = (int) Stats.lastSendTime;
			lapse = (lastSendTime != -1) ? (currentTime - lastSendTime) : (currentTime - actionStartTime);
		} else {
			lapse = currentTime - actionStartTime;
		}
		
		// The comparison is strict, so a timeout of 0 fires on the first poll at least 1 ms later.
		if (lapse > pendingTimeout) {
			timedOut = true;
		}

		return timedOut;
	}
	
}

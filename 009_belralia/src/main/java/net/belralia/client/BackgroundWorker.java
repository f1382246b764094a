/*
 * Runs one background thread that steps through a cycle of idle, flush, queue and capture states,
 * sleeping 100 ms between steps. Flush refreshes the client's link, queue hands ready image
 * decoders to the client, capture passes freed ids from the resource cache to the client, and idle
 * runs periodic garbage collection and cache flushes. A reload state, set from another thread by
 * setPending, stands outside the cycle and repeats until a reload finishes for the newest request.
 * start and stop create and join the thread, and touch marks activity so that 30 seconds without a
 * touch is reported as a timeout.
 */
package net.belralia.client;

import net.belralia.shared.ClientException;

//A class whose job it is to perform various background tasks and clean up the memory
public final class BackgroundWorker implements Runnable
{
	private static final int BKGWORKER_IDLE = 0;
	
	private static final int BKGWORKER_RELOAD = 1;
	
	private static final int BKGWORKER_FLUSH = 2;
	
	private static final int BKGWORKER_QUEUE = 3;
	
	private static final int BKGWORKER_CAPTURE = 4;
	
	/**
	 * Starts true so that the first start() creates the thread. It is volatile so the worker sees
	 * a stop set by another thread, and run checks it after each step.
	 */
	private volatile boolean stopRequested;
	
	private GameClient client;
	
	/**
	 * Changed by advanceState, setPending and finishReload under this object's lock, and read by
	 * run on each pass.
	 */
	private int state;
	
	private ResourceCache source;
	
	private int priority;
	
	private Thread thread;
	
	private ByteQueue queue;
	
	/**
	 * Baseline for the first gc, cache flush and link flush until each has its own timestamp; -1
	 * while stopped.
	 */
	private long startTime = -1;
	
	private long lastGcTime = -1;
	
	private long lastFlushTime = -1;
	
	/**
	 * -1 means no activity is being watched; otherwise it holds the time of the last touch(),
	 * which is compared against the 30 second timeout.
	 */
	private long lastTouchTime;
	
	private long lastLowMemCheck = -1;
	
	/**
	 * Page requested by the latest setPending. pendingSerial counts requests so a finished reload
	 * can tell whether a newer request arrived meanwhile.
	 */
	private int pendingIndex;
	private int pendingCount;
	private int pendingSerial;
	
	/**
	 * One-element array passed to each collectFreed call; its first element is then used as the
	 * number of ids to hand to the client.
	 */
	private int[] resultCount = new int[1];

	public BackgroundWorker(GameClient client, ResourceCache source, int threadPriority)
	{
		this.priority = threadPriority;
		
		this.client = client;
		
		this.source = source;
		
		this.queue = new ByteQueue(2);
		
		this.state = BKGWORKER_IDLE;
		
		this.stopRequested = true;
		
		lastTouchTime = -1;
	}
	
	/**
	 * Does nothing while already running, so a second call never creates a second thread.
	 * Resetting the state to idle drops any reload requested while stopped.
	 */
	public final void start()
	{		
		if (stopRequested)
		{
			stopRequested = false;

			startTime = System.currentTimeMillis();
			
			state = BKGWORKER_IDLE;
			
			thread = new Thread(this, "WorkerThread");
			
			thread.setPriority(this.priority);
			
			thread.start();
		}
	}
	
	/**
	 * Blocks until the worker thread exits, so it must not be called from the worker thread
	 * itself. The gc and low-memory timers are reset so the next start counts from its own start
	 * time.
	 */
	public final void stop()
	{		
		stopRequested = true;
						
		try
		{
			if (thread != null)
			{
				thread.join();
			}
		}
		catch (Exception ie)
		{
		}
		finally
		{
			thread = null;
		}
		
		startTime = -1;
		
		lastGcTime = -1;
		
		lastLowMemCheck = -1;
	}
	
	//Cycle through the worker states: flush, drain the image queue, capture freed ids
	//and collect the garbage along the way
	public final void run()
	{
		while (!stopRequested)
		{
			try
			{
				//If finished, return
				if (isShutdown() == true || stopRequested)
				{
					return;
				}
																				
				long currentTime = System.currentTimeMillis();

				// The timeout check is skipped while the state is reload.
				if (state != BKGWORKER_RELOAD && isActive())
				{
					checkTimeout();
				}
								
				switch (state)
				{
					case BKGWORKER_IDLE:
					{
						// The next state is picked first, so this pass still does the idle
						// housekeeping and the chosen state runs on the next pass after the sleep.
						advanceState();
									
						if (!stopRequested)
						{
							//If ten seconds since last gc, then collect the garbage
							long gcIdle = lastGcTime == -1 ? (currentTime - startTime) : (currentTime - lastGcTime);
							
							if (gcIdle >= 10000)
							{
								if (!isShutdown())
								{							
									collectGarbage(currentTime);
								}
								else
								{
									break;
								}
							}
							
							//Periodically ask the client to flush its cache
								
							long timeSinceCheck = lastLowMemCheck == -1 ? (currentTime - startTime) : (currentTime - lastLowMemCheck);

							// The first flush comes 20 s after start and later ones every 120 s;
							// with a start at 0 s, flushes happen at about 20 s, 140 s and 260 s.
							if (lastLowMemCheck == -1)
							{
								//Check for the first time after 20 seconds
								if (timeSinceCheck >= 20000)
								{
									client.flushCache();
									
									lastLowMemCheck = currentTime;
								}
							}
							else if (timeSinceCheck >= 120000)
							{
								client.flushCache();
								
								lastLowMemCheck = currentTime;
							}
												
							if (!isShutdown())
							{
								if (stopRequested)
								{
									break;
								}							
							}
							else
							{
								break;
							}
						}
						else
						{
							break;
						}
						
						break;
					}		
					case BKGWORKER_FLUSH:
					{
						try
						{
							// Failures are swallowed and lastFlushTime is left unchanged, so
							// nextState keeps choosing flush on later idle passes until a refresh
							// succeeds.
							client.refreshLink();
							lastFlushTime = System.currentTimeMillis();
						}
						catch (Exception exce)
						{
						}

						if (stopRequested)
						{
							break;
						}
													
						if (!isShutdown())
						{
							advanceState();
							
							if (isShutdown())
							{
								break;
							}							
						}
						else
						{
							break;
						}
						
						break;
					}	
					case BKGWORKER_QUEUE:
					{
						try
						{
							//Drain the queue into a local array whilst holding the queue lock
							int count = 0;
							ImageDecoder[] images = null;
							
							synchronized (queue)
							{
								// The array is sized to the whole queue, so its tail stays null
								// when some entries are skipped, and it is passed to setItems in
								// that form.
								int tmpImageCount = queue.size();
								
								if (tmpImageCount != 0)
								{
									images = new ImageDecoder[tmpImageCount];
									
									while (!queue.isEmpty())
									{
										ImageDecoder nextImage;
										
										// Entries that are null or not ready are still dequeued,
										// so they are discarded rather than kept for a later pass.
										if ((nextImage = (ImageDecoder)queue.dequeue()) != null && nextImage.isReady())
										{								
											images[count++] = nextImage;
										}
										
										if (stopRequested || isShutdown())
										{
											//Stopping, so the drained images are not passed on
											images = null;
											
											break;
										}
									}
								}
							}

							if (images != null && count > 0)
							{
								client.setItems(images);
							}
						}
						catch (OutOfMemoryError oome)
						{
						}
						catch (ClientException ce)
						{
						}
						catch (Exception exce)
						{
						}
							
						if (stopRequested)
						{
							break;
						}
													
						if (!isShutdown())
						{
							advanceState();
							
							if (isShutdown())
							{
								break;
							}
							
							collectGarbage(currentTime);
							
							if (stopRequested)
							{
								break;
							}							
						}
						else
						{
							break;
						}
						
						break;
					}
					
					case BKGWORKER_CAPTURE:
					{
						if (!isShutdown())
						{
							try
							{
								// Holds the resource cache's lock across four collections in a
								// fixed order: objects, packets, textures, then sprites. Each
								// later collection is skipped once stop or shutdown is seen, and
								// every non-empty result adds its count to GameStats.sounds.
								synchronized (source)
								{
									short[] tmpResults = source.collectFreedObjectIds(resultCount);
									
									if (!isShutdown())
									{
										if (resultCount[0] != 0)
										{
											GameStats.sounds += resultCount[0];											
											client.appendShorts(resultCount[0], tmpResults);
										}									
										
										if (!isShutdown() && !stopRequested)
										{
											tmpResults = source.collectFreedPacketIds(resultCount);
											
											if (!isShutdown())
											{
												if (resultCount[0] != 0)
												{
													GameStats.sounds += resultCount[0];											
													client.updateShorts(resultCount[0], tmpResults);
												}
												
												if (!isShutdown() && !stopRequested)
												{
													tmpResults = source.collectFreedTextureIds(resultCount);
													
													if (!isShutdown())
													{
														if (resultCount[0] != 0)
														{
															GameStats.sounds += resultCount[0];											
															client.setShorts(resultCount[0], tmpResults);
														}
														
														if (!isShutdown() && !stopRequested)
														{
															tmpResults = source.collectFreedSpriteIds(resultCount);
															
															if (!isShutdown())
															{
																if (resultCount[0] != 0)
																{
																	GameStats.sounds += resultCount[0];											
																	client.replaceShorts(resultCount[0], tmpResults);
																}
															}												
														}
													}									
												}
											}
										}
									}
								}
							}
							catch (ClientException e)
							{
							}
								
							if (stopRequested)
							{
								break;
							}	
							
							//State goes to the next state then enters idle when finished
							advanceState();

							if (isShutdown())
							{
								break;
							}
							
							collectGarbage(currentTime);
						}
						else
						{
							break;
						}
						
						break;
					}
					
					case BKGWORKER_RELOAD:
					{
						try
						{
							if (isShutdown())
							{
								break;
							}
							
							// Ensures that no image queued before the reload is handed to the
							// client afterwards.
							clearQueue();
								
							int serial;
							int index;
							int count;
							// Serial, index and count are read together under the lock so a
							// concurrent setPending cannot mix values from two requests.
							synchronized (this)
							{
								serial = pendingSerial;
								index = pendingIndex;
								count = pendingCount;
							}
							// If this throws, the exception is swallowed and the state stays
							// reload, so the same request is retried on the next pass.
							client.reloadPage(index, count);

							if (isShutdown())
							{
								break;
							}						

							// Returns to idle only if no newer setPending arrived during
							// reloadPage. For example, if a call raises pendingSerial to 4 while
							// serial 3 is reloading, the state stays reload and the next pass
							// loads the new page.
							finishReload(serial);
						}
						catch (Exception ex)
						{
						}
												
						break;
					}
					
				}
				
				if (stopRequested)
				{
					return;
				}
				
				if (isShutdown())
				{
					return;
				}
				
				//Check memory if not reloading the page
				if (state != BKGWORKER_RELOAD)
				{
					ClientUtil.checkMemory();
				}
				
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie)
				{
				}	
				
				//Only stop the running thread, don't evaluate state again
				if (stopRequested)
				{
					return;
				}				
			}
			catch (OutOfMemoryError oome)
			{
				// Out-of-memory resets the game and other exceptions are reported; in both cases
				// the loop carries on without the 100 ms sleep.
				client.resetGame();
			}
			catch (Exception ex)
			{
				client.reportException(ex);
			}
		}
	}
	
	/**
	 * Because nextState returns reload unchanged, a request made while the worker is mid-step
	 * survives that step's advanceState and takes effect on the next pass.
	 */
	public final synchronized void setPending(int startIndex, int playerCount)	
	{
		this.pendingIndex = startIndex;
		this.pendingCount = playerCount;
		pendingSerial++;
		
		state = BKGWORKER_RELOAD;
	}
	
	public final synchronized void touch()
	{
		lastTouchTime = System.currentTimeMillis();
	}
	
	public final synchronized void clearTouch()
	{
		lastTouchTime = -1;
	}
	
	private synchronized boolean isActive()
	{
		return lastTouchTime != -1;
	}

	private synchronized void advanceState()
	{
		state = nextState(state);
	}

	private synchronized void finishReload(int serial)
	{
		if (serial == pendingSerial)
		{
			state = BKGWORKER_IDLE;
		}
	}

	/**
	 * Once more than 30,000 ms have passed since the last touch, raises ClientException -207
	 * through the client and clears the touch so it is reported only once. For example, a touch at
	 * 100 s is reported at the first check after 130 s.
	 */
	private synchronized void checkTimeout()
	{
		if (lastTouchTime != -1)
		{
			long idleTime = System.currentTimeMillis() - lastTouchTime;
			
			if (idleTime > 30000)
			{
				//Transport timed out
				GameClient xpt = client;
				
				xpt.handleError(new ClientException(-207));
					
				clearTouch();
			}
		}		
	}

	/**
	 * Records the pass's start time rather than the time gc finished, and that value becomes the
	 * baseline for the next 10 s interval.
	 */
	private void collectGarbage(long currentTime)
	{
		//Run the garbage collector
		System.gc();
				
		lastGcTime = currentTime;
	}
	
	private static boolean isShutdown()
	{
		if (GameClient.isStopped())
		{
			return true;
		}
		
		return false;
	}

	public final void clearQueue()
	{
		synchronized (queue)
		{
			queue.clear();
		}
	}

	/**
	 * Ignored while the client is stopped. The queue lock is needed because run drains the queue
	 * on the worker thread.
	 */
	public final void enqueue(int delay, ImageDecoder image)
	{
		if (isShutdown())
		{
			return;
		}
		
		synchronized (queue)
		{
			queue.add(delay, -1, image);
		}
	}
		
	/**
	 * Reload is returned unchanged, so only finishReload moves the worker out of it. From idle,
	 * flush is chosen when more than 10 s have passed since start with no flush yet, or at least
	 * 30 s since the last flush; otherwise queue is chosen. For example, a start at 0 gives queue
	 * at 5 s and flush at 12 s. Any state left unchanged, such as capture during shutdown, falls
	 * back to idle.
	 */
	private int nextState(int current)
	{
		// Shadows the state field; only the returned value updates it, through advanceState.
		int state = current;
		
		if (current != BKGWORKER_RELOAD)
		{
			switch (state)
			{
				case BKGWORKER_IDLE:
				{
					if (!isShutdown())
					{
						long idleTime;
						long currentTime = System.currentTimeMillis();
						
						if (lastFlushTime == -1)
						{
							idleTime = (currentTime - startTime);
							
							if (idleTime > 10000)
							{
								state = BKGWORKER_FLUSH;
							}
							else
							{
								state = BKGWORKER_QUEUE;
							}
						}
						else
						{
							idleTime = (currentTime - lastFlushTime);
							
							if (idleTime < 30000)
							{
								state = BKGWORKER_QUEUE;
							}
							else
							{
								state = BKGWORKER_FLUSH;
							}
						}
					}
					
					break;
				}
	
				case BKGWORKER_FLUSH:
				{
					if (!isShutdown())
					{
						state = BKGWORKER_QUEUE;
					}
					
					break;
				}
				case BKGWORKER_QUEUE:
				{
					if (!isShutdown())
					{
						state = BKGWORKER_CAPTURE;
					}
					
					break;
				}
				case BKGWORKER_CAPTURE:
				{
					if (!isShutdown())
					{					
						state = BKGWORKER_IDLE;
					}
					
					break;
				}
			}
			
			if (state == current)
			{
				state = BKGWORKER_IDLE;
			}
		}
		
		return state;
	}
}

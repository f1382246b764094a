/*
 * Coordinates an in-memory ResourceCache, two ring-buffer write queues and five disk stores, and
 * runs a background worker that drains the queues into those stores. Readers try the ResourceCache
 * first, then items still queued, then disk, and put disk or queue hits back into the
 * ResourceCache. Writers put items on a queue and notify the worker. The state field drives the
 * lifecycle: init sets 0, open sets 1, the polling worker cycles 2→3→4→2, flush suspends with 5,
 * clear resumes with 1 and setEnabled shuts down with 6. The packetId given to store becomes
 * limit, which decides whether a payload packet goes to recordStore or messageStore.
 */
package net.belralia.client.caching;

import net.belralia.client.CachedImage;
import net.belralia.client.ClientUtils;
import net.belralia.client.GameConfig;
import net.belralia.client.MemoryStats;
import net.belralia.client.PacketSegment;
import net.belralia.client.PupBundle;
import net.belralia.client.RingBuffer;
import net.belralia.client.Session;
import net.belralia.client.ValueHolder;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

// Cache management thread dispatcher
public abstract class CacheManager2 implements Runnable, CacheManager {

	// --- State values ---
	// 0: not opened
	// 1: opened
	// 2, 3, 4: steps of the worker cycle
	// 5: suspended
	// 6: shut down

	private int priority;
	/**
	 * Receives onBegin from open, onEnd after a record store recovery, and the out-of-memory and
	 * protocol errors caught in worker steps.
	 */
	private CacheListener errorHandler;

	protected CacheHandler pageStore;
	protected IndexStore indexStore;
	protected PacketCache blockStore;
	protected RecordStore2 messageStore;
	protected RecordStore2 recordStore;
	
	/**
	 * Holds PayloadPackets keyed by sequence with type 0, and is drained by compactIndex.
	 */
	private RingBuffer byIdQueue;
	/**
	 * Holds bundles, dictionary packets and segments keyed by id and type tag 1, 2 or 3, and is
	 * drained by writeBatch.
	 */
	private RingBuffer byKeyQueue;

	/**
	 * The run loop exits once the current thread no longer equals worker, so nulling or replacing
	 * this field ends an old loop.
	 */
	private volatile Thread worker;
	/**
	 * True means no worker is running, and startThread only creates a thread while it is true.
	 */
	private volatile boolean stopped;
	private volatile int state;
	/**
	 * Allocated with 8 slots in init and returned as the same array by getOffsets; nothing in this
	 * class writes to it.
	 */
	private long[] counters;
	/**
	 * Highest packet sequence routed to recordStore, inclusive, as checked by isWithinBounds.
	 */
	private int limit;

	/**
	 * True makes the worker wait on this monitor and drain only while a queue holds at least 5
	 * entries; false makes it poll every 250 ms through states 2 to 4.
	 */
	protected boolean waitMode;

	/**
	 * Queue sizes come from GameConfig.maxLevels and GameConfig.timeoutSeconds; state 0 makes
	 * setEnabled a no-op until open succeeds.
	 */
	protected final void init(boolean waitMode, int priority, Session session, CacheListener errorHandler) {
		this.waitMode = waitMode;
		this.priority = priority;
		this.errorHandler = errorHandler;
		counters = new long[8];
		byIdQueue = new RingBuffer(GameConfig.maxLevels);
		byKeyQueue = new RingBuffer(GameConfig.timeoutSeconds);
		stopped = true;
		state = 0;
	}

	// --- Service lifecycle ---
	// Load or checkpoint store based on readiness
	public final synchronized void setReady(boolean readyState) throws ProtocolException {
		if (readyState) {
			pageStore.load();
		} else if (isWritable()) {
			deleteSessionStore();
		}
	}

	// --- Cache API ---
	// Check if storage is open
	public final boolean isOpen() {
		return pageStore.isValid();
	}

	// Open all stores
	public final void open() throws ProtocolException {
		// All four opens run before the check, so each store tries to open even if an earlier one
		// failed; any failure throws -9 and leaves state unchanged.
		boolean index = indexStore.open();
		boolean block = blockStore.open();
		boolean message = messageStore.open();
		boolean record = recordStore.open();

		if (!index || !message || !block || !record) {
			throw new ProtocolException(-9);
		}

		// State 1 lets the polling worker begin its cycle at step 2.
		state = 1;
		errorHandler.onBegin();
	}

	// Save storage checkpoint and limits
	public final synchronized void store(int reason, long entryCount, byte flags, int packetId, boolean fullFlush) {
		// Reason 1 deletes glyph, session, payload and long-term payload stores; 2 keeps long-term
		// payload; 5 deletes glyph and session; 3 session only; 4 session and payload. Reason 0 or
		// an unknown code deletes nothing but still updates limit and page state.
		if (reason != 0) {
			switch (reason) {
			case 5:
				// fullFlush also empties the matching in-memory caches and queues before the
				// stores are deleted.
				if (fullFlush) {
					ResourceCache.flushStore();
					ResourceCache.clearSegmentsAndSprites();
					PoolRegistry.reset();
					clearPending();
				}
				deleteGlyphStore();
				deleteSessionStore();
				pageStore.flush();
				break;

			case 2:
				if (fullFlush) { // flush all
					ResourceCache.flushAll();
					PoolRegistry.reset();
					clearQueues();
				}
				deleteGlyphStore();
				deleteSessionStore();
				deletePayloadStore();
				pageStore.flush();
				break;

			case 1:
				if (fullFlush) { // flush all
					ResourceCache.flushAll();
					PoolRegistry.reset();
					clearQueues();
				}
				deleteGlyphStore();
				deleteSessionStore();
				deletePayloadStore();
				deleteLongTermPayloadStore();
				pageStore.flush();
				break;

			case 3: // minimal
				if (fullFlush) { // flush minimal
					ResourceCache.clearSegmentsAndSprites();
					PoolRegistry.reset();
					clearPending();
				}
				deleteSessionStore();
				break;

			case 4: // incremental
				if (fullFlush) { // flush incremental
					ResourceCache.clearPackets();
					ResourceCache.clearSegmentsAndSprites();
					PoolRegistry.reset();
					clearQueues();
				}
				deleteSessionStore();
				deletePayloadStore();
				break;

			}
		}

		// With packetId 100, sequences up to 100 go to recordStore and 101 upward to messageStore.
		limit = packetId;
		pageStore.setState(entryCount, flags, packetId);
	}

	// Set maximum entry count
	public final void setCapacity(int entryLimit) {
		pageStore.setCount(entryLimit);
	}

	// Unload the page store and start the worker thread
	public final synchronized void compact() {
		// startThread does nothing while a worker is already running.
		pageStore.unload();
		startThread();
	}

	public final long[] getOffsets() {
		return counters;
	}

	// Flush the cache tiers selected by reason and restart the worker thread
	public final synchronized void setLimit(int reason) {
		// The worker is stopped first so it cannot write into stores being cleared; after shutdown
		// the method returns without restarting it.
		stopThread();
		if(isAborted()) {
			return;
		}
		// flushPrimary clears indexStore and the page store, flushSecondary clears blockStore and
		// the key queue, and flushTertiary clears messageStore and the id queue; reason 1 also
		// clears recordStore.
		switch (reason) {
		case 3: // secondary only
			flushSecondary();
			break;

		case 1: // all tiers
			flushPrimary();
			recordStore.clear();
			flushSecondary();
			flushTertiary();
			break;

		case 2: // primary + secondary
			flushPrimary();
			flushSecondary();
			flushTertiary();
			break;

		case 5: // secondary + primary
			flushSecondary();
			flushPrimary();
			break;

		case 4: // secondary + tertiary
			flushSecondary();
			flushTertiary();
			break;
		}

		// Runs for any reason, including an unknown one that flushed nothing.
		PoolRegistry.reset();
		startThread();
	}

	// --- Page store delegates ---
	public final long getTotalBytes() {
		return pageStore.getTimestamp();
	}

	public final long getFreeBytes() {
		return pageStore.getSize();
	}

	public final long getCachedBytes() {
		return pageStore.getLastAccess();
	}

	public final int getCount() {
		return pageStore.getPriority();
	}

	public final boolean isFull() {
		return pageStore.isLocked();
	}

	public final byte getType() {
		return pageStore.getFlags();
	}

	public final int getVersion() {
		return pageStore.getIndex();
	}

	public final long[] getSizes() {
		// Returns a new array of two zeros on each call.
		return new long[] { 0, 0 };
	}

	public final void setMinEntries(int priorityLevel) {
		pageStore.setLimit(priorityLevel);
	}

	// --- Persistence ---

	public final void save() {
		pageStore.reset();
	}

	public final synchronized void setMaxEntries(int maxEntries) {
		pageStore.setTimeout(maxEntries);
	}

	public final boolean isAborted() {
		if(state == 6) {
			return true;
		}
		return false;
	}

	// Suspend cache operations
	public final void flush() {
		// While state is 5, queue adds and reads do nothing, write loops stop, and advanceState
		// cannot move the worker on until clear sets state 1.
		state = 5;
	}

	// Resume cache operations
	public final synchronized void clear() {
		// The polling worker moves from state 1 to step 2 on its next pass.
		state = 1;
	}

	// Shut down storage and thread
	public final synchronized void setEnabled(boolean b) {
		// A store that was never opened is left alone.
		if (state == 0) {
			return;
		}
		
		// State 6 is set before the thread stops so lookups and write loops that check
		// checkAborted end early; an exception from any store ends the sequence with no report.
		state = 6;
		try {
			stopThread();
			indexStore.setEnabled(b);
			messageStore.setEnabled(b);
			recordStore.setEnabled(b);
			blockStore.setEnabled(b);
			pageStore.setEnabled(b);
		} catch (Exception x) {
		}
	}

	// Check if shut down
	private boolean checkAborted() {
		if (isAborted()) {
			return true;
		}
		return false;
	}
	
	private boolean isWithinBounds(int packetId) {
		if(packetId <= limit) {
			return true;
		}
		return false;
	}

	// --- Queue management ---
	private void clearQueues() {
		clearPending();
		clearDeferred();
	}

	// Clear key-indexed write queue
	private void clearPending() {
		if (byKeyQueue != null) {
			byKeyQueue.clear();
		}
	}

	// Clear ID-indexed packet queue
	private void clearDeferred() {
		if (byIdQueue != null) {
			byIdQueue.clear();
		}
	}

	// Find item by key and cache tier
	private synchronized CacheItem lookupPage(int pageKey, int tier) {
		CacheItem item = null;
		ValueHolder holder;

		// Finds an item that is queued but not yet written, so readers see data that is not
		// persisted yet.
		if ((holder = byKeyQueue.findEntry(pageKey, tier)) != null) {
			item = (CacheItem) holder.value;
		}

		return item;
	}

	// Find pending item by packet ID
	private synchronized CacheItem lookupById(int pageId) {
		CacheItem header = null;
		ValueHolder holder;
		
		if ((holder = byIdQueue.findEntry(pageId)) != null) {
			header = (CacheItem) holder.value;
		}
		
		return header;
	}

	// Queue item for persistence and notify thread
	private synchronized void enqueueEntry(CacheItem header) {
		if (state != 5) {
			// notify runs only when add reports success, which wakes a worker waiting in wait
			// mode.
			if (byKeyQueue.add(header.getId(), header.getType(), header)) {
				notify();
			}
		}
	}

	// Queue packet for writing by packet ID and notify thread
	public final synchronized void addRawPacket(PayloadPacket request) {
		if (state != 5) {
			// All raw packets share type 0 and are keyed only by sequence.
			if (byIdQueue.add(request.sequence, 0, request)) {
				notify();
			}
		}
	}

	// Remove stale sprite and queue item for persistence
	public final synchronized void addEntry(PupBundle bundle) {
		if (state != 5) {
			// The old sprite is dropped first so the next getEntryAt misses the ResourceCache and
			// finds this bundle on the queue.
			ResourceCache.removeSprite(bundle);
			enqueueEntry(bundle);
		}
	}

	// Load packet on demand from cache or disk
	public final synchronized PayloadPacket getRawPacket(int index) {
		PayloadPacket reply = null;

		if (state != 5) {
			// Skips the ResourceCache and reads only the id queue or disk.
			reply = fetchUncached(index);
		}

		return reply;
	}

	// Load image wrapper for a packet by index
	public final synchronized CachedImage getItem(int itemIndex) {
		if (checkAborted()) {
			return null;
		}
		
		CachedImage image = null;
		PayloadPacket binaryData = null;
		
		if (state != 5) {
			// Index -1 skips every lookup and returns null.
			if(itemIndex != -1) {
				try {
					// Only a disk hit is added to the ResourceCache; any exception is swallowed
					// and whatever was built so far is returned.
					binaryData = ResourceCache.findPacket(itemIndex);
					if (checkAborted()) {
						return null;
					}
					if (binaryData == null) {
						binaryData = fetchUncached(itemIndex);
						if (binaryData != null) {
							if (checkAborted()) {
								return null;
							}
							image = new CachedImage(binaryData);
							ResourceCache.addPacket(binaryData);
						}
					}
				} catch (Exception e) {}
			}
			// Wraps a ResourceCache hit, which the branch above does not wrap.
			if(binaryData != null && image == null) {
				image = new CachedImage(binaryData);
			}
		}
		
		return image;
	}

	// Load image resource by index
	public final synchronized PupBundle getEntryAt(int recordId) {
		if (checkAborted()) {
			return null;
		}
		PupBundle imageBundle = null, diskBundle = null;
		CacheItem resultEntry = null;
		if (state != 5) {
			try {
				// Order is ResourceCache, then the key queue with type 1, then blockStore; a queue
				// or disk hit goes back into the ResourceCache.
				imageBundle = ResourceCache.getSprite(recordId);
				if (checkAborted()) {
					return null;
				}
				if (imageBundle == null) {
					resultEntry = lookupPage(recordId, 1); 
					if (checkAborted()) {
						return null;
					}
					if (resultEntry != null) {
						imageBundle = (PupBundle) resultEntry;
					} else {
						try {
							diskBundle = blockStore.getEntry(recordId);
							if (checkAborted()) {
								return null;
							}
							if(diskBundle != null) { 
								imageBundle = diskBundle;
							}
						} catch (ProtocolException e) {}
					}
					if (imageBundle != null) {
						ResourceCache.addSprite(imageBundle);
					}
				}
			} catch (Exception e) {}
		}
		return imageBundle;
	}

	// Store text descriptor and signal write
	public final synchronized void setRecord(boolean flag, PacketSegment block) {
		if (state != 5) {
			// Removes the cached segment under the ResourceCache class lock so a later getRecordAt
			// reads the queued copy.
			synchronized(ResourceCache.getSelfClass()) { 
				ResourceCache.removeSegment(block.pupId);
			}
			if (byKeyQueue.add(block.pupId, 3, block)) {
				notify();
			} else if (flag) {
				byKeyQueue.remove();
				if (byKeyQueue.add(block.pupId, 3, block)) {
					notify();
				}
			}
		}
	}

	// Load text descriptor by index
	public final synchronized PacketSegment getRecordAt(int blockId) {
		if (checkAborted()) {
			return null;
		}

		CacheItem resultEntry = null;
		PacketSegment textBlock = null;
		if (state != 5) {
			try {
				// A segment with flagD set counts as absent at every source, so null is returned
				// for it.
				textBlock = ResourceCache.takeSegment(blockId);
				if (checkAborted()) {
					return null;
				}
				if (textBlock == null) {
					resultEntry = lookupPage(blockId, 3); 
					if (checkAborted()) {
						return null;
					}
					if (resultEntry != null) {
						textBlock = (PacketSegment) resultEntry;
						if(textBlock.flagD) {
							textBlock = null;
						}
						else {
							// A queue hit is refreshed before it is returned and cached.
							textBlock.refreshPacket();
						}
					} else {
						try {
							resultEntry = blockStore.getRecord(blockId);
							if (checkAborted()) {
								return null;
							}
							if (resultEntry != null) {
								textBlock = (PacketSegment) resultEntry;
								if(textBlock.flagD) {
									textBlock = null;
								}
							}
						} catch (ProtocolException e) {}
					}
					if (textBlock != null) {
						if(textBlock.flagD) {
							textBlock = null;
						}
						else { 
							ResourceCache.addSegment(textBlock);
						}
					}
				}
			} catch (Exception ex) {}
		}
		return textBlock;
	}

	// Load object descriptor by cache key
	public final synchronized DictionaryPacket getPacketAt(int packetKey) {
		if (checkAborted()) {
			return null;
		}

		CacheItem resultEntry = null;
		DictionaryPacket parsedData = null;

		try {
			if (state != 5) {
				// Same tier order as getEntryAt, using type tag 2 and blockStore.getPacket.
				parsedData = ResourceCache.getObject(packetKey); 
				if (checkAborted()) {
					return null;
				}
				if (parsedData == null) {
					resultEntry = lookupPage(packetKey, 2); 
					if (checkAborted()) {
						return null;
					}
					if (resultEntry == null) {
						try {
							resultEntry = blockStore.getPacket(packetKey); 
							if (checkAborted()) {
								return null;
							}
						} catch (ProtocolException px) {}
					}
					if (resultEntry != null) {
						parsedData = (DictionaryPacket) resultEntry;
						ResourceCache.addObject(parsedData); 
					}
				}
			}
		} catch (Exception ez) {}
		return parsedData;
	}

	// Save object descriptor and signal write
	public final synchronized void addPacket(DictionaryPacket packet) {
		if (checkAborted()) {
			return;
		}

		if (state != 5) {
			DictionaryPacket storedPacket;
			// getPacketAt also puts any stored packet it finds into the ResourceCache.
			if ((storedPacket = getPacketAt(packet.sequence)) == null) {
				// With no stored copy, only a packet without data is queued; a packet with data is
				// dropped.
				if (!packet.hasData()) { 
					enqueueEntry(packet); 
				}
			} else {
				// Data is appended to the stored copy, which is then queued again; otherwise the
				// cached copy is evicted and the new packet queued in its place.
				if (packet.hasData()) { 
					storedPacket.append(packet); 
					enqueueEntry(storedPacket); 
				} else { 
					ResourceCache.removeObject(storedPacket.sequence); 
					enqueueEntry(packet); 
				}
			}
		}
	}

	// Trim the index store when the resource cache holds many entries
	private synchronized void evictExcess() {
		try {
			synchronized(ResourceCache.getSelfClass()) {
				// Trims only when the ResourceCache holds at least 25 entries; a nonzero trimmed
				// count becomes the page store budget.
				if (ResourceCache.getCapacity() >= 25) { 
					MemoryStats.evictRuns++;
					long startTime = System.currentTimeMillis();
					int trimmed = indexStore.isValid();
					long elapsed = System.currentTimeMillis() - startTime;
					MemoryStats.evictTime += elapsed;
					if (trimmed != 0) {
						pageStore.setBudget(trimmed);
					}
				} 
			}
		} catch (OutOfMemoryError x) {
			errorHandler.onOutOfMemory2(x);
		} catch (ProtocolException ze) {
			errorHandler.onException2(ze);
		}
	}

	// Write queued packets during thread processing
	private synchronized void collectGarbage() {
		try {
			MemoryStats.gcRuns++;
			long startTime = System.currentTimeMillis();
			// Drains the id queue through compactIndex and adds the time to MemoryStats before
			// asking for a GC.
			compactIndex(); 
			long elapsed = System.currentTimeMillis() - startTime;
			MemoryStats.gcTime += elapsed;
			System.gc();
		} catch (OutOfMemoryError x) {
			errorHandler.onOutOfMemory2(x);
		} catch (ProtocolException ze) {
			errorHandler.onException2(ze);
		}
	}

	// Flush queue entries during thread processing
	private synchronized void shrinkCache() {
		try {
			// Runs only when at least 5 items are queued.
			if (byKeyQueue.getSize() >= 5) {
				int entryLimit = GameConfig.logEntryLimit;
				// With logEntryLimit 10 and timeoutSeconds 40, 20 queued items count as full, so
				// up to 20 are written.
				if (isCacheFull()) {
					entryLimit <<= 1;
				}
				MemoryStats.writeRuns++;
				long startTime = System.currentTimeMillis();
				writeBatch(entryLimit);
				// Elapsed time is measured before System.gc, so GC time is not in writeTime.
				long elapsed = System.currentTimeMillis() - startTime;
				System.gc();
				MemoryStats.writeTime += elapsed;
			}
		} catch (OutOfMemoryError x) {
			errorHandler.onOutOfMemory2(x);
		} catch (ProtocolException ze) {
			errorHandler.onException2(ze);
		}
	}

	// Check queue occupancy against threshold
	private synchronized boolean isCacheFull() {
		if (byKeyQueue == null) {
			return false;
		}

		// Half of the byKeyQueue capacity set in init.
		if (byKeyQueue.getSize() >= (GameConfig.timeoutSeconds >> 1)) {
			return true;
		}

		return false;
	}

	// Persist queued entries by key sequentially
	private synchronized int writeBatch(int writeLimit) throws ProtocolException {
		int written = 0;
		boolean done = false;
		while (!done && state != 5) {
			int result = 0;
			CacheItem header;
			if ((header = (CacheItem) byKeyQueue.remove()) != null) {
				// An empty queue or an unknown type leaves result at 0, which does not count
				// toward writeLimit.
				switch (header.getType()) {
				case 1:
					result = blockStore.indexOfEntry((PupBundle) header);
					break;

				case 2:
					result = blockStore.indexOfPacket((DictionaryPacket) header);
					break;

				case 3:
					result = blockStore.indexOfRecord((PacketSegment) header);
					break;
				}
			}

			if (state == 5) {
				break;
			}

			if (result != 0) {
				written++;
			}

			if (checkAborted()) {
				break;
			}

			// Stops when the queue is empty or writeLimit successful writes are reached.
			done = byKeyQueue.isEmpty() | written == writeLimit;
		}

		if (state == 5) {
			return 0;
		}

		if (written != 0) {
			// Commits blockStore only if at least one item was written.
			blockStore.isValid();
		}

		if (state == 5) {
			return 0;
		}

		// Even after a successful batch, a full block store raises -124 for the caller's handler.
		if (blockStore.isFull()) {
			throw new ProtocolException(-124);
		}

		return written;
	}

	// --- Storage hooks ---
	protected abstract boolean deleteGlyphStore();
	protected abstract boolean deleteSessionStore();
	protected abstract boolean deletePayloadStore();
	protected abstract boolean deleteLongTermPayloadStore();

	// Create and start processing thread
	private void startThread() {
		if (stopped) {
			// Builds a new Thread on each start because a finished Java thread cannot be started
			// again.
			worker = new Thread(this, "StorageThread");
			worker.setPriority(priority);
			stopped = false;
			worker.start();
		}
	}

	// Signal thread to terminate
	private void stopThread() {
		if (stopped == false) {
			stopped = true;
			try {
				// Wait mode wakes the worker from wait(); polling mode interrupts its sleep.
				if (waitMode) {
					synchronized (this) {
						notify();
					}
				} else { 
					worker.interrupt(); 
				}
			} catch (Exception e) {} finally {
				// Nulling worker makes the loop's identity check fail, so the old thread exits.
				worker = null;
			}
		}
	}

	// Worker loop
	public void run() {
		top:
		while (stopped == false && Thread.currentThread() == worker) {
			try {
				if (state != 5) {
					ClientUtils.checkMemory(); 
				}
				if (waitMode) {
					// Drains while either queue holds at least 5 entries, pausing 250 ms between
					// rounds, then waits below for a notify.
					while (hasPendingWork()) {
						shrinkCache(); 
						if (stopped) {
							break;
						}
						collectGarbage(); 
						if (state != 5 && (stopped || checkAborted())) {
							break;
						}
						try { 
							Thread.sleep(250L);
						} catch (InterruptedException ie) {}
						if (stopped) {
							break;
						}
					}
				} else {
					// State 1 moves to step 2; steps are evict, write the key queue, write the id
					// queue, then back to evict.
					if(state == 1) {
						advanceState(1, 2);
					}
					switch(state) {
					case 2:
						evictExcess();
						// advanceState keeps a state set meanwhile, such as 5 from flush or 6 from
						// setEnabled.
						advanceState(2, 3);
						break;
					case 3:
						shrinkCache();
						advanceState(3, 4);
						break;
					case 4:
						collectGarbage();
						advanceState(4, 2);
						break;
					}
					if (state != 5) {
						if (stopped) {
							break top;
						}
						if (checkAborted()) {
							break top;
						}
					}
					try { 
						Thread.sleep(250L); // pause until next time
					} catch (InterruptedException ie) {}
					if (stopped) {
						break top;
					}
				}
			} catch (OutOfMemoryError x) {
				errorHandler.onOutOfMemory2(x);
			} catch (Exception e) {
				// Interrupts come from stopThread and are not reported.
				if (!(e instanceof InterruptedException)) {
					errorHandler.onException2(e);
				}
			}
			if (waitMode) {
				try {
					synchronized (this) {
						// Only the current worker waits, so a detached thread does not block on
						// this monitor.
						if (Thread.currentThread() == worker) {
							wait();
						}
					}
				} catch (InterruptedException ie) {}
			}
		}
	}

	// Move to the next cycle step only if the state was not changed meanwhile
	private synchronized void advanceState(int from, int to) {
		// Synchronized so a change by clear or setEnabled is not overwritten.
		if (state == from) {
			state = to;
		}
	}

	// Check whether either queue holds enough work
	private synchronized boolean hasPendingWork() {
		boolean keyQueueReady = false, idQueueReady = false;

		if (byKeyQueue.getSize() >= 5) {
			keyQueueReady = true;
		}

		if (byIdQueue.getSize() >= 5) {
			idQueueReady = true;
		}

		// True when either queue holds at least 5 entries.
		return keyQueueReady | idQueueReady;
	}

	// Flush primary and reset cache state
	private void flushPrimary() {
		ResourceCache.flushStore();
		indexStore.clear();
		pageStore.flush();
	}

	// Flush secondary tiers and clear queues
	private void flushSecondary() {
		ResourceCache.clearSegmentsAndSprites();
		clearPending();
		blockStore.clear();
	}

	// Flush device store and clear queues
	private void flushTertiary() {
		ResourceCache.clearPackets();
		clearDeferred();
		messageStore.clear();
	}

	// Load packet on demand
	private synchronized PayloadPacket fetchUncached(int packetIndex) {
		if (checkAborted()) {
			return null;
		}

		CacheItem header = null;
		PayloadPacket binaryData = null;

		if (state != 5) {
			// Index -1 returns null without any lookup.
			if(packetIndex != -1) {
				try {
					// Unwritten packets on the id queue come first, then recordStore for sequence
					// up to limit, else messageStore; with limit 100, 100 reads recordStore and
					// 101 messageStore.
					header = lookupById(packetIndex);
					if (checkAborted()) {
						return null;
					}
					if (header == null) {
						try {
							if(isWithinBounds(packetIndex)) {
								binaryData = recordStore.loadPayload(packetIndex);
							}
							else {
								binaryData = messageStore.loadPayload(packetIndex);
							}
							if (checkAborted()) {
								return null;
							}
						} catch (ProtocolException x) {}
						return binaryData;
					} else {
						return (PayloadPacket) header;
					}
				} catch (Exception ze) {}
			}
		}
		return binaryData;
	}

	// Write queued packets to the record or message store
	private synchronized int compactIndex() throws ProtocolException {
		// A batch ends when the queue is empty, either count reaches its batch size, or either
		// byte total reaches its limit.
		int messageBatchSize = GameConfig.writeBatchSize;
		int messageByteLimit = GameConfig.sendBufferSize;
		int recordBatchSize = GameConfig.cacheEvictCount;
		int recordByteLimit = GameConfig.readBufferSize;
		int messageCount = 0, messageBytes = 0, recordCount = 0, recordBytes = 0;
		boolean done = false;
		while (!done && state != 5) {
			int written = 0;
			CacheItem header = (CacheItem) byIdQueue.remove();
			boolean toRecordStore = false;

			if (header != null && header instanceof PayloadPacket) {
				PayloadPacket request = (PayloadPacket) header;
				// The assignment keeps the routing so the written bytes are added to the right
				// totals.
				if (toRecordStore = isWithinBounds(request.sequence)) {
					written = writeMessage(request);
				} else {
					written = messageStore.storePayload(request);
				}
			}

			if (state == 5) {
				break;
			}

			if (written != 0) {
				if (toRecordStore) {
					recordBytes += written;
					recordCount++;
				} else {
					messageBytes += written;
					messageCount++;
				}
			}

			if (checkAborted()) {
				break;
			}

			done = byIdQueue.isEmpty() || messageCount == messageBatchSize || messageBytes >= messageByteLimit
					|| recordCount == recordBatchSize || recordBytes >= recordByteLimit;
		}

		if (state == 5) {
			return 0;
		}

		// Each store is committed only if it received writes in this batch.
		if (messageCount != 0) {
			messageStore.isValid();
		}

		if (recordCount != 0) {
			flushStore();			
		}

		if (state == 5) {
			return 0;
		}

		// A full message store raises -144 even after a successful batch.
		if (messageStore.isFull()) {
			throw new ProtocolException(-144);
		}

		return messageCount + recordCount;
	}

	// Commit the record store; on error -163 clear it, notify the listener and retry once
	private boolean flushStore() throws ProtocolException {
		try {
			recordStore.isValid();
		} catch (ProtocolException px) {
			if (px.getCode() == -163) {
				if (recordStore.clear()) {
					errorHandler.onEnd();
					recordStore.isValid();
					return true;
				}
			}

			throw px;
		}

		return false;
	}

	// Write packet to the record store; on error -163 clear it, notify the listener and retry once
	private int writeMessage(PayloadPacket request) throws ProtocolException {
		int written = 0;

		try {
			written = recordStore.storePayload(request);
		} catch (ProtocolException px) {
			if (px.getCode() == -163) {
				if (recordStore.clear()) {
					errorHandler.onEnd();
					written = recordStore.storePayload(request);
					return written;
				}
			}
			throw px;
		}

		return written;
	}

	
}

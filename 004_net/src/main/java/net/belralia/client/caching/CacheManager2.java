/*
 * Coordinates four backing stores and two in-memory queues, and runs a background worker thread
 * that writes queued items out to the stores. Lookups check CacheTable first, then the matching
 * queue, then a store, and add a hit to CacheTable. The store methods queue an item in idCache or
 * typedCache, and the worker later drains it. The int state drives the lifecycle: 0 after init, 1
 * after prepare or markReady, 2 to 4 while the worker cycles, 5 after close and 6 after shutdown.
 * init must run first, and a subclass must assign storage and the four stores and implement the
 * four load methods.
 */
package net.belralia.client.caching;

import net.belralia.client.CachedImage;
import net.belralia.client.CircularQueue;
import net.belralia.client.ClientUtils;
import net.belralia.client.ConfigSettings;
import net.belralia.client.IndexNode;
import net.belralia.client.NavigationService;
import net.belralia.client.PacketBundle;
import net.belralia.client.PupSegment;
import net.belralia.client.Stats;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.BufferException;

public abstract class CacheManager2 implements Runnable, GameState {
	/**
	 * Target of most accessors and settings below; init does not assign it, so it must be set
	 * before any of them run.
	 */
	protected CacheEntryData storage;
	
	protected CountedCache primaryStore;
	protected ItemCache secondaryStore;
	protected HeaderCache tertiaryStore;
	protected HeaderCache pendingStore;

	/**
	 * Holds PayloadPacket items keyed by packetId with a second key of 0, until drainHeaders
	 * writes them to pendingStore or tertiaryStore.
	 */
	private CircularQueue idCache;
	/**
	 * Holds Measurable items keyed by index and kind (1 PacketBundle, 2 DictionaryPacket, 3
	 * PupSegment), until evictTyped writes them to secondaryStore.
	 */
	private CircularQueue typedCache;
	
	/**
	 * run compares this to its own thread, so nulling or replacing it ends the old loop.
	 */
	private volatile Thread workerThread;
	private ErrorListener handler;
	private int threadPriority;	
	
	/**
	 * 0 before prepare, 1 ready, 2/3/4 the worker's current pass, 5 closed (queueing and lookups
	 * become no-ops), 6 aborted by shutdown.
	 */
	private volatile int state;
	private volatile boolean stopped;	
	
	private long[] memoryStats;
	
	private int maxId;
	
	/**
	 * Sets stopped to true so that the first startThread creates a worker; the first argument is
	 * later used as that thread's priority.
	 */
	protected final void init(int maxSimulatorThreads, NavigationService s, ErrorListener e){
		threadPriority = maxSimulatorThreads;
		handler = e;
		
		memoryStats = new long[8];
		idCache = new CircularQueue(ConfigSettings.gridSize);
		typedCache = new CircularQueue(ConfigSettings.idleSeconds);
		
		stopped = true;
		state = 0;
	}
	
	/**
	 * With free the storage reloads; otherwise only the secondary store reloads, and only when
	 * isLoaded reports true.
	 */
	public final synchronized void flush(boolean free) throws BufferException {
		Stats.segmentCount = storage.getCount();		
		
		if(free) {
			storage.load();
		} else if(isLoaded()){
			loadSecondary();
		}
	}
	
	public final boolean isComplete() {
		return storage.isReady();
	}
	
	/**
	 * Fails with code -9 and leaves state unchanged unless all four stores report loaded; on
	 * success the worker promotes state 1 to 2 on its next loop.
	 */
	public final void prepare() throws BufferException {
		boolean src = primaryStore.isLoaded();
		boolean msg = secondaryStore.isLoaded();
		boolean icon = tertiaryStore.isLoaded();
		boolean rec = pendingStore.isLoaded();

		if (!src || !icon || !msg || !rec) {
			throw new BufferException(-9);
		}
		
		state = 1;
		handler.notifyReady();
	}
	
	/**
	 * The mode selects which stores reload; with refresh, the matching CacheTable sections and
	 * queues are cleared first so that no stale lookups survive the reload. For example, mode 3
	 * clears only the typed queue and reloads only the secondary store. Any mode, including an
	 * unlisted one, still updates maxId and storage.
	 */
	public final synchronized void applyMode(int connectionMode, long checksum, byte kind, int maxId, boolean refresh) {
		switch(connectionMode) {
		case 1:
			if(refresh) {
				CacheTable.clear();
				CacheManager.clearAll();
				clearCaches();
			}
			
			loadPrimary();
			loadSecondary();
			loadTertiary();
			loadPending();
			storage.reset();
			break;
		case 2:
			if(refresh) {
				CacheTable.clear();
				CacheManager.clearAll();
				clearCaches();
			}
			
			loadPrimary();
			loadSecondary();
			loadTertiary();			
			storage.reset();
			break;			
		case 3:
			if(refresh) {
				CacheTable.clearStore();
				CacheManager.clearAll();
				clearTypedCache();				
			}
			
			loadSecondary();
			break;
		case 4:
			if(refresh) {
				CacheTable.clearPackets();
				CacheTable.clearStore();
				CacheManager.clearAll();
				clearCaches();
			}
			
			loadSecondary();
			loadTertiary();
			break;
		case 5:
			if(refresh) {
				CacheTable.clearEntries();
				CacheTable.clearStore();
				CacheManager.clearAll();
				clearTypedCache();				
			}
			
			loadPrimary();			
			loadSecondary();
			storage.reset();
			break;
		}
		// From here on, headers with ids up to maxId go to pendingStore and higher ids go to
		// tertiaryStore.
		this.maxId = maxId;
		storage.store(checksum, kind, maxId);
	}
	
	public final void setCapacity(int count) {
		storage.evict(count);
	}
	
	/**
	 * Also starts the worker if it is not running.
	 */
	public final synchronized void clearAll() {
		storage.flush();
		startThread();
	}
	
	/**
	 * Layout: [0,1] JVM free and total memory, then free and total for the primary [2,3],
	 * secondary [4,5] and tertiary [6,7] stores. After close, the last values are returned
	 * unrefreshed, and the same array is returned on every call.
	 */
	public final synchronized long[] getMemoryStats() {
		if(state != 5) {
			long startFree = Runtime.getRuntime().freeMemory();
			long listFree = Runtime.getRuntime().totalMemory();
			
			memoryStats[0] = startFree;
			memoryStats[1] = listFree;
			
			memoryStats[2] = primaryStore.getFree();
			memoryStats[3] = primaryStore.getTotal();
			memoryStats[4] = secondaryStore.getFree();
			memoryStats[5] = secondaryStore.getTotal();
			memoryStats[6] = tertiaryStore.getFree();
			memoryStats[7] = tertiaryStore.getTotal();
		}
		return memoryStats;
	}
	
	/**
	 * Stops the worker first so that no drain pass runs while stores are flushed. After shutdown
	 * it returns without restarting the worker. Only mode 1 also flushes pendingStore.
	 */
	public final synchronized void activate(final int connectionMode) {
		stopThread();
		if(isAborted()) {
			return;
		}
		
		switch(connectionMode) {
		case 1:
			flushPrimary();
			pendingStore.flushAll();
			flushSecondary();
			flushTertiary();
			break;
		case 2:
			flushPrimary();
			flushSecondary();
			flushTertiary();
			break;
		case 3:
			flushSecondary();			
			break;
		case 4:
			flushSecondary();
			flushTertiary();
			break;
		case 5:
			flushSecondary();
			flushPrimary();
			break;
		default:
			break;
		}
		// Drops the CacheManager contents after any flush, then restarts the worker.
		CacheManager.clearAll();
		startThread();
	}
	
	/**
	 * This and the accessors below forward straight to storage, with no state check.
	 */
	public final long getUsedBytes() {
		return storage.getChecksum();
	}
	
	public final long getFreeBytes() {
		return storage.getOffset();
	}
	
	public final long getTotalBytes() {
		return storage.getLength();
	}
	
	public final int getCount() {
		return storage.getFlags();
	}
	
	public final boolean isDirty() {
		return storage.isCompressed();
	}
	
	public final int getFlags() {
		return storage.getType();
	}
	
	public final byte getKind() {
		return storage.getKind();
	}
	
	public final int getLevel() {
		return storage.getSlot();
	}
	
	public final long[] getSizes() {
		return storage.getKeys();
	}
	
	public final boolean isFull() {
		return storage.isDirty();
	}
	
	public final boolean tryLoad(int[][] classIds) {
		return storage.matches(classIds);
	}
	
	public final void flushLevel(int cutoff) {
		storage.markUsed(cutoff);
	}
	
	public final void closeStorage() {
		storage.close();
	}
	
	public final void adjustRatio(double bin, double hyp) {
		storage.resize(bin, hyp);
	}
	
	public final synchronized void setLimit(int itemCount) {
		storage.setCount(itemCount);
	}
	
	public final void compactAll() {
		storage.compact();
	}
	
	public final void trimAll() {
		storage.release();
	}
	
	public final boolean verify(int[][] slots) {
		return storage.contains(slots);
	}
	
	/**
	 * True only for state 6, which shutdown sets.
	 */
	public final boolean isAborted() {
		if(state == 6) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Does not stop the worker; run keeps looping and sleeping but performs no passes while state
	 * is 5.
	 */
	public final void close() {
		state = 5;
	}
	
	public final synchronized void markReady() {
		state = 1;
	}
	
	/**
	 * Half of idleSeconds, rounded down: with idleSeconds 10, a queue of 5 or more counts as half
	 * full.
	 */
	private synchronized boolean isHalfFull() {		
		if(typedCache == null) {
			return false;
		}
		
		int size = typedCache.size();
		
		if(size >= ConfigSettings.idleSeconds >> 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing if prepare never ran. Setting 6 first makes every later lookup and drain abort.
	 * Any exception ends the flush sequence silently, so the later stores in the order are
	 * skipped.
	 */
	public final synchronized void shutdown(boolean force) {
		if(state == 0) {
			return;
		}
		state = 6;
		
		try {
			stopThread();
			primaryStore.flush(force);
			tertiaryStore.flush(force);
			pendingStore.flush(force);
			secondaryStore.flush(force);
			storage.setCompressed(force);
		} catch(Exception ex) {}
	}

	/**
	 * Like the three methods after it, this returns 0 instead of a size when aborted or when the
	 * store throws.
	 */
	public final synchronized long getPrimaryFree() {
		try {
			if (shouldAbort()) {
				return 0;
			}
			return primaryStore.getFree();
		} catch(BufferException ex) {}
		return 0;
	}

	public final synchronized long getPrimaryTotal() {
		try {
			if (shouldAbort()) {
				return 0;
			}
			return primaryStore.getTotal();
		} catch(BufferException ex) {}
		return 0;		
	}

	public final synchronized long getSecondaryFree() {
		try {
			if (shouldAbort()) {
				return 0;
			}
			return secondaryStore.getFree();
		} catch(BufferException ex) {}
		return 0;		
	}

	public final synchronized long getSecondaryTotal() {
		try {
			if (shouldAbort()) {
				return 0;
			}
			return secondaryStore.getTotal();
		} catch(BufferException ex) {}
		return 0;	
	}

	private boolean shouldAbort() {
		if(isAborted()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Inclusive bound: with maxId 100, id 100 is within the limit and 101 is not.
	 */
	private boolean isWithinLimit(final int classId) {
		if(classId <= maxId) {
			return true;
		}
		return false;
	}
	
	private void clearCaches() {
		clearTypedCache();
		clearIdCache();
	}
	
	private void clearTypedCache() {
		if(typedCache != null) {
			typedCache.clear();
		}		
	}
	
	private void clearIdCache() {
		if(idCache != null) {
			idCache.clear();
		}
	}	
	
	/**
	 * Only looks the item up; it stays queued for evictTyped.
	 */
	private synchronized Measurable findTyped(int segId, int kind) {
		IndexNode node;	
		Measurable item = null;
		
		if((node = typedCache.findByKeys(segId, kind)) != null) {
			item = (Measurable) node.value;
		}
		
		return item;
	}
	
	private synchronized Measurable findById(int classId) {
		IndexNode node;
		Measurable item = null;
		
		if((node = idCache.findByKey(classId)) != null) {
			item = (Measurable) node.value;
		}
		
		return item;
	}
	
	private synchronized void storeTyped(Measurable value) {
		if(state != 5) {
			typedCache.add(value.getIndex(), value.getKind(), value);
		}
	}
	
	/**
	 * Queued for the worker; loadHeader serves it from idCache until it is drained.
	 */
	public final synchronized void storeHeader(PayloadPacket val) {
		if(state != 5) {
			idCache.add(val.packetId, 0, val);
		}
	}
	
	/**
	 * Removes the CacheTable copy so that the next getEntry falls through to this queued value.
	 */
	public final synchronized void storeEntry(PacketBundle val) {
		if(state != 5) {
			CacheTable.removeNode(val);
			storeTyped(val);
		}	
	}
	
	public final synchronized PayloadPacket getHeader(int classId) {
		if(state != 5) {
			return loadHeader(classId);
		}
		return null;		
	}        	
	
	/**
	 * Returns null for id -1, when aborted or when closed. A CacheTable hit is wrapped directly;
	 * on a miss, loadHeader is tried and the header is cached in CacheTable. Exceptions are
	 * swallowed, but a header found before one is still wrapped.
	 */
	public final synchronized CachedImage getAdapter(int classId) {
		if(shouldAbort()) {
			return null;
		}

		CachedImage icon = null;
		if(state != 5) {
			PayloadPacket header = null;
			if (classId != -1) {
				try {
					if ((header = CacheTable.getSizedPacket(classId)) != null) {

					} else if (shouldAbort()) {
						return null;
						
					} else if ((header = loadHeader(classId)) != null) {
						if (shouldAbort()) {
							return null;
						}
						icon = new CachedImage(header);
						CacheTable.addSizedPacket(header);
					}
				} catch (Exception e) {
				}
			}

			if (header != null) {
				if (icon == null) {
					icon = new CachedImage(header);
				}
			}
		}
		return icon;
	}
	
	/**
	 * Looks in CacheTable, then typedCache with kind 1, then secondaryStore; a queue or store hit
	 * is added to CacheTable.
	 */
	public final synchronized PacketBundle getEntry(int segId) {
		if(shouldAbort()) {
			return null;
		}

		PacketBundle item = null;
		
		if(state != 5) {
			try {
				if ((item = CacheTable.getNode(segId)) != null) {

				} else if (shouldAbort()) {
					return null;
					
				} else {
					Measurable data;
					if ((data = findTyped(segId, 1)) != null) {

					} else if (shouldAbort()) {
						return null;
						
					} else if ((data = secondaryStore.loadBundle(segId)) != null) {
						if (shouldAbort()) {
							return null;
						}
					}
					if (data != null) {
						item = (PacketBundle) data;
						CacheTable.addNode(item);
					}
				}
			} catch (Exception e) {
			}
		}
		return item;
	}

	/**
	 * The CacheTable entry is cleared under the CacheTable class lock. If the queue refuses the
	 * add and high is set, one element is polled off to make room and the add is retried; a
	 * refused low-priority segment is not queued.
	 */
	public final synchronized void addPending(boolean high, PupSegment val) {
		if(state != 5) {
			boolean added;
			
			synchronized(CacheTable.getSelfClass()) {
				CacheTable.clearEntry(val.index);
			}
			
			if (!(added = typedCache.add(val.index, 3, val)) && high) {
				typedCache.poll();
				typedCache.add(val.index, 3, val);
			}
		}
	}
	
	/**
	 * A segment with flagD set is treated as absent and never cached. A queue hit gets
	 * refreshHeader before it is returned.
	 */
	public final synchronized PupSegment getPending(int segId) {
		if(shouldAbort()) {
			return null;
		}

		PupSegment item = null;
		
		if(state != 5) {
			try {
				if ((item = CacheTable.getEntry(segId)) != null) {
					
				} else if (shouldAbort()) {
					return null;
					
				} else {
					Measurable data;
					if ((data = findTyped(segId, 3)) != null) {
						if ((item = (PupSegment) data).flagD) {
							item = null;
						} else {
							item.refreshHeader();
						}
					} else if (shouldAbort()) {
						return null;
						
					} else if ((data = secondaryStore.loadSegment(segId)) != null) {
						if (shouldAbort()) {
							return null;
						}
						if ((item = (PupSegment) data).flagD) {
							item = null;
						}
					}
				
					if (item != null && !item.flagD) {
						CacheTable.addEntry(item);
					}
				}
			} catch (Exception e) {
			}
		}
		return item;
	}

	/**
	 * Same lookup order as getEntry, using kind 2 and loadRecord.
	 */
	public final synchronized DictionaryPacket getPupMessage(int classId) {
		if(shouldAbort()) {
			return null;
		}

		DictionaryPacket item = null;
		
		if(state != 5) {
			try {
				if ((item = CacheTable.getRecord(classId)) != null) {

				} else if (shouldAbort()) {
					return null;
					
				} else {
					Measurable data;
					if ((data = findTyped(classId, 2)) != null) {

					} else if (shouldAbort()) {
						return null;
						
					} else if ((data = secondaryStore.loadRecord(classId)) != null) {
						if (shouldAbort()) {
							return null;
						}
					}
					
					if (data != null) {
						item = (DictionaryPacket) data;
						CacheTable.addRecord(item);
					}
				}
			} catch(Exception ex) {}
		}
		return item;
	}
	
	/**
	 * With no existing message, only a message without entries is queued. With an existing one, an
	 * update that has entries is merged into it and the merged message queued; otherwise the
	 * cached record is removed and the new message queued whole. getPupMessage also fills
	 * CacheTable as a side effect.
	 */
	public final synchronized void storeMessage(DictionaryPacket val) {
		if(shouldAbort()) {
			return;
		}
		
		if(state != 5) {
			DictionaryPacket entry;
			if((entry = getPupMessage(val.packetId)) == null) {
				if(!val.hasEntries()) {
					storeTyped(val);
				}
			} else {
				if(val.hasEntries()) {
					merge(entry, val);
					storeTyped(entry);					
				} else {
					CacheTable.removeRecord(entry.packetId);
					storeTyped(val);
				}
			}
		}
	}
	
	// Copies the update's entries into the target at the update's offset, growing the target if needed.
	private static void merge(DictionaryPacket target, DictionaryPacket update) {
		// Example: offset 3 with 4 entries gives a length of 7; a target of 5 grows to 7, keeps
		// slots 0..4 and has slots 3..6 overwritten.
		int length = update.offset + update.entries.length;
		if (target.entries.length < length) {
			int[] merged = new int[length];
			System.arraycopy(target.entries, 0, merged, 0, target.entries.length);
			System.arraycopy(update.entries, 0, merged, update.offset, update.entries.length);
			target.entries = merged;
		} else {
			System.arraycopy(update.entries, 0, target.entries, update.offset, update.entries.length);
		}
	}
	
	/**
	 * Runs only once CacheTable holds 25 or more records, holding the CacheTable class lock
	 * throughout; the time spent in primaryStore.count, in milliseconds, is added to
	 * Stats.memoryUsed.
	 */
	private synchronized void trimCache() {
		try {
			synchronized(CacheTable.getSelfClass()) {
				int count = CacheTable.countRecords();
				if (count >= 25) {
					Stats.textCount += 1;
					long nanotime = System.currentTimeMillis();
					count = primaryStore.count();
					long diff = System.currentTimeMillis() - nanotime;
					Stats.memoryUsed += diff;
					if (count != 0) {
						storage.touch(count);
					}
				}
			}
		} catch(BufferException ex) {
			handler.onError(ex);
		}
	}
	
	/**
	 * Times one drainHeaders pass into Stats.downloadTime; store errors and out-of-memory errors
	 * go to the handler instead of the worker loop.
	 */
	private synchronized void drainHeaderCache() {
		try {
			Stats.imageCount += 1;
			long startTime = System.currentTimeMillis();
			drainHeaders();
			long diff = System.currentTimeMillis() - startTime;
			Stats.downloadTime += diff;
			System.gc();
		} catch(OutOfMemoryError ex) {
			handler.onError(ex);			
		} catch(BufferException ex) {
			handler.onError(ex);
		}
	}
	
	/**
	 * The write budget is pollInterval, doubled when the queue is half full: with pollInterval 20,
	 * a half-full queue allows 40 writes in this pass.
	 */
	private synchronized void drainTypedCache() {
		try {		
			int time = ConfigSettings.pollInterval;
			int size = typedCache.size();
			
			if(size > 0) {
				if(isHalfFull()) {
					time <<= 1;
				}
				
				Stats.connectCount += 1;
				long startTime = System.currentTimeMillis();
				evictTyped(time);
				long diff = System.currentTimeMillis() - startTime;
				System.gc();
				Stats.idleTime += diff;
			}
			
		} catch(OutOfMemoryError ex) {
			handler.onError(ex);			
		} catch(BufferException ex) {
			handler.onError(ex);
		}	
	}	
	
	/**
	 * Polls one element per loop and writes it by kind; only writes returning nonzero count toward
	 * maxPings. Stops at the budget, on an empty queue or on abort. Returns 0 at once when closed,
	 * compacts the store after any write, and throws -124 if the store is over its limit.
	 */
	private synchronized int evictTyped(int maxPings) throws BufferException {
		int cached = 0;
		int any = 0;
		int entityCount = 0;
		boolean finished = false;
		
		Measurable element;
		
		while(!finished && state != 5){
			any = 0;
			if((element = (Measurable) typedCache.poll()) != null) {
				switch (element.getKind()) {
				case 1:
					any = secondaryStore.evictBundle((PacketBundle) element);
					break;
				case 2:
					any = secondaryStore.evictRecord((DictionaryPacket) element);
					break;					
				case 3:
					any = secondaryStore.evictSegment((PupSegment) element);
					break;
				}
			}
			if(state == 5) {
				return 0;
			}
			if(any != 0) {
				entityCount++;
			}
			if(shouldAbort()) {
				break;
			}
			finished = (entityCount == maxPings) || typedCache.isEmpty();
		}		
		
		if(state == 5) {
			return 0;
		}
		
		if(entityCount != 0) {
			cached = entityCount;
			secondaryStore.compactAll();
		}

		if(state == 5) {
			return 0;
		}
		
		if(secondaryStore.isOverLimit()) {
			throw new BufferException(-124);
		}
		
		return cached;
	}	
	
	protected abstract boolean loadPrimary();
	protected abstract boolean loadSecondary();
	protected abstract boolean loadTertiary();	
	protected abstract boolean loadPending();

	/**
	 * Creates a fresh thread each time, because stopThread discards the old one.
	 */
	private void startThread() {
		if (stopped) {
			workerThread = new Thread(this, "StorageThread");
			workerThread.setPriority(threadPriority);
			stopped = false;
			workerThread.start();
		}
	}

	/**
	 * Sets the flag and nulls the reference that run checks; the interrupt cuts short its 250 ms
	 * sleep, so the old loop exits after its current pass.
	 */
	private void stopThread() {
		if (!stopped) {
			stopped = true;

			try {
				workerThread.interrupt();
			} catch (Exception e) {
			} finally {
				workerThread = null;
			}
		}
	}	
	
	/**
	 * Each iteration runs one pass and advances the state: 2 trims records then goes to 3, 3
	 * drains typedCache then goes to 4, 4 drains idCache then goes back to 2. Errors go to the
	 * handler, and the loop continues unless stopped, replaced or aborted.
	 */
	public void run() {
		final Thread self = Thread.currentThread();
		while (!stopped && workerThread == self) {
			try {
				if(state != 5) {
					ClientUtils.checkTime();
				}
				
				// Promotes a freshly prepared state into the pass cycle.
				if (state == 1) {
					state = 2;
				}

				// Cycles through the record trim, typed cache and header cache passes.
				switch (state) {
				case 2:
					trimCache();
					state = 3;
					break;
				case 3:
					drainTypedCache();
					state = 4;
					break;
				case 4:
					drainHeaderCache();
					state = 2;
					break;
				}

				if(state != 5) {									
					getMemoryStats();
					
					if (stopped) {
						 return;
					}
					if (shouldAbort()) {
						return;
					}
				}

				try {
					// An interrupt only ends the sleep early; the check below then decides whether
					// to exit.
					Thread.sleep(250L);
				} catch(InterruptedException ex) {}
				
				if(stopped || workerThread != self) {
					return;
				}
				
			} catch(OutOfMemoryError ex) {
				handler.onError(ex);
			} catch(Exception ex) {
				handler.onError(ex);
			}
		}
	}	
	
	/**
	 * Each flush helper clears the CacheTable section and queue tied to its store, so lookups
	 * cannot return items from a flushed store.
	 */
	private void flushPrimary() {
		CacheTable.clearEntries();
		primaryStore.flushAll();
		storage.reset();		
	}
	
	private void flushSecondary() {
		CacheTable.clearStore();
		clearTypedCache();
		secondaryStore.flushAll();	
	}
	
	private void flushTertiary() {
		CacheTable.clearPackets();
		clearIdCache();
		tertiaryStore.flushAll();
	}
	
	/**
	 * Unwritten packets in idCache take precedence. Otherwise maxId picks the store, and any
	 * exception yields null.
	 */
	private synchronized PayloadPacket loadHeader(int classId) {
		if(shouldAbort()) {
			return null;
		}

		PayloadPacket item = null;
		
		if(state != 5 && classId != -1) {
			try {
				Measurable entry;
				if ((entry = findById(classId)) != null) {
					return (PayloadPacket) entry;
				}

				if (shouldAbort()) {
					return null;
				}

				if (isWithinLimit(classId)) {
					item = pendingStore.loadPacket(classId);
				} else {
					item = tertiaryStore.loadPacket(classId);
				}

				if (shouldAbort()) {
					return null;
				}
			} catch(Exception ex) {}
		}
		return item;
	}
	
	/**
	 * Uses two budgets per pass: tertiary writes stop at retryCount packets or smallChunkSize
	 * bytes, and pending writes stop at retryDelay packets or chunkSize bytes. Each store write
	 * returns a byte count, which is added to its own total. A polled element that is not a
	 * PayloadPacket is not written.
	 */
	private synchronized int drainHeaders() throws BufferException {
		int cached = 0;
		int any = 0;
		int minPings = ConfigSettings.retryCount;
		int maxPings = ConfigSettings.smallChunkSize;
		int minSize = ConfigSettings.retryDelay;
		int maxSize = ConfigSettings.chunkSize;
		int entityCount = 0;
		int totalBytes = 0;
		int sizedCount = 0;
		int sizedBytes = 0;
		boolean finished = false;
		
		Measurable temp;
		
		while(!finished && state != 5){
			any = 0;
			boolean sized = false;
			
			if((temp = (Measurable) idCache.poll()) != null && 
						temp instanceof PayloadPacket) {
				PayloadPacket header = (PayloadPacket) temp;
				if(sized = isWithinLimit(header.packetId)) {
					any = writeHeaderPacket(header);
				} else {
					any = tertiaryStore.writeHeader(header);
				}
			}
			
			if(state == 5) {
				return 0;
			}	
			
			if(any != 0) {
				if(sized) {
					sizedBytes += any;
					sizedCount++;
				} else {
					totalBytes += any;
					entityCount++;
				}
			}
			
			if(shouldAbort()) {
				break;
			}
			
			finished = (entityCount == minPings) ||
					(totalBytes >= maxPings) ||
					(sizedCount == minSize) ||
					(sizedBytes >= maxSize) ||
					(idCache.isEmpty());			
		}		
		
		if(state == 5) {
			return 0;
		}
		
		// Tertiary writes are committed once per pass; pending writes are committed through
		// recoverGlyphs.
		if(entityCount != 0) {
			cached = entityCount;
			tertiaryStore.commit();
		}

		if(sizedCount != 0) {
			recoverGlyphs();
		}
		
		if(state == 5) {
			return 0;
		}
		
		// Checked after committing; code -144 reaches drainHeaderCache's handler.
		if(tertiaryStore.isOverLimit()) {
			throw new BufferException(-144);
		}
		
		return cached;
	}	
	
	/**
	 * Only code -163 is handled: the pending store is flushed, the handler is told and the commit
	 * is retried. Any other code, or a failed flush, rethrows; because there is no throws clause
	 * here, BufferException must be unchecked.
	 */
	private boolean recoverGlyphs() {
		boolean recovered = false;
		
		try {
			pendingStore.commit();
		} catch(BufferException ex) {
			if(ex.getCode() != -163) {
				throw ex;
			}
			
			recovered = pendingStore.flushAll();
			
			if(!recovered) {
				throw ex;
			}
			
			handler.onRecover();
			pendingStore.commit();
			recovered = true;
		}
		
		return recovered;		
	}
	
	/**
	 * Applies the same -163 recovery as recoverGlyphs, but retries the write; returns the byte
	 * count that the pending store reports.
	 */
	private int writeHeaderPacket(PayloadPacket header) {
		int any = 0;		
		
		try {
			any = pendingStore.writeHeader(header);
		} catch(BufferException ex) {
			if(ex.getCode() != -163) {
				throw ex;
			}

			boolean recovered = pendingStore.flushAll();
			
			if(!recovered) {
				throw ex;
			}
			
			handler.onRecover();
			any = pendingStore.writeHeader(header);
		}
		return any;			
	}
}

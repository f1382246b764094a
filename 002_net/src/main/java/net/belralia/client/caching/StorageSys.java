/*
 * Keeps a client's cached records in a session record and three record stores, with a background
 * worker that moves queued items from two in-memory ring buffers into those stores. Callers add
 * work through setSlot, setResponse, setState and addInfo. Reads check CacheTables first, then the
 * swap or persist queue, then the backing store, and put what they find back into CacheTables. The
 * worker cycles through states 2, 3 and 4 with a 250 ms sleep between steps; state 5 idles it, and
 * state 6 marks the system stopped, which makes most methods return early. The expected order is
 * connect, open, close (which opens the stores and starts the worker), and finally setEnabled to
 * shut down.
 */
package net.belralia.client.caching;

import java.util.Date;

import app.render.SceneRenderer;
import net.belralia.client.ArrayUtil;
import net.belralia.client.BaseResponse;
import net.belralia.client.ClientApi;
import net.belralia.client.ClientStats;
import net.belralia.client.CompositePacket;
import net.belralia.client.ImageTile;
import net.belralia.client.RingBuffer;
import net.belralia.client.Settings;
import net.belralia.client.Slot;
import net.belralia.client.comms.CommsController;
import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;

public class StorageSys implements Runnable, ClientApi {
	/**
	 * Applied to each new worker thread in startThread.
	 */
	private int priority;
	/**
	 * Receives store-open notifications and every error caught by the worker steps.
	 */
	private CommsController errorHandler;
	private SessionRecord mainStore;
    private PersistentCache generalStore;
    private PayloadStore persistentStore;
	private RecordCache swapStore;
	
	/**
	 * Holds TileImagePacket entries waiting for persistentStore; both queues are created only in
	 * close(), so queue-using methods need close() to have run first.
	 */
	private RingBuffer persistQueue;
	/**
	 * Holds slot, response and composite records waiting for swapStore, drained by swapOutItems.
	 */
	private RingBuffer swapQueue;
	
	private Thread worker;
	/**
	 * True when no worker thread is active: startThread sets it false, stopThread sets it true,
	 * and run loops only while it is false.
	 */
	private volatile boolean running;
	/**
	 * Values seen here: 0 after connect, 1 ready, 2 to 4 the worker's cycle, 5 reset, 6 stopped.
	 */
	private volatile int state;

	/**
	 * Builds all four stores but opens none; running starts true, so no worker exists until
	 * close() calls startThread.
	 */
	public final void connect(String username, int threadPriority, long timeExpired, CommsController stack) {
	    this.priority = threadPriority;
        this.errorHandler = stack;

	    this.mainStore = new SessionRecord(this, "BiNuMS", username, timeExpired);
        this.generalStore = new PersistentCache(this, Settings.glyphCacheBytes, "BiNuGS");
        this.persistentStore = new PayloadStore(this, Settings.pageCacheBytes, "BiNuPS");
        this.swapStore = new RecordCache(this, Settings.imageCacheBytes, "BiNuSS");
        this.running = true;
        this.state = 0;
	}
	
    /**
     * Only setEnabled sets state 6, and nothing shown here sets it back.
     */
    public final boolean isStopped() {
        return (state == 6);
    }

    public final long getStartTime() {
        return mainStore.getTimestamp();
    }

    public final long getEndTime() {
        return mainStore.getTtl();
    }

    public final int[] getScores() {
        return mainStore.getStats();
    }

    public final void clearScores() {
        mainStore.incrementHits();
    }

    /**
     * Loads the session record and throws BitReadException(-9) if that fails. Unless the stored
     * state is 13 or 11, all three record stores are deleted through clearAll. For example, a
     * stored state of 13 keeps every store, while a stored state of 0 wipes them.
     */
    public final synchronized void open() throws BitReadException {
        boolean initPage = false;
        boolean startSession = false, canStart = true;
        
        startSession = mainStore.load();
        if (!startSession) {
            throw new BitReadException(-9);
        }

        int appState = this.mainStore.getState();
        // The loaded state is also exposed through ClientStats.packetsDropped.
        ClientStats.packetsDropped = appState;
        
        // states 13 and 11 keep the stored data
        canStart = (appState != 13) && (appState != 11);
        
        if (canStart) {
            initPage = true;
        }

        if (initPage) {
            clearAll();
        }
    }

    /**
     * Replaces both queues, so anything queued before is dropped. It then opens the general,
     * persistent and swap stores in that order, sending a separate notification after each one
     * that succeeds. All three opens run even if an earlier one fails. The worker starts only when
     * all three succeed; otherwise BitReadException(-9) is thrown.
     */
    public final void close() throws BitReadException {
        boolean clearStores=false, clearPages=false, clearGlyphs=false;
        
        persistQueue = new RingBuffer(Settings.l2ImageQueueMaxSize);
        swapQueue = new RingBuffer(Settings.l2SessionQueueMaxSize);

        clearStores = generalStore.open();
        
        if (clearStores) {
            errorHandler.notifyStart();
        }
        
        clearPages = persistentStore.open();

        if (clearPages) {
            errorHandler.notifyStop();
        }
        
        clearGlyphs = swapStore.open();
        
        if (clearGlyphs) {
            errorHandler.notifyPause();
        }
        
        if (clearStores && clearPages && clearGlyphs) {
            // State 1 makes the worker's first pass switch to state 2.
            state = 1;
            startThread();
            errorHandler.notifyReset();
        } else {
            throw new BitReadException(-9);
        }
    }

    /**
     * In state 5 the worker skips ArrayUtil.tick and matches no case in its switch, so it only
     * sleeps until pause() sets state 1.
     */
    public final void reset() {
        state = 5;
    }
    
    /**
     * Stops the worker before clearing and restarts it afterwards. Mode 0 flushes all CacheTables
     * pools, resets the general store and counters, and empties both queues and their stores. Mode
     * 1 clears raw packets, the persist queue and the persistent store. Mode 2 clears all entries,
     * the swap queue and the swap store. Mode 3 does mode 1 and then mode 2. Any other value
     * changes nothing but still restarts the worker.
     */
    public final synchronized void setLevel(int flushMode) {
        stopThread();

        // Returning here skips startThread, so a stopped system keeps no worker.
        if (isStopped()) {
            return;
        }

        switch (flushMode) {
            case 0: {
                CacheTables.flush();
                CacheRegistry.clearPools();
                reset2();
                break;
            }
                
            case 1: {
                CacheTables.clearRawPackets();
                saveGeneral();
                break;
            }
                
            case 2: {
                CacheTables.clearAllEntries();
                saveSwap();
                break;
            }
            
            case 3: {
                CacheTables.clearRawPackets();
                saveGeneral();
                
                CacheTables.clearAllEntries();
                saveSwap();
                break;
            }
        }
        
        startThread();
    }

    public final synchronized void pause() {
        state = 1;
    }
    
    /**
     * Sets state 6 first so shouldAbort reports true everywhere, then stops the worker and closes
     * the stores; saveRecords is passed only to the swap store. An exception from any step skips
     * the closes after it and is discarded.
     */
    public final synchronized void setEnabled(boolean saveRecords) {
        state = 6;
        try {
            stopThread();
            this.generalStore.close();
            this.persistentStore.close();
            this.swapStore.close(saveRecords);
        } catch (Exception e) {
        }
    }
    
    public final void finish() {
        mainStore.closeStore();
    }

    /**
     * Mode 2 deletes all three stores, 3 deletes the swap store and 4 deletes the persistent
     * store. Any other mode deletes all three only when the last access is at least
     * Settings.cacheExpiryMs old. Example: with an expiry of 60000 and an access 90000 ms ago, the
     * age of 90000 is at least 60000, so clearAll runs. Every mode ends by storing value as the
     * session timestamp.
     */
    public final synchronized void setTimeout(int timeoutMethod, long value) {
        Date lastAge;

        if (timeoutMethod == 2) {
            clearAll();
        } else if (timeoutMethod == 3) {
            hasSwapStore();
        } else if (timeoutMethod == 4) {
            hasPersistentStore();
        } else {
            lastAge = mainStore.getAccessDate();
            // A null access date clears nothing.
            if (lastAge != null) {
                long age = (new Date().getTime() - lastAge.getTime());
                if (age >= Settings.cacheExpiryMs) {
                    clearAll();
                }
            }
        }
        
        mainStore.setTimestamp(value);
    }

    /**
     * Creates a thread only when none is active, so repeated calls start one worker. It clears
     * running before start() so that run's loop condition already holds on its first check.
     */
    private void startThread() {
        if (running) {
            worker = new Thread(this, "StorageThread");
            worker.setPriority(priority);
            running = false;
            worker.start();
        }
    }

    /**
     * Setting running makes run exit at its next check, and the interrupt cuts short its 250 ms
     * sleep. There is no join, so the old thread may still finish a step already begun. The
     * reference is dropped even if interrupt throws.
     */
    private void stopThread() {
        if (!running) {
            running = true;
            try {
                worker.interrupt();
            } catch (Exception e) {
            } finally {
                worker = null;
            }
        }
    }

    /**
     * Each pass ticks ArrayUtil unless resetting, runs one step of the 2, 3, 4 cycle, and then
     * sleeps. Before and after the sleep it checks running and shouldAbort and ends the thread
     * when either is set. An error from a step goes to errorHandler and the loop carries on.
     */
    public void run() {

        while (!running) {
            try {
                // skipped while resetting
                if (state != 5) {
                    ArrayUtil.tick();
                }

                // transition to persistBatch state
                if (state == 1) {
                    state = 2;
                }

                switch (state) {
                    case 2: persistBatch(); state = 3; break;
                    case 3: swapOut(); state = 4; break;
                    case 4: persistAll(); state = 2; break;
                }

                // stopThread may have run while the step was executing.
                if (running) {
                    return;
                }

                if (shouldAbort()) {
                    return;
                }
                
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) { }
                
                if (running) {
                    return;
                }
            } catch (OutOfMemoryError oom) {
                errorHandler.onOutOfMemory2(oom);
            } catch (Exception bre) {
                errorHandler.onException(bre);
            }
        }
    }

    /**
     * Runs while holding the CacheTables class lock. With free space below 25 it does nothing.
     * Otherwise it counts the general store's entries, adds the milliseconds spent counting to
     * ClientStats.pageBytes, and passes a nonzero count to the session record's addBytes. A
     * BitReadException goes to errorHandler.
     */
    private synchronized void persistBatch() {
        try {
            synchronized (CacheTables.getSelfClass()) {
                int freeSpace = CacheTables.getFreeSpace();
                
                if (freeSpace < 25) {
                    return;
                }
                
                ClientStats.pageLoads++;
                
                long elapsed = System.currentTimeMillis();
                int flushCount = generalStore.countEntries();
                elapsed = System.currentTimeMillis() - elapsed;
                
                ClientStats.pageBytes += elapsed;
                
                if (flushCount != 0) {
                    mainStore.addBytes(flushCount);
                }
            }
        } catch (BitReadException bre) {
            errorHandler.onProtocolError2(bre);
        }
    }

    private synchronized boolean isSwapHalfFull() {
        int size = swapQueue.getSize();
        // The shift halves the maximum and rounds down: with a maximum of 41 the bound is 20, so
        // 20 or more queued records count as half full.
        if (size >= (Settings.l2SessionQueueMaxSize>>1)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Does nothing on an empty queue. Otherwise it writes up to Settings.timeoutSeconds records,
     * or the whole queue once it is half full, then runs System.gc and adds the elapsed time to
     * ClientStats.imageBytes. Example: with a maximum of 40 and 25 queued, 25 is at least 20, so
     * the threshold becomes 25 and one pass drains the queue.
     */
    private synchronized void swapOut() {
        int threshold, queueSize;
        long elapsed;

        try {
            // get number of elements currently in the queue
            queueSize = swapQueue.getSize();

            // copy threshold
            if (queueSize > 0) {
                threshold = Settings.timeoutSeconds;

                if (isSwapHalfFull()) {
                    threshold = queueSize;
                }

                ClientStats.pageRetries++;
                elapsed = System.currentTimeMillis();
                swapOutItems(threshold);
                System.gc();

                elapsed = System.currentTimeMillis() - elapsed;

                ClientStats.imageBytes += elapsed;
            }
        } catch (OutOfMemoryError oom) {
            errorHandler.onOutOfMemory2(oom);
        } catch (BitReadException bre) {
            errorHandler.onProtocolError2(bre);
        }
    }

    /**
     * Polls one record per pass and counts it only when saveRecord returns nonzero; a record that
     * fails to save is still removed from the queue. Indexes are saved only if something was
     * written. A full swap store raises BitReadException(-124) after those writes.
     */
    private synchronized int swapOutItems(int max) throws BitReadException {
        Cacheable record;
        int count = 0;
        boolean exit = false;
        
        do {
            int stored = 0;
            record = null;
            
            if ((record = (Cacheable) swapQueue.poll()) != null) {
                stored = swapStore.saveRecord(record);
            }
            
            if (stored != 0) {
                count++;
            }
            
            // Failed saves don't advance count, so with failures the loop can poll more than max
            // records before stopping at an empty queue.
            if (count == max || swapQueue.isEmpty()) {
                exit = true;
            }
            
            // An abort ends the loop but still lets the index save and the full check below run.
            if (shouldAbort()) {
                break;
            }
        } while (!exit);
        
        if (count != 0) {
            swapStore.saveIndexes();
        }
        
        if (swapStore.isFull()) {
            throw new BitReadException(-124);
        }
        
        return count;
    }

    /**
     * Counts each call in ClientStats.pageErrors and adds the time spent in persistItems to
     * ClientStats.pageTime; the gc runs only when no error was thrown.
     */
    private synchronized void persistAll() {
        long elapsed;

        try {
            ClientStats.pageErrors++;

            elapsed = System.currentTimeMillis();
            persistItems();
            elapsed = System.currentTimeMillis() - elapsed;
            ClientStats.pageTime += elapsed;

            System.gc();
        } catch (OutOfMemoryError oom) {
            errorHandler.onOutOfMemory2(oom);
        } catch (BitReadException bre) {
            errorHandler.onProtocolError2(bre);
        }
    }

    /**
     * Polls the persist queue and saves only TileImagePacket entries; other polled entries are
     * dropped. It stops after Settings.retryCount saved images, on an empty queue, when the byte
     * total equals Settings.smallBufferSize, or on abort. The store is flushed only if something
     * was saved, and a full store raises BitReadException(-144).
     */
    private synchronized int persistItems() throws BitReadException {
        Cacheable customer;
        TileImagePacket info;
        int total = Settings.retryCount;
        int limit = Settings.smallBufferSize;
        boolean cacheable = false, finished = false;
        int count = 0, byteCount = 0;
        
        do {
            customer = null;
            
            if ((customer = (Cacheable) persistQueue.poll()) != null) {
                if (customer instanceof TileImagePacket) {
                    info = (TileImagePacket) customer;
                    int size = persistentStore.save(info);
                    
                    if (size != 0) {
                        cacheable = true;
                    }
                    
                    if (cacheable) {
                        byteCount += size;
                        count++;
                    }
                }
            }

            // The flag is cleared on every pass, so a zero-size save on a later pass is never
            // counted.
            cacheable = false;
            if (count == total || persistQueue.isEmpty() || byteCount == limit) {
                finished = true;
            }

            if (shouldAbort()) {
                break;
            }
        } while (!finished);
        
        if (count != 0) {
            persistentStore.flush();
        }
        
        if (persistentStore.isFull()) {
            throw new BitReadException(-144);
        }
        
        return count;
    }

    /**
     * open() compares the state it reads after load against 13 and 11 to decide whether the stores
     * survive.
     */
    public final synchronized void setMode(int modeFlag) {
        mainStore.setState(modeFlag);
    }

    public final synchronized void cancel() {
        mainStore.markLocked();
    }

    /**
     * Resets the general store and the session counters, then empties both queues and resets the
     * persistent and swap stores.
     */
    private synchronized void reset2() {
        clearGeneral();
        mainStore.resetCounters();
        saveGeneral();
        saveSwap();
    }

    /**
     * Empties the swap queue and resets the swap store, then marks the session record dirty.
     */
    private synchronized void saveSwap() {
        swapQueue.clear();
        clearSwap();
        mainStore.markDirty();
    }

    /**
     * Empties the persist queue and resets the persistent store.
     */
    private synchronized void saveGeneral() {
        persistQueue.clear();
        clearPersistent();
    }

    /**
     * Deletes the three stores by name instead of resetting them and leaves both queues untouched;
     * the session record is then cleared and marked dirty.
     */
    private synchronized void clearAll() {
        hasGeneralStore();

        hasSwapStore();

        hasPersistentStore();

        mainStore.clearAndMarkDirty();
    }

    /**
     * Does nothing once stopped; a reset failure is ignored. clearSwap and clearPersistent follow
     * the same pattern.
     */
    private synchronized void clearGeneral() {
        try {
            if (shouldAbort()) {
                return;
            }

            generalStore.reset();
        } catch (BitReadException bre) {
        }
    }

    private synchronized void clearSwap() {
        try {
            if (shouldAbort()) {
                return;
            }

            swapStore.reset();
        } catch (BitReadException bre) {
        }
    }

    private synchronized void clearPersistent() {
        try {
            if (shouldAbort()) {
                return;
            }

            persistentStore.reset();
        } catch (BitReadException bre) {
        }
    }

    private synchronized boolean hasGeneralStore() {
        boolean cleared = false;

        // Every caller shown ignores this result.
        cleared = SceneRenderer.deleteStore("BiNuGS");

        return cleared;
    }

    private synchronized boolean hasPersistentStore() {
        boolean cleared = false;

        cleared = SceneRenderer.deleteStore("BiNuPS");

        return cleared;
    }

    private synchronized boolean hasSwapStore() {
        boolean cleared = false;

        cleared = SceneRenderer.deleteStore("BiNuSS");
        mainStore.markDirty();

        return cleared;
    }

    public final void begin() {
        mainStore.flush();
    }

    public final boolean isReady() {
        return mainStore.isStale();
    }

    public final void update() {
        mainStore.markStale();
    }

    public final int[][] getGrid() {
        return mainStore.loadRules();
    }

    public final void setGrid(int[][] ruleMap) {
        mainStore.saveRules(ruleMap);
    }

    /**
     * Returns the general store's used bytes. A stopped system or a read failure also yields 0, so
     * 0 does not tell an empty store from an error. The three getters below work the same way on
     * the general or swap store.
     */
    public final synchronized long getElapsed() {
        long count = 0;
        try {
            if (shouldAbort()) {
                return 0;
            }
            count = generalStore.getUsedBytes();
        } catch (BitReadException bre) {
        }
        
        return count;
    }

    public final synchronized long getTotal() {
        long count = 0;
        
        try {
            if (shouldAbort()) {
                return 0;
            }
            count = generalStore.getAvailableBytes();
        } catch (BitReadException bre) {
        }
        
        return count;
    }

    public final synchronized long getUsed() {
        long count = 0;
        
        try {
            if (shouldAbort()) {
                return 0;
            }
            count = swapStore.getUsedBytes();
        } catch (BitReadException bre) {
        }
        
        return count;
    }

    public final synchronized long getFree() {
        long count = 0;
        
        try {
            if (shouldAbort()) {
                return 0;
            }
            count = swapStore.getAvailableBytes();
        } catch (BitReadException bre) {
        }
        
        return count;
    }

    /**
     * The lookups below call this again after each cache or store access and return null or 0 once
     * it reports true.
     */
    private boolean shouldAbort() {
        if (isStopped()) {
            return true;
        }
        
        return false;
    }

    /**
     * Queued under the image id with 0 as the second argument, so findMemoryEntry finds it by id
     * until persistItems writes it out.
     */
    public final synchronized void addInfo(TileImagePacket image) {
        persistQueue.add(image.id, 0, image);
    }

    /**
     * Looks in CacheTables first, then through findPacket in the persist queue and the persistent
     * store; a packet found that way is added to CacheTables. An index of -1, an abort or any
     * exception yields null, and each hit is wrapped in a new ImageTile.
     */
    public final synchronized ImageTile getImage(int index) {
        ImageTile rec;
        TileImagePacket image;

        if (shouldAbort()) {
            return null;
        }

        rec = null;
        image = null;

        if (index != -1) {
            try {
                image = CacheTables.getRawEntry(index);
                if (shouldAbort()) {
                    return null;
                }

                if (image == null) {
                    image = findPacket(index);
                    if (image != null) {
                        if (shouldAbort()) {
                            return null;
                        }
                        rec = new ImageTile(image);
                        CacheTables.addRawEntry(image);
                    }
                }
            } catch (Exception e) {
            }
        }

        // This covers a CacheTables hit, where rec was never built.
        if (image != null && rec == null) {
            rec = new ImageTile(image);
        }

        return rec;
    }

    /**
     * Merges a partial int array into the stored slot, with trimmed as the write offset. When no
     * slot exists, only an update at offset 0 is queued and any other update is dropped. When a
     * slot exists, the update is copied into it and the stored slot object is queued for the swap
     * store. Because getSlot adds what it finds to CacheTables, the merged array is also the one
     * CacheTables holds.
     */
    public final synchronized void setSlot(IntArrayPacket updatedSlot) {
        IntArrayPacket slot, placed, current;
        int totalLen;

        if (shouldAbort()) {
            return;
        }

        slot = getSlot(updatedSlot.key);

        // new slot
        if (slot == null) {
            placed = updatedSlot;

            // without a stored slot only one starting at offset 0 is kept
            if (updatedSlot.trimmed == 0) {
                storeInSwap((Cacheable) placed);
                return;
            }
        } else {
            // slot appears in memory, so append
            placed = updatedSlot;
            current = slot;
            totalLen = placed.trimmed+placed.values.length;

            try {
                // Grows when the update ends past the current array. Example: 10 stored values and
                // an update at offset 8 with 5 values give totalLen 13, so a 13-slot array gets
                // the 10 old values and then the 5 new ones at positions 8 to 12.
                if (current.values.length < totalLen) {
                    int[] extended = new int[totalLen];
                    System.arraycopy(current.values, 0, extended, 0, current.values.length);
                    System.arraycopy(placed.values, 0, extended, placed.trimmed, placed.values.length);
                    
                    current.values = extended;
                } else {
                    // When the update fits, it overwrites the existing values in place.
                    System.arraycopy(placed.values, 0, current.values, placed.trimmed, placed.values.length);
                }
            } catch (java.lang.OutOfMemoryError ome) {
                throw ome;
            }

            storeInSwap((Cacheable) current);
        }
    }

    /**
     * Looks in CacheTables text entries, then in the swap queue with mode 2, then in
     * swapStore.getPup; a hit from the queue or the store is added to CacheTables. An abort yields
     * null, a store read failure is ignored, and any other exception returns whatever was found so
     * far.
     */
    public final synchronized IntArrayPacket getSlot(int key) {
        IntArrayPacket slot;
        Cacheable extra;

        slot = null;

        if (shouldAbort()) {
            return null;
        }

        try {
            slot = CacheTables.getTextEntry(key);

            if (shouldAbort()) {
                return null;
            }

            if (slot == null) {
                extra = findSwapEntry(key, 2);

                if (shouldAbort()) {
                    return null;
                }

                if (extra == null) {
                    try {
                        extra = swapStore.getPup(key);

                        if (shouldAbort()) {
                            return null;
                        }
                    } catch (BitReadException bre) {
                    }
                }

                if (extra != null) {
                    slot = (IntArrayPacket) extra;

                    // add to cache if not found
                    CacheTables.addTextEntry(slot);
                }
            }
        } catch (Exception e) {
        }

        return slot;
    }

    /**
     * Looks in CacheTables, then in the swap queue with mode 3, then in swapStore.getBlob. Only a
     * queue hit gets reload() before use. A hit from either source is added to CacheTables, and an
     * exception returns whatever was found so far.
     */
    public final synchronized CompositePacket getCommsAt(int index) {
        CompositePacket state;
        Cacheable node;

        state = null;

        if (shouldAbort()) {
            return null;
        }

        try {
            state = CacheTables.getCacheEntry(index);

            if (shouldAbort()) {
                return null;
            }

            if (state == null) {
                node = findSwapEntry(index, 3);

                if (shouldAbort()) {
                    return null;
                }

                if (node != null) {
                    state = (CompositePacket) node;
                    state.reload();
                } else {
                    try {
                        node = swapStore.getBlob(index);

                        if (shouldAbort()) {
                            return null;
                        }

                        if (node != null) {
                            state = (CompositePacket) node;
                        }
                    } catch (BitReadException bre) {
                    }
                }

                if (state != null) {
                    // add to cache if not found
                    CacheTables.addCacheEntry(state);
                }
            }
        } catch (Exception e) {
        }

        return state;
    }

    /**
     * Removing the cached copy first makes a later getResponse look past CacheTables.
     */
    public final synchronized void setResponse(BaseResponse res) {
        CacheTables.removeGlyphEntry(res);
        storeInSwap((Cacheable) res);
    }

    /**
     * Looks in CacheTables glyph entries, then in the swap queue with mode 1, then in
     * swapStore.getFile; a hit from either of the last two is added to CacheTables.
     */
    public final synchronized BaseResponse getResponse(int index) {
        BaseResponse slice;
        Cacheable found;
        
        slice = null;
        
        if (shouldAbort()) {
            return null;
        }

        try {
            slice = CacheTables.getGlyphEntry(index);

            if (shouldAbort()) {
                return null;
            }

            if (slice == null) {
                found = findSwapEntry(index, 1);

                if (shouldAbort()) {
                    return null;
                }

                if (found != null) {
                    slice = (BaseResponse) found;
                } else {
                    try {
                        found = swapStore.getFile(index);

                        if (shouldAbort()) {
                            return null;
                        }

                        if (found != null) {
                            slice = (BaseResponse) found;
                        }
                    } catch (BitReadException bre) {
                    }
                }

                if (slice != null) {
                    // add to cache if not found
                    CacheTables.addGlyphEntry(slice);
                }
            }
        } catch (Exception e) {
        }

        return slice;
    }

    /**
     * Drops the cached copy under the CacheTables class lock and queues the packet with mode 3. If
     * the queue refuses it and forced is set, one queued entry is polled and discarded without
     * being written, and the add is tried once more.
     */
    public final synchronized void setState(boolean forced, CompositePacket state) {
        boolean added = false;
        
        synchronized (CacheTables.getSelfClass()) {
            CacheTables.removeCacheEntry(state.index);
        }
        
        added = swapQueue.add(state.index, 3, state);

        if (!added && forced) {
            swapQueue.poll();
            swapQueue.add(state.index, 3, state);
        }
    }

    private synchronized void storeInSwap(Cacheable node) {
        // add to swap queue
        swapQueue.add(node.getId(), node.getSize(), node);
    }

    /**
     * Unlike getImage, this neither checks nor fills CacheTables.
     */
    public final synchronized TileImagePacket getInfo(int index) {
        return findPacket(index);
    }

    /**
     * An image still waiting in the persist queue is returned before the persistent store is read.
     * An index of -1, an abort or a failed load yields null.
     */
    private synchronized TileImagePacket findPacket(int index) {
        TileImagePacket image;
        
        if (shouldAbort()) {
            return null;
        }

        image = null;
        
        if (index != -1) {
            try {
                image = (TileImagePacket) findMemoryEntry(index);

                if (shouldAbort()) {
                    return null;
                }

                // return image in memory
                if (image != null) {
                    return image;
                }
                
                try {
                    image = persistentStore.load(index);

                    if (shouldAbort()) {
                        return null;
                    }
                } catch (BitReadException bre) {
                }
            } catch (Exception e) {
            }
        }

        return image;
    }

    /**
     * Callers pass mode 1 for responses, 2 for slots and 3 for composite packets.
     */
    private synchronized Cacheable findSwapEntry(int index, int mode) {
        Cacheable found = null;
        Slot slot;

        // search queue
        slot = swapQueue.findPair(index, mode);

        if (slot != null) {
            found = (Cacheable)slot.value;
        }

        return found;
    }

    /**
     * Looks up the persist queue by index alone, with no mode.
     */
    private synchronized Cacheable findMemoryEntry(int index) {
        Cacheable found = null;
        Slot slot;

        // search queue
        slot = persistQueue.find(index);

        if (slot != null) {
            found = (Cacheable)slot.value;
        }

        return found;
    }
}

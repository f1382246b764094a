/*
 * Keeps four record stores, a header store and two in-memory index tables behind one object, and
 * serves cached headers, pages, notices and channel records from them. Callers put items into the
 * indexes: page headers go into pageIndex, and notices, pages and channel records go into
 * objectIndex. A background worker cycles through three phases that write indexed items out to the
 * record stores and refresh the memory figures. Lookups try PacketCache first, then the matching
 * index, then a record store, and copy any hit back into PacketCache. The shared state field gates
 * nearly every call: 5 suspends the worker and most reads and writes, and 6 marks the instance
 * closed. init must run before start, and start creates the index tables that clearLevel and the
 * worker depend on.
 */
package net.belralia.platform.javame.storage;

import net.belralia.client.IndexEntry;
import net.belralia.client.IndexTable;
import net.belralia.client.Notice;
import net.belralia.client.PageFactory;
import net.belralia.client.PageView;
import net.belralia.client.Settings;
import net.belralia.client.Stats;
import net.belralia.client.ChannelRecord;
import net.belralia.client.caching.BufferPool;
import net.belralia.client.caching.CacheItem;
import net.belralia.client.caching.CacheStorage;
import net.belralia.client.caching.PacketCache;
import net.belralia.client.caching.StorageListener;
import net.belralia.client.comms.protocol.pup.PageInfo;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.shared.ProtocolException;

/**
 * Runs as its own worker: run is the loop started by startWorker, and each phase it calls is
 * synchronized on this object.
 */
public class StorageSys implements Runnable, CacheStorage
{
    /**
     * Thread priority given to each worker thread that startWorker creates.
     */
    private int priority;
    private StorageListener listener;
    /**
     * Receives counts, flags, entries and ranges; most public getters and setters just delegate to
     * it.
     */
    private HeaderStore memoryStore;
    private GlyphStore graphicsStore;
    private RecordIndexStore soundStore;
    private PayloadStore persistentStore;
    /**
     * Receives only the page headers whose ids pass isCachedId; persistentStore receives the
     * others.
     */
    private IndexedPayloadStore persistentLtsStore;
    /**
     * Holds PupHeader items keyed by header id with type 0; evictRecords drains it.
     */
    private IndexTable pageIndex;
    /**
     * Holds notices (type 1), pages (type 2) and channel records (type 3); evictObjects drains it.
     */
    private IndexTable objectIndex;
    /**
     * run keeps looping only while the current thread is this one, so clearing or replacing the
     * field makes an older thread leave at its next check.
     */
    private volatile Thread worker;
    /**
     * True whenever no worker should run; startWorker creates a thread only while it is true.
     */
    private volatile boolean stopped;
    // 0 = created, 1 = started, 2..4 = worker phases, 5 = paused, 6 = closed
    private volatile int state;
    /**
     * Eight slots filled by getMemoryStats: free and total heap, then size and available pairs for
     * the graphics, sound and persistent stores.
     */
    private long[] stats;
    /**
     * When false, isCachedId always answers false and every header goes to persistentStore.
     */
    private boolean thresholdEnabled;
    /**
     * Upper id bound, inclusive, for headers routed to the long-term store; start reloads it from
     * Settings and handleEvent replaces it.
     */
    private int threshold;
    
    /**
     * Builds the five stores, with each record store's size limit taken from Settings. The index
     * tables are created later by start. stopped stays true and state stays 0, so shutdown does
     * nothing until start or activate has set a state.
     */
    public final void init(final String prefix, final int priority, final long flags, final StorageListener listener, final boolean thresholdEnabled) throws ProtocolException {
        this.priority = priority;
        this.listener = listener;
        this.thresholdEnabled = thresholdEnabled;
        this.memoryStore = new HeaderStore(this, "BiNuMS", prefix, flags);
        this.graphicsStore = new GlyphStore(this, Settings.maxBufferBytes, "BiNuGS");
        this.soundStore = new RecordIndexStore(this, Settings.diskCacheBytes, "BiNuSS");
        this.persistentStore = new PayloadStore(this, Settings.cacheBytes, "BiNuPS");
        this.persistentLtsStore = new IndexedPayloadStore(this, Settings.receiveBufferBytes, "BiNuPSLTS");
        this.stats = new long[8];
        this.stopped = true;
        this.state = 0;
    }
    
    /**
     * Copies the header store's count into Stats; the store is verified only when b is true.
     */
    public final synchronized void saveState(final boolean b) throws ProtocolException {
        final int count;
        Stats.storeCount = (count = this.memoryStore.getCount());
        if (b) {
            this.memoryStore.verify();
        }
    }
    
    /**
     * Opens all four record stores before looking at any result, so each open is attempted even if
     * an earlier one failed. On success, state 1 tells the worker to begin at phase 2 and the
     * listener is told storage is ready. Any failure throws -9 and leaves state unchanged.
     */
    public final void start() throws ProtocolException {
        this.threshold = Settings.maxChannelValue;
        this.pageIndex = new IndexTable(Settings.dialogHeight);
        this.objectIndex = new IndexTable(Settings.tooltipDelaySeconds);
        final boolean graphicsOpen = this.graphicsStore.open();
        final boolean persistentOpen = this.persistentStore.open();
        final boolean ltsOpen = this.persistentLtsStore.open();
        final boolean soundOpen = this.soundStore.openStore();
        if (graphicsOpen && persistentOpen && soundOpen && ltsOpen) {
            this.state = 1;
            this.listener.storageReady();
            return;
        }
        throw new ProtocolException(-9);
    }
    
    /**
     * Saves the header store and then starts the worker, which does nothing if a worker is already
     * running.
     */
    public final synchronized void restart() {
        this.memoryStore.save();
        this.startWorker();
    }
    
    public final boolean isClosed() {
        return this.state == 6;
    }
    
    /**
     * While paused, returns the previous snapshot without touching the stores. Each store's sizes
     * are refreshed before they are read. The same array is returned every time, so a caller
     * holding it sees later updates. The long-term store is not included.
     */
    public final synchronized long[] getMemoryStats() {
        if (this.state != 5) {
            final long freeMemory = Runtime.getRuntime().freeMemory();
            final long totalMemory = Runtime.getRuntime().totalMemory();
            this.graphicsStore.updateSizes();
            this.soundStore.updateSizes();
            this.persistentStore.updateSizes();
            this.stats[0] = freeMemory;
            this.stats[1] = totalMemory;
            this.stats[2] = this.graphicsStore.size;
            this.stats[3] = this.graphicsStore.sizeAvailable;
            this.stats[4] = this.soundStore.size;
            this.stats[5] = this.soundStore.sizeAvailable;
            this.stats[6] = this.persistentStore.size;
            this.stats[7] = this.persistentStore.sizeAvailable;
        }
        return this.stats;
    }
    
    /**
     * Returns the header store's getCreated value; no runtime memory figure is read here.
     */
    public final long getMemoryFree() {
        return this.memoryStore.getCreated();
    }
    
    /**
     * Returns the header store's getUpdated value.
     */
    public final long getMemoryTotal() {
        return this.memoryStore.getUpdated();
    }
    
    /**
     * Returns the header store's getExpires value.
     */
    public final long getMemoryUsed() {
        return this.memoryStore.getExpires();
    }
    
    /**
     * Checks by name whether the sound store exists, without opening it.
     */
    public final boolean hasSoundStore2() {
        return AbstractRecordStore.storeExists("BiNuSS");
    }
    
    public final int getPersistentCount() {
        return this.memoryStore.getSize2();
    }
    
    /**
     * Answers with the header store's dirty flag.
     */
    public final boolean isPersistentFull() {
        return this.memoryStore.isDirty();
    }
    
    public final int getPersistentSize() {
        return this.memoryStore.getCapacity();
    }
    
    public final void setMemoryLimit(final int mode) {
        this.memoryStore.setMode(mode);
    }
    
    /**
     * Sets state 5 without taking the lock. The worker keeps ticking but skips refresh, phases and
     * stats, and any eviction loop stops at its next state check. activate later sets state 1, so
     * the worker starts again at phase 2.
     */
    public final void pause() {
        this.state = 5;
    }
    
    /**
     * Stops the worker first. A phase that is waiting for this lock finds stopped set and the
     * worker field null when it resumes, so that thread ends. Level 0 clears everything, including
     * the graphics store and header store. Level 1 clears pages, level 2 clears objects, and level
     * 3 clears both. Any other value clears nothing but still restarts the worker. A closed
     * instance returns without restarting.
     */
    public final synchronized void clearLevel(final int n) {
        this.stopWorker();
        if (this.isClosed()) {
            return;
        }
        switch (n) {
            case 0: {
                PacketCache.clearAll();
                BufferPool.reset();
                this.resetAll();
                break;
            }
            case 1: {
                PacketCache.clearPages();
                this.clearPages();
                break;
            }
            case 2: {
                PacketCache.clearObjects();
                this.clearObjects();
                break;
            }
            case 3: {
                PacketCache.clearPages();
                this.clearPages();
                PacketCache.clearObjects();
                this.clearObjects();
                break;
            }
        }
        this.startWorker();
    }
    
    /**
     * Returns to state 1, so the worker resumes at phase 2 on its next tick.
     */
    public final synchronized void activate() {
        this.state = 1;
    }
    
    /**
     * A state of 0 means start never succeeded, so nothing is closed. Setting 6 first makes every
     * later isUnavailable check fail fast. If one close throws, the exception is swallowed and the
     * stores after it are not closed. b is passed only to the sound store.
     */
    public final synchronized void shutdown(final boolean b) {
        if (this.state != 0) {
            this.state = 6;
            try {
                this.stopWorker();
                this.graphicsStore.close();
                this.persistentStore.close2();
                this.persistentLtsStore.close();
                this.soundStore.close(b);
                this.memoryStore.commit();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Delegates to the header store's closeQuietly; no record store is touched.
     */
    public final void compact() {
        this.memoryStore.closeQuietly();
    }
    
    /**
     * Passes both values to the header store as a range.
     */
    public final void adjustTiming(final double n, final double n2) {
        this.memoryStore.setRange(n, n2);
    }
    
    /**
     * Returns the header store's stamp array, not the stats array from getMemoryStats.
     */
    public final long[] getStats() {
        return this.memoryStore.getStamps();
    }
    
    /**
     * Code 1 deletes the long-term store only when threshold mode is on and the header store's
     * flags differ from b. Code 2 clears all caches and both indexes, then deletes three stores.
     * Code 3 handles objects and the sound store, and code 4 handles pages and the persistent
     * store. An unknown code throws -118 before the threshold or entry is updated. The indexes are
     * null-checked because they exist only after start.
     */
    public final synchronized void handleEvent(final int n, final long n2, final byte b, final int threshold) throws ProtocolException {
        switch (n) {
            case 1: {
                if (this.thresholdEnabled) {
                    if (this.memoryStore.getFlags() != b) {
                        // Like the other has* helpers, this deletes the named record store; its
                        // result is ignored here.
                        this.hasLtsStore();
                    }
                    break;
                }
                break;
            }
            case 2: {
                PacketCache.clearAll();
                BufferPool.reset();
                if (this.objectIndex != null) {
                    this.objectIndex.clear();
                }
                if (this.pageIndex != null) {
                    this.pageIndex.clear();
                }
                // Deletes the graphics, sound and persistent stores and then syncs the header
                // store; the long-term store is kept.
                this.reload();
                break;
            }
            case 3: {
                PacketCache.clearObjects();
                if (this.objectIndex != null) {
                    this.objectIndex.clear();
                }
                this.hasSoundStore();
                break;
            }
            case 4: {
                PacketCache.clearPages();
                if (this.pageIndex != null) {
                    this.pageIndex.clear();
                }
                this.hasPersistentStore();
                break;
            }
            default: {
                throw new ProtocolException(-118);
            }
        }
        // The new threshold takes effect for every later isCachedId call, including lookups of
        // records saved under the old one.
        this.threshold = threshold;
        this.memoryStore.setEntry(n2, b);
    }
    
    /**
     * stopped is cleared before start so that the new thread's loop condition holds on its first
     * check.
     */
    private void startWorker() {
        if (this.stopped) {
            this.worker = new Thread(this, "StorageThread");
            this.worker.setPriority(this.priority);
            this.stopped = false;
            this.worker.start();
        }
    }
    
    /**
     * Does not wait for the thread. The interrupt cuts its 250 ms sleep short, and nulling the
     * field makes its identity check fail.
     */
    private void stopWorker() {
        if (!this.stopped) {
            this.stopped = true;
            try {
                this.worker.interrupt();
            }
            catch (Exception ex) {}
            finally {
                this.worker = null;
            }
        }
    }
    
    @Override
    public void run() {
        // A thread that has been superseded leaves the loop even if a newer worker has already
        // cleared stopped.
        while (!this.stopped && Thread.currentThread() == this.worker) {
            try {
                if (this.state != 5) {
                    // PageFactory is refreshed on every tick unless the instance is paused.
                    PageFactory.refresh();
                }
                // State 1 enters the cycle at phase 2. States 0, 5 and 6 match no case below, so
                // no phase runs.
                if (this.state == 1) {
                    this.state = 2;
                }
                // cycle through the three maintenance phases
                switch (this.state) {
                    case 2: {
                        this.compactStore();
                        this.state = 3;
                        break;
                    }
                    case 3: {
                        this.trimIndex();
                        this.state = 4;
                        break;
                    }
                    case 4: {
                        this.compactData();
                        this.state = 2;
                        break;
                    }
                }
                // A paused worker skips the stats refresh and the exit checks and only sleeps.
                if (this.state != 5) {
                    this.getMemoryStats();
                    if (this.stopped) {
                        break;
                    }
                    // Once shutdown has set state 6, the thread ends here.
                    if (this.isUnavailable()) {
                        break;
                    }
                }
                try {
                    // With one phase per tick, a full three-phase cycle takes at least 750 ms.
                    Thread.sleep(250L);
                }
                catch (InterruptedException ex) {}
                if (!this.stopped) {
                    continue;
                }
                break;
            }
            catch (OutOfMemoryError outOfMemoryError) {
                this.listener.onError(outOfMemoryError);
            }
            catch (Exception ex2) {
                this.listener.onError(ex2);
            }
        }
    }
    
    /**
     * Acts only when PacketCache holds at least 25 pending items, counted and processed while
     * holding the cache's lock so the count cannot change midway. Locks are taken in the order
     * this object, then PacketCache's lock, the same order putObject uses. A zero packet count
     * leaves the header store's count unchanged.
     */
    private synchronized void compactStore() {
        try {
            synchronized (PacketCache.getLock()) {
                if (PacketCache.getPendingCount() >= 25) {
                    ++Stats.compactStoreCount;
                    final long startTime = System.currentTimeMillis();
                    final int countPackets = this.graphicsStore.countPackets();
                    final long elapsed = System.currentTimeMillis() - startTime;
                    Stats.compactStoreTime += elapsed;
                    if (countPackets != 0) {
                        this.memoryStore.setCount(countPackets);
                    }
                }
            }
        }
        catch (ProtocolException ex) {
            this.listener.onError(ex);
        }
    }
    
    /**
     * objectIndex was sized with tooltipDelaySeconds, so this is true once it is at least half
     * full, rounding down. For example, a capacity of 41 gives a limit of 20 entries.
     */
    private synchronized boolean isIndexLarge() {
        final int n;
        if ((n = this.objectIndex.size()) >= Settings.tooltipDelaySeconds >> 1) {
            return true;
        }
        return false;
    }
    
    /**
     * A normal pass evicts at most Settings.timeoutSeconds objects. Once the index is half full,
     * the limit becomes its current size. For example, with capacity 40 and 25 entries, up to 25
     * are written. Elapsed milliseconds include the gc call.
     */
    private synchronized void trimIndex() {
        try {
            final int n;
            if ((n = this.objectIndex.size()) > 0) {
                int n2 = Settings.timeoutSeconds;
                if (this.isIndexLarge()) {
                    n2 = n;
                }
                ++Stats.trimCount;
                final long startTime = System.currentTimeMillis();
                this.evictObjects(n2);
                System.gc();
                final long elapsed = System.currentTimeMillis() - startTime;
                Stats.trimTime += elapsed;
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            this.listener.onError(outOfMemoryError);
        }
        catch (ProtocolException ex) {
            this.listener.onError(ex);
        }
    }
    
    /**
     * Pulls entries with next() and writes each one to the sound store according to its type. Only
     * writes that return nonzero count toward n, so null entries, unknown types and failed writes
     * do not. The loop ends when the index is exhausted, when n writes have succeeded, or when the
     * instance is paused or closed.
     */
    private synchronized int evictObjects(final int n) throws ProtocolException {
        int n3 = 0;
        int n2 = 0;
        for (boolean b = false; !b && this.state != 5; b = this.objectIndex.isExhausted() | n2 == n) {
            int n4 = 0;
            final CacheItem item;
            if ((item = (CacheItem)this.objectIndex.next()) != null) {
                switch (item.getType()) {
                    case 1: {
                        n4 = this.soundStore.writeEntry((Notice)item);
                        break;
                    }
                    case 2: {
                        n4 = this.soundStore.writePage((PageInfo)item);
                        break;
                    }
                    case 3: {
                        n4 = this.soundStore.writeRecord((ChannelRecord)item);
                        break;
                    }
                }
            }
            if (this.state == 5) {
                break;
            }
            if (n4 != 0) {
                ++n2;
            }
            if (this.isUnavailable()) {
                break;
            }
        }
        // A pass that was paused returns 0 without saving the sound store's indexes, even if some
        // writes succeeded.
        if (this.state == 5) {
            return 0;
        }
        // The indexes are saved once per pass, and only if something was written.
        if (n2 != 0) {
            n3 = n2;
            this.soundStore.saveIndexes();
        }
        if (this.state == 5) {
            return 0;
        }
        // A full sound store after the pass raises -124, which trimIndex reports to the listener.
        if (this.soundStore.isFull()) {
            throw new ProtocolException(-124);
        }
        return n3;
    }
    
    private synchronized void compactData() {
        try {
            ++Stats.compactDataCount;
            final long startTime = System.currentTimeMillis();
            this.evictRecords();
            final long elapsed = System.currentTimeMillis() - startTime;
            Stats.compactDataTime += elapsed;
            System.gc();
        }
        catch (OutOfMemoryError outOfMemoryError) {
            this.listener.onError(outOfMemoryError);
        }
        catch (ProtocolException ex) {
            this.listener.onError(ex);
        }
    }
    
    /**
     * Drains pageIndex into two stores chosen by isCachedId, each with its own count and byte
     * limits from Settings. The first limit reached ends the pass. The byte checks use >= after
     * adding, so the last record can overshoot. For example, with a byte limit of 1000 and two
     * 600-byte records, the pass ends at 1200. Items that are null or not a PupHeader are pulled
     * but not saved.
     */
    private synchronized int evictRecords() throws ProtocolException {
        int n2 = 0;
        final int maxCount = Settings.connectRetries;
        final int maxBytes = Settings.readBufferBytes;
        final int maxLtsCount = Settings.retryCount;
        final int maxLtsBytes = Settings.sendQueueBytes;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        for (boolean done = false; !done && this.state != 5; done = this.pageIndex.isExhausted() || n3 == maxCount || n4 >= maxBytes || n5 == maxLtsCount || n6 >= maxLtsBytes) {
            int n7 = 0;
            final CacheItem item = (CacheItem)this.pageIndex.next();
            boolean isCachedId = false;
            if (item != null && item instanceof PupHeader) {
                final PupHeader pupHeader = (PupHeader)item;
                if (isCachedId = this.isCachedId(pupHeader.id)) {
                    // A zero result from the long-term store resets both long-term counters, so
                    // its limits start over within this pass. If the retry also returns zero,
                    // nothing is counted.
                    if ((n7 = this.persistentLtsStore.saveRecord(pupHeader)) == 0) {
                        // reset the long-term counters and try once more
                        n5 = 0;
                        n6 = 0;
                        n7 = this.persistentLtsStore.saveRecord(pupHeader);
                    }
                }
                else {
                    n7 = this.persistentStore.saveRecord(pupHeader);
                }
            }
            if (this.state == 5) {
                break;
            }
            if (n7 != 0) {
                if (isCachedId) {
                    n6 += n7;
                    ++n5;
                }
                else {
                    n4 += n7;
                    ++n3;
                }
            }
            if (this.isUnavailable()) {
                break;
            }
        }
        if (this.state == 5) {
            return 0;
        }
        // Each store's index is flushed only if that store received records; the return value
        // counts only normal-store saves.
        if (n3 != 0) {
            n2 = n3;
            this.persistentStore.flushIndex();
        }
        if (n5 != 0) {
            this.persistentLtsStore.flushIndex();
        }
        if (this.state == 5) {
            return 0;
        }
        // Only the normal persistent store is checked for fullness here, and a full store raises
        // -144.
        if (this.persistentStore.isFull()) {
            throw new ProtocolException(-144);
        }
        return n2;
    }
    
    public final synchronized void setLimit(final int limit) {
        this.memoryStore.setLimit(limit);
    }
    
    /**
     * Clears in this order: the graphics store, the header store, then pages and objects along
     * with their stores.
     */
    private synchronized void resetAll() {
        this.clearGraphics();
        this.memoryStore.reset();
        this.clearPages();
        this.clearObjects();
    }
    
    private synchronized void clearObjects() {
        this.objectIndex.clear();
        this.clearSound();
    }
    
    /**
     * Clears the index and then calls close on the persistent store rather than a reset.
     */
    private synchronized void clearPages() {
        this.pageIndex.clear();
        this.clearPersistent();
    }
    
    /**
     * The first failing delete throws its own code and skips the remaining deletes and the sync.
     */
    private synchronized void reload() throws ProtocolException {
        this.hasGraphicsStore();
        this.hasSoundStore();
        this.hasPersistentStore();
        this.memoryStore.sync();
    }
    
    /**
     * Does nothing once closed, and any store error is swallowed.
     */
    private synchronized void clearGraphics() {
        try {
            if (this.isUnavailable()) {
                return;
            }
            this.graphicsStore.reset();
        }
        catch (ProtocolException ex) {}
    }
    
    private synchronized void clearSound() {
        try {
            if (this.isUnavailable()) {
                return;
            }
            this.soundStore.reset();
        }
        catch (ProtocolException ex) {}
    }
    
    private synchronized void clearPersistent() {
        try {
            if (this.isUnavailable()) {
                return;
            }
            this.persistentStore.close();
        }
        catch (ProtocolException ex) {}
    }
    
    /**
     * Deletes the named store; any exception becomes -102. The returned flag is whatever
     * deleteStore reports.
     */
    private synchronized boolean hasGraphicsStore() throws ProtocolException {
        try {
            return AbstractRecordStore.deleteStore("BiNuGS");
        }
        catch (Exception ex) {
            throw new ProtocolException(-102);
        }
    }
    
    private synchronized boolean hasPersistentStore() throws ProtocolException {
        try {
            return AbstractRecordStore.deleteStore("BiNuPS");
        }
        catch (Exception ex) {
            throw new ProtocolException(-140);
        }
    }
    
    private synchronized boolean hasSoundStore() throws ProtocolException {
        try {
            return AbstractRecordStore.deleteStore("BiNuSS");
        }
        catch (Exception ex) {
            throw new ProtocolException(-120);
        }
    }
    
    private synchronized boolean hasLtsStore() throws ProtocolException {
        try {
            return AbstractRecordStore.deleteStore("BiNuPSLTS");
        }
        catch (Exception ex) {
            throw new ProtocolException(-151);
        }
    }
    
    public final void compactStoreAll() {
        this.memoryStore.compactAll();
    }
    
    public final boolean isBusy() {
        return this.memoryStore.hasEntries();
    }
    
    public final void flushLog() {
        this.memoryStore.rebuild();
    }
    
    /**
     * Delegates to the header store's load; markRanges below uses store.
     */
    public final boolean checkRanges(final int[][] array) {
        return this.memoryStore.load(array);
    }
    
    public final boolean markRanges(final int[][] array) {
        return this.memoryStore.store(array);
    }
    
    /**
     * Returns 0 when closed or when the store throws.
     */
    public final synchronized long getGraphicsSize() {
        long size = 0L;
        try {
            if (this.isUnavailable()) {
                return 0L;
            }
            size = this.graphicsStore.getSize();
        }
        catch (ProtocolException ex) {}
        return size;
    }
    
    /**
     * Reports the graphics store's available size, or 0 when closed or when the store throws.
     */
    public final synchronized long getGraphicsCount() {
        long sizeAvailable = 0L;
        try {
            if (this.isUnavailable()) {
                return 0L;
            }
            sizeAvailable = this.graphicsStore.getSizeAvailable();
        }
        catch (ProtocolException ex) {}
        return sizeAvailable;
    }
    
    public final synchronized long getSoundSize() {
        long size = 0L;
        try {
            if (this.isUnavailable()) {
                return 0L;
            }
            size = this.soundStore.getSize();
        }
        catch (ProtocolException ex) {}
        return size;
    }
    
    public final synchronized long getSoundCount() {
        long sizeAvailable = 0L;
        try {
            if (this.isUnavailable()) {
                return 0L;
            }
            sizeAvailable = this.soundStore.getSizeAvailable();
        }
        catch (ProtocolException ex) {}
        return sizeAvailable;
    }
    
    /**
     * True only in state 6; a paused instance still counts as available.
     */
    private boolean isUnavailable() {
        return this.isClosed();
    }
    
    /**
     * Indexes the header under its id with type 0. The result of add is not looked at, and nothing
     * is placed in PacketCache.
     */
    public final synchronized void putRecord(final PupHeader pupHeader) {
        if (this.state != 5) {
            this.pageIndex.add(pupHeader.id, 0, pupHeader);
        }
    }
    
    /**
     * Goes straight to pageIndex and the stores without checking PacketCache, and returns null
     * while paused.
     */
    public final synchronized PupHeader getRecord(final int index) {
        if (this.state != 5) {
            return this.findRecord(index);
        }
        return null;
    }
    
    /**
     * An index of -1 skips the lookup and yields null. On a PacketCache miss, a header found
     * through findRecord is wrapped and also put into PacketCache. Exceptions are swallowed, but a
     * header already read from PacketCache is still wrapped by the final check.
     */
    public final synchronized PageView getWrappedRecord(final int n) {
        if (this.isUnavailable()) {
            return null;
        }
        PageView pageView = null;
        if (this.state != 5) {
            PupHeader pupHeader = null;
            if (n != -1) {
                try {
                    pupHeader = PacketCache.getHeader(n);
                    if (this.isUnavailable()) {
                        return null;
                    }
                    if (pupHeader == null && (pupHeader = this.findRecord(n)) != null) {
                        if (this.isUnavailable()) {
                            return null;
                        }
                        pageView = new PageView(pupHeader);
                        PacketCache.putHeader(pupHeader);
                    }
                }
                catch (Exception ex) {}
            }
            if (pupHeader != null && pageView == null) {
                pageView = new PageView(pupHeader);
            }
        }
        return pageView;
    }
    
    /**
     * Four cases: no stored page and complete data gets indexed; no stored page and partial data
     * is dropped; a stored page with partial data is merged into it; a stored page with complete
     * data replaces it. The stored page may be the same object that getPage placed in PacketCache,
     * so the merge also changes the cached copy.
     */
    public final synchronized void putPageData(final PageInfo pageInfo) {
        if (this.isUnavailable()) {
            return;
        }
        if (this.state != 5) {
            PageInfo page;
            if ((page = this.getPage(pageInfo.pageId)) == null) {
                if (!pageInfo.isPartial()) {
                    this.storeItem(pageInfo);
                    return;
                }
            }
            else {
                if (pageInfo.isPartial()) {
                    // merge the partial data into the stored page
                    final PageInfo sourcePage = pageInfo;
                    final PageInfo targetPage = page;
                    // End of the partial data within the page. For example, offset 90 with 20
                    // values gives 110, so a 100-long stored array grows to 110, and positions 90
                    // to 109 take the new values.
                    final int n = sourcePage.offset + sourcePage.data.length;
                    try {
                        if (targetPage.data.length < n) {
                            final int[] data = new int[n];
                            System.arraycopy(targetPage.data, 0, data, 0, targetPage.data.length);
                            System.arraycopy(sourcePage.data, 0, data, sourcePage.offset, sourcePage.data.length);
                            targetPage.data = data;
                        }
                        else {
                            System.arraycopy(sourcePage.data, 0, targetPage.data, sourcePage.offset, sourcePage.data.length);
                        }
                    }
                    catch (OutOfMemoryError outOfMemoryError) {
                        throw outOfMemoryError;
                    }
                    this.storeItem(page);
                    return;
                }
                // Drops the older cached copy so PacketCache cannot serve it after the new page is
                // indexed.
                PacketCache.removePage(page.pageId);
                this.storeItem(pageInfo);
            }
        }
    }
    
    /**
     * Searches PacketCache, then objectIndex entries of type 2, then the sound store. Store read
     * errors are swallowed. A hit from the index or the store is placed in PacketCache. Any other
     * exception returns whatever was found so far.
     */
    public final synchronized PageInfo getPage(final int n) {
        if (this.isUnavailable()) {
            return null;
        }
        PageInfo page = null;
        if (this.state != 5) {
            try {
                page = PacketCache.getPage(n);
                if (this.isUnavailable()) {
                    return null;
                }
                if (page == null) {
                    CacheItem item = this.findIndexed(n, 2);
                    if (this.isUnavailable()) {
                        return null;
                    }
                    if (item == null) {
                        try {
                            item = this.soundStore.readPage(n);
                            if (this.isUnavailable()) {
                                return null;
                            }
                        }
                        catch (ProtocolException ex) {}
                    }
                    if (item != null) {
                        PacketCache.putPage(page = (PageInfo)item);
                        return page;
                    }
                }
                return page;
            }
            catch (Exception ex2) {
                return page;
            }
        }
        return page;
    }
    
    /**
     * Uses the same three tiers as getPage, with type 3 in the index. Only an index hit is
     * touched; a record loaded from the sound store is cached without touch.
     */
    public final synchronized ChannelRecord getObject(final int n) {
        if (this.isUnavailable()) {
            return null;
        }
        ChannelRecord channelRecord = null;
        if (this.state != 5) {
            try {
                channelRecord = PacketCache.getRecord(n);
                if (this.isUnavailable()) {
                    return null;
                }
                if (channelRecord == null) {
                    final CacheItem findIndexed = this.findIndexed(n, 3);
                    if (this.isUnavailable()) {
                        return null;
                    }
                    if (findIndexed != null) {
                        (channelRecord = (ChannelRecord)findIndexed).touch();
                    }
                    else {
                        try {
                            final ChannelRecord loaded = this.soundStore.readRecord(n);
                            if (this.isUnavailable()) {
                                return null;
                            }
                            if (loaded != null) {
                                channelRecord = loaded;
                            }
                        }
                        catch (ProtocolException ex) {}
                    }
                    if (channelRecord != null) {
                        PacketCache.putRecord(channelRecord);
                        return channelRecord;
                    }
                }
                return channelRecord;
            }
            catch (Exception ex2) {
                return channelRecord;
            }
        }
        return channelRecord;
    }
    
    /**
     * The cached copy is removed under PacketCache's lock before indexing. If add returns false
     * and b is set, the index is advanced once with next() and add is tried again; the second
     * result is not checked.
     */
    public final synchronized void putObject(final boolean b, final ChannelRecord channelRecord) {
        if (this.state != 5) {
            synchronized (PacketCache.getLock()) {
                PacketCache.removeRecord(channelRecord.channelId);
            }
            if (!this.objectIndex.add(channelRecord.channelId, 3, channelRecord) && b) {
                this.objectIndex.next();
                this.objectIndex.add(channelRecord.channelId, 3, channelRecord);
            }
        }
    }
    
    /**
     * Stores the notice both in PacketCache through storeNotice and in objectIndex.
     */
    public final synchronized void putEntry(final Notice notice) {
        if (this.state != 5) {
            PacketCache.storeNotice(notice);
            this.storeItem(notice);
        }
    }
    
    /**
     * Uses the same tiers as getPage with type 1, but a hit is placed in PacketCache through
     * cacheNotice rather than storeNotice.
     */
    public final synchronized Notice getEntry(final int n) {
        if (this.isUnavailable()) {
            return null;
        }
        Notice notice = null;
        if (this.state != 5) {
            try {
                notice = PacketCache.getNotice(n);
                if (this.isUnavailable()) {
                    return null;
                }
                if (notice == null) {
                    final CacheItem item = this.findIndexed(n, 1);
                    if (this.isUnavailable()) {
                        return null;
                    }
                    if (item != null) {
                        notice = (Notice)item;
                    }
                    else {
                        try {
                            final Notice loaded = this.soundStore.readEntry(n);
                            if (this.isUnavailable()) {
                                return null;
                            }
                            if (loaded != null) {
                                notice = loaded;
                            }
                        }
                        catch (ProtocolException ex) {}
                    }
                    if (notice != null) {
                        PacketCache.cacheNotice(notice);
                        return notice;
                    }
                }
                return notice;
            }
            catch (Exception ex2) {
                return notice;
            }
        }
        return notice;
    }
    
    /**
     * Keys the entry by the item's own id and type, which are the pair findIndexed searches on.
     */
    private synchronized void storeItem(final CacheItem item) {
        if (this.state != 5) {
            this.objectIndex.add(item.getId(), item.getType(), item);
        }
    }
    
    /**
     * An index of -1 or a paused state yields null. Headers still waiting in pageIndex are found
     * before the stores are read. The store is then chosen by the current threshold, and a store
     * error leaves the result null.
     */
    private synchronized PupHeader findRecord(final int n) {
        if (this.isUnavailable()) {
            return null;
        }
        PupHeader pupHeader = null;
        if (this.state != 5 && n != -1) {
            try {
                pupHeader = (PupHeader)this.findRecordInIndex(n);
                if (this.isUnavailable()) {
                    return null;
                }
                if (pupHeader != null) {
                    return pupHeader;
                }
                try {
                    if (this.isCachedId(n)) {
                        pupHeader = this.persistentLtsStore.loadRecord(n);
                    }
                    else {
                        pupHeader = this.persistentStore.loadRecord(n);
                    }
                    if (this.isUnavailable()) {
                        return null;
                    }
                    return pupHeader;
                }
                catch (ProtocolException ex) {}
                return pupHeader;
            }
            catch (Exception ex2) {
                return pupHeader;
            }
        }
        return pupHeader;
    }
    
    /**
     * Example with threshold 500: id 500 goes to the long-term store and id 501 to
     * persistentStore. When threshold mode is off, the answer is always false.
     */
    private boolean isCachedId(final int n) {
        boolean b = false;
        if (this.thresholdEnabled) {
            b = (n <= this.threshold);
        }
        return b;
    }
    
    /**
     * Matches on both id and type, so a page and a channel record with the same id are looked up
     * separately.
     */
    private synchronized CacheItem findIndexed(final int n, final int n2) {
        CacheItem item = null;
        final IndexEntry find;
        if ((find = this.objectIndex.find(n, n2)) != null) {
            item = (CacheItem)find.value;
        }
        return item;
    }
    
    /**
     * Looks up by id alone, since every entry in pageIndex is added with type 0.
     */
    private synchronized CacheItem findRecordInIndex(final int n) {
        CacheItem item = null;
        final IndexEntry find;
        if ((find = this.pageIndex.findById(n)) != null) {
            item = (CacheItem)find.value;
        }
        return item;
    }
}
